/*
 * Robolectric tests that drive MainActivity against the stub backend in `server` and check the
 * campaign feed, details, saving and buying, the coupon list, incoming links and pushes. A
 * listener on the app's Volley queue is added before each test and removed after it. While it is
 * attached, it records the URL and body of every `/api/` request as it is queued and tracks which
 * requests have not finished. Tests wait for `open` to empty before treating the app as settled,
 * and assert on the recorded bodies. Helpers find feed cards through the static
 * `OnlineMainFragment.sCampaign` and read coupons from the stub's state while holding its lock.
 */
package ru.lorlalor.core;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.lorlalor.core.activity.LoginActivity;
import ru.lorlalor.core.activity.MainActivity;
import ru.lorlalor.core.fragment.CampaignFragment;
import ru.lorlalor.core.fragment.CampaignRecyclerFragment;
import ru.lorlalor.core.fragment.HistoryItemFragment;
import ru.lorlalor.core.fragment.OnlineMainFragment;
import ru.lorlalor.core.fragment.OrganizationFragment;
import ru.lorlalor.core.helpers.AppLocationManager;
import ru.lorlalor.core.fragment.PromoRecyclerFragment;
import ru.lorlalor.core.network.requst.GsonRequest;
import ru.lorlalor.core.network.requst.pojo.MarketingCampaigWitnOrganization;
import ru.lorlalor.core.network.requst.pojo.UserIdAndToken;
import ru.lorlalor.core.widget.CampaingView;
import stub.backend.StubState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 9, 10, 11, 14, 21 and 22: the campaign feed and its paging, campaign details, saving and
 * buying, my coupons, campaign links and pushes; then the rules they rest on.
 */
public class CampaignJobTest extends AppTestBase {

    /** URL and body of each API request the app queued in this test, and those not finished yet. */
    private final List<String[]> sent = Collections.synchronizedList(new ArrayList<>());
    /**
     * Both collections are thread-safe because Volley can report queue events from threads other
     * than the test's.
     */
    private final Set<Request<?>> open = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Only requests whose URL contains `/api/` are recorded and marked open. Every finished
     * request is removed, and removing one that was never added does nothing. All other event
     * types are ignored.
     */
    private final RequestQueue.RequestEventListener recorder = (request, event) -> {
        if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().contains("/api/")) {
            open.add(request);
            try {
                // `getBody` declares a checked exception, so a failure is rethrown as an
                // `AssertionError` and fails the test. A null body is stored as an empty string so
                // that later `contains` and `equals` checks never meet null.
                byte[] body = request.getBody();
                sent.add(new String[]{request.getUrl(), body == null ? "" : new String(body, StandardCharsets.UTF_8)});
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
            open.remove(request);
        }
    };

    @Before
    public void record() {
        // The listener goes on the same queue the app sends through, before the test launches
        // anything, so requests made during launch are caught too.
        queue().addRequestEventListener(recorder);
    }

    @After
    public void stopRecording() {
        // The queue belongs to an app-wide singleton that outlives this test instance. Without
        // removal, listeners from earlier tests would keep filling their own lists.
        queue().removeRequestEventListener(recorder);
    }

