/*
 * Builds Volley GsonRequest objects for the app's HTTP API but never queues them, so callers add
 * the result to a request queue themselves. Each factory copies the shared default headers,
 * serializes any body with GsonRequest's Gson, and passes the response type and listeners to
 * GsonRequest, which parses the reply. Signed calls add a ClientSignature header from
 * AppUtils.CalculateHash, keyed by the user token, over the URL for GETs or over URL plus JSON
 * body for POSTs. The token comes either from a UserIdAndToken stored through PrefUtil or from a
 * parameter object. Every method that reads stored credentials, except reqGetCampaignById, reports
 * their absence through the error listener and returns null, so callers must null-check before
 * queuing.
 */
package ru.lorlalor.core.network.requst;

import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.lorlalor.core.AppUtils;
import ru.lorlalor.core.Constants;
import ru.lorlalor.core.PrefUtil;
import ru.lorlalor.core.helpers.AppLocationManager;
import ru.lorlalor.core.helpers.PermissionsHelper;
import ru.lorlalor.core.network.requst.pojo.ActivatePromo;
import ru.lorlalor.core.network.requst.pojo.ActivatePromoCodeResult;
import ru.lorlalor.core.network.requst.pojo.BarCode;
import ru.lorlalor.core.network.requst.pojo.BuyingCampaignResult;
import ru.lorlalor.core.network.requst.pojo.ByCampaignParam;
import ru.lorlalor.core.network.requst.pojo.CampaignParam;
import ru.lorlalor.core.network.requst.pojo.CampaignPaymentLimit;
import ru.lorlalor.core.network.requst.pojo.CampaignPaymentLimitParam;
import ru.lorlalor.core.network.requst.pojo.GeoListParam;
import ru.lorlalor.core.network.requst.pojo.Heartbeat;
import ru.lorlalor.core.network.requst.pojo.HistoryItem;
import ru.lorlalor.core.network.requst.pojo.InformationUrls;
import ru.lorlalor.core.network.requst.pojo.LocationParam;
import ru.lorlalor.core.network.requst.pojo.MarketingCampaigWitnOrganization;
import ru.lorlalor.core.network.requst.pojo.MarketingCampaign;
import ru.lorlalor.core.network.requst.pojo.OrderPay;
import ru.lorlalor.core.network.requst.pojo.OrganizationInfo;
import ru.lorlalor.core.network.requst.pojo.OrganizationWithWallet;
import ru.lorlalor.core.network.requst.pojo.ParamListHistory;
import ru.lorlalor.core.network.requst.pojo.ParamListOrganizationNetwork;
import ru.lorlalor.core.network.requst.pojo.ParamUserInfo;
import ru.lorlalor.core.network.requst.pojo.ParamUserPhoto;
import ru.lorlalor.core.network.requst.pojo.PaymentCard;
import ru.lorlalor.core.network.requst.pojo.PaymentCardBindResult;
import ru.lorlalor.core.network.requst.pojo.PaymentResult;
import ru.lorlalor.core.network.requst.pojo.PromoCode;
import ru.lorlalor.core.network.requst.pojo.RateOrder;
import ru.lorlalor.core.network.requst.pojo.UserIdAndToken;
import ru.lorlalor.core.network.requst.pojo.UserInfo;
import ru.lorlalor.core.network.requst.pojo.WalletListItem;

/**
 * Static-only holder: all state is the shared default header map, and every method builds a fresh
 * request from its arguments and stored preferences.
 */
public final class RequestFactory {
    private RequestFactory() {
        // Throwing here rather than leaving the constructor empty also stops instantiation through
        // reflection.
        throw new AssertionError();
    }

    /**
     * Shared, mutable and static; every factory copies it with new HashMap before adding
     * ClientSignature, so per-request headers never leak into the defaults or into other requests.
     */
    private static final Map<String, String> DEF_HEADER = new HashMap<>();

    static {
        // These three entries are the baseline for every request, including the unsigned ones; the
        // Content-Type value matches the JSON strings the POST factories pass as bodies.
        DEF_HEADER.put("AppKey", Constants.HEADER_APP_KEY_VALUE);
        DEF_HEADER.put("Content-Type", "application/json; charset=utf-8");
        DEF_HEADER.put("Accept-Language", Constants.HEADER_ACCEPT_LANGUAGE_VALUE);
    }

    /**
     * Unsigned POST carrying only the default headers; any object is serialized as the body and
     * the reply is handed to the listener as a String.
     */
    public static GsonRequest<?> reqAuthGetSms(Object data, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        Map<String, String> headers = new HashMap<>(DEF_HEADER);
        String dataBody = GsonRequest.getGson().toJson(data);

        return new GsonRequest<>(Request.Method.POST, Constants.URL_AUTH_GET_SMS, String.class, dataBody, headers, listener, errorListener);
    }

