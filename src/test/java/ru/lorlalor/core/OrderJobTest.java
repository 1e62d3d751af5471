/*
 * Tests the table-code and payment flows of the main screen against the stub backend: activating
 * codes while logged out and logged in, splitting a bill across bonus, card and cash, the receipt
 * and its rating, the event history, and failure handling. Tests set up users, cards, balances and
 * card limits directly in the server's state, always under its monitor. They then drive the views
 * and compare the shown amounts with what the server recorded. openOrder hides the one-time card
 * offer, nextStarted skips permission intents, and pending inspects the app's request queue
 * without changing it. The orders in use are ord-1001 for 1234#5678, ord-1002 for 2222#3333,
 * ord-1003 for 3456#7890 and ord-1004 for 4321#0000.
 */
package ru.lorlalor.core;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import ru.lorlalor.core.activity.CardActivity;
import ru.lorlalor.core.activity.LoginActivity;
import ru.lorlalor.core.activity.MainActivity;
import ru.lorlalor.core.fragment.MyOrderPaymentFragment;
import ru.lorlalor.core.fragment.QRCodeFragment;
import ru.lorlalor.core.network.requst.pojo.PromoCode;
import ru.lorlalor.core.network.requst.pojo.UserIdAndToken;
import stub.backend.StubState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3-6 and 16: table codes logged out and in, paying an order, the receipt, the event history. */
public class OrderJobTest extends AppTestBase {

    /**
     * A logged-out user's valid code is stored as a PromoCode before LoginActivity starts, so it
     * survives the login round trip.
     */
    @Test
    public void typedCodeWhileLoggedOutLeadsThroughLoginToTheOrder() {
        skipPreview();
        MainActivity main = launchMain();
        type(main, "1234#5678");
        main.findViewById(R.id.activateButton).performClick();
        Intent login = startedActivity(main, LoginActivity.class);
        assertEquals("1234#5678", PrefUtil.getPojo(main, PromoCode.class).getPromo());

        // Launches the login screen with the exact intent the main screen started, then types the
        // phone one digit at a time.
        LoginActivity loginActivity = launch(LoginActivity.class, login);
        AppCompatEditText phone = (AppCompatEditText) loginActivity.findViewById(R.id.inputPhone);
        phone.requestFocus();
        phone.setText("");
        for (char c : "79123450003".toCharArray()) {
            phone.getText().append(c);
        }
        loginActivity.findViewById(R.id.buttonLogin).performClick();
        waitFor("SMS screen", () -> loginActivity.findViewById(R.id.inputSmsPinCode) != null);
        ((EditText) loginActivity.findViewById(R.id.inputSmsPinCode)).setText(server.lastSmsCode("+79123450003"));
        loginActivity.findViewById(R.id.buttonSMSLogin).performClick();
        waitFor("login closed", loginActivity::isFinishing);
        // A successful login that carries a stored code finishes with RESULT_PROMO_CODE_CAN_PAY.
        // Feeding that result back into the main screen must open the order.
        assertEquals(LoginActivity.RESULT_PROMO_CODE_CAN_PAY, shadowOf(loginActivity).getResultCode());

        shadowOf(main).receiveResult(login, LoginActivity.RESULT_PROMO_CODE_CAN_PAY, null);
        waitFor("order screen", () -> main.findViewById(R.id.buttonTrayPay) != null);
        assertNotNull(findText(main.getWindow().getDecorView(), "Coffee Point Central"));
        // The login created the user, but nothing was paid.
        synchronized (server.state()) {
            assertTrue(server.state().userIdByPhone.containsKey("+79123450003"));
            assertTrue(server.state().payments.isEmpty());
        }
    }

