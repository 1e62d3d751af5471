package ru.lorlalor.core;

import com.google.gson.reflect.TypeToken;

import ru.lorlalor.R;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Several fields read string resources through App.getContext() while the class initialises, so
 * the first access to any field must come after that context exists. Static fields initialise in
 * declaration order, so BASE_URL must stay above every URL built from it, or those URLs would
 * start with "null".
 */
public final class Constants {

    /**
     * Blocks instantiation because the class only holds constants. The throw also stops creation
     * through reflection.
     */
    private Constants() {
        throw new AssertionError();
    }

    /**
     * Ключ приложения
     **/
    public static final String APP_KEY = App.getContext().getResources().getString(R.string.api_key);

    /**
     * Код страны для номера телефона(RU)
     **/
    public static final String CODE_PHONE_NUMBER_RU = "7";

    /**
     * Код страны для номера телефона(Украина)
     **/
    public static final String CODE_PHONE_NUMBER_UA = "380";

    /**
     * Регулярное выражение для номера телефона
     **/
    public static final String REG_EXP_PHONE_NUMBER_RU = "^\\+7[0-9]{10}$";

    /**
     * Регулярное выражение для номера телефона(Украина)
     **/
    public static final String REG_EXP_PHONE_NUMBER_UA = "^\\+380[0-9]{9}$";

    /**
     * Маска для номера телефона(RU)
     **/
    public static final String MASK_PHONE_NUMBER_RU = "0(000)000-00-00";

    /**
     * Маска для номера телефона(UA)
     **/
    public static final String MASK_PHONE_NUMBER_UA = "000 00 000-00-00";

    /**
     * Регулярное выражение для ПИН кода
     **/
    public static final String REG_EXP_SMS_PIN = "^[0-9]{4}$";

    /**
     * Регулярное выражение для кода комплимента
     **/
    public static final String REG_EXP_PROMOCODE = "^[0-9]{4}#[0-9]{4}$";


    /**
     * Регулярное выражение для сканер
     **/
    public static final String REG_EXP_SCAN_PROMOCODE = "(\\w.*[0-9]{4}-[0-9]{4})";
    public static final String BASE_URL_TEST = "https://www6.service.example:9900";
    /**
     * Основной URL сервера
     **/
    public static final String BASE_URL_MASTER = App.getContext().getResources().getString(R.string.base_url);
    /**
     * URL сервера
     **/
    public static final String BASE_URL = BASE_URL_MASTER;
    /**
     * Заголовки запроса
     **/
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    /**
     * Value sent with HEADER_CONTENT_TYPE, declaring a JSON body encoded in UTF-8.
     */
    public static final String HEADER_CONTENT_TYPE_VALUE = "application/json; charset=utf-8";
    public static final String HEADER_APP_KEY = "AppKey";
    /**
     * Copies APP_KEY during class initialisation, so it must stay declared below APP_KEY or it
     * would read null.
     */
    public static final String HEADER_APP_KEY_VALUE = Constants.APP_KEY;

    public static final String HEADER_ACCEPT_LANGUAGE = "Accept-Language";
    /**
     * Computed once at class load, so a locale change while the process runs is not picked up. For
     * example, a default locale printing as "ru_RU" gives "ru-RU".
     */
    public static final String HEADER_ACCEPT_LANGUAGE_VALUE = Locale.getDefault().toString().replace("_", "-");