    /**
     * Unsigned like reqAuthGetSms; the reply is parsed into UserIdAndToken, the same type the
     * signed factories below read back from PrefUtil, though storing it happens outside this
     * method.
     */
    public static GsonRequest<?> reqAuthByPin(Object data, Response.Listener<UserIdAndToken> listener, Response.ErrorListener errorListener) {
        Map<String, String> headers = new HashMap<>(DEF_HEADER);
        String dataBody = GsonRequest.getGson().toJson(data);

        return new GsonRequest<>(Request.Method.POST, Constants.URL_AUTH_BY_SMS, UserIdAndToken.class, dataBody, headers, listener, errorListener);
    }

    /**
     * Signed GET whose URL carries the stored user id; returns null, after notifying
     * errorListener, when no UserIdAndToken is stored.
     */
    public static GsonRequest<?> reqGetBarCode(@NonNull Context context,
                                               Response.Listener<BarCode> listener,
                                               Response.ErrorListener errorListener) {
        // Raw type so the same variable can hold null on the failure branch or the typed request
        // on success.
        GsonRequest gsr = null;

        UserIdAndToken userIdAndToken = PrefUtil.getPojo(context, UserIdAndToken.class);
        if (userIdAndToken == null) {
            // The error listener runs synchronously on the caller's thread before the method
            // returns null, not later from the network thread as Volley errors normally arrive.
            if (errorListener != null)
                errorListener.onErrorResponse(new VolleyError("userIdAndToken==null"));
        } else {
            // The URL must be fully formatted before hashing, because the signature covers the
            // exact string that is sent; signing the unformatted pattern would produce a header
            // that does not match the request.
            String url = String.format(Constants.URL_GET_BAR_CODE, userIdAndToken.getUserId());
            Map<String, String> headers = new HashMap<>(DEF_HEADER);
            String signature = AppUtils.CalculateHash(url, userIdAndToken.getToken());
            headers.put("ClientSignature", signature);
            gsr = new GsonRequest<>(Request.Method.GET, url, BarCode.class, null, headers, listener, errorListener);
        }
        return gsr;
    }

    /**
     * Signed POST that sends the stored user id together with a stored promo code; only missing
     * credentials abort, a missing PromoCode still builds a request whose promo value is null.
     */
    public static GsonRequest<?> reqActivatePromo(@NonNull Context context,
                                                  Response.Listener<ActivatePromoCodeResult> listener,
                                                  Response.ErrorListener errorListener) {

        GsonRequest gsr = null;

        UserIdAndToken userIdAndToken = PrefUtil.getPojo(context, UserIdAndToken.class);
        PromoCode promoCode = PrefUtil.getPojo(context, PromoCode.class);


        // A stored PromoCode is optional here, so a null object yields a null promo string instead
        // of a NullPointerException.
        String promoCodeStr = (promoCode != null) ? promoCode.getPromo() : null;

        if (userIdAndToken == null) {
            if (errorListener != null)
                errorListener.onErrorResponse(new VolleyError("userIdAndToken==null"));
        } else {
            ActivatePromo activatePromo = new ActivatePromo(userIdAndToken.getUserId(), promoCodeStr);
            String url = Constants.URL_ACTIVATE_PROMO;
            // The body is serialized once and that same string is both hashed and sent;
            // serializing again after hashing could reorder or change fields and break the
            // signature.
            String body = GsonRequest.getGson().toJson(activatePromo);
            Map<String, String> headers = new HashMap<>(DEF_HEADER);
            // URL and body are concatenated with no separator before hashing, e.g. URL "u" and
            // body "{}" are signed as "u{}".
            String signature = AppUtils.CalculateHash(url + body, userIdAndToken.getToken());
            headers.put("ClientSignature", signature);
            gsr = new GsonRequest<>(Request.Method.POST, url, ActivatePromoCodeResult.class, body, headers, listener, errorListener);
        }
        return gsr;
    }

    /**
     * Same signed-GET shape as reqGetBarCode, but the reply is parsed into UserInfo.
     */
    public static GsonRequest<?> reqGetUserInfo(@NonNull Context context,
                                                Response.Listener<UserInfo> listener,
                                                Response.ErrorListener errorListener) {
        GsonRequest gsr = null;

        UserIdAndToken userIdAndToken = PrefUtil.getPojo(context, UserIdAndToken.class);
        if (userIdAndToken == null) {
            if (errorListener != null)
                errorListener.onErrorResponse(new VolleyError("userIdAndToken==null"));
        } else {
            String url = String.format(Constants.URL_GET_USER_INFO, userIdAndToken.getUserId());
            Map<String, String> headers = new HashMap<>(DEF_HEADER);
            String signature = AppUtils.CalculateHash(url, userIdAndToken.getToken());
            headers.put("ClientSignature", signature);
            gsr = new GsonRequest<>(Request.Method.GET, url, UserInfo.class, null, headers, listener, errorListener);
        }
        return gsr;
    }

