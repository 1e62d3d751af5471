/*
 * Robolectric tests that drive MainActivity against the test base's stub server and check the main
 * screen's barcode, total bonus, nearby and wallet lists, organisation screens and push
 * registration. Most tests log in a phone number, may place the device through granted permissions
 * and a last-known GPS location, launch the screen, tap a tab and wait until rows appear. Expected
 * rows are organisation names read from the server state while holding its lock. A Volley
 * finished-listener, added before each test and removed after, records request URLs so that asked
 * can count page requests by list and offset. The @After step also clears the process-wide
 * location.
 */
package ru.lorlalor.core;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.EAN8Reader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.lorlalor.core.activity.MainActivity;
import ru.lorlalor.core.fragment.BesideRecyclerFragment;
import ru.lorlalor.core.fragment.OnlineMainFragment;
import ru.lorlalor.core.fragment.OrganizationFragment;
import ru.lorlalor.core.fragment.OrganizationNetworkFragment;
import ru.lorlalor.core.fragment.WalletRecyclerFragment;
import ru.lorlalor.core.gcm.RegistrationIntentService;
import ru.lorlalor.core.helpers.AppLocationManager;
import ru.lorlalor.core.network.requst.pojo.InformationUrls;
import ru.lorlalor.core.network.requst.pojo.OrganizationWithWallet;
import ru.lorlalor.core.network.requst.pojo.UserIdAndToken;
import stub.backend.StubState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7, 8, 12, 13, 15 and the background jobs of 23: the main screen's header, places and wallets. */
public class PlacesJobTest extends AppTestBase {

    /** Where organisations o4 and o1 of the server's data are. */
    private static final double[] AT_O4 = {55.8000, 37.6400}, AT_O1 = {55.7539, 37.6208};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Finished requests may be recorded while asked streams over the list, and a copy-on-write
     * list lets that stream read a stable snapshot.
     */
    private final List<String> urls = new CopyOnWriteArrayList<>();
    /**
     * Kept in a field so that the same listener instance can be removed from the queue after the
     * test.
     */
    private final RequestQueue.RequestFinishedListener<Object> finished = request -> urls.add(request.getUrl());

    /** Every test records the URLs of the requests that finish. */
    @Before
    public void recordRequests() {
        ContextSingleton.getInstance(app).getRequestQueue().addRequestFinishedListener(finished);
    }

    /** The stored location is process-wide: leave none behind for other tests. */
    @After
    public void forgetLocation() {
        closeActivities();
        ContextSingleton.getInstance(app).getRequestQueue().removeRequestFinishedListener(finished);
        // The cast picks the Location-taking overload for the null argument, so no stored fix
        // carries over into the next test.
        AppLocationManager.getSharedInstance().onLocationChanged((Location) null);
    }

    @Test
    public void mainScreenShowsLoyaltyBarcodeAndTotalBonus() throws Exception {
        UserIdAndToken user = loginAs("+79100000001");
        MainActivity activity = launchMain();
        View shower = activity.findViewById(R.id.barcoderShower);
        TextView bonuses = (TextView) activity.findViewById(R.id.bonuses);
        // Both the barcode and the bonus are filled only after the server answers, so the checks
        // below must wait for both.
        waitFor("barcode and bonus", () -> shower.getVisibility() == View.VISIBLE && bonuses.getText().length() > 0);

        int code;
        double total = 0;
        // The server state is shared with the server's threads, so the test reads the user's code
        // and wallets under its lock.
        synchronized (server.state()) {
            StubState.User u = server.state().users.get(user.getUserId());
            code = u.barCode;
            for (StubState.Wallet w : u.wallets.values()) total += w.balance;
        }
        // Zero-pads the code to the seven data digits of an EAN-8, for example 1234 becomes
        // "0001234".
        String digits = String.format("%07d", code);
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imngBardCode)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Copies the ARGB pixels row by row, with the stride equal to the width, into the array
        // that RGBLuminanceSource expects.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The reader checks the EAN-8 check digit itself.
        String decoded = new EAN8Reader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        // The first seven decoded digits must be the padded code, and the eighth is the check
        // digit.
        assertEquals(digits, decoded.substring(0, 7));
        // The whole eight-digit text must match the app's own EAN-8 for the code, so its check
        // digit agrees with the reader's.
        assertEquals(AppUtils.getEAN8(code), decoded);
        // The screen shows the six digits between the first one and the check digit.
        assertEquals(digits.substring(1, 4) + " " + digits.substring(4, 7), text(shower, R.id.textBardCode));

