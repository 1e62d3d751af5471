/*
 * Drives the card, profile, help, licence and logout screens end to end. Each test logs a phone
 * number in through the server, launches MainActivity, moves through the drawer with pick, taps
 * views and dialogs, and then checks both the screen and server.state(). Every read or write of
 * server.state() here is inside a synchronized block on it, through account, card and setCard.
 * Some tests hold that lock across a click and a pause or back press, so any server code that
 * takes the same lock cannot answer until the screen has moved on.
 */
package ru.lorlalor.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.lorlalor.core.activity.MainActivity;
import ru.lorlalor.core.fragment.FaqFragment;
import ru.lorlalor.core.fragment.LicFragment;
import ru.lorlalor.core.network.requst.pojo.InformationUrls;
import ru.lorlalor.core.network.requst.pojo.UserIdAndToken;
import ru.lorlalor.core.network.requst.pojo.UserInfo;
import stub.backend.StubState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 17 to 20: the payment card, the profile, help and licence pages, logging out. */
public class AccountJobTest extends AppTestBase {

    @Test
    public void cardIsBoundOnTheBankPageChangedAndUnbound() throws Exception {
        // loginAs stores the id and token in preferences before launch, so MainActivity starts as
        // a logged-in user.
        UserIdAndToken user = loginAs("+79120000017");
        MainActivity activity = launchMain();
        pick(activity, R.id.menu_item_card);
        waitFor("no-card block", () -> shown(activity, R.id.blockNoCard));

        activity.findViewById(R.id.buttonCardAdd).performClick();
        // Taps the bank page's link and then advances the looper clock by 2300 ms, so the app's
        // later requests for the bound card can run.
        bindOnBankPage(activity);
        waitFor("card block", () -> shown(activity, R.id.blockCardHave));
        // The masked number keeps the first six and last four digits with six stars between them,
        // and the screen must show the same value the server stored.
        assertEquals("411111******1111", ((TextView) activity.findViewById(R.id.textCardHint)).getText().toString());
        assertEquals("411111******1111", card(user).panFragment);

        // Changing a card first unbinds the old one after the confirm dialog, then opens a new
        // bank page.
        activity.findViewById(R.id.buttonCardChange).performClick();
        confirm();
        waitFor("old card unbound", () -> card(user) == null);
        bindOnBankPage(activity);
        waitFor("card block", () -> shown(activity, R.id.blockCardHave));
        // The bindings map keeps both requests, the first and the second, so the change adds a
        // binding rather than replacing one.
        synchronized (server.state()) {
            assertEquals(2, server.state().bindings.size());
        }

        activity.findViewById(R.id.buttonCardOff).performClick();
        confirm();
        waitFor("no-card block", () -> shown(activity, R.id.blockNoCard));
        assertNull(card(user));
    }

    @Test
    public void refusedCardChangeLeavesTheScreenUsable() throws Exception {
        UserIdAndToken user = loginAs("+79120000018");
        // The card is written straight into the server's state, so the screen finds it bound
        // without going through the bank page.
        StubState.Card bound = new StubState.Card();
        bound.cardType = "VISA";
        bound.panFragment = "411111******1111";
        bound.pan = "4111111111111111";
        setCard(user, bound);
        MainActivity activity = launchMain();
        pick(activity, R.id.menu_item_card);
        waitFor("card block", () -> shown(activity, R.id.blockCardHave));

        // The card is removed only after the screen shows it, so the change request is refused.
        // The screen must then show the refusal toast, keep the button enabled and hide the
        // progress bar.
        setCard(user, null); // unbound meanwhile on another device
        activity.findViewById(R.id.buttonCardChange).performClick();
        confirm();
        waitFor("refusal toast", () -> "No bank card is bound".equals(lastToast()));
        assertTrue(activity.findViewById(R.id.buttonCardChange).isEnabled());
        assertFalse(shown(activity, R.id.progresBar));
    }