    /**
     * Signed GET for the user's stored payment card; on missing credentials the listener is
     * notified and null is returned.
     */
    public static GsonRequest<?> reqGetPayCard(@NonNull Context context,
                                               Response.Listener<PaymentCard> listener,
                                               Response.ErrorListener errorListener) {
        GsonRequest gsr = null;

        UserIdAndToken userIdAndToken = PrefUtil.getPojo(context, UserIdAndToken.class);
        if (userIdAndToken == null) {
            if (errorListener != null)
                errorListener.onErrorResponse(new VolleyError("userIdAndToken==null"));
        } else {
            String url = String.format(Constants.URL_GET_PAY_CARD, userIdAndToken.getUserId());
            Map<String, String> headers = new HashMap<>(DEF_HEADER);
            String signature = AppUtils.CalculateHash(url, userIdAndToken.getToken());
            headers.put("ClientSignature", signature);
            gsr = new GsonRequest<>(Request.Method.GET, url, PaymentCard.class, null, headers, listener, errorListener);
        }
        return gsr;
    }

    /**
     * Signed POST whose body is the stored UserIdAndToken serialized as it is, with no separate
     * request object; the reply is kept as a String.
     */
    public static GsonRequest<?> reqUnbindCard(@NonNull Context context,
                                               Response.Listener<String> listener,
                                               Response.ErrorListener errorListener) {
        GsonRequest gsr = null;

        UserIdAndToken userIdAndToken = PrefUtil.getPojo(context, UserIdAndToken.class);
        if (userIdAndToken == null) {
            if (errorListener != null)
                errorListener.onErrorResponse(new VolleyError("userIdAndToken==null"));
        } else {
            String url = Constants.URL_UNBIND_CARD;
            String body = GsonRequest.getGson().toJson(userIdAndToken);
            Map<String, String> headers = new HashMap<>(DEF_HEADER);
            String signature = AppUtils.CalculateHash(url + body, userIdAndToken.getToken());
            headers.put("ClientSignature", signature);
            gsr = new GsonRequest<>(Request.Method.POST, url, String.class, body, headers, listener, errorListener);
        }

        return gsr;
    }

    /**
     * Same body and signing as reqUnbindCard; only the target URL constant differs.
     */
    public static GsonRequest<?> reqBindCard(@NonNull Context context,
                                             Response.Listener<String> listener,
                                             Response.ErrorListener errorListener) {
        GsonRequest gsr = null;

        UserIdAndToken userIdAndToken = PrefUtil.getPojo(context, UserIdAndToken.class);
        if (userIdAndToken == null) {
            if (errorListener != null)
                errorListener.onErrorResponse(new VolleyError("userIdAndToken==null"));
        } else {
            String url = Constants.URL_BIND_CARD;
            String body = GsonRequest.getGson().toJson(userIdAndToken);
            Map<String, String> headers = new HashMap<>(DEF_HEADER);
            String signature = AppUtils.CalculateHash(url + body, userIdAndToken.getToken());
            headers.put("ClientSignature", signature);
            gsr = new GsonRequest<>(Request.Method.POST, url, String.class, body, headers, listener, errorListener);
        }

        return gsr;
    }

    /**
     * Signed GET for the outcome of a card binding, identified by an id read from preferences
     * under "prefBinCardSecret" plus the user id.
     */
    public static GsonRequest<?> reqGetResultBindCard(@NonNull Context context, Response.Listener<PaymentCardBindResult> listener,
                                                      Response.ErrorListener errorListener) {
        GsonRequest gsr = null;

        UserIdAndToken userIdAndToken = PrefUtil.getPojo(context, UserIdAndToken.class);
        if (userIdAndToken == null) {
            if (errorListener != null)
                errorListener.onErrorResponse(new VolleyError("userIdAndToken==null"));
        } else {
            String idUrl = PrefUtil.getStr(context, "prefBinCardSecret");
            // Removes every double-quote character anywhere in the stored value, not just at the
            // ends, e.g. a stored "\"ab\"" becomes ab before it goes into the URL.
            idUrl = idUrl.replaceAll("\"", "");
            // Argument order matters: the stored id fills the first placeholder of the pattern and
            // the user id the second.
            String url = String.format(Constants.URL_GET_RESULT_BIND_CARD, idUrl, userIdAndToken.getUserId());
            Map<String, String> headers = new HashMap<>(DEF_HEADER);
            String signature = AppUtils.CalculateHash(url, userIdAndToken.getToken());
            headers.put("ClientSignature", signature);
            gsr = new GsonRequest<>(Request.Method.GET, url, PaymentCardBindResult.class, null, headers, listener, errorListener);
        }

        return gsr;
    }

