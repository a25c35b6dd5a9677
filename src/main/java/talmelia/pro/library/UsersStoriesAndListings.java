/*
 * Fetches a user's listings from /a/ot.x on the thread pool and pulls each numbered object out of
 * the reply with a regex. It adds one text row for each listing that has a short title and puts a
 * count in the body text. userId is read from the intent before the task starts.
 */
package talmelia.pro.library;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.HttpFetcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A poster's listings ("user_id", "first_name"), from the server's /a/ot.x, a line each.
 */
public class UsersStoriesAndListings extends FragmentActivity {
    int userId = 0;

    private class LoadListingsTask extends AsyncTask<Void, Void, ArrayList<String>> {
        @Override
        protected ArrayList<String> doInBackground(Void... args) {
            ArrayList<String> lines = new ArrayList<>();
            String response = HttpFetcher.get("https://" + AppUtils.apiHost + "/a/ot.x?u=" + userId);
            // Matches each "digits" : {...} object and captures its text up to the first closing
            // brace.
            Matcher m = Pattern.compile("\"[0-9]+?\" : \\{([^\\}]+?)\\}", Pattern.DOTALL).matcher(response);
            while (m.find()) {
                HashMap<String, String> item = AppUtils.parseJsonFields(m.group(1));
                // Entries without short_title are skipped. The price is appended as it stands, so
                // title "Bike" with price "40" reads "Bike  $40".
                if (item.containsKey("short_title"))
                    lines.add(AppUtils.decodeField(item.get("short_title")) + (item.containsKey("price") ? "  $" + item.get("price") : ""));
            }
            return lines;
        }

        @Override
        protected void onPostExecute(ArrayList<String> lines) {
            LinearLayout list = (LinearLayout) findViewById(ViewIds.screenList);
            for (String line : lines) {
                TextView row = new TextView(UsersStoriesAndListings.this);
                row.setText(line);
                row.setPadding(0, AppUtils.dpToPx(8), 0, AppUtils.dpToPx(8));
                list.addView(row);
            }
            ((TextView) findViewById(ViewIds.screenBody)).setText(lines.size() == 0 ? "No listings" : lines.size() + " listings");
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.onActivityResumed(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.infoScreen);
        findViewById(ViewIds.backButton).setOnClickListener(v -> finish());
        // Defaults to 0 when the extra is missing, and the request is then sent with u=0.
        userId = getIntent().getIntExtra("user_id", 0);
        String firstName = getIntent().getStringExtra("first_name");
        ((TextView) findViewById(ViewIds.screenTitle)).setText((firstName == null ? "" : firstName) + "'s listings");
        new LoadListingsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