    @Test
    public void feedShowsCampaignsByTypeAndStopsPagingAfterTheLastPage() throws Exception {
        loginAs("79120000001");
        MainActivity activity = launchMain();
        RecyclerView feed = waitForFeed(activity);
        // The number of cards loaded before any scrolling; the paging check below measures against
        // it.
        int count = feed.getAdapter().getItemCount();
        // `card` scrolls each campaign into view first, so its bound view can be read.
        CampaingView free = card("c1"), paid = card("c3");
        assertEquals("Free cookie with any coffee", free.getmAbout().getText().toString());
        assertEquals(activity.getString(R.string.str_button_save), free.getmButtonBy().getText().toString());
        assertEquals(View.GONE, free.getmButtonShow().getVisibility());
        assertEquals("Coffee Point Central", paid.getmName().getText().toString());
        assertEquals(activity.getString(R.string.str_button_by), paid.getmButtonBy().getText().toString());
        assertNotNull(card("c2"));
        assertNotNull(card("c4"));

        // The seed has fewer campaigns than a page (40): the end of the list asks once for the
        // offset after the last card, gets nothing, and scrolling asks no more.
        feed.scrollToPosition(count - 1);
        idle();
        // The wait ends only once every queued API request, including the next-page request, has
        // finished.
        waitFor("next page", () -> open.isEmpty());
        List<String> pages = bodiesSentTo(Constants.URL_GET_NOT_SAVED_LIST_CAMPAIGN);
        // The trailing comma pins the offset exactly. With 4 cards, `"offset":4,` matches, while a
        // body asking for offset 40 would not.
        assertTrue(pages.toString(), pages.get(pages.size() - 1).contains("\"limit\":40,\"offset\":" + count + ","));
        // The empty page adds no items.
        assertEquals(count, feed.getAdapter().getItemCount());
        // Scrolling away and back to the end must not queue another page request, so the count of
        // page requests stays the same.
        feed.scrollToPosition(0);
        idle();
        feed.scrollToPosition(count - 1);
        idle();
        assertEquals(pages.size(), bodiesSentTo(Constants.URL_GET_NOT_SAVED_LIST_CAMPAIGN).size());

        // A card view reused for a type-3 campaign after a type-1 one shows its show button again.
        free.bindData(paid.mMcwo);
        assertEquals(View.VISIBLE, free.getmButtonShow().getVisibility());
        assertEquals(View.VISIBLE, free.getmButtonBy().getVisibility());
    }

    @Test
    public void tappedCardOpensCampaignDetails() throws Exception {
        loginAs("79120000002");
        MainActivity activity = launchMain();
        waitForFeed(activity);
        card("c3").performClick();
        waitForText(activity, "A pass for five cups of filter coffee.");
        View screen = activity.getWindow().getDecorView();
        assertNotNull(findText(screen, "Five coffees"));
        assertNotNull(findText(screen, "Valid at Central."));
        assertNotNull(findText(screen, "Coffee Point Central"));
        assertNotNull(findText(screen, "1 Central Street"));
        // The expected label is built from the same string resource with price 500.0 and the
        // currency code, so number formatting matches the app's.
        assertEquals(activity.getString(R.string.str_campaign_by, 500.0, "RUB"),
                ((TextView) activity.findViewById(R.id.buttonCampaignBy)).getText().toString());
    }

    @Test
    public void savingFreeCampaignEndsAsSavedCoupon() throws Exception {
        UserIdAndToken user = loginAs("79120000003");
        MainActivity activity = launchMain();
        waitForFeed(activity);
        card("c1").getmButtonBy().performClick();
        // The save goes ahead only after the confirmation step.
        confirm();
        waitForText(activity, activity.getString(R.string.str_promo_has_saved));
        // Read from the stub's own records, not the screen. The test expects type 4 for a saved
        // coupon.
        assertEquals(4, coupon(user, "c1").type);
    }

    @Test
    public void buyingThroughCardAndBonusSplitEndsAsBoughtCoupon() throws Exception {
        UserIdAndToken user = loginAs("79120000004");
        MainActivity activity = openSplitScreenForC4(user);
        // 150 bonuses (the whole n2 balance) and the rest, 1050, by card.
        assertTrue(text(activity, R.id.switchBonus).startsWith("150 "));
        assertTrue(text(activity, R.id.switcCard).startsWith("1050 "));
        activity.findViewById(R.id.buttonTrayPay).performClick();
        waitForBought(activity, 1200.0);

        assertEquals(2, coupon(user, "c4").type);
        // The stub's state is read under its lock so that the wallet and the charge are seen
        // together.
        synchronized (server.state()) {
            StubState.User u = server.state().users.get(user.getUserId());
            assertEquals(0, u.wallets.get("n2").balance, 0.001);
            // The card gateway is charged only the card share, 1200 − 150 = 1050.
            assertEquals(1050, server.state().gatewayCharges.get(0).amount, 0.001);
        }

        // The bought coupon's barcode is fetched again every 30 s, but not while the app is paused.
        controllers.get(0).pause();
        long before = requestsTo("/barcode");
        // 61 s covers two 30 s periods, and no barcode request may be queued while the app is
        // paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(before, requestsTo("/barcode"));
        controllers.get(0).resume();
        // 31 s after resuming is enough for at least one more period to fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(requestsTo("/barcode") > before);
    }