    /**
     * Signed GET whose reply is parsed into a Double; idOrder, the user id and isCard fill the URL
     * pattern in that order, with the boolean rendered by whatever conversion the pattern uses.
     */
    public static GsonRequest<?> reqGetCountBonusForOrder(@NonNull Context context, String idOrder, boolean isCard,
                                                          Response.Listener<Double> listener,
                                                          Response.ErrorListener errorListener) {
        GsonRequest gsr = null;

        UserIdAndToken userIdAndToken = PrefUtil.getPojo(context, UserIdAndToken.class);
        if (userIdAndToken == null) {
            if (errorListener != null)
                errorListener.onErrorResponse(new VolleyError("userIdAndToken==null"));
        } else {
            String url = String.format(Constants.URL_GET_COUNT_BONUS_FOR_ORDER, idOrder, userIdAndToken.getUserId(), isCard);
            Map<String, String> headers = new HashMap<>(DEF_HEADER);
            String signature = AppUtils.CalculateHash(url, userIdAndToken.getToken());
            headers.put("ClientSignature", signature);
            gsr = new GsonRequest<>(Request.Method.GET, url, Double.class, null, headers, listener, errorListener);
        }

        return gsr;
    }

    /**
     * Signed POST for paying an order; it changes the caller's OrderPay object in place before
     * sending it.
     */
    public static GsonRequest<?> reqTryToPayOrder(@NonNull Context context, OrderPay orderPay,
                                                  Response.Listener<PaymentResult> listener,
                                                  Response.ErrorListener errorListener) {
        GsonRequest gsr = null;
        UserIdAndToken userIdAndToken = PrefUtil.getPojo(context, UserIdAndToken.class);
        if (userIdAndToken == null) {
            if (errorListener != null)
                errorListener.onErrorResponse(new VolleyError("userIdAndToken==null"));
        } else {
            // The user id is written into the caller's object so the body identifies the stored
            // user whatever the caller had set.
            orderPay.setUserId(userIdAndToken.getUserId());
            // Payment flags are cleared when their amount is not positive, e.g. bonus 0 and card
            // 150 turn bonus payment off and leave card payment as the caller set it. This must
            // run before the body is serialized, or the sent and signed JSON would still carry the
            // old flags.
            if (orderPay.getBonus() <= 0) orderPay.setBonusPayment(false);
            if (orderPay.getCard() <= 0) orderPay.setCardPayment(false);
            String url = Constants.URL_GET_ORDER_PAY;
            String body = GsonRequest.getGson().toJson(orderPay);
            Map<String, String> headers = new HashMap<>(DEF_HEADER);
            String signature = AppUtils.CalculateHash(url + body, userIdAndToken.getToken());
            headers.put("ClientSignature", signature);
            gsr = new GsonRequest<>(Request.Method.POST, url, PaymentResult.class, body, headers, listener, errorListener);
        }


        return gsr;
    }

    /**
     * Signed GET that looks up the PaymentResult for orderId; orderId and user id fill the URL
     * pattern in that order.
     */
    public static GsonRequest<?> reqGetPayOrderResult(@NonNull Context context, String orderId,
                                                      Response.Listener<PaymentResult> listener,
                                                      Response.ErrorListener errorListener) {
        GsonRequest gsr = null;
        UserIdAndToken userIdAndToken = PrefUtil.getPojo(context, UserIdAndToken.class);
        if (userIdAndToken == null) {
            if (errorListener != null)
                errorListener.onErrorResponse(new VolleyError("userIdAndToken==null"));
        } else {
            String url = String.format(Constants.URL_GET_ORDER_PAY_RESULT, orderId, userIdAndToken.getUserId());
            Map<String, String> headers = new HashMap<>(DEF_HEADER);
            String signature = AppUtils.CalculateHash(url, userIdAndToken.getToken());
            headers.put("ClientSignature", signature);
            gsr = new GsonRequest<>(Request.Method.GET, url, PaymentResult.class, null, headers, listener, errorListener);
        }


        return gsr;
    }

