/*
 * Tests the account lifecycle through the real screens against the local BackendServer. It covers
 * the login screen's gate on the match choice, registration, sign-in and its failure, password
 * recovery, settings edits, account removal, logging out from two menus, and restarting while
 * signed in. Each test starts from AppTest's launch() or signIn(), moves by visible text or view
 * ids, then checks the screen and either Session's state or what the server stored or recorded.
 */
package com.weltadex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.google.android.material.tabs.TabLayout;
import com.weltadex.sdk.fragments.editEmailFragment;
import com.weltadex.sdk.fragments.editPasswordFragment;
import com.weltadex.sdk.fragments.editProfileFragment;
import com.weltadex.sdk.fragments.joinFragment;
import com.weltadex.sdk.fragments.mainFragment;
import com.weltadex.sdk.fragments.pageFragment;
import com.weltadex.sdk.fragments.removeAccountFragment;
import com.weltadex.sdk.fragments.resetPasswordFragment;
import com.weltadex.sdk.fragments.scrollLoginFragment;
import com.weltadex.sdk.fragments.settingsFragment;
import com.weltadex.sdk.fragments.wizardNicknameFragment;
import com.weltadex.sdk.util.Session;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccountTest extends AppTest {

    @Test
    public void theLoginScreenRefusesJoinUntilAChoiceIsMadeAndShowsTheTerms() {
        launch();
        click("Join");
        assertEquals("You need to select your match preference !", dialogMessage());
        // The missing choice keeps the app on the login screen: no join form is added.
        assertNull(find(joinFragment.class));

        click("Terms of service");
        waitFor(pageFragment.class);
        assertTrue(shows("Terms and conditions"));
        // The page is loaded as HTML data, not a URL, so the Robolectric shadow's last
        // loadDataWithBaseURL call holds the text.
        assertTrue(shadowOf((WebView) view(R.id.web)).getLastLoadDataWithBaseURL().data.contains("Terms of use"));
        click(R.id.back);

        click("You're looking for...");
        click("I'm a man looking for couples");
        assertTrue(shows("I'm a man looking for couples"));
        // With a choice made, the same button now opens the join form, titled "JOIN".
        click("Join");
        assertTrue(shows("JOIN"));
    }

    @Test
    public void registeringSignsInSendsTheChoiceAndOpensTheWizard() throws Exception {
        launch();
        click("You're looking for...");
        click("We're a couple looking for a woman");
        click("Join");
        type(R.id.email, "new@example.com");
        type(R.id.password, "secret12");
        click(R.id.join);
        waitFor(wizardNicknameFragment.class);

        // The account is read back from the server by email to compare its id and profile with
        // what the app sent and kept.
        JSONObject user = server.userJson("new@example.com");
        assertEquals(user.getInt("id"), Session.getSharedInstance().getUserid());
        assertTrue(Session.getSharedInstance().getAuthKey().length() > 0);
        // The choice "We're a couple looking for a woman" is split into gender "couple" and
        // match_with "female". match_genders joins them as "couple-female".
        assertEquals("couple", user.getJSONObject("profile").getString("gender"));
        assertEquals("female", user.getJSONObject("profile").getString("match_with"));
        assertEquals("couple-female", user.getJSONObject("profile").getString("match_genders"));
    }

    @Test
    public void registeringATakenEmailShowsTheServersMessage() {
        launch();
        click("You're looking for...");
        click("I'm a woman looking for couples");
        click("Join");
        type(R.id.email, "anna@example.com");
        type(R.id.password, "other123");
        click(R.id.join);
        assertEquals("This email address is already registered", dialogMessage());
        // An empty auth key means the app stored no sign-in for the refused registration.
        assertEquals("", Session.getSharedInstance().getAuthKey());
    }

    @Test
    public void signingInFromTheJoinScreenLoadsTheUserAndOpensTheFourTabs() {
        launch();
        click("You're looking for...");
        click("I'm a man looking for couples");
        click("Join");
        // The join form switches to sign-in mode, shown by its "SIGNIN" title.
        click("Have an account? Sign in.");
        assertTrue(shows("SIGNIN"));
        type(R.id.email, "anna@example.com");
        type(R.id.password, "demo1234");
        click(R.id.join);
        mainFragment main = waitFor(mainFragment.class);

        TabLayout tabs = main.getView().findViewById(R.id.tab);
        assertEquals(4, tabs.getTabCount());
        // Signing in removes the login screen instead of leaving it under the main screen.
        assertNull(find(scrollLoginFragment.class));
        // MainAct.updateData keeps the user and the album for the later screens
        SharedPreferences kept = act.getSharedPreferences("user", Context.MODE_PRIVATE);
        // The kept profile is stored as text, so finding the email in it shows that this user's
        // profile was saved.
        assertTrue(kept.getString("profile", "").contains("anna@example.com"));
        assertTrue(kept.contains("images"));
    }

    @Test
    public void aWrongPasswordShowsCannotSignin() {
        launch();
        click("Sign in");
        type(R.id.email, "anna@example.com");
        type(R.id.password, "wrong");
        click(R.id.join);
        assertEquals("Cannot signin", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Sign-in happens on the join form, which stays open after the refusal.
        assertNotNull(find(joinFragment.class));
        assertEquals("", Session.getSharedInstance().getAuthKey());
    }

    @Test
    public void recoveringAPasswordSendsTheEmailAndConfirms() throws Exception {
        launch();
        click("Sign in");
        click("Forgot your password ?");
        waitFor(resetPasswordFragment.class);
        type(R.id.email, "anna@example.com");
        click(R.id.resetpassword);
        assertEquals("An email with instructions on how to reset your password has been sent !", dialogMessage());
        // The server records each request body per endpoint; exactly one recovery request must
        // have been sent.
        List<JSONObject> sent = server.records("password-recover");
        assertEquals(1, sent.size());
        assertEquals("anna@example.com", sent.get(0).getString("email"));
    }

    @Test
    public void settingsShowTheAccountAndChangeItsEmailPasswordAndPhone() throws Exception {
        openSettings();
        assertTrue(shows("anna@example.com"));
        assertTrue(shows("APP: 2.1.23"));

        click(R.id.editemail);
        waitFor(editEmailFragment.class);
        type(R.id.email, "anna.new");
        click("Change");
        assertEquals("Please enter a valid email address", dialogMessage());
        // The malformed address is refused while the edit screen stays open.
        assertNotNull(find(editEmailFragment.class));
        type(R.id.email, "anna.new@example.com");
        click("Change");
        click(R.id.editpassword);
        waitFor(editPasswordFragment.class);
        type(R.id.password, "newpass1");
        type(R.id.confirmpassword, "newpass1");
        click("Change");
        // Matching passwords save and close the password screen.
        assertNull(find(editPasswordFragment.class));
        type(R.id.phone, "+40 700 000 000");
        click(R.id.update);
        assertNull(find(settingsFragment.class));

        // The phone is looked up under the new email, so this also proves the email change reached
        // the server.
        assertEquals("+40 700 000 000", server.userJson("anna.new@example.com").getString("phone"));
        // the new email and password sign in
        click(R.id.btnmenu);
        click("Log out");
        click("Sign in");
        type(R.id.email, "anna.new@example.com");
        type(R.id.password, "newpass1");
        click(R.id.join);
        // Signing in with both new values proves the server took the new email and the new
        // password.
        assertNotNull(waitFor(mainFragment.class));
    }

    @Test
    public void removingTheAccountDeletesItAndShowsTheLoginScreen() {
        openSettings();
        click(R.id.btnmenu);
        click("Remove account");
        waitFor(removeAccountFragment.class);
        // The remove screen's button deletes the account; the app then returns to the login
        // screen.
        click(R.id.remove);
        waitFor(scrollLoginFragment.class);
        // The server no longer knows the address.
        assertNull(server.userJson("anna@example.com"));
        assertEquals("", Session.getSharedInstance().getAuthKey());
    }

    @Test
    public void loggingOutFromSettingsDeletesThePushTokenAndShowsTheLoginScreen() throws Exception {
        openSettings();
        // the push service hands the app its token, as on a phone
        Robolectric.setupService(pushService.class).onNewToken("token-of-this-phone");
        // Lets the app send the new token to the server before logging out, so a later DELETE has
        // a token to remove.
        settle();
        click(R.id.btnmenu);
        click("Log out");
        waitFor(scrollLoginFragment.class);

        // Both log-out paths must end with the server's last device-token call deleting this
        // phone's token.
        assertTokenDeleted("token-of-this-phone");
        assertEquals("", Session.getSharedInstance().getAuthKey());
    }

    @Test
    public void loggingOutFromTheEditProfileMenuDoesTheSame() throws Exception {
        signIn("anna@example.com", "demo1234");
        Robolectric.setupService(pushService.class).onNewToken("token-two");
        settle();
        click(R.id.profile);
        waitFor(editProfileFragment.class);
        click(R.id.btnmenu);
        click("Log out");
        waitFor(scrollLoginFragment.class);

        assertTokenDeleted("token-two");
        assertEquals("", Session.getSharedInstance().getAuthKey());
    }

    @Test
    public void aRestartWithAStoredAuthKeyOpensTheMainScreen() {
        signIn("anna@example.com", "demo1234");
        // The activity is torn down without logging out, so the sign-in stays stored for the next
        // launch.
        controller.pause().stop().destroy();
        launch();
        assertNotNull(waitFor(mainFragment.class));
        assertNull(find(scrollLoginFragment.class));
    }

    /**
     * Settings are reached from the profile screen's menu.
     */
    private void openSettings() {
        signIn("anna@example.com", "demo1234");
        click(R.id.profile);
        waitFor(editProfileFragment.class);
        click(R.id.btnmenu);
        click("Account settings");
        waitFor(settingsFragment.class);
    }

    /**
     * Reads the newest alert dialog. It fails with "no dialog" when none was shown, rather than on
     * a null message.
     */
    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", dialog);
        return shadowOf(dialog).getMessage().toString();
    }
}