        // The user's wallets sum to 450 in the server data, and the screen shows that sum without
        // decimals as "450".
        assertEquals(450.0, total, 0.001);
        assertEquals(activity.getString(R.string.str_total_bonus, "450"), bonuses.getText().toString());
    }

    @Test
    public void nearbyTabListsOrganisationsByDistance() throws Exception {
        loginAs("+79100000002");
        // The device stands at o4, so o4 comes first, and its row shows a distance of 0.0.
        placeDevice(AT_O4);
        MainActivity activity = launchMain();
        // Tab 1 is the nearby list, which lives in WalletRecyclerFragment.
        tapTab(activity, 1);
        RecyclerView list = list(activity, WalletRecyclerFragment.class);
        waitFor("nearby list", () -> list.getChildCount() == 4);
        assertEquals(names("o4", "o1", "o2", "o3"), titles(list));
        assertEquals(activity.getString(R.string.str_distance, 0.0), text(list.getChildAt(0), R.id.textItemDistance));
    }

    @Test
    public void walletsTabShowsBalancesAndANetworksOrganisations() throws Exception {
        UserIdAndToken user = loginAs("+79100000003");
        placeDevice(AT_O1);
        MainActivity activity = launchMain();
        // Tab 2 is the wallets list, which lives in BesideRecyclerFragment.
        tapTab(activity, 2);
        RecyclerView wallets = list(activity, BesideRecyclerFragment.class);
        waitFor("wallets", () -> wallets.getChildCount() == 2);
        assertEquals(names("o1", "o3"), titles(wallets));
        double balance;
        synchronized (server.state()) {
            balance = server.state().users.get(user.getUserId()).wallets.get("n1").balance;
        }
        // The string resource holds markup, so it is passed through Html.fromHtml to compare the
        // plain text that the row shows.
        assertEquals(Html.fromHtml(activity.getString(R.string.str_summ_int_green, balance, "RUB")).toString(),
                text(wallets.getChildAt(0), R.id.textItemValue));

        // Tapping the first wallet opens its network, whose list holds the two organisations o1
        // and o2 under the network title.
        wallets.getChildAt(0).performClick();
        waitFor("network's organisations", () -> top(activity) instanceof OrganizationNetworkFragment
                && ((RecyclerView) top(activity).getView().findViewById(R.id.recyclerview)).getChildCount() == 2);
        assertEquals("Coffee Point", activity.getSupportActionBar().getTitle());
        RecyclerView organisations = (RecyclerView) top(activity).getView().findViewById(R.id.recyclerview);
        assertEquals(names("o1", "o2"), titles(organisations));
        // The second row is o2, and its screen takes the organisation's name as the action bar
        // title.
        organisations.getChildAt(1).performClick();
        waitFor("organisation screen", () -> top(activity) instanceof OrganizationFragment);
        assertEquals(names("o2").get(0), activity.getSupportActionBar().getTitle());
    }

    @Test
    public void organisationScreenShowsItsDataMapSiteCallAndCampaigns() throws Exception {
        loginAs("+79100000004");
        // Location was allowed earlier, so the call permission is the only request.
        placeDevice(AT_O1);
        // Registers handlers for http views and tel calls so that the site and call intents
        // resolve to an activity.
        install(Intent.ACTION_VIEW, "http");
        install(Intent.ACTION_CALL, "tel");
        MainActivity activity = launchMain();
        tapTab(activity, 1);
        RecyclerView nearby = list(activity, WalletRecyclerFragment.class);
        waitFor("nearby list", () -> nearby.getChildCount() == 4);
        // At o1 the nearest row is o1 itself, so this opens o1's organisation screen.
        nearby.getChildAt(0).performClick();
        // The screen is complete once its campaign list holds the two campaigns.
        waitFor("campaigns", () -> top(activity) instanceof OrganizationFragment
                && ((LinearLayout) activity.findViewById(R.id.list)).getChildCount() == 2);
        View screen = top(activity).getView();
        JsonObject o1;
        synchronized (server.state()) {
            o1 = server.state().organizations.get("o1");
        }
        assertEquals(o1.get("name").getAsString(), activity.getSupportActionBar().getTitle());
        assertEquals(o1.get("address").getAsString(), text(screen, R.id.textOrganizationAdress));
        assertEquals(activity.getString(R.string.str_organization_avr_cache, "450"), text(screen, R.id.textOrganizationTips));
        assertEquals("300.0 RUB", text(screen, R.id.textWalletValue));
        assertNotNull(findText(screen, "cookie with any coffee"));
        assertNotNull(findText(screen, "Five coffees"));

        // A one-element array lets the lambda store the map, and the assertions below rely on the
        // callback having run by the time getMapAsync returns.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) top(activity).getChildFragmentManager().findFragmentById(R.id.tmpMap)).getMapAsync(m -> map[0] = m);
        // The map holds exactly one marker, titled and placed at o1, with the camera centred on
        // o1's longitude.
        assertEquals(1, map[0].getMarkers().size());
        assertEquals(o1.get("name").getAsString(), map[0].getMarkers().get(0).getTitle());
        assertEquals(o1.get("latitude").getAsDouble(), map[0].getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(o1.get("longitude").getAsDouble(), map[0].getCameraTarget().longitude, 1e-9);

        screen.findViewById(R.id.textWeb).performClick();
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        // The site link is the server's base URL followed by /site/o1.
        assertEquals(server.baseUrl() + "/site/o1", site.getDataString());

        screen.findViewById(R.id.textCall).performClick();
        // Tapping call first asks for CALL_PHONE, and no call is started until a result arrives.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        shadowOf(activity).getNextStartedActivity(); // the system's permission dialog
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // The grant is delivered by hand with the request's own code, so the activity goes on to
        // start the call.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call intent dials o1's phone number with the tel: scheme.
        assertEquals("tel:" + o1.get("phone").getAsString(), call.getDataString());
    }

    @Test
    public void locationChangeReloadsTheListsAndWalletPagingStartsAgain() throws Exception {
        loginAs("+79100000005");
        placeDevice(AT_O1);
        MainActivity activity = launchMain();
        tapTab(activity, 2);
        RecyclerView nearby = list(activity, WalletRecyclerFragment.class), wallets = list(activity, BesideRecyclerFragment.class);
        // After the first page the list asks for the next one, which is empty.
        waitFor("lists and next wallet page", () -> nearby.getChildCount() == 4 && wallets.getChildCount() == 2
                && asked("/wallets?", 2) > 0);
        assertEquals(names("o1", "o3"), titles(wallets));
        // Clearing the URLs here means only requests made after the new fix are counted.
        urls.clear();

        // Moving to o4 must replace both lists: nearby becomes o4, o1, o2, o3 and wallets become
        // o4, o1.
        gps(AT_O4);
        waitFor("lists reloaded", () -> titles(nearby).equals(names("o4", "o1", "o2", "o3"))
                && titles(wallets).equals(names("o4", "o1")));
        // Paging restarts after the reload, so the second wallet page, offset 2, is asked for
        // again.
        waitFor("next wallet page after the reloaded rows", () -> asked("/wallets?", 2) > 0);
    }

    @Test
    public void pushRegistrationSendsTheTokenAndInformationUrlsAreStored() throws Exception {
        UserIdAndToken user = loginAs("+79100000006");
        MainActivity activity = launchMain();
        // Launching MainActivity starts RegistrationIntentService, and the test runs that intent
        // itself through buildIntentService.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, service).create().handleIntent();
        // The service stores the push token in preferences, and the heartbeat the server receives
        // must carry this token.
        String token = PrefUtil.getStr(activity, Constants.GCM_APP_TOKEN);
        assertNotNull(token);
        waitFor("heartbeat with the token", () -> {
            synchronized (server.state()) {
                // A matching heartbeat has both this token and the logged-in user's id.
                return server.state().heartbeats.stream().anyMatch(h -> token.equals(h.deviceToken) && user.getUserId().equals(h.userId));
            }
        });
        waitFor("information URLs", () -> PrefUtil.getPojo(activity, InformationUrls.class) != null);
        // The information URLs are stored as a preference object, and the FAQ link points to a
        // page on the stub server.
        assertEquals(server.baseUrl() + "/pages/ru-RU/faq.html", PrefUtil.getPojo(activity, InformationUrls.class).getFaqUrl());
    }

    /** A push registration that ends after the main screen was recreated still sends its token. */
    @Test
    public void pushRegistrationEndingAfterRecreationSendsTheToken() throws Exception {
        skipPreview();
        // setup takes the activity through create, start and resume, with no login yet.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // Added to controllers so that closeActivities in the @After step tears it down.
        controllers.add(main);
        // The service intent is taken before recreation and only handled after the user logs in.
        Intent service = shadowOf(app).getNextStartedService();
        // The screen is recreated and the user logs in before the service runs, so the token must
        // still reach the server once registration ends.
        main.recreate();
        loginAs("+79100000008");
        Robolectric.buildIntentService(RegistrationIntentService.class, service).create().handleIntent();
        String token = PrefUtil.getStr(app, Constants.GCM_APP_TOKEN);
        waitFor("heartbeat with the token", () -> {
            synchronized (server.state()) {
                // Only the token is matched here, because the user logged in after the screen that
                // started the service was created.
                return server.state().heartbeats.stream().anyMatch(h -> token.equals(h.deviceToken));
            }
        });
    }

    /** Location allowed but switched off: the main screen offers the location settings. */
    @Test
    public void switchedOffLocationIsOfferedToBeSwitchedOn() {
        skipPreview();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Location is permitted but the GPS provider is off, which is the case in which the screen
        // offers the settings.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity main = launchMain();
        confirm();
        // After confirm, the next activity started is the system's location source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    /** A list whose page request was cancelled by onPause asks for it again on resume. */
    @Test
    public void listLoadCutByPauseIsRequestedAgainOnResume() throws Exception {
        loginAs("+79100000007");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The controller is not added to controllers, so the finally block tears it down itself
        // even when a wait fails.
        try {
            // The server answers nothing while the test holds its state, so the pause cuts the loads.
            synchronized (server.state()) {
                main.setup();
                tapTab(main.get(), 2);
                main.pause();
            }
            idle();
            // After the resume both lists must fill, with 4 nearby rows and 2 wallets, although
            // their first loads were cut off by the pause.
            main.resume();
            RecyclerView nearby = list(main.get(), WalletRecyclerFragment.class), wallets = list(main.get(), BesideRecyclerFragment.class);
            waitFor("lists after resume", () -> nearby.getChildCount() == 4 && wallets.getChildCount() == 2);
        } finally {
            main.pause().stop().destroy();
        }
    }

    /** A recycled card shows again for an item with an organisation after one without. */
    @Test
    public void recycledWalletCardWithOrganisationShowsAgain() {
        // Parses only an organisation name, while the first item is built empty and has no
        // organisation.
        OrganizationWithWallet with = PrefUtil.gson.fromJson("{\"organization\":{\"name\":\"Coffee Point Central\"}}", OrganizationWithWallet.class);
        WalletRecyclerFragment.SimpleStringRecyclerViewAdapter adapter = new WalletRecyclerFragment.SimpleStringRecyclerViewAdapter(app,
                Arrays.asList(new OrganizationWithWallet(), with));
        // One holder is reused for both binds, which is how the adapter treats a recycled card.
        WalletRecyclerFragment.SimpleStringRecyclerViewAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        adapter.onBindViewHolder(holder, 0);
        // An item without an organisation hides the wallet card.
        assertEquals(View.GONE, holder.walletView.getVisibility());
        adapter.onBindViewHolder(holder, 1);
        // Rebinding the same holder to an item with an organisation must make the card visible
        // again and show its name.
        assertEquals(View.VISIBLE, holder.walletView.getVisibility());
        assertEquals("Coffee Point Central", text(holder.walletView, R.id.textItemTitle));
    }

    /** Lists shown again from the back stack ask for their next page, and reload once per fix. */
    @Test
    public void listsShownAgainFromTheBackStackPageOnAndReloadOnce() throws Exception {
        loginAs("+79100000021");
        placeDevice(AT_O1);
        MainActivity activity = launchMain();
        tapTab(activity, 2);
        waitFor("wallets", () -> list(activity, BesideRecyclerFragment.class).getChildCount() == 2);
        list(activity, BesideRecyclerFragment.class).getChildAt(0).performClick();
        waitFor("network screen", () -> top(activity) instanceof OrganizationNetworkFragment);
        // The URLs are cleared so that only the requests made after returning from the network
        // screen are counted.
        urls.clear();
        activity.onBackPressed();
        // Coming back reloads the wallets, and the list then asks for its next page at offset 2.
        waitFor("next wallet page after the reloaded rows", () -> asked("/wallets?", 2) > 0);
        // The URLs are cleared again so that the counts below see only the requests caused by the
        // fix at o4.
        urls.clear();
        gps(AT_O4);
        waitFor("lists reloaded", () -> asked("/wallets?", 2) > 0
                && titles(list(activity, WalletRecyclerFragment.class)).equals(names("o4", "o1", "o2", "o3")));
        // Exactly one first-page request for each list after the fix means the lists reload once
        // per fix.
        assertEquals(1, asked("/wallets?", 0));
        assertEquals(1, asked("/nearby?", 0));
    }

    /** A fix that comes while the first pages load leaves only the new place's rows. */
    @Test
    public void fixDuringTheFirstLoadShowsOnlyTheNewPlacesRows() throws Exception {
        loginAs("+79100000022");
        placeDevice(AT_O1);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        controllers.add(main);
        // The server answers nothing while the test holds its state.
        synchronized (server.state()) {
            main.setup();
            tapTab(main.get(), 2);
            // The fix at o4 arrives while the first pages for o1 are still unanswered.
            gps(AT_O4);
        }
        // Next pages at offset 2 for wallets and offset 4 for nearby show that the first pages for
        // the new place have been loaded.
        waitFor("next pages", () -> asked("/wallets?", 2) > 0 && asked("/nearby?", 4) > 0);
        assertEquals(names("o4", "o1", "o2", "o3"), titles(list(main.get(), WalletRecyclerFragment.class)));
        // If rows loaded for o1 were kept as well, these lists would hold more than the rows for
        // o4's place.
        assertEquals(names("o4", "o1"), titles(list(main.get(), BesideRecyclerFragment.class)));
    }

    /** The lists' spinners stop when the network fails. */
    @Test
    public void listSpinnersStopWhenTheNetworkFails() throws Exception {
        loginAs("+79100000023");
        // The stub server is taken down before the screen starts, so both list loads fail.
        serverDown(null);
        MainActivity activity = launchMain();
        tapTab(activity, 2);
        // Each list's parent view holds its progress spinner.
        View nearby = (View) list(activity, WalletRecyclerFragment.class).getParent();
        View wallets = (View) list(activity, BesideRecyclerFragment.class).getParent();
        waitFor("spinners stopped", () -> nearby.findViewById(R.id.progressBar).getVisibility() == View.GONE
                && wallets.findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    /** After an empty wallets answer the list shows again when a new place has wallets. */
    @Test
    public void walletsShowAgainAfterAnEmptyAnswer() throws Exception {
        loginAs("+79100000024");
        placeDevice(AT_O1);
        Map<String, JsonObject> networks;
        synchronized (server.state()) {
            // Copies the networks and then empties them, so the first wallets answer is empty and
            // the placeholder shows.
            networks = new HashMap<>(server.state().networks);
            server.state().networks.clear();
        }
        MainActivity activity = launchMain();
        tapTab(activity, 2);
        RecyclerView wallets = list(activity, BesideRecyclerFragment.class);
        View placeholder = ((View) wallets.getParent()).findViewById(R.id.txtPlaceholder);
        waitFor("nothing found", () -> placeholder.getVisibility() == View.VISIBLE);
        synchronized (server.state()) {
            // The networks are restored before the new fix, so the reload at o4 returns o4 and o1.
            server.state().networks.putAll(networks);
        }
        gps(AT_O4);
        waitFor("wallets", () -> wallets.getVisibility() == View.VISIBLE && titles(wallets).equals(names("o4", "o1")));
        // Once rows arrive, the placeholder shown for the empty answer is hidden again.
        assertEquals(View.GONE, placeholder.getVisibility());
    }

    /** How many finished requests of the list asked for the offset. */
    private long asked(String list, int offset) {
        // Counts the URLs that contain the list path and end with the offset, for example
        // "/wallets?...offset=2" counts for ("/wallets?", 2), while "offset=20" does not.
        return urls.stream().filter(u -> u.contains(list) && u.endsWith("offset=" + offset)).count();
    }

    /** A GPS fix at the given place, as the location manager gives it. */
    private void gps(double[] at) {
        // The shadow location manager sends the fix to registered listeners, and idle then runs
        // the work that the fix queued.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location(at));
        idle();
    }

    /** Puts the device at the given place before MainActivity starts: location allowed, GPS on. */
    private void placeDevice(double[] at) {
        // Must run before MainActivity starts, so the screen finds location permitted, GPS on and
        // a last-known fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(at));
    }

    private static void tapTab(MainActivity activity, int index) {
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        ((View) tabs.getTabAt(index).getCustomView().getParent()).performClick();
        idle();
    }

    /** The list of the main screen's tab shown by the given fragment class. */
    private static RecyclerView list(MainActivity activity, Class<? extends Fragment> page) {
        // The tab pages are child fragments of OnlineMainFragment, so the search goes through its
        // child fragment manager.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof OnlineMainFragment) {
                for (Fragment child : f.getChildFragmentManager().getFragments()) {
                    if (page.isInstance(child)) return (RecyclerView) child.getView().findViewById(R.id.recyclerview);
                }
            }
        }
        // Fails the test with the page's class name when no such tab fragment exists.
        throw new AssertionError("no " + page.getSimpleName());
    }

    /** A browser or dialer: an activity that handles the action for the scheme. */
    private void install(String action, String scheme) throws Exception {
        // The component name is built from the scheme, for example "tel" gives package test.tel
        // with activity test.tel.Handler.
        ComponentName handler = new ComponentName("test." + scheme, "test." + scheme + ".Handler");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(handler);
        IntentFilter filter = new IntentFilter(action);
        filter.addDataScheme(scheme);
        // An activity with a filter for the action and scheme lets intents such as ACTION_CALL on
        // tel: resolve.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(handler, filter);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Reads only the child views of the RecyclerView, so the result is the rows laid out on
        // screen, in order.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.textItemTitle));
        }
        return titles;
    }

    private static List<String> names(String... orgIds) {
        List<String> names = new ArrayList<>();
        synchronized (server.state()) {
            // Names come from the server's organisation records, read under the state lock, and an
            // unknown id throws.
            for (String id : orgIds) names.add(server.state().organizations.get(id).get("name").getAsString());
        }
        return names;
    }
}