    /**
     * Signed POST of an order rating; the order id goes into the URL and, through the serialized
     * RateOrder, into the body as well.
     */
    public static GsonRequest<?> reqSetOrderRate(@NonNull Context context, RateOrder rateOrder,
                                                 Response.Listener<String> listener,
                                                 Response.ErrorListener errorListener) {
        GsonRequest gsr = null;
        UserIdAndToken userIdAndToken = PrefUtil.getPojo(context, UserIdAndToken.class);
        if (userIdAndToken == null) {
            if (errorListener != null)
                errorListener.onErrorResponse(new VolleyError("userIdAndToken==null"));
        } else {
            // Like the user id in reqTryToPayOrder, this is set before serialization so the signed
            // body and the sent body agree.
            rateOrder.setUserId(userIdAndToken.getUserId());
            String url = String.format(Constants.URL_SET_ORDER_RATING, rateOrder.getOrderId(), userIdAndToken.getUserId());
            String body = GsonRequest.getGson().toJson(rateOrder);
            Map<String, String> headers = new HashMap<>(DEF_HEADER);
            String signature = AppUtils.CalculateHash(url + body, userIdAndToken.getToken());
            headers.put("ClientSignature", signature);
            gsr = new GsonRequest<>(Request.Method.POST, url, String.class, body, headers, listener, errorListener);
        }

        return gsr;
    }

    /**
     * Signed GET returning a list; orgId and user id fill the URL pattern in that order.
     */
    public static GsonRequest<?> reqGetOrganizationCampaigns(@NonNull Context context, String orgId,
                                                             Response.Listener<List<MarketingCampaign>> listener,
                                                             Response.ErrorListener errorListener) {
        GsonRequest gsr = null;
        UserIdAndToken userIdAndToken = PrefUtil.getPojo(context, UserIdAndToken.class);
        if (userIdAndToken == null) {
            if (errorListener != null)
                errorListener.onErrorResponse(new VolleyError("userIdAndToken==null"));
        } else {
            String url = String.format(Constants.URL_GET_ORGANIAZATION_CAMPAIGNS, orgId, userIdAndToken.getUserId());
            Map<String, String> headers = new HashMap<>(DEF_HEADER);
            String signature = AppUtils.CalculateHash(url, userIdAndToken.getToken());
            headers.put("ClientSignature", signature);
            // A TypeToken subclass keeps the generic List<MarketingCampaign> type at runtime,
            // which a plain Class object cannot express, so Gson can build typed list elements.
            Type type = new TypeToken<List<MarketingCampaign>>() {
            }.getType();
            gsr = new GsonRequest<>(Request.Method.GET, url, type, null, headers, listener, errorListener);
        }

        return gsr;
    }

    /**
     * Needs no Context: the token for signing comes from the parameter object, and the whole
     * CampaignParam is serialized as the POST body.
     */
    public static GsonRequest<?> reqGetListCampaign(@NonNull CampaignParam campaignParam,
                                                    Response.Listener<List<MarketingCampaigWitnOrganization>> listener,
                                                    Response.ErrorListener errorListener) {
        String url = Constants.URL_GET_NOT_SAVED_LIST_CAMPAIGN;
        String body = GsonRequest.getGson().toJson(campaignParam);
        Map<String, String> headers = new HashMap<>(DEF_HEADER);
        String signature = AppUtils.CalculateHash(url + body, campaignParam.getUserToken());
        headers.put("ClientSignature", signature);
        Type type = new TypeToken<List<MarketingCampaigWitnOrganization>>() {
        }.getType();
        GsonRequest gsr = new GsonRequest<>(Request.Method.POST, url, type, body, headers, listener, errorListener);
        return gsr;
    }

    /**
     * Identical to reqGetListCampaign apart from the URL constant, so both lists arrive as
     * MarketingCampaigWitnOrganization items.
     */
    public static GsonRequest<?> reqGetSavedListCampaign(@NonNull CampaignParam campaignParam,
                                                         Response.Listener<List<MarketingCampaigWitnOrganization>> listener,
                                                         Response.ErrorListener errorListener) {
        String url = Constants.URL_GET_SAVED_LIST_CAMPAIGN;
        String body = GsonRequest.getGson().toJson(campaignParam);
        Map<String, String> headers = new HashMap<>(DEF_HEADER);
        String signature = AppUtils.CalculateHash(url + body, campaignParam.getUserToken());
        headers.put("ClientSignature", signature);
        Type type = new TypeToken<List<MarketingCampaigWitnOrganization>>() {
        }.getType();
        GsonRequest gsr = new GsonRequest<>(Request.Method.POST, url, type, body, headers, listener, errorListener);
        return gsr;
    }

