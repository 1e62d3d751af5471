/*
 * Tests the first-run preview and the SMS login flow by driving MainActivity's screens and
 * checking views, toasts, stored preferences and the stub server's recorded users. Each test
 * launches the main screen through the base class, moves to the phone screen, types a number and
 * waits until the next screen's view appears. Once a code is requested, the server's issued code
 * is read back with lastSmsCode. loginScreen and typePhone hold the steps that the later tests
 * share.
 */
package ru.lorlalor.core;

import android.support.v7.widget.AppCompatEditText;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ru.lorlalor.core.activity.MainActivity;
import ru.lorlalor.core.network.requst.pojo.UserIdAndToken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 1 and 2: the first-run preview, and logging in by SMS. */
public class LoginJobTest extends AppTestBase {

    /**
     * The pager is only there while the preview shows. Closing it must reveal the offline main
     * screen with its guest button and set the preview flag. The relaunch after closeActivities
     * shows the flag is read back, so the preview does not return.
     */
    @Test
    public void previewClosesToOfflineMainAndIsNotShownAgain() {
        MainActivity activity = launchMain();
        assertNotNull(activity.findViewById(R.id.pager));
        activity.findViewById(R.id.previewButton).performClick();
        waitFor("preview closed", () -> activity.findViewById(R.id.pager) == null
                && activity.findViewById(R.id.buttonLoginGuest) != null);
        assertTrue(PrefUtil.isAppPreview(activity));

        closeActivities();
        MainActivity again = launchMain();
        assertNull(again.findViewById(R.id.pager));
        assertNotNull(again.findViewById(R.id.buttonLoginGuest));
    }

    /**
     * The phone is typed as 11 digits, but the server keys issued codes by the "+"-prefixed
     * number, so lastSmsCode is asked for "+79123456789". The tabs view marks the online main
     * screen.
     */
    @Test
    public void smsLoginLeadsToOnlineMain() {
        skipPreview();
        MainActivity activity = launchMain();
        activity.navigate(R.id.menu_item_to_login);
        waitFor("phone screen", () -> activity.findViewById(R.id.inputPhone) != null);

        typePhone(activity, "79123456789");
        activity.findViewById(R.id.buttonLogin).performClick();
        waitFor("SMS screen", () -> activity.findViewById(R.id.inputSmsPinCode) != null);
        String code = server.lastSmsCode("+79123456789");
        assertNotNull(code);

        ((EditText) activity.findViewById(R.id.inputSmsPinCode)).setText(code);
        activity.findViewById(R.id.buttonSMSLogin).performClick();
        waitFor("online main", () -> activity.findViewById(R.id.tabs) != null);

        // The stored id must belong to a server user registered under the typed phone. The
        // server's state is read inside its own monitor, as every test here does.
        UserIdAndToken stored = PrefUtil.getPojo(activity, UserIdAndToken.class);
        assertNotNull(stored);
        synchronized (server.state()) {
            assertEquals("+79123456789", server.state().users.get(stored.getUserId()).phone);
        }
    }

    @Test
    public void badPhoneShortCodeAndWrongCodeShowTheirMessages() {
        skipPreview();
        MainActivity activity = launchMain();
        activity.navigate(R.id.menu_item_to_login);
        waitFor("phone screen", () -> activity.findViewById(R.id.inputPhone) != null);

        // Ten digits are one short, so the app refuses the number itself, and the server never
        // issues a code for it.
        typePhone(activity, "7912345678");
        activity.findViewById(R.id.buttonLogin).performClick();
        assertEquals(activity.getString(R.string.str_not_valid_phone_number), lastToast());
        assertNull(server.lastSmsCode("+7912345678"));

        typePhone(activity, "79123456780");
        activity.findViewById(R.id.buttonLogin).performClick();
        waitFor("SMS screen", () -> activity.findViewById(R.id.inputSmsPinCode) != null);
        EditText pin = (EditText) activity.findViewById(R.id.inputSmsPinCode);
        // A three-digit PIN is refused on the client with its own message, before any request is
        // sent.
        pin.setText("123");
        activity.findViewById(R.id.buttonSMSLogin).performClick();
        assertEquals(activity.getString(R.string.str_not_valid_sms_pin), lastToast());

        String code = server.lastSmsCode("+79123456780");
        // Sending "1111" when the real code is "0000", and "0000" otherwise, always gives a wrong
        // code of valid length, so the refusal comes from the server.
        pin.setText(code.equals("0000") ? "1111" : "0000");
        activity.findViewById(R.id.buttonSMSLogin).performClick();
        // The server's refusal text reaches the toast unchanged, and no id or token is stored.
        waitFor("refusal toast", () -> "Wrong SMS code".equals(lastToast()));
        assertNull(PrefUtil.getPojo(activity, UserIdAndToken.class));
    }

    /** Back from the SMS screen the new phone field is masked again. */
    @Test
    public void phoneFieldIsMaskedAgainAfterBackFromTheSmsScreen() {
        MainActivity activity = loginScreen();
        typePhone(activity, "79123456782");
        activity.findViewById(R.id.buttonLogin).performClick();
        waitFor("SMS screen", () -> activity.findViewById(R.id.inputSmsPinCode) != null);
        // Going back and typing again exercises the phone field shown after returning: 79123456783
        // must come out as 7(912)345-67-83.
        activity.onBackPressed();
        waitFor("phone screen", () -> activity.findViewById(R.id.inputPhone) != null);
        typePhone(activity, "79123456783");
        assertEquals("7(912)345-67-83", ((EditText) activity.findViewById(R.id.inputPhone)).getText().toString());
    }

    /** A failing proxy's HTML page for the code request leaves the phone screen usable. */
    @Test
    public void htmlErrorPageForTheCodeRequestLeavesThePhoneScreenUsable() throws Exception {
        MainActivity activity = loginScreen();
        // The code request now gets an HTML page instead of JSON. The screen must survive it: the
        // button is enabled again and the phone field is still there.
        serverDown("<html><body>502 Bad Gateway</body></html>");
        typePhone(activity, "79123456784");
        activity.findViewById(R.id.buttonLogin).performClick();
        waitFor("button on again", () -> activity.findViewById(R.id.buttonLogin).isEnabled());
        assertNotNull(activity.findViewById(R.id.inputPhone));
    }

    /**
     * Skips the preview, opens the main screen and navigates to login, returning once the phone
     * field exists.
     */
    private MainActivity loginScreen() {
        skipPreview();
        MainActivity activity = launchMain();
        activity.navigate(R.id.menu_item_to_login);
        waitFor("phone screen", () -> activity.findViewById(R.id.inputPhone) != null);
        return activity;
    }

    /**
     * Focuses the field and appends one character at a time so the field's formatting reacts to
     * each digit, as the masked expectation above needs. Clearing first drops whatever an earlier
     * call typed.
     */
    private static void typePhone(MainActivity activity, String digits) {
        AppCompatEditText phone = (AppCompatEditText) activity.findViewById(R.id.inputPhone);
        phone.requestFocus();
        phone.setText("");
        for (char c : digits.toCharArray()) {
            phone.getText().append(c);
        }
    }
}