    /** A pause while the bank's redirect loads does not stop the polling for the bound card. */
    @Test
    public void bindingGoesOnAfterAPauseDuringTheBankRedirect() throws Exception {
        loginAs("+79120000019");
        MainActivity activity = launchMain();
        pick(activity, R.id.menu_item_card);
        waitFor("no-card block", () -> shown(activity, R.id.blockNoCard));
        activity.findViewById(R.id.buttonCardAdd).performClick();
        // Waits until the WebView has loaded exactly the bind page URL that the server last handed
        // out.
        waitFor("bank page", () -> activity.findViewById(R.id.webview) != null && server.lastBindPageUrl() != null
                && server.lastBindPageUrl().equals(shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl()));
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(get(server.lastBindPageUrl()));
        assertTrue(link.find());
        // The href comes from HTML, so the escaped ampersands are turned back into plain ones
        // before the URL is used.
        String url = link.group(1).replace("&amp;", "&");
        WebView web = activity.findViewById(R.id.webview);
        web.getWebViewClient().shouldOverrideUrlLoading(web, url);
        // The pause and resume fall between the WebView being told of the redirect and the bank's
        // bind request, which the following call makes directly.
        controllers.get(0).pause().resume();
        get(url);
        waitFor("card block", () -> shown(activity, R.id.blockCardHave));
    }

    /** A card change cut by a pause before the server answers can be tapped again. */
    @Test
    public void cardChangeCutByAPauseCanBeTappedAgain() throws Exception {
        UserIdAndToken user = loginAs("+79120000020");
        // The card is bound on the server before launch, so the screen opens on the card block.
        bindCard(user);
        MainActivity activity = launchMain();
        pick(activity, R.id.menu_item_card);
        waitFor("card block", () -> shown(activity, R.id.blockCardHave));
        // With the lock held, any server step that takes the same lock waits, so the pause comes
        // before the change request is answered.
        synchronized (server.state()) {
            activity.findViewById(R.id.buttonCardChange).performClick();
            confirm();
            controllers.get(0).pause().resume();
        }
        // No answer has come yet, but the button must already be usable again.
        assertTrue(activity.findViewById(R.id.buttonCardChange).isEnabled());
    }

    @Test
    public void profileIsSavedWithPhotoAndAnEmptyFieldIsRefused() throws Exception {
        UserIdAndToken user = loginAs("+79120000019");
        MainActivity activity = launchMain();
        // Waits until the app has stored the profile from the server in preferences.
        waitFor("profile cached", () -> PrefUtil.getPojo(activity, UserInfo.class) != null);
        activity.findViewById(R.id.menuHeader).performClick();
        waitFor("settings", () -> activity.findViewById(R.id.textSettingFio) != null);
        View save = activity.findViewById(R.id.textSettingAction);
        // As in editProfile, one tap on this view comes before the fields are filled and a later
        // tap saves them.
        save.performClick();

        ((EditText) activity.findViewById(R.id.textSettingFio)).setText("Ivan Petrov");
        ((EditText) activity.findViewById(R.id.etSettingEmail)).setText("ivan@example.org");
        activity.findViewById(R.id.overlayDate).performClick();
        idle();
        // DatePicker months count from 0, so updateDate(1990, 2, 5) is 5 March, which the field
        // shows as 05-03-1990.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), DatePicker.class).updateDate(1990, 2, 5);
        confirm();
        assertEquals("05-03-1990", ((EditText) activity.findViewById(R.id.etSettingDate)).getText().toString());
        activity.findViewById(R.id.circleImageView).performClick();
        idle();
        // The folder item starts a gallery pick for a result, which is answered with a URI for a
        // drawable in the app's own package.
        ShadowDialog.getLatestDialog().findViewById(R.id.textItemFolder).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(
                Uri.parse("android.resource://" + activity.getPackageName() + "/drawable/ic_lorlalor_white")));

        // Saving with an emptied email must be refused with a toast, and the server must still
        // have no name.
        activity.findViewById(R.id.etSettingEmailClearButton).performClick();
        save.performClick();
        assertEquals(activity.getString(R.string.str_err_profile_save), lastToast());
        assertNull(account(user).name);