    @Test
    public void scannedCodeWhileLoggedOutAsksForCameraOnceThenStartsLogin() throws Exception {
        skipPreview();
        MainActivity main = launchMain();
        // the location question the app asks at start is dismissed first: the system asks one at a time
        shadowOf(main).receiveResult(nextPermissionRequest(main), Activity.RESULT_CANCELED, null);
        // The camera permission is asked only on the scan button. Granting it means delivering the
        // system's answer as a result intent with the names and grant codes in the standard
        // extras.
        main.findViewById(R.id.qrCodeReadButton).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(main).receiveResult(nextPermissionRequest(main), Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
        idle();
        QRCodeFragment scanner = (QRCodeFragment) main.getSupportFragmentManager().findFragmentById(R.id.mainFrameForTopBarFragment);

        // Eight digits with no separator are rejected as a scan. "1234-5678" is accepted and
        // stored as "1234#5678" with mustShow set, whereas a typed "1234-5678" is refused in the
        // later tests.
        scan(scanner, "table 12345678");
        assertEquals(main.getString(R.string.str_scan_qrcode_error), lastToast());
        scan(scanner, "table 1234-5678");
        startedActivity(main, LoginActivity.class);
        PromoCode stored = PrefUtil.getPojo(main, PromoCode.class);
        assertEquals("1234#5678", stored.getPromo());
        assertTrue(stored.isMustShow());
    }

    @Test
    public void typedCodeWhileLoggedInOpensTheOrderAfterTheCardOfferAndReopensItWithACardBoundFromIt() throws Exception {
        // The user has no card, so openOrder meets the card offer first. Without a card the tips
        // bar stays hidden.
        loginAs("+79123450004");
        MainActivity main = launchMain();
        openOrder(main, "2222#3333");
        View order = main.getWindow().getDecorView();
        assertNotNull(findText(order, "Coffee Point Riverside"));
        assertNotNull(findText(order, "Croissant"));
        assertNotNull(findText(order, "450 RUB"));
        synchronized (server.state()) {
            assertEquals(StubState.Order.OPEN, server.state().orders.get("ord-1002").state);
        }
        assertEquals(View.GONE, main.findViewById(R.id.tips_seek_bar).getVisibility());

        // With no card, tapping the card switch leads to the card screen. Binding a card there
        // reopens the order, showing the masked card number with the switch enabled.
        main.findViewById(R.id.switcCard).performClick();
        waitFor("card screen", () -> main.findViewById(R.id.buttonCardAdd) != null);
        main.findViewById(R.id.buttonCardAdd).performClick();
        bindOnBankPage(main);
        waitFor("order re-opened", () -> main.findViewById(R.id.buttonTrayPay) != null);
        assertNotNull(findText(main.getWindow().getDecorView(), "411111******1111"));
        assertTrue(((SwitchCompat) main.findViewById(R.id.switcCard)).isEnabled());
    }

    @Test
    public void malformedUnknownAndRefusedCodesShowTheirMessages() throws Exception {
        UserIdAndToken user = loginAs("+79123450005");
        MainActivity main = launchMain();
        // A dash separator fails the local pattern, so nothing is stored and no request is made.
        type(main, "1234-5678");
        main.findViewById(R.id.activateButton).performClick();
        assertEquals(main.getString(R.string.str_not_valid_promocode), lastToast());
        assertNull(PrefUtil.getPojo(main, PromoCode.class));

        // A well-formed code the server does not know gives the not-an-order message, and the
        // input is usable again.
        type(main, "1111#2222");
        main.findViewById(R.id.activateButton).performClick();
        waitFor("not an order", () -> main.getString(R.string.str_error_not_order).equals(lastToast()));
        assertTrue(main.findViewById(R.id.tvInputCode).isEnabled());

        // Clearing the user's tokens on the server makes the next signed request fail. The
        // server's message is shown, and the stored code, the input text and the order screen are
        // all cleared.
        synchronized (server.state()) {
            server.state().users.get(user.getUserId()).tokens.clear();
        }
        type(main, "1234#5678");
        main.findViewById(R.id.activateButton).performClick();
        waitFor("refusal", () -> "Bad signature or token, please log in again".equals(lastToast()));
        assertNull(PrefUtil.getPojo(main, PromoCode.class));
        assertEquals("", ((TextView) main.findViewById(R.id.tvInputCode)).getText().toString());
        assertNull(main.findViewById(R.id.buttonTrayPay));
    }

    @Test
    public void payingSplitsBonusCardAndTipsAndTheServerHoldsOnePayment() throws Exception {
        // A filled profile and a bound card let bonus and card both apply. The controller is built
        // here, not through launchMain, so it can be paused and resumed, and the finally block
        // tears it down.
        UserIdAndToken user = loginAs("+79123450006");
        fillProfile(user);
        bindCard(user);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        try {
            openOrder(main, "1234#5678");
            SwitchCompat card = (SwitchCompat) main.findViewById(R.id.switcCard);
            View tips = main.findViewById(R.id.tips_seek_bar);
            // Worked split: the 1450 RUB order takes the 300 RUB welcome balance as bonus and the
            // other 1150 RUB on the card, leaving no cash. Turning the card off moves the 1150 to
            // cash and hides the tips bar.
            assertSplit(main, "300 RUB", "1150 RUB", null);
            assertEquals(View.VISIBLE, tips.getVisibility());
            card.performClick();
            assertSplit(main, "300 RUB", "0 RUB", "1150 RUB");
            assertEquals(View.GONE, tips.getVisibility());
            card.performClick();

            // Waits until the request has left the queue and exactly one payment exists. The pause
            // and resume that follows must not send the payment again.
            main.findViewById(R.id.buttonTrayPay).performClick();
            waitFor("pay answered", () -> !pending("/order/pay") && paymentCount() == 1);
            controller.pause().resume();
            assertFalse(pending("/order/pay"));
            waitTicking("receipt", () -> main.findViewById(R.id.textResultBottom) != null);
            String receipt = ((TextView) main.findViewById(R.id.textResultBottom)).getText().toString();
            // The server figures agree with this: tips of 72.5 are 5% of 1450, and the 57.5 earned
            // is 5% of the 1150 card share. The 57.5 lands in wallet n1, whose welcome balance the
            // bonus used up.
            assertTrue(receipt, receipt.contains("300 RUB") && receipt.contains("1150 RUB") && receipt.contains("72.5 RUB"));
            synchronized (server.state()) {
                StubState.Payment payment = server.state().payments.get(0);
                assertEquals(1, server.state().payments.size());
                assertEquals(300, payment.bonus, 0.001);
                assertEquals(1150, payment.card, 0.001);
                assertEquals(72.5, payment.tips, 0.001);
                assertEquals(57.5, payment.earned, 0.001);
                assertEquals(57.5, server.state().users.get(user.getUserId()).wallets.get("n1").balance, 0.001);
                assertEquals(StubState.Order.PAID, server.state().orders.get("ord-1001").state);
            }
        } finally {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void userWithoutProfileIsAskedToFillItOrPaysWithoutBonusAndCard() throws Exception {
        // No profile is filled, so paying first asks for it, and no payment exists while the
        // dialog shows.
        loginAs("+79123450007");
        MainActivity main = launchMain();
        openOrder(main, "1234#5678");
        main.findViewById(R.id.buttonTrayPay).performClick();
        waitFor("profile dialog", () -> ShadowDialog.getLatestDialog() != null
                && findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.str_need_fill_personal_info)) != null);
        assertEquals(0, paymentCount());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitTicking("receipt", () -> main.findViewById(R.id.textResultBottom) != null);
        synchronized (server.state()) {
            StubState.Payment payment = server.state().payments.get(0);
            assertEquals(0, payment.bonus + payment.card, 0.001);
            assertEquals(1450, payment.cash, 0.001);
            assertEquals(72.5, payment.earned, 0.001);
        }
    }

    @Test
    public void receiptRatingIsStoredThenTheOrganisationsCampaignsShow() throws Exception {
        UserIdAndToken user = loginAs("+79123450008");
        MainActivity main = launchMain();
        // This code leads straight to a receipt with rating faces. The wait advances the clock
        // because the receipt arrives through a delayed poll.
        type(main, "4321#0000");
        main.findViewById(R.id.activateButton).performClick();
        waitTicking("receipt", () -> main.findViewById(R.id.imgSmailGood) != null);

        // A good rating opens the review box, prefilled with the comment template given an empty
        // argument. Sending the rating hides the panel, shows the organisation's campaigns and
        // records one rating on ord-1004.
        main.findViewById(R.id.imgSmailGood).performClick();
        EditText comment = (EditText) main.findViewById(R.id.etComment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.wrapReview).getVisibility());
        assertEquals(main.getString(R.string.comment_template, ""), comment.getText().toString());
        comment.setText("Great cake");
        main.findViewById(R.id.btnRate).performClick();
        waitForText(main, "Dinner for two");
        assertNotNull(findText(main.getWindow().getDecorView(), "Lemonade as a gift"));
        assertEquals(View.GONE, main.findViewById(R.id.raitingPanel).getVisibility());
        synchronized (server.state()) {
            StubState.Rating rating = server.state().ratings.get(0);
            assertTrue(rating.like);
            assertEquals("Great cake", rating.comment);
            assertEquals("ord-1004", rating.orderId);
            assertTrue(server.state().orders.get("ord-1004").ratedBy.contains(user.getUserId()));
        }
    }