    /**
     * Signed GET whose URL carries user id, latitude, longitude, limit and offset in that order;
     * String.format uses the default locale, and because the signature is computed on that same
     * formatted string, the URL and the header stay consistent.
     */
    public static GsonRequest<?> reqGetListBeside(@NonNull GeoListParam bop,
                                                  Response.Listener<List<OrganizationWithWallet>> listener,
                                                  Response.ErrorListener errorListener) {

        String url = String.format(Constants.URL_GET_LIST_BESIDE_ORGANIZATION,
                bop.getUserId(),
                bop.getLatitude(),
                bop.getLongitude(),
                bop.getLimit(),
                bop.getOffset());

        Map<String, String> headers = new HashMap<>(DEF_HEADER);
        String signature = AppUtils.CalculateHash(url, bop.getUserToken());
        headers.put("ClientSignature", signature);
        Type type = new TypeToken<List<OrganizationWithWallet>>() {
        }.getType();

        GsonRequest gsr = new GsonRequest<>(Request.Method.GET, url, type, null, headers, listener, errorListener);
        return gsr;
    }

    /**
     * Same argument order and signing as reqGetListBeside, with a different URL pattern and
     * WalletListItem elements.
     */
    public static GsonRequest<?> reqGetListWalletsUser(@NonNull GeoListParam bop,
                                                       Response.Listener<List<WalletListItem>> listener,
                                                       Response.ErrorListener errorListener) {

        String url = String.format(Constants.URL_GET_LIST_WALLETS_USER,
                bop.getUserId(),
                bop.getLatitude(),
                bop.getLongitude(),
                bop.getLimit(),
                bop.getOffset());

        Map<String, String> headers = new HashMap<>(DEF_HEADER);
        String signature = AppUtils.CalculateHash(url, bop.getUserToken());
        headers.put("ClientSignature", signature);
        Type type = new TypeToken<List<WalletListItem>>() {
        }.getType();

        GsonRequest gsr = new GsonRequest<>(Request.Method.GET, url, type, null, headers, listener, errorListener);
        return gsr;
    }

    /**
     * Picks the URL by whether a token is present: with a null token the unsigned pattern without
     * user id is used, otherwise the URL is rebuilt with the user id between campaign id and
     * coordinates and signed.
     */
    public static GsonRequest<?> reqGetListOrganizationWhereCampaign(@NonNull GeoListParam bop,
                                                                     Response.Listener<List<OrganizationInfo>> listener,
                                                                     Response.ErrorListener errorListener) {
        String url = String.format(Constants.URL_GET_LIST_ORGANIZATION_WHERE_CAMPAIGN_WITHOUT_USERID, bop.getCampaignId(), bop.getLatitude(), bop.getLongitude());
        Map<String, String> headers = new HashMap<>(DEF_HEADER);
        if (bop.getUserToken() != null) {
            // The URL is reassigned before hashing, so the signature covers the user-specific URL
            // actually sent, not the fallback built above.
            url = String.format(Constants.URL_GET_LIST_ORGANIZATION_WHERE_CAMPAIGN, bop.getCampaignId(), bop.getUserId(), bop.getLatitude(), bop.getLongitude());
            String signature = AppUtils.CalculateHash(url, bop.getUserToken());
            headers.put("ClientSignature", signature);
        }
        Type type = new TypeToken<List<OrganizationInfo>>() {
        }.getType();
        GsonRequest gsr = new GsonRequest<>(Request.Method.GET, url, type, null, headers, listener, errorListener);
        return gsr;
    }

    /**
     * Signed POST of the whole ByCampaignParam; the reply is parsed into BuyingCampaignResult.
     */
    public static GsonRequest<?> reqPayCampaign(@NonNull ByCampaignParam param, Response.Listener<BuyingCampaignResult> listener, Response.ErrorListener errorListener) {

        String url = Constants.URL_BY_CAMPAIGN;
        String body = GsonRequest.getGson().toJson(param);
        Map<String, String> headers = new HashMap<>(DEF_HEADER);
        String signature = AppUtils.CalculateHash(url + body, param.getUserToken());
        headers.put("ClientSignature", signature);

        GsonRequest gsr = new GsonRequest<>(Request.Method.POST, url, BuyingCampaignResult.class, body, headers, listener, errorListener);
        return gsr;
    }

    /**
     * Uses the same parameter type and url-plus-body signing as reqPayCampaign, with the save URL
     * constant.
     */
    public static GsonRequest<?> reqSaveCampaign(@NonNull ByCampaignParam param, Response.Listener<MarketingCampaigWitnOrganization> listener, Response.ErrorListener errorListener) {

        String url = Constants.URL_SAVE_CAMPAIGN;
        String body = GsonRequest.getGson().toJson(param);
        Map<String, String> headers = new HashMap<>(DEF_HEADER);
        String signature = AppUtils.CalculateHash(url + body, param.getUserToken());
        headers.put("ClientSignature", signature);

        GsonRequest gsr = new GsonRequest<>(Request.Method.POST, url, null, body, headers, listener, errorListener);
        return gsr;
    }


