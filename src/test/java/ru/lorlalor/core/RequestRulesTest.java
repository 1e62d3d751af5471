/*
 * Robolectric tests of the request rules the app relies on: signed requests and their refusal, how
 * answers are read for each request type, how error bodies turn into toasts, and how the phone
 * field is masked. Most request checks go through send, which clears the answered flag, adds the
 * request to the app's Volley queue and waits until a success or error listener stores what was
 * delivered in answer. Each test then casts that result to the type it expects, such as a
 * UserInfo, a String, null or a VolleyError.
 */
package ru.lorlalor.core;

import android.content.Context;
import android.widget.EditText;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import ru.lorlalor.core.activity.MainActivity;
import ru.lorlalor.core.fragment.BaseFragment;
import ru.lorlalor.core.network.requst.GsonRequest;
import ru.lorlalor.core.network.requst.RequestFactory;
import ru.lorlalor.core.network.requst.pojo.ByCampaignParam;
import ru.lorlalor.core.network.requst.pojo.ErrorResponse;
import ru.lorlalor.core.network.requst.pojo.UserIdAndToken;
import ru.lorlalor.core.network.requst.pojo.UserInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Rules the jobs rest on: signed requests, parsing of answers, error bodies, the phone field. */
public class RequestRulesTest extends AppTestBase {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Holds the last value delivered, which is either a response or a VolleyError, and send clears
     * answered before each request.
     */
    private Object answer;
    private boolean answered;
    private final Response.ErrorListener errors = error -> {
        answer = error;
        answered = true;
    };

    @Test
    public void signedRequestIsAcceptedWrongTokenOrAppKeyRefused() throws Exception {
        UserIdAndToken user = loginAs("+79120000031");
        UserInfo info = (UserInfo) send(RequestFactory.reqGetUserInfo(app, listener(), errors));
        assertEquals("+79120000031", info.getPhoneNumber());

        Request<?> foreignApp = RequestFactory.reqGetUserInfo(app, listener(), errors);
        // Relies on the header map returned by getHeaders being the one the request sends, so the
        // server sees a different AppKey and refuses with 500.
        foreignApp.getHeaders().put("AppKey", "another-app");
        assertEquals(500, ((VolleyError) send(foreignApp)).networkResponse.statusCode);

        // A stored token of "wrong" makes the signed request fail, and the error body parses as
        // ErrorResponse with code "555".
        PrefUtil.setPojo(app, UserIdAndToken.class, PrefUtil.gson.fromJson(
                "{\"userId\":\"" + user.getUserId() + "\",\"token\":\"wrong\"}", UserIdAndToken.class));
        NetworkResponse refused = ((VolleyError) send(RequestFactory.reqGetUserInfo(app, listener(), errors))).networkResponse;
        assertEquals(500, refused.statusCode);
        ErrorResponse body = PrefUtil.gson.fromJson(new String(refused.data, StandardCharsets.UTF_8), ErrorResponse.class);
        assertEquals("555", body.getCode());
        assertNotNull(body.getMessage());
    }

    @Test
    public void answersAreReadByTheRequestsType() throws Exception {
        UserIdAndToken user = loginAs("+79120000032");
        String bindId = (String) send(RequestFactory.reqBindCard(app, listener(), errors));
        // The bind-card answer is delivered as the raw body, quotes included, and the id without
        // quotes is a key in the server's bindings.
        assertTrue(bindId.startsWith("\""));
        synchronized (server.state()) {
            assertTrue(server.state().bindings.containsKey(bindId.replace("\"", "")));
        }

        ByCampaignParam save = new ByCampaignParam();
        save.setUserId(user.getUserId());
        save.setUserToken(user.getToken());
        save.setCampaignId("c1");
        // Saving a campaign delivers null, and the server records a coupon for this user and
        // campaign c1.
        assertNull(send(RequestFactory.reqSaveCampaign(save, listener(), errors)));
        synchronized (server.state()) {
            assertTrue(server.state().coupons.stream().anyMatch(k -> k.userId.equals(user.getUserId()) && k.campaignId.equals("c1")));
        }

        // Asking for UserInfo from an HTML page fails to parse, so the error listener receives a
        // ParseError.
        assertTrue(send(new GsonRequest<UserInfo>(Request.Method.GET, server.baseUrl() + "/pages/ru-RU/faq.html",
                UserInfo.class, null, new HashMap<>(), listener(), errors)) instanceof ParseError);
    }

    @Test
    public void errorBodyShowsItsMessageNoAnswerTheNetworkToastOtherStatusNothing() throws Exception {
        UserIdAndToken user = loginAs("+79120000033");
        PrefUtil.setPojo(app, UserIdAndToken.class, PrefUtil.gson.fromJson(
                "{\"userId\":\"" + user.getUserId() + "\",\"token\":\"wrong\"}", UserIdAndToken.class));
        MainActivity activity = launchMain();
        activity.navigate(R.id.menu_item_card);
        // With the wrong token, the card screen shows the message from the server's error body as
        // a toast.
        waitFor("refusal toast", () -> "Bad signature or token, please log in again".equals(lastToast()));

        BaseFragment screen = (BaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mainFrameForTopBarFragment);
        screen.onErrorResponse(new VolleyError("no answer"));
        // An error without a network response shows the network-disabled toast.
        assertEquals(activity.getString(R.string.str_error_network_disable), lastToast());
        // Reset so that the next check sees only toasts shown after this point.
        ShadowToast.reset();
        // A 404 with an empty JSON body shows no toast at all.
        screen.onErrorResponse(new VolleyError(new NetworkResponse(404, "{}".getBytes(StandardCharsets.UTF_8), false, 0, new ArrayList<>())));
        assertNull(lastToast());
    }

    @Test
    public void phoneIsMaskedWhenStartingWith7AndOtherNumbersAreSentAsTyped() {
        skipPreview();
        MainActivity activity = launchMain();
        activity.navigate(R.id.menu_item_to_login);
        waitFor("phone screen", () -> activity.findViewById(R.id.inputPhone) != null);
        EditText phone = activity.findViewById(R.id.inputPhone);

        phone.requestFocus();
        // Focusing the empty field puts a "7" in first.
        assertEquals("7", phone.getText().toString());
        type(phone, "9123456789");
        // Ten digits typed after the 7 are masked, for example 9123456789 becomes 7(912)345-67-89.
        assertEquals("7(912)345-67-89", phone.getText().toString());

        phone.setText("");
        type(phone, "380501234567");
        assertEquals("380501234567", phone.getText().toString());
        activity.findViewById(R.id.buttonLogin).performClick();
        waitFor("SMS screen", () -> activity.findViewById(R.id.inputSmsPinCode) != null);
        // A number that does not start with 7 is kept as typed, and the server receives it with a
        // leading plus, as +380501234567.
        assertNotNull(server.lastSmsCode("+380501234567"));
    }

    private static void type(EditText field, String digits) {
        for (char c : digits.toCharArray()) {
            // Appends one character at a time, so the field's text handling sees each keystroke as
            // typing would produce it.
            field.getText().append(c);
        }
    }

    private <T> Response.Listener<T> listener() {
        return response -> {
            answer = response;
            answered = true;
        };
    }

    /** Sends the request on the app's queue and waits for what it delivers. */
    private Object send(Request<?> request) {
        answered = false;
        ContextSingleton.getInstance(app).getRequestQueue().add(request);
        waitFor("answer", () -> answered);
        return answer;
    }
}