    @Test
    public void eventHistoryShowsThePayment() throws Exception {
        loginAs("+79123450009");
        MainActivity main = launchMain();
        openOrder(main, "1234#5678");
        // Switching bonus off leaves the bill unsplit, so the history shows the full 1450 RUB, the
        // 72.5 earned and the earlier welcome bonus.
        main.findViewById(R.id.switchBonus).performClick();
        main.findViewById(R.id.buttonTrayPay).performClick();
        waitTicking("receipt", () -> main.findViewById(R.id.textResultBottom) != null);

        main.navigate(R.id.menu_item_action);
        waitForText(main, "Bill 1450 RUB paid");
        assertNotNull(findText(main.getWindow().getDecorView(), "earned 72.5 RUB"));
        assertNotNull(findText(main.getWindow().getDecorView(), "Welcome bonus 300 RUB"));
    }

    /** A history value holding "$", or an empty one, is shown as it is. */
    @Test
    public void eventHistoryShowsADollarOrAnEmptyValueAsItIs() throws Exception {
        UserIdAndToken user = loginAs("+79123450011");
        // Campaign names are changed in the server's data. Each campaign is then saved through a
        // direct signed request, before the app starts.
        synchronized (server.state()) {
            server.state().campaigns.get("c1").addProperty("name", "Tea for $1");
            server.state().campaigns.get("c2").addProperty("name", "");
        }
        for (String id : new String[]{"c1", "c2"}) {
            call(Constants.URL_SAVE_CAMPAIGN, "{\"userId\":\"" + user.getUserId() + "\",\"campaignId\":\"" + id + "\"}", user.getToken());
        }
        MainActivity main = launchMain();
        main.navigate(R.id.menu_item_action);
        waitForText(main, "Saved coupon Tea for $1");
        // The empty name must leave exactly the prefix with its trailing space.
        assertNotNull(findText(main.getWindow().getDecorView(), shown -> shown.equals("Saved coupon ")));
    }