    /**
     * Signed GET; the campaign id comes from the argument, while the user id and the token come
     * from param.
     */
    public static GsonRequest<?> reqCampaignPaymentLimits(@NonNull String campaignId, CampaignPaymentLimitParam param,
                                                          Response.Listener<List<CampaignPaymentLimit>> listener,
                                                          Response.ErrorListener errorListener) {
        String url = String.format(Constants.URL_CAMPAIGN_PAYMENTS_LIMIT, campaignId, param.getUserId());
        Map<String, String> headers = new HashMap<>(DEF_HEADER);
        String signature = AppUtils.CalculateHash(url, param.getUserToken());
        headers.put("ClientSignature", signature);
        Type type = new TypeToken<List<CampaignPaymentLimit>>() {
        }.getType();
        GsonRequest gsr = new GsonRequest<>(Request.Method.GET, url, type, null, headers, listener, errorListener);
        return gsr;
    }

    /**
     * Signed GET that looks up a purchase by campaign id, user id and transaction id, in that
     * order in the URL, so the transaction id must already be set on param.
     */
    public static GsonRequest<?> reqGetCampaignBuyResult(@NonNull ByCampaignParam param, Response.Listener<BuyingCampaignResult> listener, Response.ErrorListener errorListener) {
        String url = String.format(Constants.URL_GET_CAMPAIGN_BUY_RESULT, param.getCampaignId(), param.getUserId(), param.getTransactionId());
        Map<String, String> headers = new HashMap<>(DEF_HEADER);
        String signature = AppUtils.CalculateHash(url, param.getUserToken());
        headers.put("ClientSignature", signature);
        GsonRequest gsr = new GsonRequest<>(Request.Method.GET, url, BuyingCampaignResult.class, null, headers, listener, errorListener);
        return gsr;
    }

    /**
     * Signed POST reporting user id, push permission state, the stored push registration id and
     * the last known location; returns null, after notifying errorListener, when no credentials
     * are stored.
     */
    public static GsonRequest<?> reqSendHeartbeat(@NonNull Context context, Response.Listener<String> listener, Response.ErrorListener errorListener) {


        UserIdAndToken userIdAndToken = PrefUtil.getPojo(context, UserIdAndToken.class);
        if (userIdAndToken == null) {
            if (errorListener != null)
                errorListener.onErrorResponse(new VolleyError("userIdAndToken==null"));
        } else {
            String deviceId = PrefUtil.getStr(context, "push_app_reg_id");
            // The location can be null; the heartbeat is still sent, with a null LocationParam.
            Location location = AppLocationManager.getSharedInstance().getLocation();
            LocationParam loc = null;
            if (location != null) {
                loc = new LocationParam(location.getLatitude(), location.getLongitude());
            }
            Heartbeat heartbeat = new Heartbeat();
            heartbeat.setUserId(userIdAndToken.getUserId());
            // Push state is read from the current notification setting each time a heartbeat is
            // built, not cached.
            heartbeat.setPushEnabled(PermissionsHelper.isNotificationEnabled(context));
            heartbeat.setDeviceToken(deviceId);
            heartbeat.setLocationParam(loc);

            // The user id appears in both the URL and the body, and both go into the signed
            // string.
            String url = String.format(Constants.URL_SEND_HEART_BEAT, userIdAndToken.getUserId());
            String body = GsonRequest.getGson().toJson(heartbeat);
            Map<String, String> headers = new HashMap<>(DEF_HEADER);
            String signature = AppUtils.CalculateHash(url + body, userIdAndToken.getToken());
            headers.put("ClientSignature", signature);

            // Response type comes from Constants.TYPE_STRING rather than String.class.
            GsonRequest gsr = new GsonRequest<>(Request.Method.POST, url, Constants.TYPE_STRING, body, headers, listener, errorListener);
            return gsr;
        }
        return null;
    }

    /**
     * Signed GET whose URL carries user id, limit and offset in that order; the token for the
     * signature comes from the parameter object.
     */
    public static GsonRequest<?> reqGetListHistory(@NonNull ParamListHistory plh, Response.Listener<List<HistoryItem>> listener, Response.ErrorListener errorListener) {
        String url = String.format(Constants.URL_GET_LIST_LAST_OPERATION,
                plh.getUserId(),
                plh.getLimit(),
                plh.getOffset());
        Map<String, String> headers = new HashMap<>(DEF_HEADER);
        String signature = AppUtils.CalculateHash(url, plh.getUserToken());
        headers.put("ClientSignature", signature);
        Type type = new TypeToken<List<HistoryItem>>() {
        }.getType();
        GsonRequest gsr = new GsonRequest<>(Request.Method.GET, url, type, null, headers, listener, errorListener);
        return gsr;
    }

