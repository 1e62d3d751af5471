package ru.lorlalor.core;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (see README): the backend replacement on the address base_url names, and
 * MainActivity launched by the manifest's launcher intent under Robolectric. Optional
 * -Dapp.clicks=id1,id2 taps views by their id names in turn; each screen reached is saved as
 * target/screen-N.png and its texts are printed. Surefire runs it only when asked by -Dtest.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Activity activity = launchMain();
        show(activity, 0);
        String clicks = System.getProperty("app.clicks", "");
        int step = 1;
        for (String name : clicks.split(",")) {
            if (name.trim().isEmpty()) {
                continue;
            }
            int id = RuntimeEnvironment.getApplication().getResources()
                    .getIdentifier(name.trim(), "id", RuntimeEnvironment.getApplication().getPackageName());
            waitFor("view " + name, () -> activity.findViewById(id) != null && activity.findViewById(id).isShown());
            activity.findViewById(id).performClick();
            Thread.sleep(500);
            idle();
            show(activity, step++);
        }
    }

    private void show(Activity activity, int step) throws Exception {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            idle();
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
