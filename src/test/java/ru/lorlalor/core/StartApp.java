/*
 * Drives the app under Robolectric the way a user and the phone would: start launches
 * MainActivity, shows the first screen, then for each non-blank item of app.clicks calls act and
 * show in turn. act either answers for the system (back, permission answers, activity results,
 * scans, location fixes, pushes, notification taps, links, the bank form) or finds a view by
 * resource id or by its text and clicks it or types into it. host is called from act, withText and
 * show, and keeps the inherited controllers list as the back stack, whose last entry top() treats
 * as the screen in front. The question, asker, waiting and waiter fields carry a request seen by
 * host to a later allow, deny or result step.
 */
package ru.lorlalor.core;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.lorlalor.core.activity.MainActivity;
import ru.lorlalor.core.fragment.QRCodeFragment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): the backend replacement on the address base_url names, and
 * MainActivity launched by the manifest's launcher intent under Robolectric, with StartApp doing
 * the host's part: the app's own activities are started, stacked and closed as Android does, and
 * the system, outside apps and the phone answer through steps. Optional -Dapp.clicks=step,step
 * acts in turn on the top screen, a showing dialog first (the README lists the steps); each
 * screen reached is saved as target/screen-N.png and its texts are printed. Surefire runs it only
 * when asked by -Dtest.
 */
public class StartApp extends AppTestBase {

    /**
     * Application context used for system services, resource ids and the package name.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /** The latest permission question and outside intent waiting for a result, with who asked. */
    private Intent question, waiting;
    /**
     * Set only by host, together with question and waiting, so an allow, deny or result step needs
     * a matching request seen first; before that these are null.
     */
    private Activity asker, waiter;
    /**
     * The toast already printed: ShadowToast keeps returning the latest toast, so show compares
     * against this to print each toast once.
     */
    private Toast toast;

    @Test
    public void start() throws Exception {
        launchMain();
        // Screen 0 is the state right after launch, before any step.
        show(0);
        int step = 1;
        // Blank items such as the middle of "back,,@OK" are skipped and do not advance step, so
        // screen-N belongs to the Nth real step.
        for (String item : System.getProperty("app.clicks", "").split(",")) {
            if (!item.trim().isEmpty()) {
                act(item.trim());
                show(step++);
            }
        }
    }