        ((EditText) activity.findViewById(R.id.etSettingEmail)).setText("ivan@example.org");
        save.performClick();
        // Waits for both uploads, the profile and the photo, because they reach the server
        // separately.
        waitFor("profile and photo saved", () -> account(user).name != null && account(user).photo != null);
        StubState.User saved = account(user);
        // The full name typed into one field is stored split, with the last name set to Petrov.
        assertEquals("Petrov", saved.lastName);
        assertEquals("ivan@example.org", saved.email);
        assertEquals("05-03-1990", saved.birthday);
        assertEquals("image/jpg", saved.photoType);
        // After the save, the drawer header shows the full name again.
        waitFor("name in the drawer", () -> findText(activity.findViewById(R.id.menuHeader), "Ivan Petrov") != null);
    }

    @Test
    public void helpAndLicencePagesOpenFromDrawerFaqAndLoginScreen() throws Exception {
        skipPreview();
        MainActivity activity = launchMain();
        // The help and licence URLs come from the server and are kept in preferences, and the test
        // compares pages with them.
        waitFor("information URLs", () -> PrefUtil.getPojo(activity, InformationUrls.class) != null);
        InformationUrls urls = PrefUtil.getPojo(activity, InformationUrls.class);

        activity.findViewById(R.id.aTvMenuLic).performClick();
        idle();
        assertTrue(top(activity) instanceof LicFragment);
        assertEquals(urls.getAgreementUrl(), loadedPage(activity, R.id.webView));

        pick(activity, R.id.menu_item_help_login);
        assertTrue(top(activity) instanceof FaqFragment);
        String faq = loadedPage(activity, R.id.webView);
        assertEquals(urls.getFaqUrl(), faq);
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(get(faq));
        assertTrue(link.find());
        assertEquals(urls.getAgreementUrl(), link.group(1));
        WebView web = activity.findViewById(R.id.webView);
        // shouldOverrideUrlLoading must return true for the agreement link, so the app handles it
        // by opening LicFragment instead of letting the WebView follow it.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, link.group(1)));
        idle();
        assertTrue(top(activity) instanceof LicFragment);

        // With no stored URLs, the login screen's licence link must open the URL from the string
        // resource url_lic.
        PrefUtil.setPojo(activity, InformationUrls.class, null);
        pick(activity, R.id.menu_item_to_login);
        Fragment login = top(activity);
        // The tap goes through the text view's movement method, which must swap the login fragment
        // for a new LicFragment.
        tapLink(activity.findViewById(R.id.textHintBottom), "lic");
        idle();
        assertNotSame(login, top(activity));
        assertTrue(top(activity) instanceof LicFragment);
        assertEquals(activity.getString(R.string.url_lic), loadedPage(activity, R.id.webView));
    }

    @Test
    public void logoutLeadsToOfflineMainWithoutToken() throws Exception {
        loginAs("+79120000020");
        MainActivity activity = launchMain();
        // The tabs exist only on the logged-in main screen, and buttonLoginGuest only on the
        // offline one.
        waitFor("online main", () -> activity.findViewById(R.id.tabs) != null);
        pick(activity, R.id.menu_item_logout);
        confirm();
        waitFor("offline main", () -> activity.findViewById(R.id.buttonLoginGuest) != null);
        // Logging out must clear both the credentials and the cached profile from preferences.
        assertNull(PrefUtil.getPojo(activity, UserIdAndToken.class));
        assertNull(PrefUtil.getPojo(activity, UserInfo.class));

        // A fresh launch must still open offline, so the logout is kept across activities.
        closeActivities();
        MainActivity again = launchMain();
        assertNotNull(again.findViewById(R.id.buttonLoginGuest));
        assertNull(again.findViewById(R.id.tabs));
    }

    /** A save whose screen was left before the answer is kept; a failed save says so and stays editable. */
    @Test
    public void profileSaveLeftBeforeItsAnswerIsKeptAndAFailedSaveStaysEditable() throws Exception {
        loginAs("+79120000021");
        MainActivity activity = launchMain();
        waitFor("profile cached", () -> PrefUtil.getPojo(activity, UserInfo.class) != null);
        // The lock is held while the save is sent, the dialog is cancelled and the screen is left,
        // so the answer arrives only after the settings screen is gone.
        synchronized (server.state()) {
            editProfile(activity, "Ivan Petrov");
            ShadowDialog.getLatestDialog().cancel();
            activity.onBackPressed();
            idle();
        }
        // The stored name is the first part of the typed full name.
        waitFor("profile stored", () -> "Ivan".equals(PrefUtil.getPojo(activity, UserInfo.class).getName()));

        // With null, nothing listens on the port, so the save fails as it would with no network.
        serverDown(null);
        editProfile(activity, "Petr Ivanov");
        waitFor("network toast", () -> activity.getString(R.string.str_error_network_disable).equals(lastToast()));
        TextView save = activity.findViewById(R.id.textSettingAction);
        // After the failure, the action label is the save text again and the fields still accept
        // edits.
        assertEquals(activity.getString(R.string.str_settings_dialog_positive_save), save.getText().toString());
        assertTrue(save.isEnabled() && activity.findViewById(R.id.textSettingFio).isEnabled());
    }

    /** Opens the profile, fills it in and taps save. */
    private static void editProfile(MainActivity activity, String name) {
        // Opens settings from the drawer header, taps once before filling the fields and once more
        // to save. It does not wait for the server.
        activity.findViewById(R.id.menuHeader).performClick();
        waitFor("settings", () -> activity.findViewById(R.id.textSettingFio) != null);
        activity.findViewById(R.id.textSettingAction).performClick();
        ((EditText) activity.findViewById(R.id.textSettingFio)).setText(name);
        ((EditText) activity.findViewById(R.id.etSettingEmail)).setText("ivan@example.org");
        ((EditText) activity.findViewById(R.id.etSettingDate)).setText("05-03-1990");
        activity.findViewById(R.id.textSettingAction).performClick();
    }

    /** Selects a drawer item; the screen changes 250 ms later. */
    private static void pick(MainActivity activity, int item) {
        // Calls the activity's listener directly instead of tapping the drawer. The 300 ms of
        // looper time covers the 250 ms delay before the screen changes.
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.navigationView)).getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Taps the middle of the link span with the given URL: its ACTION_UP through the movement method. */
    private static void tapLink(TextView view, String url) {
        Spannable text = (Spannable) view.getText();
        URLSpan span = text.getSpans(0, text.length(), URLSpan.class)[0];
        assertEquals(url, span.getURL());
        // The middle character of the span, for example offset 15 for a span from 10 to 20.
        int offset = (text.getSpanStart(span) + text.getSpanEnd(span)) / 2;
        Layout layout = view.getLayout();
        int line = layout.getLineForOffset(offset);
        // x is the character's horizontal position plus left padding, and y is its line's vertical
        // middle plus top padding. This is the reverse of CustomLinkMovementMethod's mapping,
        // taken with no scroll.
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
                layout.getPrimaryHorizontal(offset) + view.getTotalPaddingLeft(),
                (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop(), 0);
        // Only one ACTION_UP is sent, with no ACTION_DOWN before it, straight to the movement
        // method.
        view.getMovementMethod().onTouchEvent(view, text, up);
    }

    /** The URL the WebView was told to load, after checking the server serves that page. */
    private static String loadedPage(MainActivity activity, int id) throws Exception {
        // get opens the URL through HttpURLConnection, whose input stream throws on an error
        // status, so a page the server does not serve fails the test.
        String url = shadowOf((WebView) activity.findViewById(id)).getLastLoadedUrl();
        get(url);
        return url;
    }

    /**
     * Checks only the view's own visibility. A view that is visible inside a hidden parent still
     * counts as shown.
     */
    private static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * The user is looked up by id in the server's map while holding the state lock.
     */
    private static StubState.User account(UserIdAndToken user) {
        synchronized (server.state()) {
            return server.state().users.get(user.getUserId());
        }
    }

    /**
     * The nested lock on the same monitor is reentrant, so calling account from inside it does not
     * block.
     */
    private static StubState.Card card(UserIdAndToken user) {
        synchronized (server.state()) {
            return account(user).card;
        }
    }

    /**
     * Passing null removes the card, as unbinding it on another device would.
     */
    private static void setCard(UserIdAndToken user, StubState.Card card) {
        synchronized (server.state()) {
            account(user).card = card;
        }
    }

    /**
     * A depth-first search that returns root itself when it matches, otherwise the first match
     * among its children in order, and null when there is none. Views that are not ViewGroups skip
     * the loop.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
