package ru.lorlalor.core;

import android.app.Activity;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import ru.lorlalor.core.activity.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): the backend replacement on the address base_url names, and
 * MainActivity launched by the manifest's launcher intent under Robolectric. Optional
 * -Dapp.clicks=id1,id2 taps views by their id names in turn (a drawer menu item id selects that
 * item; id=text types the text, {sms} the code the server's SMS log shows last); each screen
 * reached is saved as target/screen-N.png and its texts are printed. Surefire runs it only when
 * asked by -Dtest.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        MainActivity activity = launchMain();
        show(activity, 0);
        String steps = System.getProperty("app.clicks", "");
        int step = 1;
        for (String item : steps.split(",")) {
            if (item.trim().isEmpty()) {
                continue;
            }
            String[] nameAndText = item.trim().split("=", 2);
            int id = RuntimeEnvironment.getApplication().getResources()
                    .getIdentifier(nameAndText[0], "id", RuntimeEnvironment.getApplication().getPackageName());
            Menu drawer = ((NavigationView) activity.findViewById(R.id.navigationView)).getMenu();
            if (drawer.findItem(id) != null) {
                activity.onNavigationItemSelected(drawer.findItem(id));
            } else {
                waitFor("view " + item, () -> activity.findViewById(id) != null && activity.findViewById(id).isShown());
                if (nameAndText.length == 1) {
                    activity.findViewById(id).performClick();
                } else {
                    ((TextView) activity.findViewById(id)).setText(nameAndText[1].equals("{sms}") ? lastSms() : nameAndText[1]);
                }
            }
            show(activity, step++);
        }
    }

    /** The code in the last line of the server's SMS log ("phone code"). */
    private static String lastSms() {
        synchronized (server.state()) {
            List<String> log = server.state().smsLog;
            return log.get(log.size() - 1).split(" ")[1];
        }
    }

    private void show(Activity activity, int step) throws Exception {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        String file = "target/screen-" + step + ".png";
        screenshot(activity, file);
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("Screen " + step + " (" + file + "):" + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
