/*
 * Shows the stored account at once, then runs a ProfileTask with no change to refresh it from the
 * server. Each button either finishes or starts a ProfileTask carrying a packet entry and a
 * success message. On success the task copies the reply's email and validation flag into
 * AppUtils.account, stores the account and redraws. finished keeps a task that returns after Done
 * from touching the screen.
 */
package talmelia.pro.library.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import talmelia.pro.library.LayoutIds;
import talmelia.pro.library.ViewIds;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.HttpFetcher;
import talmelia.pro.library.commons.SearchStore;

import java.util.HashMap;

/**
 * Account settings: shows the stored account and lets the user change the email address or ask
 * for a new validation email. Each call is SignUpLogin's session check (GET /a/ui.x with the
 * session, a relogin when the session expired) with the change added to its packet. An
 * "alertMessage" extra is shown on top.
 */
public class MyProfile_cPro extends FragmentActivity implements View.OnClickListener {

    /**
     * Set by Done before finish and read in onPostExecute, so replies that arrive later are
     * ignored.
     */
    boolean finished = false;

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.onActivityResumed(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.myProfile);
        findViewById(ViewIds.profileSaveEmailButton).setOnClickListener(this);
        findViewById(ViewIds.profileValidationButton).setOnClickListener(this);
        findViewById(ViewIds.profileDoneButton).setOnClickListener(this);
        showAccount();
        Bundle extras = getIntent().getExtras();
        if (extras != null)
            showMessage(extras.getString("alertMessage", ""));
        new ProfileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == ViewIds.profileDoneButton) {
            finished = true;
            setResult(RESULT_OK);
            AppUtils.prepareFinish(this);
            finish();
        } else if (view.getId() == ViewIds.profileSaveEmailButton) {
            String email = ((EditText) findViewById(ViewIds.profileEmail)).getText().toString().trim();
            // Accepts only 1 to 250 characters that contain both "@" and "."; "a@b" is rejected
            // because it has no dot.
            if (email.length() == 0 || !(email.contains("@") && email.contains(".")) || email.length() > 250) {
                showMessage("Please enter your email address.");
                return;
            }
            // The change entry ends with the same separator the packet places between its other
            // entries.
            new ProfileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "e=" + email + "#_$^",
                    "Your email address is now " + email + ". Please follow the instructions in the validation email sent to it.");
        } else if (view.getId() == ViewIds.profileValidationButton) {
            new ProfileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "v=1#_$^",
                    "A new validation email has been sent to " + AppUtils.account.email + ".");
        }
    }

    private void showAccount() {
        ((TextView) findViewById(ViewIds.profileName)).setText(AppUtils.account.displayName + "\n" + AppUtils.account.fullName);
        ((EditText) findViewById(ViewIds.profileEmail)).setText(AppUtils.account.email);
        ((TextView) findViewById(ViewIds.profileEmailStatus)).setText(AppUtils.account.level > 0 ? "Email validated" : "Email not validated");
    }

    private void showMessage(String message) {
        TextView field = (TextView) findViewById(ViewIds.profileMessage);
        field.setText(message);
        field.setVisibility(message.length() == 0 ? View.GONE : View.VISIBLE);
    }

    private static String userInfo(String change) {
        // Builds the packet from the session code, a fixed u=-999 entry and the change, then
        // encodes it as one parameter. With no change the packet is only the session check.
        String packet = "s=" + AppUtils.account.pendingCode + "#_$^u=-999#_$^" + change;
        return HttpFetcher.get("https://" + AppUtils.serverHost + "/a/ui.x?p=" + AppUtils.encodeParam(packet));
    }

    /** args: the change for the packet ("" for none) and the message shown when it is done. */
    public class ProfileTask extends AsyncTask<String, Void, String> {
        String doneMessage = "";

        @Override
        protected String doInBackground(String... args) {
            doneMessage = args[1];
            String result = userInfo(args[0]);
            String error = AppUtils.parseResponse(result).get("error");
            // Only a "Session expired" error leads to the relogin. The call is repeated only if
            // login left a non-empty pendingCode; otherwise the expired reply is returned and its
            // error shown.
            if (error != null && error.startsWith("Session expired")) {
                AppUtils.login(MyProfile_cPro.this, AppUtils.account.displayName, AppUtils.account.password); //relogin
                if (AppUtils.account.pendingCode.length() > 0)
                    result = userInfo(args[0]);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // A reply that arrives after Done closed the screen is dropped here.
            if (finished) return;
            HashMap<String, String> values = AppUtils.parseResponse(result);
            // A reply without an email counts as a failure even when it has no error. A missing or
            // empty error shows the generic connection text.
            if (values.containsKey("error") || !values.containsKey("email")) {
                String error = values.get("error");
                showMessage(error == null || error.length() == 0 ? "Connection error. Please try again." : error);
                return;
            }
            AppUtils.account.email = values.get("email");
            // A validated email keeps any level above 1 and raises 0 to 1. Any flag other than "1"
            // resets the level to 0, so level 2 with "0" becomes 0.
            AppUtils.account.level = "1".equals(values.get("email_validated")) ? Math.max(1, AppUtils.account.level) : 0;
            SearchStore.storeAccount(MyProfile_cPro.this);
            showAccount();
            // The refresh started in onCreate passes an empty message, so it updates the fields
            // without showing any text.
            if (doneMessage.length() > 0)
                showMessage(doneMessage);
        }
    }
}