    private void act(String item) throws Exception {
        String[] nameAndText = item.split("=", 2);
        String name = nameAndText[0], text = nameAndText.length > 1 ? nameAndText[1] : null;
        switch (name) {
            case "back":
                // A showing dialog takes the back press before its activity, as the focused window
                // does on a device.
                if (dialog() != null) {
                    dialog().onBackPressed();
                } else {
                    top().onBackPressed();
                }
                return;
            case "allow":
            case "deny":
                answer(name.equals("allow"));
                return;
            case "result":
                // The data intent carries the text as a URI; the waiting intent tells Robolectric
                // which startActivityForResult call is answered, so its request code reaches the
                // waiter.
                shadowOf(waiter).receiveResult(waiting, Activity.RESULT_OK, new Intent().setData(Uri.parse(text)));
                return;
            case "camera":
                // Only the top activity's fragments are searched, and only a resumed
                // QRCodeFragment counts as an open scanner.
                for (Fragment fragment : ((FragmentActivity) top()).getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof QRCodeFragment && fragment.isResumed()) {
                        scan((QRCodeFragment) fragment, text);
                        return;
                    }
                }
                throw new AssertionError("no scanner is open");
            case "location":
                // The text is "latitude;longitude", e.g. "55.75;37.62" gives latitude 55.75 and
                // longitude 37.62.
                Location fix = location(new double[]{Double.parseDouble(text.split(";")[0]), Double.parseDouble(text.split(";")[1])});
                LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
                shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
                shadowOf(manager).simulateLocation(fix);
                return;
            case "push":
                List<String> data = new ArrayList<>();
                // Each pair splits at its first colon only, so "title:Hi;body:a:b" gives the flat
                // key, value list title, Hi, body, a:b.
                for (String pair : text.split(";")) {
                    data.addAll(Arrays.asList(pair.split(":", 2)));
                }
                push(data.toArray(new String[0]));
                return;
            case "notification":
                List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
                // Taps the most recently posted notification by sending its content intent; with
                // no notification posted, get fails on index -1.
                shown.get(shown.size() - 1).contentIntent.send();
                return;
            case "link":
                // Arrives as a deep link would, with no starter, so nothing waits for a result;
                // open hands it to an existing MainActivity through onNewIntent.
                open(new Intent(Intent.ACTION_VIEW, Uri.parse(text)).setClass(app, MainActivity.class), null);
                return;
            case "bank":
                bank(text);
                return;
            default:
        }
        // A one-element array so the lambdas passed to waitFor can hand the found view back.
        View[] view = {null};
        if (name.startsWith("@")) {
            // "@Pay" clicks the shown view whose text is exactly "Pay".
            waitFor("text " + name, () -> (view[0] = withText(name.substring(1))) != null);
            // The text is often in a plain label inside a clickable row, so the nearest clickable
            // ancestor is clicked; if none is clickable, the outermost View reached is clicked.
            while (!view[0].isClickable() && view[0].getParent() instanceof View) {
                view[0] = (View) view[0].getParent();
            }
            view[0].performClick();
            return;
        }
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        // Falls back to the platform's own ids, such as a standard dialog button, when the app
        // defines no id of that name.
        int viewId = id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
        if (dialog() == null) {
            if (top() instanceof MainActivity) {
                Menu drawer = ((NavigationView) top().findViewById(R.id.navigationView)).getMenu();
                // Drawer menu items are not views, so a tap is imitated by calling the activity's
                // navigation listener directly.
                if (drawer.findItem(id) != null) {
                    ((MainActivity) top()).onNavigationItemSelected(drawer.findItem(id));
                    return;
                }
            }
            // a view in a closed drawer: the drawer opens first, as the user's swipe does
            for (View in = top().findViewById(viewId); in != null && in.getParent() instanceof View; in = (View) in.getParent()) {
                // A direct child of a DrawerLayout with a gravity other than NO_GRAVITY is a
                // drawer panel; it is opened without animation so the target becomes shown at
                // once.
                if (in.getParent() instanceof DrawerLayout && ((DrawerLayout.LayoutParams) in.getLayoutParams()).gravity != Gravity.NO_GRAVITY) {
                    ((DrawerLayout) in.getParent()).openDrawer(in, false);
                }
            }
        }
        // Retries until the view is shown, running host each time; a view in the dialog is
        // preferred only while it is shown, otherwise the top activity's view is used.
        waitFor("view " + item, () -> {
            host();
            view[0] = dialog() != null ? dialog().findViewById(viewId) : null;
            view[0] = view[0] != null && view[0].isShown() ? view[0] : top().findViewById(viewId);
            return view[0] != null && view[0].isShown();
        });
        // Without text the view is clicked; with text it must be a TextView, and "{sms}" is
        // replaced by the last code the server sent.
        if (text == null) {
            view[0].performClick();
        } else {
            ((TextView) view[0]).setText(text.equals("{sms}") ? lastSms() : text);
        }
    }

    /** Android's part: starts what the app started, prints what goes outside it, closes what finished. */
    private void host() throws Exception {
        ShadowActivity.IntentForResult started;
        // Each start is read from the current top; after open the top changes, so the next pending
        // start comes from the newly opened activity, and the emptiness check stops the loop once
        // the app has closed, since top() would throw.
        while (!controllers.isEmpty() && (started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            Intent intent = started.intent;
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                // Robolectric records a plain startActivity with a negative request code, so only
                // a start for result gets the starter as its calling activity.
                open(intent, started.requestCode >= 0 ? top() : null);
            } else if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                // Robolectric delivers requestPermissions as a started intent with this action; it
                // is kept for the next allow or deny step, a later question replacing an earlier
                // one.
                question = intent;
                asker = top();
                System.out.println("Permission question: " + Arrays.toString(intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
            } else {
                // Only an outside start that expects a result can be answered by a result step; a
                // later one replaces the earlier.
                if (started.requestCode >= 0) {
                    waiting = intent;
                    waiter = top();
                }
                // A chooser wraps the real intent in EXTRA_INTENT, so its action and type are
                // printed too.
                Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                System.out.println("Outside the app: " + intent.getAction() + " " + intent.getDataString()
                        + (inner == null ? "" : " (" + inner.getAction() + " " + inner.getType() + ")"));
            }
        }
        // Unwinds finished activities from the top in the order Android uses when going back: the
        // closing one pauses, the one below restarts, gets any result and resumes, and only then
        // is the closing one stopped and destroyed.
        while (!controllers.isEmpty() && top().isFinishing()) {
            ActivityController<?> closing = controllers.remove(controllers.size() - 1);
            closing.pause();
            if (!controllers.isEmpty()) {
                ActivityController<?> below = controllers.get(controllers.size() - 1).restart();
                // A calling activity is set only by open for a start with a request code, so only
                // those closings deliver a result.
                if (closing.get().getCallingActivity() != null) {
                    // The closing activity's own intent identifies which startActivityForResult
                    // call of the one below is answered.
                    shadowOf(below.get()).receiveResult(closing.get().getIntent(),
                            shadowOf(closing.get()).getResultCode(), shadowOf(closing.get()).getResultIntent());
                }
                below.resume();
            }
            closing.stop().destroy();
            if (controllers.isEmpty()) {
                System.out.println("The app has closed.");
            }
        }
    }

    /**
     * Starts an activity of the app as Android does: on top of the others, with the starter as its
     * calling activity when it waits for a result; MainActivity is singleTask, and a new task clears
     * the old one.
     */
    private void open(Intent intent, Activity starter) throws Exception {
        // With FLAG_ACTIVITY_CLEAR_TASK every activity now on the stack is destroyed after the new
        // one starts.
        boolean clear = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        Class<? extends Activity> clazz = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Imitates singleTask: with stack Main, Order, Pay, opening MainActivity finishes Pay,
        // then Order, each through host, and Main gets onNewIntent instead of a second instance.
        for (int i = 0; clazz == MainActivity.class && !clear && i < controllers.size(); i++) {
            if (controllers.get(i).get() instanceof MainActivity) {
                while (controllers.size() > i + 1) {
                    top().finish();
                    host();
                }
                controllers.get(i).newIntent(intent);
                return;
            }
        }
        ActivityController<?> below = controllers.isEmpty() ? null : controllers.get(controllers.size() - 1);
        // The copy is taken before launch, so only the entries of the old task are destroyed and
        // removed below.
        List<ActivityController<?>> task = clear ? new ArrayList<>(controllers) : new ArrayList<>();
        if (below != null) {
            // Paused before the new activity starts and stopped only after it, matching the
            // lifecycle order Android gives the activity left behind.
            below.pause();
        }
        Activity opened = launch(clazz, intent);
        if (starter != null) {
            shadowOf(opened).setCallingActivity(starter.getComponentName());
        }
        if (below != null) {
            below.stop();
        }
        for (ActivityController<?> stopped : task) {
            stopped.destroy();
            controllers.remove(stopped);
        }
    }

    /** Answers the latest permission question as the system's screen does, its asker paused meanwhile. */
    private void answer(boolean allow) {
        String[] names = question.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        // Every permission in the question gets the same answer.
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            // Granted in the shadow application so that later permission checks in the app see
            // them.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        // The system's permission screen covers the asker, so when the asker is on top it is
        // paused before the answer and resumed after, as when that screen closes.
        boolean onTop = asker == top();
        if (onTop) {
            controllers.get(controllers.size() - 1).pause();
        }
        // These are the extras the platform's Activity reads to call onRequestPermissionsResult
        // for a permission request.
        shadowOf(asker).receiveResult(question, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        if (onTop) {
            controllers.get(controllers.size() - 1).resume();
        }
    }

    /**
     * Types the number on the bank page that the web view shows and submits the page's form: its
     * target goes through the web view's client, then is loaded from the backend replacement.
     */
    private void bank(String pan) throws Exception {
        WebView web = top().findViewById(R.id.webview);
        String page = get(shadowOf(web).getLastLoadedUrl());
        // Takes the action of the first form on the page; a page without one fails the step.
        Matcher form = Pattern.compile("<form[^>]* action=\"([^\"]+)\"").matcher(page);
        if (!form.find()) {
            throw new AssertionError("no form on the page " + shadowOf(web).getLastLoadedUrl());
        }
        StringBuilder url = new StringBuilder(form.group(1));
        // Hidden inputs keep their value and any other named input gets the card number: hidden
        // requestId "ab" and an input pan give action?requestId=ab&pan=4111111111111111, with '&'
        // once a '?' is present.
        Matcher input = Pattern.compile("<input (type=\"hidden\" )?name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(page);
        while (input.find()) {
            url.append(url.indexOf("?") < 0 ? '?' : '&').append(input.group(2)).append('=')
                    .append(URLEncoder.encode(input.group(1) != null ? input.group(3) : pan, "UTF-8"));
        }
        // True means the app's web view client took over the address itself; otherwise the page is
        // fetched and printed with its tags and extra spaces removed.
        if (web.getWebViewClient().shouldOverrideUrlLoading(web, url.toString())) {
            System.out.println("The web view's client stopped " + url);
        } else {
            System.out.println("Bank page answers: " + get(url.toString()).replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim());
        }
    }

    private Activity top() {
        if (controllers.isEmpty()) {
            throw new AssertionError("the app has closed");
        }
        return controllers.get(controllers.size() - 1).get();
    }

    /** The dialog showing over the top activity, or null. */
    private Dialog dialog() {
        Dialog showing = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context owner = dialog.getContext();
            // A dialog's context may be a theme wrapper, so it is unwrapped down to the activity
            // that owns it.
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            // Of the shown dialogs, the last one still showing and owned by the top activity wins;
            // dialogs of activities below are ignored.
            showing = dialog.isShowing() && owner == top() ? dialog : showing;
        }
        return showing;
    }

    /** The shown view whose text is the given one, in the dialog first. */
    private View withText(String text) throws Exception {
        // host runs first so the search sees the activity that is really on top.
        host();
        View found = dialog() != null ? findText(dialog().getWindow().getDecorView(), text::equals) : null;
        return found != null ? found : findText(top().getWindow().getDecorView(), text::equals);
    }

    /** The code in the last line of the server's SMS log ("phone code"). */
    private static String lastSms() {
        // The server's threads add to the log, so it is read while holding the server state's
        // lock.
        synchronized (server.state()) {
            List<String> log = server.state().smsLog;
            // A log line is "phone code", so the second word is the code; an empty log fails here.
            return log.get(log.size() - 1).split(" ")[1];
        }
    }

    private void show(int step) throws Exception {
        // 25 rounds of 100 ms real time plus 100 ms of looper time, 2.5 s in all, let network
        // threads answer and their posted work run, with host handling any starts or closings in
        // between.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            host();
        }
        // Once the last activity has closed there is no screen left to capture.
        if (controllers.isEmpty()) {
            return;
        }
        String file = "target/screen-" + step + ".png";
        // A showing dialog is captured instead of the activity behind it.
        View screen = dialog() != null ? dialog().getWindow().getDecorView() : top().getWindow().getDecorView();
        screenshot(screen, file);
        StringBuilder texts = new StringBuilder();
        collect(screen, texts);
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != toast) {
            toast = ShadowToast.getLatestToast();
            texts.append("\n  Toast: ").append(ShadowToast.getTextOfLatestToast());
        }
        System.out.println("Screen " + step + " (" + file + ", " + top().getClass().getSimpleName() + "):" + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        // Hidden views and everything under them are skipped, so only what is on screen is listed,
        // in tree order.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof WebView) {
            // A web view has no text of its own, so the address it last loaded stands for its
            // content.
            texts.append("\n  [web page ").append(shadowOf((WebView) view).getLastLoadedUrl()).append("]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