    /**
     * Signed GET whose URL pattern takes network id, user id, latitude, longitude, limit and
     * offset in exactly that order.
     */
    public static GsonRequest<?> reqGetListOrganizationNetwork(@NonNull ParamListOrganizationNetwork plon, Response.Listener<List<OrganizationInfo>> listener, Response.ErrorListener errorListener) {
        String url = String.format(Constants.URL_GET_LIST_ORGANIZATION_NETWORK,
                plon.getNetworkId(),
                plon.getUserId(),
                plon.getLatitude(),
                plon.getLongitude(),
                plon.getLimit(),
                plon.getOffset());

        Map<String, String> headers = new HashMap<>(DEF_HEADER);
        String signature = AppUtils.CalculateHash(url, plon.getUserToken());
        headers.put("ClientSignature", signature);
        Type type = new TypeToken<List<OrganizationInfo>>() {
        }.getType();

        GsonRequest gsr = new GsonRequest<>(Request.Method.GET, url, type, null, headers, listener, errorListener);
        return gsr;
    }

    /**
     * Signed POST: user id and content type go into the URL and the whole ParamUserPhoto,
     * including whatever photo data it holds, is serialized as the signed body.
     */
    public static GsonRequest<?> reqSaveuserPhoto(@NonNull ParamUserPhoto pup, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String url = String.format(Constants.URL_SAVE_USER_PHOTO, pup.getUserId(), pup.getContentType());
        Map<String, String> headers = new HashMap<>(DEF_HEADER);
        String body = GsonRequest.getGson().toJson(pup);
        String signature = AppUtils.CalculateHash(url + body, pup.getUserToken());
        headers.put("ClientSignature", signature);
        GsonRequest gsr = new GsonRequest<>(Request.Method.POST, url, Constants.TYPE_STRING, body, headers, listener, errorListener);
        return gsr;
    }

    /**
     * Signed POST of the whole ParamUserInfo, with the user id also formatted into the URL.
     */
    public static GsonRequest<?> reqSaveUserInfo(@NonNull ParamUserInfo pui, Response.Listener<String> listener, Response.ErrorListener errorListener) {

        String url = String.format(Constants.URL_SAVE_USER_INFO, pui.getUserId());
        Map<String, String> headers = new HashMap<>(DEF_HEADER);
        String body = GsonRequest.getGson().toJson(pui);
        String signature = AppUtils.CalculateHash(url + body, pui.getUserToken());
        headers.put("ClientSignature", signature);
        GsonRequest gsr = new GsonRequest<>(Request.Method.POST, url, Constants.TYPE_STRING, body, headers, listener, errorListener);
        return gsr;
    }

    /**
     * Never fails on missing credentials: without a stored UserIdAndToken it requests the
     * user-independent URL unsigned, otherwise the URL with user id, signed with the stored token.
     */
    public static GsonRequest<?> reqGetCampaignById(@NonNull Context context, @NonNull String id, Response.Listener<MarketingCampaign> listener, Response.ErrorListener errorListener) {

        UserIdAndToken userIdAndToken = PrefUtil.getPojo(context, UserIdAndToken.class);
        String url = String.format(Constants.URL_GET_CAMPAINGN_WITHOUT_USER, id);
        Map<String, String> headers = new HashMap<>(DEF_HEADER);
        if (userIdAndToken != null) {
            url = String.format(Constants.URL_GET_CAMPAINGN_BY_ID, id, userIdAndToken.getUserId());
            String signature = AppUtils.CalculateHash(url, userIdAndToken.getToken());
            headers.put("ClientSignature", signature);
        }
        // A TypeToken is used even though the type is not generic; GsonRequest takes a Type here,
        // as it does for the list requests.
        Type type = new TypeToken<MarketingCampaign>() {
        }.getType();
        GsonRequest gsr;
        gsr = new GsonRequest<>(Request.Method.GET,
                url,
                type,
                null,
                headers,
                listener,
                errorListener);

        return gsr;
    }

    /**
     * Unsigned GET that needs no credentials; the calture value is formatted into the URL and the
     * reply is parsed into InformationUrls.
     */
    public static GsonRequest<?> reqGetUrl(@NonNull String calture, Response.Listener<InformationUrls> listener, Response.ErrorListener errorListener) {
        String url = String.format(Constants.URL_GET_URLS, calture);
        // A raw Class works here because the response type has no generic parameters, unlike the
        // list requests.
        Class type = InformationUrls.class;
        Map<String, String> headers = new HashMap<>(DEF_HEADER);
        GsonRequest gsr = new GsonRequest<>(Request.Method.GET, url, type, null, headers, listener, errorListener);

        return gsr;
    }
}