    /** Bonus first (balance, capped by the server's maximum), then card (from its minimum), cash for the rest. */
    @Test
    public void paymentSumsFollowBalanceBonusCapCardMinimumAndSwitches() throws Exception {
        // Worked split with a balance of 1000: the bonus is capped at 725 and the card takes the
        // other 725. With the card off, 725 is cash. With bonus also off, all 1450 is cash, and
        // the pay button shows the amass text. With the card back on, the card takes all 1450.
        UserIdAndToken user = loginAs("+79123450010");
        bindCard(user);
        synchronized (server.state()) {
            server.state().users.get(user.getUserId()).wallets.get("n1").balance = 1000;
        }
        MainActivity main = launchMain();
        openOrder(main, "1234#5678");
        assertSplit(main, "725 RUB", "725 RUB", null);
        main.findViewById(R.id.switcCard).performClick();
        assertSplit(main, "725 RUB", "0 RUB", "725 RUB");
        main.findViewById(R.id.switchBonus).performClick();
        assertSplit(main, "0 RUB", "0 RUB", "1450 RUB");
        assertEquals(main.getString(R.string.str_button_amass), ((TextView) main.findViewById(R.id.buttonTrayPay)).getText().toString());
        main.findViewById(R.id.switcCard).performClick();
        assertSplit(main, "0 RUB", "1450 RUB", null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tips_seek_bar).getVisibility());

