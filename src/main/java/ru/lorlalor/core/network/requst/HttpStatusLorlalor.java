package ru.lorlalor.core.network.requst;

/**
 * Status codes matched against Volley's networkResponse.statusCode. SC_ values are standard HTTP
 * codes and ET_ values are codes of this service. They share one int space, so a new ET_ code must
 * not reuse an existing number, or a switch listing both will not compile.
 */
public final class HttpStatusLorlalor {
    public static final int SC_OK = 200;
    public static final int SC_BAD_REQUEST = 400;
    public static final int SC_UNAUTHORIZED = 401;
    public static final int SC_FORBIDDEN = 403;
    public static final int SC_NOT_FOUND = 404;
    public static final int SC_REQUEST_TIMEOUT = 408;
    public static final int SC_INTERNAL_SERVER_ERROR = 500;

    public static final int ET_WRONG_PAS = 209; //Неверный пароль от 3-4ое число
    public static final int ET_LIMIT_PAS_REQUEST = 211; // Вы сделали слишком много запросов. Повторите чуть позже
    public static final int ET_CARD_NOT_FOUND = 501;
    public static final int ET_CARD_SUMM_PAY_INCORECT = 552;
    public static final int ET_BONUS_SUMM_PAY_INCORECT = 551;
    public static final int ET_CARD_INDETETY_ERROR = 553;
    public static final int ET_PAY_FAILD_CLOSE = 554;
    public static final int ET_BAD_TOKEN = 555;
    public static final int ET_IMAGE_NOT_CORRECT_FORMAT = 601;
    public static final int ET_NO_PROFILE_INFO = 702; // Нет профиля, видимо

    public static final int ET_STOCK_NOT_VALID_PAY_SUMM = 556; // стоимость оплаты акции не совпадает со стоимостью в ответе akcii/valid от сервера


    /**
     * Throwing keeps the class from being instantiated, even through reflection.
     */
    private HttpStatusLorlalor() {
        throw new AssertionError();
    }
}