    @Test
    public void failedPaymentShowsTheErrorDialog() throws Exception {
        MainActivity activity = openSplitScreenForC4(loginAs("79120000014"));
        // The tap comes after `serverDown`, so the pay request meets the state it leaves. Success
        // here means the latest dialog is showing the campaign error message.
        serverDown(null);
        activity.findViewById(R.id.buttonTrayPay).performClick();
        waitFor("error dialog", () -> ShadowDialog.getLatestDialog().isShowing() && findText(ShadowDialog.getLatestDialog()
                .getWindow().getDecorView(), activity.getString(R.string.str_dialog_campaing_error_message)) != null);
    }

    /** Card at most 1000: with 150 bonuses 1200 cannot be paid, however often the bonus is switched. */
    @Test
    public void splitSharesStayInTheirLimitsWhenTheBonusIsSwitchedOffAndOn() throws Exception {
        synchronized (server.state()) {
            // The stub's first payment limit is changed under its lock, before the app loads the
            // split screen.
            server.state().data.getAsJsonArray("paymentLimits").get(0).getAsJsonObject().addProperty("maxLimit", 1000);
        }
        MainActivity activity = openSplitScreenForC4(loginAs("79120000015"));
        // Switching the bonus off and on again must bring back the same clamped shares: bonus 150
        // and card 1000. Their sum is 1150, short of 1200, so pay stays disabled.
        activity.findViewById(R.id.switchBonus).performClick();
        activity.findViewById(R.id.switchBonus).performClick();
        assertTrue(text(activity, R.id.switchBonus).startsWith("150 "));
        assertTrue(text(activity, R.id.switcCard).startsWith("1000 "));
        assertFalse(activity.findViewById(R.id.buttonTrayPay).isEnabled());
    }