        synchronized (server.state()) {
            // After setting a card minimum of 800 and a zero balance, the order is reopened so the
            // new data is fetched. The card takes 1450, and the bonus switch changes nothing.
            server.state().data.getAsJsonObject("orderCardLimits").addProperty("minCardPaymentSum", 800);
            server.state().users.get(user.getUserId()).wallets.get("n1").balance = 0;
        }
        main.onBackPressed();
        openOrder(main, "1234#5678");
        assertSplit(main, "0 RUB", "1450 RUB", null);
        main.findViewById(R.id.switchBonus).performClick();
        assertSplit(main, "0 RUB", "1450 RUB", null);
        synchronized (server.state()) {
            server.state().users.get(user.getUserId()).wallets.get("n1").balance = 1000;
        }
        main.onBackPressed();
        openOrder(main, "1234#5678");
        // With the balance back at 1000, the 725 left after the bonus is below the 800 minimum, so
        // it goes to cash, not to the card.
        assertSplit(main, "725 RUB", "0 RUB", "725 RUB");
    }

    @Test
    public void cardSwitchIsDisabledOver5000OrOutsideTheCardSums() throws Exception {
        UserIdAndToken user = loginAs("+79123450011");
        bindCard(user);
        MainActivity main = launchMain();
        // First, a 6000 order under a 10000 card maximum: the switch is off with no message. Then
        // a 1000 maximum on the 1450 order shows the max-sum message. Then a minimum of 0 with a
        // maximum of 5000 shows the impossible-card message.
        synchronized (server.state()) {
            server.state().data.getAsJsonObject("orderCardLimits").addProperty("maxCardPaymentSum", 10000);
            server.state().orders.get("ord-1003").sumToPay = 6000;
        }
        openOrder(main, "3456#7890");
        assertCardOff(main, null);

        synchronized (server.state()) {
            server.state().data.getAsJsonObject("orderCardLimits").addProperty("maxCardPaymentSum", 1000);
        }
        main.onBackPressed();
        openOrder(main, "1234#5678");
        assertCardOff(main, main.getString(R.string.str_order_card_max_sum));

        synchronized (server.state()) {
            server.state().data.getAsJsonObject("orderCardLimits").addProperty("minCardPaymentSum", 0);
            server.state().data.getAsJsonObject("orderCardLimits").addProperty("maxCardPaymentSum", 5000);
        }
        main.onBackPressed();
        openOrder(main, "1234#5678");
        assertCardOff(main, main.getString(R.string.str_order_impossible_card_pay));
    }

    @Test
    public void offlineCodePatternIsCheckedOnActivateKeyboardAndGuestButton() {
        skipPreview();
        MainActivity main = launchMain();
        View activate = main.findViewById(R.id.activateButton);
        EditText input = (EditText) main.findViewById(R.id.tvInputCode);
        // Without a separator the activate button stays invisible. The three bad codes show it,
        // but the button and the keyboard's Done are both refused.
        type(main, "12345678");
        assertEquals(View.INVISIBLE, activate.getVisibility());
        for (String bad : new String[]{"1234-5678", "12345#678", "1234#567*"}) {
            type(main, bad);
            assertEquals(bad, View.VISIBLE, activate.getVisibility());
            // Resetting the toasts before each action makes lastToast reflect only that action.
            ShadowToast.reset();
            activate.performClick();
            assertEquals(bad, main.getString(R.string.str_not_valid_promocode), lastToast());
            ShadowToast.reset();
            input.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertEquals(bad, main.getString(R.string.str_not_valid_promocode), lastToast());
        }
        assertNull(nextStarted(main));

        // The guest button starts login without storing a code. A valid code confirmed with Done
        // stores it and starts login.
        main.findViewById(R.id.buttonLoginGuest).performClick();
        startedActivity(main, LoginActivity.class);
        assertNull(PrefUtil.getPojo(main, PromoCode.class));
        type(main, "4321#0000");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        startedActivity(main, LoginActivity.class);
        assertEquals("4321#0000", PrefUtil.getPojo(main, PromoCode.class).getPromo());
    }

    /** The 30 s watchdog acts while the wait dialog shows: the server is held busy through its state lock. */
    @Test
    public void silentServerOnPayIsReportedAfter30Seconds() throws Exception {
        loginAs("+79123450012");
        MainActivity main = launchMain();
        openOrder(main, "1234#5678");
        main.findViewById(R.id.switchBonus).performClick();
        // Holding the server's monitor keeps the payment unanswered. After 29 s the wait dialog
        // still shows, and after 31 s the watchdog has closed it, reported no response and removed
        // the request from the queue.
        synchronized (server.state()) {
            main.findViewById(R.id.buttonTrayPay).performClick();
            Dialog wait = ShadowDialog.getLatestDialog();
            assertTrue(wait.isShowing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
            assertTrue(wait.isShowing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertFalse(wait.isShowing());
            assertEquals(main.getString(R.string.str_no_response_from_server), lastToast());
            assertFalse(pending("/order/pay"));
            // The user may try again; leaving the app and coming back sends nothing by itself.
            assertTrue(main.findViewById(R.id.buttonTrayPay).isEnabled());
            controllers.get(0).pause().resume();
            assertFalse(pending("/order/pay"));
        }
    }

    /** An HTTP 500 whose body has a message but no code is reported as any refusal is. */
    @Test
    public void payRefusalWithoutCodeShowsItsMessage() throws Exception {
        loginAs("+79123450013");
        MainActivity main = launchMain();
        openOrder(main, "1234#5678");
        // The payment request gets the given JSON body in place of a normal answer. Its message
        // must reach the toast, and the pay button must stay enabled.
        serverDown("{\"message\":\"Service unavailable\"}");
        main.findViewById(R.id.buttonTrayPay).performClick();
        waitFor("refusal", () -> "Service unavailable".equals(lastToast()));
        assertTrue(main.findViewById(R.id.buttonTrayPay).isEnabled());
    }

    /** A main screen restored from saved state (a turn) follows a payment under way to its receipt. */
    @Test
    public void turnedMainScreenFollowsAPaymentUnderWayToTheReceipt() throws Exception {
        UserIdAndToken user = loginAs("+79123450014");
        // A payment for ord-1001 is started directly on the server before the screen exists. The
        // recreated activity must still reach the payment fragment when the code is activated.
        call(Constants.URL_GET_ORDER_PAY, "{\"userId\":\"" + user.getUserId() + "\",\"orderId\":\"ord-1001\",\"bonus\":0,\"card\":0}", user.getToken());
        launchMain();
        controllers.get(0).recreate();
        MainActivity turned = (MainActivity) controllers.get(0).get();
        type(turned, "1234#5678");
        turned.findViewById(R.id.activateButton).performClick();
        waitFor("receipt", () -> top(turned) instanceof MyOrderPaymentFragment);
    }

    // ---------------------------------------------------------------- helpers

    private static void type(MainActivity main, String code) {
        ((EditText) main.findViewById(R.id.tvInputCode)).setText(code);
    }

    /** Activates the code on the online main screen; the first time a card-less user is offered a card: "maybe later". */
    private static void openOrder(MainActivity main, String code) {
        // The one-element array lets the lambda record which intent it found, because a lambda
        // cannot assign a local variable. A started card offer is answered with RESULT_CANCELED,
        // meaning "maybe later", and then the order screen is awaited.
        type(main, code);
        main.findViewById(R.id.activateButton).performClick();
        Intent[] offer = {null};
        waitFor("order or card offer", () -> main.findViewById(R.id.buttonTrayPay) != null
                || (offer[0] = nextStarted(main)) != null);
        if (offer[0] != null) {
            assertEquals(CardActivity.class.getName(), offer[0].getComponent().getClassName());
            shadowOf(main).receiveResult(offer[0], Activity.RESULT_CANCELED, null);
            waitFor("order screen", () -> main.findViewById(R.id.buttonTrayPay) != null);
        }
    }

    /** The system's permission screen the app started last. */
    private static Intent nextPermissionRequest(Activity activity) {
        // Fails unless the next started intent carries the permission-request action.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started.intent.getAction());
        return started.intent;
    }

    /** The next activity the app started, passing over the system's permission requests. */
    private static Intent nextStarted(Activity activity) {
        // Permission requests are action-only intents with no component, so the loop drops them
        // and returns the first one naming an activity, or null once none are left.
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started != null && started.intent.getComponent() == null);
        return started == null ? null : started.intent;
    }

    /**
     * Asserts that the next started activity is of the given class and returns its intent.
     */
    private static Intent startedActivity(Activity activity, Class<?> clazz) {
        Intent started = nextStarted(activity);
        assertNotNull(started);
        assertEquals(clazz.getName(), started.getComponent().getClassName());
        return started;
    }

    /** Bonus and card shares as the switches show them, and the cash rest (null: no cash line). */
    private static void assertSplit(MainActivity main, String bonus, String card, String cash) {
        // The switches show their amounts as text, and the cash line is compared by suffix, so
        // only the trailing figure is checked.
        assertEquals(bonus, ((TextView) main.findViewById(R.id.switchBonus)).getText().toString());
        assertEquals(card, ((TextView) main.findViewById(R.id.switcCard)).getText().toString());
        TextView cashLine = (TextView) main.findViewById(R.id.textBonusTitle);
        assertEquals(cash == null ? View.GONE : View.VISIBLE, cashLine.getVisibility());
        if (cash != null) {
            assertTrue(cashLine.getText().toString(), cashLine.getText().toString().endsWith(cash));
        }
    }

    /**
     * The card switch is disabled in every case. A non-null message must be shown and leave the
     * switch unchecked, while null expects the message view to be gone.
     */
    private static void assertCardOff(MainActivity main, String message) {
        SwitchCompat card = (SwitchCompat) main.findViewById(R.id.switcCard);
        assertFalse(card.isEnabled());
        TextView unable = (TextView) main.findViewById(R.id.payCardUnable);
        assertEquals(message == null ? View.GONE : View.VISIBLE, unable.getVisibility());
        if (message != null) {
            assertFalse(card.isChecked());
            assertEquals(message, unable.getText().toString());
        }
    }

    /** Waits as waitFor does, letting the app's clock run (polls are posted with a delay). */
    private static void waitTicking(String what, Callable<Boolean> condition) {
        // Each poll advances the main looper by 100 ms before checking, so delayed posts get to
        // run.
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    /** Whether the app's request queue still holds a request to the given path. */
    private static boolean pending(String path) {
        // The filter given to cancelAll only records a match and always returns false, so it
        // visits each queued request without cancelling any. Requests that are already cancelled
        // do not count.
        boolean[] found = {false};
        ContextSingleton.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue().cancelAll(request -> {
            found[0] |= !request.isCanceled() && request.getUrl().endsWith(path);
            return false;
        });
        return found[0];
    }

    private static int paymentCount() {
        // Reads the size under the server's monitor, like every state access here.
        synchronized (server.state()) {
            return server.state().payments.size();
        }
    }

    private static void fillProfile(UserIdAndToken user) {
        // Filling name, birthday and email on the server's user lets payment go ahead without the
        // profile dialog.
        synchronized (server.state()) {
            StubState.User u = server.state().users.get(user.getUserId());
            u.name = "Anna";
            u.birthday = "1990-05-01";
            u.email = "anna@example.com";
        }
    }
}
