/*
 * Covers sign-in, sign-up, password and username recovery, email validation and the sign-in gate,
 * all run against the stub account server. Each test opens SignUpLogin with an intent whose "type"
 * extra selects the panel: 1 for sign-up, 2 for login, 3 for recovery and 4 for validation. A
 * successful flow finishes the screen with RESULT_OK and returns the requested success code as the
 * "return_code" string. Results are checked both in the shared AppUtils.account and in the stub's
 * account records. Because the stub's records are changed in place, a test that edits one restores
 * it afterwards.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import stubserver.Accounts;
import talmelia.pro.library.account.MyProfile_cPro;
import talmelia.pro.library.commons.AppUtils;

public class SignUpLoginTest extends TestSupport {
    @Before
    public void signedOut() {
        // Resets the shared account before every test, so each starts signed out; the failure
        // cases rely on userId being empty.
        AppUtils.initDefaults();
    }

    /** AppUtils.login off the main thread, as the app calls it. */
    static String signIn(String user, String password) throws Exception {
        // A one-element array lets the lambda hand back the login result; join makes the call
        // synchronous for the test.
        String[] result = {null};
        Thread thread = new Thread(() -> result[0] = AppUtils.login(RuntimeEnvironment.getApplication(), user, password));
        thread.start();
        thread.join();
        return result[0];
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private static SignUpLogin open(Intent intent) {
        return Robolectric.buildActivity(SignUpLogin.class, intent).setup().get();
    }

    /**
     * Builds the launch intent; the success code is the value the screen is expected to return
     * when it finishes successfully.
     */
    private static Intent signIn(int type, int successCode, String message) {
        return new Intent(RuntimeEnvironment.getApplication(), SignUpLogin.class).putExtra("type", type)
                .putExtra("success_return_code", successCode).putExtra("top_message", message);
    }

    /**
     * Asserts RESULT_OK first, then returns the code as a string, e.g. 1714 is returned as "1714".
     */
    private static String returnCode(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return shadow.getResultIntent().getStringExtra("return_code");
    }

    private static String alertAfter(Dialog previous) {
        // Waits for a dialog other than the previous one, so a second alert is not confused with
        // the first still being latest.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != previous);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void fillSignUp(Activity screen, String username, String password, String email) {
        type(screen, ViewIds.signup_full_name, "Ann Lee");
        type(screen, ViewIds.signup_username, username);
        type(screen, ViewIds.signup_password, password);
        type(screen, ViewIds.signup_email, email);
        screen.findViewById(ViewIds.signup_button).performClick();
    }

    @Test
    public void loginStoresTheAccountAndReturnsTheSuccessCode() {
        // Type 2 opens the login panel with the given top message.
        SignUpLogin screen = open(signIn(2, 1714, "Sign in to contact posters."));
        assertEquals(View.VISIBLE, screen.findViewById(ViewIds.login_panel).getVisibility());
        assertEquals("Sign in to contact posters.", text(screen, ViewIds.login_message));
        type(screen, ViewIds.login_username, "maria");
        type(screen, ViewIds.login_password, "secret123");
        screen.findViewById(ViewIds.login_button).performClick();
        waitFor(screen::isFinishing);

        assertEquals("1714", returnCode(screen));
        // The stub's record for user 1001 supplies the session values the client is expected to
        // copy.
        Map<String, String> server = Accounts.find("user_id", "1001");
        assertEquals("1001", AppUtils.account.userId);
        assertEquals("maria", AppUtils.account.displayName);
        assertEquals("Maria Lopez", AppUtils.account.fullName);
        assertEquals("maria@example.com", AppUtils.account.email);
        assertEquals(1, AppUtils.account.level);
        assertEquals(0, AppUtils.account.subscriptionStatus);
        assertEquals(server.get("session_id"), AppUtils.account.pendingCode);
        assertEquals(server.get("session_key"), AppUtils.account.sessionKey);
        // The account is also persisted in the "talmelia" preferences, starting with the user id
        // and name and containing the session key.
        String stored = screen.getSharedPreferences("talmelia", Context.MODE_PRIVATE).getString("account", "");
        assertTrue(stored.startsWith("1001,maria,") && stored.contains(server.get("session_key")));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        SignUpLogin screen = open(signIn(2, 1714, ""));
        type(screen, ViewIds.login_username, "maria");
        type(screen, ViewIds.login_password, "not-her-password");
        screen.findViewById(ViewIds.login_button).performClick();
        // Waits for both the error and the login button to reappear, which marks the request as
        // finished.
        waitFor(() -> screen.findViewById(ViewIds.login_error).getVisibility() == View.VISIBLE
                && screen.findViewById(ViewIds.login_button).getVisibility() == View.VISIBLE);
        assertEquals("Wrong username or password.", text(screen, ViewIds.login_error));
        assertFalse(screen.isFinishing());
        assertEquals("", AppUtils.account.userId);
    }

    @Test
    public void signUpFormStopsAtEachBadField() {
        SignUpLogin screen = open(signIn(1, 0, ""));
        // Validation stops at the first bad field, so each call fixes one field and the next
        // problem is reported: an empty username first.
        fillSignUp(screen, "", "password123", "ann@example.org");
        assertEquals("Please enter a username you would like to use.", text(screen, ViewIds.signup_error));
        // "short" has 5 characters, below the 8-character minimum.
        fillSignUp(screen, "annlee77", "short", "ann@example.org");
        assertEquals("Your password should be at least 8 characters long.", text(screen, ViewIds.signup_error));
        // An address without "@" fails the email check.
        fillSignUp(screen, "annlee77", "password123", "ann-at-example");
        assertEquals("Please enter your email address.", text(screen, ViewIds.signup_error));
        // With every field valid, the unticked terms box is the remaining blocker, and the button
        // stays visible because nothing was sent.
        fillSignUp(screen, "annlee77", "password123", "ann@example.org");
        assertEquals("Please read and accept our Terms of Use to register with cPro Marketplace.", text(screen, ViewIds.signup_error));
        assertEquals(View.VISIBLE, screen.findViewById(ViewIds.signup_button).getVisibility());
    }

    @Test
    public void signUpGoesOutUnreadableAndShowsTheServersError() {
        // An "email" extra prefills the sign-up email field.
        SignUpLogin screen = open(signIn(1, 1714, "").putExtra("email", "ann@example.org"));
        assertEquals("ann@example.org", text(screen, ViewIds.signup_email));
        ((CheckBox) screen.findViewById(ViewIds.terms_checkbox)).setChecked(true);
        ((CheckBox) screen.findViewById(ViewIds.age_checkbox)).setChecked(true);
        fillSignUp(screen, "annlee77", "password123", "ann@example.org");
        // The stub's rejection is expected to appear as the sign-up error, with no account stored
        // and the screen left open.
        waitFor(() -> screen.findViewById(ViewIds.signup_button).getVisibility() == View.VISIBLE);
        assertEquals("Your sign-up request could not be read. Please update the app and try again.", text(screen, ViewIds.signup_error));
        assertEquals("", AppUtils.account.userId);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void passwordResetAndUsernameRecoveryAnswerByEmail() {
        SignUpLogin screen = open(signIn(3, 0, ""));
        type(screen, ViewIds.password_reset_email, "tom@example.com");
        screen.findViewById(ViewIds.password_reset_button).performClick();
        // Resetting the password of a known address is expected to mark that account's record with
        // password_reset_sent.
        assertTrue(alertAfter(null).startsWith("Please check your email for password reset instructions."));
        assertNotNull(Accounts.find("user_id", "1002").get("password_reset_sent"));

        // The first alert is kept so the next one can be told apart from it.
        Dialog first = ShadowDialog.getLatestDialog();
        // From the reset panel, the primary option switches to username recovery.
        assertEquals("Forgot username?", text(screen, ViewIds.primary_option_button));
        screen.findViewById(ViewIds.primary_option_button).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(ViewIds.username_recovery_panel).getVisibility());
        type(screen, ViewIds.username_recovery_email, "nobody@example.org");
        screen.findViewById(ViewIds.username_recovery_button).performClick();
        assertEquals("There is no cPro account using nobody@example.org.", alertAfter(first));
    }

    @Test
    public void expiredSessionReloginsAndAValidatedEmailReturns() {
        AppUtils.account.displayName = "maria";
        AppUtils.account.password = "secret123";
        AppUtils.account.email = "maria@example.com";
        // An expired session code together with stored credentials makes the validation screen
        // sign in again on its own.
        AppUtils.account.pendingCode = "expired";
        SignUpLogin screen = open(signIn(4, 1708, "").putExtra("activation_type", "posting"));
        assertTrue(text(screen, ViewIds.email_not_validated_label).startsWith("maria@example.com\n"));
        assertTrue(text(screen, ViewIds.email_validation_message).contains("enable posting."));
        // The screen finishes by itself with the success code, the user's level is 1 and the
        // session code is replaced by the stub's.
        waitFor(screen::isFinishing);
        assertEquals("1708", returnCode(screen));
        assertEquals(1, AppUtils.account.level);
        assertEquals(Accounts.find("user_id", "1001").get("session_id"), AppUtils.account.pendingCode);
    }

    @Test
    public void pendingValidationShowsItsPanelAndOpensAccountSettings() throws Exception {
        // The helper returns "ok" on success; this account still has its email waiting for
        // validation.
        assertEquals("ok", signIn("nina", "ninapass1"));
        SignUpLogin screen = open(signIn(4, 1708, ""));
        // For a pending account, the pending panel shows, the checking panel hides and the screen
        // stays open.
        waitFor(() -> screen.findViewById(ViewIds.validation_pending).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(ViewIds.validation_checking).getVisibility());
        assertFalse(screen.isFinishing());
        assertEquals("Account settings", text(screen, ViewIds.primary_option_button));
        screen.findViewById(ViewIds.primary_option_button).performClick();
        ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
        // Account settings are started for result with request code 9024.
        assertEquals(9024, next.requestCode);
        assertEquals(MyProfile_cPro.class.getName(), next.intent.getComponent().getClassName());
    }

    @Test
    public void accountSettingsChangeTheEmailAndSendANewValidationEmail() throws Exception {
        // Holds the stub record itself, so changes made by the screen can be checked on it and
        // undone in the finally block.
        Map<String, String> server = Accounts.find("user_id", "4001");
        try {
            assertEquals("ok", signIn("nina", "ninapass1"));
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyProfile_cPro.class)
                    .putExtra("alertMessage", "Please complete your Dating Profile to enable posting to dating.");
            MyProfile_cPro profile = Robolectric.buildActivity(MyProfile_cPro.class, intent).setup().get();
            assertEquals("Please complete your Dating Profile to enable posting to dating.", text(profile, ViewIds.profileMessage));
            assertEquals("nina@example.com", text(profile, ViewIds.profileEmail));
            assertEquals("Email not validated", text(profile, ViewIds.profileEmailStatus));

            // Asking for a new validation email is expected to set validation_sent on the record.
            profile.findViewById(ViewIds.profileValidationButton).performClick();
            waitFor(() -> text(profile, ViewIds.profileMessage).startsWith("A new validation email has been sent to nina@example.com"));
            assertNotNull(server.get("validation_sent"));

            type(profile, ViewIds.profileEmail, "tom@example.com");
            profile.findViewById(ViewIds.profileSaveEmailButton).performClick();
            // An address already used by another stub account is refused with a message.
            waitFor(() -> text(profile, ViewIds.profileMessage).equals("Another cPro account uses this email address."));

            type(profile, ViewIds.profileEmail, "nina.ross@example.org");
            profile.findViewById(ViewIds.profileSaveEmailButton).performClick();
            waitFor(() -> text(profile, ViewIds.profileMessage).startsWith("Your email address is now nina.ross@example.org."));
            // An accepted change is written both to the stub record and to the local account.
            assertEquals("nina.ross@example.org", server.get("email"));
            assertEquals("nina.ross@example.org", AppUtils.account.email);
        } finally {
            // Puts back the original address, because the test changed the stub's record.
            server.put("email", "nina@example.com");
        }
    }

    @Test
    public void requireSignInOpensLoginUntilSignedInAndTheOfferKeepsThePaidGate() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Signed out, requireSignIn returns false and starts the login screen for result with
        // request code 9022.
        assertFalse(AppUtils.requireSignIn(host, 1714, 1715, "Sign in to contact posters."));
        ShadowActivity.IntentForResult next = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(9022, next.requestCode);
        SignUpLogin screen = open(next.intent);
        assertEquals(View.VISIBLE, screen.findViewById(ViewIds.login_panel).getVisibility());
        assertEquals("Sign in to contact posters.", text(screen, ViewIds.login_message));
        // The success code passed to requireSignIn travels in the intent.
        assertEquals(1714, next.intent.getIntExtra("success_return_code", 0));

        assertEquals("ok", signIn("maria", "secret123"));
        // Once signed in, it returns true and starts nothing.
        assertTrue(AppUtils.requireSignIn(host, 1714, 1715, ""));
        assertNull(shadowOf(host).getNextStartedActivityForResult());
        assertEquals(0, AppUtils.account.subscriptionStatus);
        // A subscription status of 0 keeps the paid feature locked, and the offer dialog is tagged
        // with its code ("subscription:1703").
        assertFalse(AppUtils.isFeatureUnlocked(host));
        AppUtils.showSubscriptionOffer(host, "Poster Contacts", 1703);
        waitFor(() -> host.getSupportFragmentManager().findFragmentByTag("subscription:1703") != null);
    }
}
