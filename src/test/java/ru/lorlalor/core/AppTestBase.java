package ru.lorlalor.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.ArrayList;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import ru.lorlalor.core.activity.MainActivity;
import ru.lorlalor.core.fragment.QRCodeFragment;
import ru.lorlalor.core.gcm.MyGcmListenerService;
import ru.lorlalor.core.network.requst.pojo.UserIdAndToken;
import stub.backend.StubServer;
import stub.backend.StubState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the backend replacement, started once in this JVM on the
 * port that the string resource base_url names.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {

    protected static StubServer server;
    /** What stands on the backend's port while it is down, see {@link #serverDown}. */
    private static HttpServer failing;
    /** The activities this test started, the top one last. */
    protected final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        if (failing != null) {
            failing.stop(0);
            failing = null;
        }
        if (server == null) {
            server = StubServer.start(8099);
        } else {
            server.reset();
        }
    }

    /** Closes the activities this test started, as leaving the app does. */
    @After
    public void closeActivities() {
        for (ActivityController<?> controller : controllers) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
        controllers.clear();
    }

    /** Starts MainActivity as the launcher does. */
    protected MainActivity launchMain() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return launch(MainActivity.class, intent);
    }

    protected <T extends Activity> T launch(Class<T> clazz, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(clazz, intent).setup();
        controllers.add(controller);
        idle();
        return controller.get();
    }

    /** Marks the preview as seen, as its close button does. */
    protected void skipPreview() {
        PrefUtil.setAppPreview(RuntimeEnvironment.getApplication(), true);
    }

    /**
     * A user that has logged in by SMS (sendSms, then checkSms with the code from the server's
     * SMS log): the id and token stored as SmsLoginFragment keeps them.
     */
    protected UserIdAndToken loginAs(String phone) throws Exception {
        String body = "{\"userPhone\":\"" + phone + "\",\"culture\":\"ru-RU\"";
        call(Constants.URL_AUTH_GET_SMS, body + "}", null);
        String json = call(Constants.URL_AUTH_BY_SMS, body + ",\"password\":\"" + server.lastSmsCode(phone) + "\"}", null);
        UserIdAndToken user = PrefUtil.gson.fromJson(json, UserIdAndToken.class);
        PrefUtil.setPojo(RuntimeEnvironment.getApplication(), UserIdAndToken.class, user);
        skipPreview();
        return user;
    }

    /**
     * A call as RequestFactory makes it: with the AppKey, a POST when there is a body, and with a
     * token signed over URL plus body.
     */
    protected static String call(String url, String body, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("AppKey", StubServer.APP_KEY);
        if (token != null) {
            connection.setRequestProperty("ClientSignature", AppUtils.CalculateHash(url + (body == null ? "" : body), token));
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, its clock going on with real time, until the condition holds (answers
     * from the server arrive there, and the drawer navigates 250 ms after a tap).
     */
    protected static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }

    protected static void waitForText(Activity activity, String text) {
        waitFor("text '" + text + "'", () -> findText(activity.getWindow().getDecorView(), text) != null);
    }

    /** The first shown TextView whose text contains the given text, or null. */
    protected static TextView findText(View root, String text) {
        return findText(root, shown -> shown.contains(text));
    }

    /** The first shown TextView whose text matches, or null. */
    protected static TextView findText(View root, Predicate<String> matches) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && matches.test(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), matches);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Saves a picture of a window's view, for a person to look at. */
    protected static void screenshot(View decor, String file) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the bank page in the WebView and taps its link, as a user on the page does. */
    protected static void bindOnBankPage(MainActivity activity) throws Exception {
        waitFor("bank page", () -> activity.findViewById(R.id.webview) != null && server.lastBindPageUrl() != null
                && server.lastBindPageUrl().equals(shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl()));
        WebView web = activity.findViewById(R.id.webview);
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(get(server.lastBindPageUrl()));
        assertTrue(link.find());
        String url = link.group(1).replace("&amp;", "&");
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(web, url));
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        get(url); // what the WebView then loads: the bank binds the card
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2300));
    }

    protected static String get(String url) throws Exception {
        return call(url, null, null);
    }

    /** Waits for the dialog and taps its positive button. */
    protected static void confirm() {
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The fragment on top of the main frame. */
    protected static Fragment top(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainFrameForTopBarFragment);
    }

    /** Binds the test card through the bank's page, as the card screen's web view does. */
    protected static void bindCard(UserIdAndToken user) throws Exception {
        StubState.CardBinding binding = new StubState.CardBinding();
        binding.requestId = "bind-" + user.getUserId();
        binding.userId = user.getUserId();
        synchronized (server.state()) {
            server.state().bindings.put(binding.requestId, binding);
        }
        get(server.baseUrl() + "/bank/done?requestId=" + binding.requestId + "&pan=4111111111111111");
    }

    /** A GPS fix at the given latitude and longitude, taken now. */
    protected static Location location(double[] at) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(at[0]);
        location.setLongitude(at[1]);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Starts the push service with a RECEIVE intent holding the given keys and values (a null value
     * is left out), as the push system does.
     */
    protected static void push(String... keysAndValues) {
        Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                receive.putExtra(keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        Robolectric.buildService(MyGcmListenerService.class, receive).create().startCommand(0, 1);
    }

    /** Shows the open scanner one camera frame holding the text as a QR code. */
    protected static void scan(QRCodeFragment scanner, String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        byte[] luminance = new byte[200 * 200];
        for (int i = 0; i < luminance.length; i++) {
            luminance[i] = matrix.get(i % 200, i / 200) ? 0 : (byte) 255;
        }
        scanner.onPreviewFrame(luminance, 200, 200);
        idle();
    }

    /**
     * Takes the backend replacement away until the next test: with a body, a server on its port
     * answers every request with HTTP 500 and that body, as a failing proxy does; with null, nothing
     * answers, as with no network.
     */
    protected static void serverDown(String body500) throws IOException {
        server.stop();
        server = null;
        if (body500 != null) {
            byte[] body = body500.getBytes(StandardCharsets.UTF_8);
            failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 8099), 0);
            failing.createContext("/", exchange -> {
                exchange.sendResponseHeaders(500, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            failing.start();
        }
    }
}