    @Test
    public void myCouponsListSavedAndBoughtOnes() throws Exception {
        UserIdAndToken user = loginAs("79120000005");
        bindCard(user);
        // Opening of a JSON body; each call below closes it with its own campaign id.
        String id = "{\"userId\":\"" + user.getUserId() + "\",\"campaignId\":";
        call(Constants.URL_SAVE_CAMPAIGN, id + "\"c1\"}", user.getToken());
        // Buys c3 directly through the API, paying its full 500 by card.
        call(Constants.URL_BY_CAMPAIGN, id + "\"c3\",\"paymentItems\":[{\"code\":\"card\",\"sum\":500}],\"transactionId\":\"t14\"}", user.getToken());
        // Pending stub work is finished before the app starts, so the coupon list it loads holds
        // both coupons.
        server.completePending();

        MainActivity activity = launchMain();
        activity.navigate(R.id.menu_item_promo);
        waitForText(activity, "Five coffees");
        View screen = activity.getWindow().getDecorView();
        assertNotNull(findText(screen, "Free cookie with any coffee"));
        // A campaign neither saved nor bought does not appear, and no card in the list offers a
        // buy button.
        assertNull(findText(screen, "Dinner for two"));
        assertNull(findText(screen, activity.getString(R.string.str_button_by)));
        // Exactly the two coupons: the saved c1 and the bought c3.
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recyclerview)).getAdapter().getItemCount());
    }

    @Test
    public void campaignLinkOpensCampaignAndItsLabelsReachTheServerAfterLogin() throws Exception {
        // No one is logged in yet. The link carries a campaign id, a referrer and two utm labels.
        MainActivity activity = launch(MainActivity.class, link("/?campaigId=c1&referrerId=r7&utm_source=sms&utm_campaign=spring"));
        waitForText(activity, "Save the coupon and show the barcode at the counter.");
        activity.findViewById(R.id.buttonCampaignBy).performClick();
        confirm();
        // A visitor from a link logs in first; the save goes on when the login screen closes.
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        UserIdAndToken user = loginAs("79120000006");
        // Delivering the login result to the main screen is what lets the pending save go on.
        shadowOf(activity).receiveResult(login, LoginActivity.RESULT_NO_PROMO, null);
        waitForText(activity, activity.getString(R.string.str_promo_has_saved));
        StubState.Coupon coupon = coupon(user, "c1");
        // The referrer and both utm values from the link must reach the stored coupon.
        assertEquals("r7", coupon.referrerId);
        assertTrue(coupon.marketingCode, coupon.marketingCode.contains("sms") && coupon.marketingCode.contains("spring"));
    }

    /** The app is left while a link's campaign loads: the campaign shows when the user comes back. */
    @Test
    public void campaignOfALinkLeftWhileLoadingShowsOnReturn() throws Exception {
        loginAs("79120000014");
        // Built by hand so the lifecycle can be stopped midway. Adding it to `controllers` places
        // it with the other launched screens.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, link("/?campaigId=c1"));
        controllers.add(main);
        // The server answers nothing while the test holds its state, so the user leaves first.
        synchronized (server.state()) {
            main.setup();
            main.pause().stop();
        }
        // The campaign has loaded once it is stored in preferences, which happens while the screen
        // is stopped.
        waitFor("campaign loaded", () -> PrefUtil.getPojo(main.get(), MarketingCampaigWitnOrganization.class) != null);
        // Returning to the screen must show the stored campaign.
        main.start().resume();
        waitForText(main.get(), "Save the coupon and show the barcode at the counter.");
    }

    @Test
    public void linkWithoutCampaignIsFollowedThroughItsRedirect() throws Exception {
        loginAs("79120000007");
        // The path holds no campaign query; the test expects the campaign to be reached by
        // following the redirect.
        MainActivity activity = launch(MainActivity.class, link("/l/c3"));
        waitForText(activity, "A pass for five cups of filter coffee.");
        MarketingCampaigWitnOrganization stored = PrefUtil.getPojo(activity, MarketingCampaigWitnOrganization.class);
        // The campaign stored from the link must carry a utm source whose JSON mentions "link".
        assertTrue(GsonRequest.getGson().toJson(stored.getUtmSourceKey()).contains("link"));
    }

    @Test
    public void linkToUnknownCampaignOrWithoutOneOnlyClosesTheWait() throws Exception {
        loginAs("79120000008");
        // One link names a campaign the stub does not have, and the other names no campaign at
        // all.
        for (String path : new String[]{"/?campaigId=c404", "/site/o1"}) {
            MainActivity activity = launch(MainActivity.class, link(path));
            // The wait dialog must close, and the main fragment stays on top.
            waitFor("wait closed", () -> !ShadowDialog.getLatestDialog().isShowing());
            idle();
            assertTrue(top(activity) instanceof OnlineMainFragment);
            // Each link gets a fresh launch, so the latest dialog checked belongs to that launch.
            closeActivities();
        }
    }

    @Test
    public void pushType0OpensHistory() throws Exception {
        loginAs("79120000009");
        // A type-0 push carries no campaign id.
        push("0", null, "Your bonuses are waiting");
        Notification notification = waitForNotification("Your bonuses are waiting");
        // Launching with the intent saved inside the notification's PendingIntent behaves like a
        // tap on the notification.
        MainActivity activity = launch(MainActivity.class, shadowOf(notification.contentIntent).getSavedIntent());
        waitForText(activity, "Green Kitchen");
        assertTrue(top(activity) instanceof HistoryItemFragment);
    }

    @Test
    public void pushType1LoadsCampaignAndOpensItAlsoAfterAnUntappedPush() throws Exception {
        loginAs("79120000010");
        // This first push is left untapped before the campaign push arrives.
        push("0", null, "Your bonuses are waiting");
        waitForNotification("Your bonuses are waiting");
        push("1", "c2", "Lemonade today");
        // `waitForNotification` checks only the first notification, so this wait passes only when
        // the list's first entry carries the new text.
        Notification notification = waitForNotification("Lemonade today");
        MainActivity activity = launch(MainActivity.class, shadowOf(notification.contentIntent).getSavedIntent());
        waitForText(activity, "A glass of lemonade with a main course.");
        assertNotNull(findText(activity.getWindow().getDecorView(), "Green Kitchen Park"));
    }

    @Test
    public void splitScreenNeedsFullPriceAndBonusSwitchOffSendsNoBonus() throws Exception {
        UserIdAndToken user = loginAs("79120000011");
        MainActivity activity = openSplitScreenForC4(user);
        View pay = activity.findViewById(R.id.buttonTrayPay);
        SwitchCompat card = (SwitchCompat) activity.findViewById(R.id.switcCard);
        SwitchCompat bonus = (SwitchCompat) activity.findViewById(R.id.switchBonus);

        // With the card off, the card share drops to 0. The 150 bonus alone cannot cover 1200, so
        // pay is disabled.
        card.performClick();
        assertTrue(text(activity, R.id.switcCard).startsWith("0 "));
        assertFalse("150 of 1200 must not be payable", pay.isEnabled());
        card.performClick();
        // With the card back on and the bonus off, the card alone carries the full 1200.
        bonus.performClick();
        assertTrue(text(activity, R.id.switchBonus).startsWith("0 "));
        assertTrue(text(activity, R.id.switcCard).startsWith("1200 "));
        assertTrue(pay.isEnabled());
        pay.performClick();
        waitForBought(activity, 1200.0);

        // Exactly one buy request was sent, and its body must not contain the checked string,
        // because the bonus is off.
        List<String> bodies = bodiesSentTo(Constants.URL_BY_CAMPAIGN);
        assertEquals(1, bodies.size());
        assertFalse(bodies.get(0), bodies.get(0).contains("spasibo"));
        synchronized (server.state()) {
            StubState.Purchase purchase = server.state().purchases.values().iterator().next();
            assertEquals(1200, purchase.card, 0.001);
            assertEquals(0, purchase.bonus, 0.001);
            // The bonus wallet keeps its whole 150.
            assertEquals(150, server.state().users.get(user.getUserId()).wallets.get("n2").balance, 0.001);
        }
    }

    /** With a bound card, taps buy on the card-and-bonus campaign c4 and confirms. */
    private MainActivity openSplitScreenForC4(UserIdAndToken user) throws Exception {
        // A bound card is needed before the card-and-bonus split is offered.
        bindCard(user);
        MainActivity activity = launchMain();
        waitForFeed(activity);
        card("c4").getmButtonBy().performClick();
        confirm();
        // The split screen counts as open once the pay tray view exists.
        waitFor("split screen", () -> activity.findViewById(R.id.buttonTrayPay) != null);
        return activity;
    }

    @Test
    public void campaignScreenReloadsItsOrganisationOnLocationChange() throws Exception {
        loginAs("79120000012");
        // Location permissions are granted before launch so the screens can use location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = launchMain();
        waitForFeed(activity);
        card("c4").performClick();
        waitFor("details loaded", () -> top(activity) instanceof CampaignFragment && open.isEmpty());
        // Before any fix, the distance is shown as 0.0.
        assertEquals(activity.getString(R.string.str_distance, 0.0), text(activity, R.id.textItemDistance));

        // About 1.1 km north of Green Kitchen Park.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // The expected 1.112 matches 0.01 degree of latitude at about 111.2 km per degree.
        here.setLatitude(55.74);
        here.setLongitude(37.60);
        here.setTime(System.currentTimeMillis());
        ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        locations.simulateLocation(here);
        waitFor("distance", () -> text(activity, R.id.textItemDistance).equals(activity.getString(R.string.str_distance, 1.112)));

        // Back from its organisation, the screen asks once per fix, as before.
        activity.findViewById(R.id.wallet).performClick();
        waitFor("organisation", () -> top(activity) instanceof OrganizationFragment);
        activity.onBackPressed();
        waitFor("details again", () -> top(activity) instanceof CampaignFragment && open.isEmpty());
        // The baseline is taken after returning, so only requests caused by the next fix are
        // counted.
        long before = requestsTo("/campaign/c4/organizations");
        // The fix goes straight to the app's shared location listener instead of through the
        // shadow manager.
        AppLocationManager.getSharedInstance().onLocationChanged(location(new double[]{55.75, 37.60}));
        waitFor("reloaded", () -> open.isEmpty());
        // Exactly one reload per fix: a second, duplicate request would make this before + 2.
        assertEquals(before + 1, requestsTo("/campaign/c4/organizations"));
        // Forget the place again, as a disabled provider does, for the tests that follow.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle();
    }

    @Test
    public void pushBadgeShowsAndClearsWhenThePushedCampaignIsTapped() throws Exception {
        loginAs("79120000013");
        MainActivity activity = launchMain();
        waitForFeed(activity);
        // The badge on the right tab counts pushed campaigns.
        TextView badge = (TextView) activity.findViewById(R.id.tabRight);
        push("1", "c2", "Lemonade today");
        waitFor("badge", () -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());
        // Opening the pushed campaign from the feed must hide the badge.
        card("c2").performClick();
        idle();
        assertEquals(View.GONE, badge.getVisibility());
    }

    /** The feed's page, restored with a turned screen, builds its own list again. */
    @Test
    public void feedIsShownAgainAfterTheScreenTurns() throws Exception {
        loginAs("79120000014");
        waitForFeed(launchMain());
        // `recreate` turns the screen: the controller then holds a new activity instance.
        controllers.get(0).recreate();
        MainActivity turned = (MainActivity) controllers.get(0).get();
        waitFor("feed after turning", () -> {
            // The feed page is searched among the top fragment's children of the new activity, and
            // it must list at least the four seeded campaigns.
            for (Fragment page : top(turned).getChildFragmentManager().getFragments()) {
                if (page instanceof CampaignRecyclerFragment) return ((CampaignRecyclerFragment) page).mAdapter.getItemCount() >= 4;
            }
            return false;
        });
    }

    /** Back from a campaign's details, a location change reloads the feed once. */
    @Test
    public void feedReloadsOnceOnLocationChangeAfterBackFromDetails() throws Exception {
        loginAs("79120000015");
        MainActivity activity = launchWithLocation();
        waitForFeed(activity);
        card("c3").performClick();
        waitFor("details", () -> top(activity) instanceof CampaignFragment && open.isEmpty());
        activity.onBackPressed();
        waitFor("feed again", () -> top(activity) instanceof OnlineMainFragment && open.isEmpty());
        // Earlier requests are dropped so that only those caused by the move are counted.
        sent.clear();
        ShadowLocationManager locations = moveDevice(activity);
        // The wait needs at least one new request and none still open.
        waitFor("reload", () -> open.isEmpty() && !sent.isEmpty());
        // A first-page request, with offset 0, means the feed reloaded. More than one would be a
        // duplicate reload.
        long firstPages = bodiesSentTo(Constants.URL_GET_NOT_SAVED_LIST_CAMPAIGN).stream().filter(b -> b.contains("\"offset\":0,")).count();
        // The provider is disabled before the assertion, so the fix is cleared even if the count
        // is wrong.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle();
        assertEquals(1, firstPages);
    }

    /** A coupon tapped while its list refreshes is passed over; once laid out, it opens. */
    @Test
    public void couponTappedWhileMyCouponsRefreshIsPassedOver() throws Exception {
        UserIdAndToken user = loginAs("79120000016");
        // The coupon is saved through the API before launch, so the list has one entry.
        call(Constants.URL_SAVE_CAMPAIGN, "{\"userId\":\"" + user.getUserId() + "\",\"campaignId\":\"c1\"}", user.getToken());
        MainActivity activity = launchWithLocation();
        activity.navigate(R.id.menu_item_promo);
        waitForText(activity, "Free cookie with any coffee");
        waitFor("coupons", () -> open.isEmpty());
        RecyclerView coupons = (RecyclerView) top(activity).getView().findViewById(R.id.recyclerview);
        // As on a device, frames come at their own pace: the clock runs a millisecond at a time, and
        // the answer to the reload is taken in before the list is laid out again.
        ShadowChoreographer.setPaused(true);
        ShadowLocationManager locations = moveDevice(activity);
        // Steps the clock 1 ms at a time for at most 10 s of real time. The sleep gives the
        // network answer time to arrive. The loop stops once the first row's holder has lost its
        // adapter position, meaning the data changed but the list has not been laid out again.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && coupons.getChildViewHolder(coupons.getChildAt(0)).getAdapterPosition() != RecyclerView.NO_POSITION; ) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        }
        View item = coupons.getChildAt(0);
        // Confirms the loop reached that state and did not time out.
        assertEquals(RecyclerView.NO_POSITION, coupons.getChildViewHolder(item).getAdapterPosition());
        // A tap on the row without a position must be passed over without failing.
        item.performClick();
        // Once laid out, the same row has position 0 again, and a tap on it opens the coupon.
        waitFor("laid out", () -> coupons.getChildViewHolder(coupons.getChildAt(0)).getAdapterPosition() == 0);
        coupons.getChildAt(0).performClick();
        waitFor("coupon opened", () -> top(activity) instanceof CampaignFragment);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle();
    }

    /** A coupon reload cut by a pause leaves no spinner over the list once resumed. */
    @Test
    public void couponReloadCutByPauseLeavesNoSpinner() throws Exception {
        UserIdAndToken user = loginAs("79120000017");
        bindCard(user);
        String id = "{\"userId\":\"" + user.getUserId() + "\",\"campaignId\":";
        call(Constants.URL_SAVE_CAMPAIGN, id + "\"c1\"}", user.getToken());
        call(Constants.URL_SAVE_CAMPAIGN, id + "\"c2\"}", user.getToken());
        call(Constants.URL_BY_CAMPAIGN, id + "\"c3\",\"paymentItems\":[{\"code\":\"card\",\"sum\":500}],\"transactionId\":\"t21\"}", user.getToken());
        server.completePending();
        MainActivity activity = launchWithLocation();
        activity.navigate(R.id.menu_item_promo);
        // Ready means three coupons (two saved, one bought) and no open request.
        waitFor("coupons", () -> top(activity) instanceof PromoRecyclerFragment && open.isEmpty()
                && ((RecyclerView) top(activity).getView().findViewById(R.id.recyclerview)).getAdapter().getItemCount() == 3);
        View spinner = top(activity).getView().findViewById(R.id.progressBar);
        ShadowLocationManager locations;
        // The server answers nothing while the test holds its state, so the pause cuts the reload.
        synchronized (server.state()) {
            locations = moveDevice(activity);
            idle();
            // The reload has started and its spinner shows, but the held lock keeps it from
            // finishing before the pause.
            assertEquals(View.VISIBLE, spinner.getVisibility());
            controllers.get(0).pause();
        }
        controllers.get(0).resume();
        idle();
        // After resuming, the cut reload must not leave the spinner showing.
        assertEquals(View.GONE, spinner.getVisibility());
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle();
    }

    // ------------------------------------------------------------------ helpers

    /** MainActivity launched with the location allowed. */
    private MainActivity launchWithLocation() {
        // Permissions must be granted before `launchMain` for the screens to see location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return launchMain();
    }

    /** A GPS fix about 1.1 km north of Green Kitchen Park; disable its provider after, for the tests that follow. */
    private static ShadowLocationManager moveDevice(MainActivity activity) {
        ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        // The caller gets the shadow manager back so it can disable the GPS provider later.
        locations.simulateLocation(location(new double[]{55.74, 37.60}));
        return locations;
    }

    private static RequestQueue queue() {
        // The same queue the app uses, taken from its context singleton.
        return ContextSingleton.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue();
    }

    /**
     * Counts recorded URLs containing `path` as a substring. Iterating a synchronized list needs
     * its lock held by hand.
     */
    private long requestsTo(String path) {
        synchronized (sent) {
            return sent.stream().filter(request -> request[0].contains(path)).count();
        }
    }

    /**
     * Unlike `requestsTo`, this matches the whole URL exactly and returns the bodies in the order
     * they were queued.
     */
    private List<String> bodiesSentTo(String url) {
        List<String> bodies = new ArrayList<>();
        synchronized (sent) {
            for (String[] request : sent) {
                if (request[0].equals(url)) {
                    bodies.add(request[1]);
                }
            }
        }
        return bodies;
    }

    /** The feed of tab 0 once its first pages have arrived. */
    private RecyclerView waitForFeed(MainActivity activity) {
        // The static fragment must belong to this activity and not to one from an earlier test. It
        // must hold at least the four seeded campaigns, with no request still open.
        waitFor("feed", () -> OnlineMainFragment.sCampaign != null && OnlineMainFragment.sCampaign.getActivity() == activity
                && OnlineMainFragment.sCampaign.mAdapter.getItemCount() >= 4 && open.isEmpty());
        return OnlineMainFragment.sCampaign.mRecyclerView;
    }

    /** The feed card of a campaign, scrolled into view. */
    private static CampaingView card(String campaignId) {
        // Scrolling then idling lets the row be laid out and bound. Without that,
        // `findViewHolderForAdapterPosition` can return null.
        List<MarketingCampaigWitnOrganization> values = OnlineMainFragment.sCampaign.mAdapter.getmValues();
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i).getMarketingCampaign().getId().equals(campaignId)) {
                OnlineMainFragment.sCampaign.mRecyclerView.scrollToPosition(i);
                idle();
                return (CampaingView) OnlineMainFragment.sCampaign.mRecyclerView.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError("no card for " + campaignId);
    }

    /** Waits for the bought campaign, letting the clock run for the status polls. */
    private static void waitForBought(MainActivity activity, double price) {
        // The expected text uses the same resource and price formatting as the app.
        String bought = activity.getString(R.string.str_campaign_bought, price, "RUB");
        waitFor("bought", () -> {
            // Each check moves the clock by 250 ms so status polls that run on the clock can fire.
            ShadowSystemClock.advanceBy(Duration.ofMillis(250));
            return findText(activity.getWindow().getDecorView(), bought) != null;
        });
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the first stub coupon for this user and campaign, read under the stub's lock. It
     * fails the test when none exists.
     */
    private static StubState.Coupon coupon(UserIdAndToken user, String campaignId) {
        synchronized (server.state()) {
            for (StubState.Coupon coupon : server.state().coupons) {
                if (coupon.userId.equals(user.getUserId()) && coupon.campaignId.equals(campaignId)) {
                    return coupon;
                }
            }
        }
        throw new AssertionError("no coupon for " + campaignId);
    }

    private static Intent link(String pathAndQuery) {
        // Links point at the stub's base URL followed by the given path and query.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(server.baseUrl() + pathAndQuery));
    }

    /** A push of the given type from the sender, as the push system delivers it. */
    private static void push(String type, String campaignId, String alert) {
        // Key and value pairs, as the push system delivers them. The campaign id is null for
        // pushes that have none.
        push("from", "sender", "type", type, "alert", alert, "marketingCampaignId", campaignId);
    }

    private static Notification waitForNotification(String text) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the first notification is checked, and its text must equal `text` exactly.
        waitFor("notification " + text, () -> !shadowOf(manager).getAllNotifications().isEmpty()
                && text.equals(String.valueOf(shadowOf(manager).getAllNotifications().get(0).extras.get(Notification.EXTRA_TEXT))));
        return shadowOf(manager).getAllNotifications().get(0);
    }
}