    /**
     * Подпись
     **/
    public static final String HEADER_SIGNATURE = "ClientSignature";
    /**
     * Standard Java Cryptography Architecture name for HMAC over SHA-1.
     */
    public static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";
    /**
     * Charset name in the form the Java charset APIs accept.
     */
    public static final String UTF_8 = "UTF-8";
    /**
     * URL получения проверки номера телефона и отправки SMS
     **/
    public static final String URL_AUTH_GET_SMS = BASE_URL + "/api/mobile/v2/auth/sendSms";
    /**
     * URL получения авторизации
     **/
    public static final String URL_AUTH_BY_SMS = BASE_URL + "/api/mobile/v2/auth/checkSms";
    /**
     * URL получения штрихкода пользователя
     **/
    public static final String URL_GET_BAR_CODE = BASE_URL + "/api/mobile/v2/user/%s/barcode";
    /**
     * URL получения информации о пользователе
     **/
    public static final String URL_GET_USER_INFO = BASE_URL + "/api/mobile/v2/user/%s";
    /**
     * URL получения данных о платежках
     **/
    public static final String URL_GET_PAY_CARD = BASE_URL + "/api/mobile/v2/paymentCard?userId=%s";
    /**
     * URL активации комплимента
     **/
    public static final String URL_ACTIVATE_PROMO = BASE_URL + "/api/mobile/v2/order/activate";
    /**
     * URL для отвязки карт
     **/
    public static final String URL_UNBIND_CARD = BASE_URL + "/api/mobile/v2/paymentCard/unbind";
    /**
     * URL для привязки карт
     **/
    public static final String URL_BIND_CARD = BASE_URL + "/api/mobile/v2/paymentCard/bind";
    /**
     * URL для отправки heartbeat пользователя
     **/
    public static final String URL_SEND_HEART_BEAT = BASE_URL + "/api/mobile/v2/user/%s/heartbeat";
    /**
     * URL для получения контактной информации заведения
     **/
    public static final String URL_GET_URLS = BASE_URL + "/api/mobile/v2/information/%s/urls";
    /**
     * Константы для определения вошел ли пользователь в приложение
     **/
    public static final int REG_FAIL_FROM_SMS_CODE = -100;
    /**
     * Константы для определения результата оплаты комплимента
     **/
    public static final int PROMO_PAY_STATUS_IN_PROGRESS = 0;
    /**
     * Pay status values 0, 1 and 2 are distinct, with IN_PROGRESS as 0.
     */
    public static final int PROMO_PAY_STATUS_IN_SUCCESS = 1;
    public static final int PROMO_PAY_STATUS_IN_ERROR = 2;
    /**
     * Константы статуса комплимента
     **/
    public static final int PROMO_CODE_STATUS_FULL_DISCOUNT = -1;
    /**
     * Status values run from -1 to 4 with no repeats, and FULL_DISCOUNT is the only negative one.
     */
    public static final int PROMO_CODE_STATUS_CAN_PAY = 0;
    public static final int PROMO_CODE_STATUS_PAY_PROGRESS = 1;
    public static final int PROMO_CODE_STATUS_PAID = 2;
    public static final int PROMO_CODE_STATUS_CLOSE = 3;
    public static final int PROMO_CODE_STATUS_NO_DATA = 4;
    /**
     * URL для загрузки рейтинга
     **/
    public static final String URL_SET_ORDER_RATING = BASE_URL + "/api/mobile/v2/order/%s/rate?userId=%s";
    /**
     * URL для сохранения контактной информации
     **/
    public static final String URL_SAVE_USER_INFO = BASE_URL + "/api/mobile/v2/user/%s";
    /**
     * URL для сохранения фото пользователя
     **/
    public static final String URL_SAVE_USER_PHOTO = BASE_URL + "/api/mobile/v2/user/%s/photo?contentType=%s";
    /**
     * URL для получения заведений
     **/
    public static final String URL_GET_LIST_ORGANIZATION_NETWORK = BASE_URL + "/api/mobile/v2/network/%s/organizations?userId=%s&latitude=%s&longitude=%s&limit=%s&offset=%s";
    /**
     * URL для получения истории операций пользователя
     **/
    public static final String URL_GET_LIST_LAST_OPERATION = BASE_URL + "/api/mobile/v2/user/%s/history?limit=%s&offset=%s";
    /**
     * URI для получения списка ближайших заведений
     **/
    public static final String URL_GET_LIST_BESIDE_ORGANIZATION = BASE_URL + "/api/mobile/v2/organization/nearby?userId=%s&latitude=%s&longitude=%s&limit=%s&offset=%s";
    /**
     * URI для получения списка кошельков пользователя
     **/
    public static final String URL_GET_LIST_WALLETS_USER = BASE_URL + "/api/mobile/v2/user/%s/wallets?latitude=%s&longitude=%s&limit=%s&offset=%s";
    /**
     * URI для получения списка организаций по id кампании
     **/
    public static final String URL_GET_LIST_ORGANIZATION_WHERE_CAMPAIGN = BASE_URL + "/api/mobile/v2/campaign/%s/organizations?userId=%s&latitude=%s&longitude=%s";
    /**
     * URI для получения списка организаций по id кампании (без пользователя)
     **/
    public static final String URL_GET_LIST_ORGANIZATION_WHERE_CAMPAIGN_WITHOUT_USERID = BASE_URL + "/api/mobile/v2/campaign/%s/organizations?latitude=%s&longitude=%s";
    /**
     * URI для получения списка кампаний по id заведения
     **/
    public static final String URL_GET_ORGANIAZATION_CAMPAIGNS = BASE_URL + "/api/mobile/v2/organization/%s/campaigns?userId=%s";
    /**
     * URI для получения детального описания кампании, по id кампании
     **/
    public static final String URL_GET_CAMPAINGN_BY_ID = BASE_URL + "/api/mobile/v2/campaign/%s?userId=%s";
    /**
     * URI для получения детального описания кампании, по id кампании (без авторизации)
     **/
    public static final String URL_GET_CAMPAINGN_WITHOUT_USER = BASE_URL + "/api/mobile/v2/campaign/%s";
    /**
     * URI для получения списка кампаний пользователя
     **/
    public static final String URL_GET_LIST_CAMPAIGN = BASE_URL + "/api/mobile/v2/campaign/list";
    /**
     * URI для получения списка кампаний пользователя (оплаченные кампании)
     **/
    public static final String URL_GET_SAVED_LIST_CAMPAIGN = BASE_URL + "/api/mobile/v2/campaign/couponList";
    /**
     * URI для получения списка кампаний пользователя (неоплаченные кампании)
     **/
    public static final String URL_GET_NOT_SAVED_LIST_CAMPAIGN = BASE_URL + "/api/mobile/v2/campaign/campaignList";
    /**
     * URI для сохранения данных кампании
     **/
    public static final String URL_SAVE_CAMPAIGN = BASE_URL + "/api/mobile/v2/campaign/store";
    /**
     * URI для получения результата привязки карты
     **/
    public static final String URL_GET_RESULT_BIND_CARD = BASE_URL + "/api/mobile/v2/paymentCard/result?requestId=%s&userId=%s";
    /**
     * URI для получения количества бонусов для заказа
     **/
    public static final String URL_GET_COUNT_BONUS_FOR_ORDER = BASE_URL + "/api/mobile/v2/order/%s/previewBonuses?userId=%s&bonusPayment=%s";
    /**
     * URI для оплаты заказа
     **/
    public static final String URL_GET_ORDER_PAY = BASE_URL + "/api/mobile/v2/order/pay";
    /**
     * URI для получения результата оплаты заказа
     **/
    public static final String URL_GET_ORDER_PAY_RESULT = BASE_URL + "/api/mobile/v2/order/%s/payResult?userId=%s";
    /**
     * URI для покупки из коллекции акций
     **/
    public static final String URL_BY_CAMPAIGN = BASE_URL + "/api/mobile/v2/campaign/pay";
    /**
     * URI для получения результата покупки акции
     **/
    public static final String URL_GET_CAMPAIGN_BUY_RESULT = BASE_URL + "/api/mobile/v2/campaign/%s/buyingResult?userId=%s&transactionId=%s";
    /**
     * URI для получения лимита покупки из коллекции акций
     **/
    public static final String URL_CAMPAIGN_PAYMENTS_LIMIT = BASE_URL + "/api/mobile/v2/campaign/%s/getPaymentLimits?userId=%s";
    /**
     * Push
     **/
    public static final String PUSH_PROJECT_ID = "YOUR_PUSH_PROJECT_ID";
    public static final String GCM_APP_TOKEN = "push_app_reg_id";
    /**
     * URL
     **/
    public static final String URL_GIFT = "http://gift.service.example/";
    /**
     * Параметры авторизации
     **/
    public static final int APP_LOGOUT = 110;
    /**
     * The integer codes 100 to 111 in this file never repeat across groups, so keep new codes
     * distinct from them.
     */
    public static final int APP_LOGIN = 111;
    /**
     * Name of the SharedPreferences file that PrefUtil reads and writes. Renaming it leaves every
     * earlier stored value behind in the old file.
     */
    public static final String APP_PREF_TAG = "lorlalorPref";
    /**
     * Preference key for the flag that PrefUtil.isAppPreview reads and setAppPreview writes. A
     * missing key reads as false.
     */
    public static final String APP_PREF_IS_PREVIEW = "isPreviewDemoScreens";
    /**
     * Константы для кнопок со сцены ввода телефона
     **/
    public static final int LOGIN_PHONE = 102;
    /**
     * 100, 101 and 102 are distinct codes for the buttons on the phone entry screen.
     */
    public static final int SHOW_PREVIEW = 100;
    public static final int SKIP_PREVIEW = 101;
    /**
     * Константы для сцены логина по промокоду
     **/
    public static final int LOGIN_FROM_PROMOCOD = 107;
    /**
     * 107, 108 and 109 mark the three login paths and fall between the button codes and the
     * login/logout codes.
     */
    public static final int LOGIN_FROM_PHONE_NUMBER = 108;
    public static final int LOGIN_FROM_SMS_PIN = 109;
    /**
     * Константы для шифрования данных
     **/
    public static final String APP_PREF_BIN_CADR_SECRET = "prefBinCardSecret";
    /**
     * The anonymous subclass lets TypeToken capture the type. For plain String it resolves to
     * String.class, since String has no type parameters.
     */
    public static final Type TYPE_STRING = new TypeToken<String>() {
    }.getType();
    /**
     * Формат даты/времени
     **/
    public static final SimpleDateFormat DATE_FORMAT_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    /**
     * Настройки GPS
     **/
    public static long GPS_MIN_TIME_FOR_UPDATE = 10; //Минимальное время между обновлениями
    /**
     * This field and GPS_MIN_TIME_FOR_UPDATE are not final, so any code can reassign them at
     * runtime and later readers see the new value.
     */
    public static float GPS_MIN_DISTANCE_FOR_UPDATE = 120000; //Минимальное расстояние
}
