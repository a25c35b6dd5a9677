/*
 * Shows the signed-in account's blocked users and lets each one be unblocked. onCreate shows a
 * loading overlay and starts LoadBlockedUsersTask, whose reply, a "::"-separated list of
 * "id,name,email" records, fills blockedEntries; the adapter renders these below a header with
 * part of each email masked. Tapping unblock marks the id in pendingUnblocks, shows the row as in
 * transit, and starts UnblockTask. Its onPostExecute clears the mark and removes the entry only on
 * an ok reply. Both tasks post the stored account's user id and session key to the same endpoint,
 * differing in the action parameter.
 */
package talmelia.pro.library.account;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import talmelia.pro.library.LayoutIds;
import talmelia.pro.library.MainScreen_Integrated;
import talmelia.pro.library.ViewIds;
import talmelia.pro.library.commons.AlertListener;
import talmelia.pro.library.commons.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class BlockedUsers_cPro extends FragmentActivity implements View.OnClickListener, AlertListener {

    boolean leaving = false;

    RelativeLayout emptyLayout;
    ListView blockedList;
    Button homeButton;
    /**
     * Raw records as "id,name,email"; loading keeps only records with exactly three
     * comma-separated parts.
     */
    ArrayList<String> blockedEntries = new ArrayList<String>();
    BlockedUsersAdapter adapter = null;
    /**
     * Keys are user ids with an unblock request still running; the value is always 1, so only key
     * presence matters.
     */
    HashMap<Integer, Integer> pendingUnblocks = new HashMap<>();

    private void openHome() {
        leaving = true;
        Intent i = new Intent(this, MainScreen_Integrated.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing main screen to the front, closing
        // activities above it, this one included, instead of starting a second copy.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        AppUtils.onActivityResumed(this);
    }
    @Override
    public void onClick(View view) {
        // Both buttons share this listener and are told apart by view id.
        if (view.getId() == ViewIds.backButton) {
            leaving = true;
            finish();
        } else if (view.getId() == ViewIds.homeButton) {
            openHome();
        }
    }



    private void setRowState(View row, int state) {
        // 1 = idle
        // 2 = in transit
        Button unblockButton = (Button) row.findViewById(ViewIds.unblockButton);
        RelativeLayout unblockingLayout = (RelativeLayout) row.findViewById(ViewIds.unblockingLayout);

        // Any state other than 1 hides the button as INVISIBLE, keeping its space, and shows the
        // unblocking overlay in its place.
        unblockButton.setVisibility(state == 1 ? View.VISIBLE : View.INVISIBLE);
        unblockingLayout.setVisibility(state == 1 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    private void updateEmptyState() {
        findViewById(ViewIds.noBlockedUsersText).setVisibility(blockedEntries.size() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.blockedUsersActivity);

        blockedList = (ListView) findViewById(ViewIds.blockedUsersList);
        RelativeLayout header = (RelativeLayout) View.inflate(this, LayoutIds.blockedUsersHeader, null);
        // The ListView wraps the adapter for the header, so positions passed to getView still
        // count from zero over blockedEntries.
        blockedList.addHeaderView(header);


        // onClick sends the homeButton's clicks to openHome.
        homeButton = (Button) findViewById(ViewIds.homeButton);
        homeButton.setOnClickListener(this);
        findViewById(ViewIds.backButton).setOnClickListener(this);

        adapter = new BlockedUsersAdapter();
        blockedList.setAdapter(adapter);

        emptyLayout = (RelativeLayout) findViewById(ViewIds.contentLayout);

        // set up the loading effect
        RelativeLayout loadingObj = (RelativeLayout) findViewById(ViewIds.loadingLayout);
        // The overlay stays visible until LoadBlockedUsersTask.onPostExecute hides it.
        loadingObj.setVisibility(View.VISIBLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        // The thread pool executor lets this request run alongside other AsyncTasks instead of
        // waiting in the default serial queue.
        new LoadBlockedUsersTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onResume() {
        super.onResume();


    }
    public class BlockedUsersAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // No extra rows: the count equals the loaded records, and the empty text is handled by
            // updateEmptyState.
            return blockedEntries.size();
        }
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        private View createRowView(int position, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View rowView = inflater.inflate(LayoutIds.blockedUserRow, parent, false);
            return rowView;
        }

        private void bindRow(final int position, final View row) {
            TextView title = (TextView) row.findViewById(ViewIds.blockedUserName);
            TextView subtitle = (TextView) row.findViewById(ViewIds.blockedUserEmail);


            if (position < blockedEntries.size()) {
                String myLine = blockedEntries.get(position);
                String[] lineParts = myLine.split(",");
                if (lineParts.length >= 3) {
                    String displayName = lineParts[1];
                    String displayEmail = lineParts[2];
                    displayEmail = displayEmail.trim();
                    // mask the e-mail, keeping the first character and the one before '@'
                    if (displayEmail.length() > 2) {
                        int asterisksLength = displayEmail.length() - 2;
                        if (displayEmail.indexOf('@') > -1) {
                            asterisksLength = displayEmail.indexOf('@') - 2;
                        }
                        if (1 <= asterisksLength) {
                            String asterisksObscuration = displayEmail.substring(0, 1);
                            for (int i = 0; i < asterisksLength; i++) {
                                asterisksObscuration += "*";
                            }
                            displayEmail = asterisksObscuration + displayEmail.substring(1 + asterisksLength);
                        }
                    }
                    displayName = AppUtils.formatDisplayName(displayName);
                    title.setText(displayName);
                    subtitle.setText(displayEmail);

                    int userId = AppUtils.parseIntBounded(lineParts[0], -1, -1, Integer.MAX_VALUE);
                    int state = 1;
                    // A row rebound while its request is running, for example after scrolling,
                    // keeps the in-transit look.
                    if (pendingUnblocks.containsKey(userId)) {
                        state = 2; // in transit
                    }
                    setRowState(row, state);
                }
            }
            // add a onclicklistener
            Button unblockButton = (Button) row.findViewById(ViewIds.unblockButton);
            // The listener is replaced on every bind so a recycled row acts on its current
            // position and view.
            unblockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // unblock the account
                    unblockUser(position, row);
                }
            });
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            if (rowView == null) {
                rowView = createRowView(position, parent);
            }
            bindRow(position, rowView);
            return rowView;
        }
    }
    private void unblockUser(final int position, View row) {
        if (position >= 0 && position < blockedEntries.size()) {
            String myLine = blockedEntries.get(position);
            String[] lineParts = myLine.split(",");
            int userId = -1;
            if (lineParts.length >= 3) {
                userId = AppUtils.parseIntBounded(lineParts[0], -1, -1, Integer.MAX_VALUE);
                pendingUnblocks.put(userId, 1);
            }
            // The task receives the id as its only argument, read as params[0] in doInBackground.
            if (userId != -1) {
                setRowState(row, 2); // 2 is in transit
                new UnblockTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userId);
            }
        }
    }
    private class LoadBlockedUsersTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Void... params) {
            final HashMap parameters = new HashMap<>();
            parameters.put("u", AppUtils.account.userId);
            parameters.put("k", AppUtils.account.sessionKey);
            // The action parameter "r" asks for the list; UnblockTask uses "u" with the target id
            // in "o".
            parameters.put("a", "r"); // requesting a list of blocked users
            String response = HttpHelper.httpRequest("POST", "https://" + AppUtils.apiHost + "/a/b.x", parameters, false);
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            result = result.replaceAll("^:", "");
            result = result.replaceAll(":$", "");
            String[] results = result.split("::");
            for (int i = 0; i < results.length; i++) {
                String[] parts = results[i].split(",");
                // Records are kept only with exactly three comma fields; a name containing a comma
                // makes the record be dropped.
                if (parts.length == 3) {
                    blockedEntries.add(results[i]);
                }
            }
            updateEmptyState();
            adapter.notifyDataSetChanged();

            RelativeLayout loadingObj = (RelativeLayout) findViewById(ViewIds.loadingLayout);
            loadingObj.setVisibility(View.GONE);
        }
    }
    private class UnblockTask extends AsyncTask<Integer, Void, String> {
        int userId = -1;
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Integer... params) {
            // userId is kept in a field so onPostExecute knows which entry and pending mark the
            // reply belongs to; AsyncTask makes fields set in doInBackground visible there.
            userId = params[0];
            final HashMap parameters = new HashMap<>();
            parameters.put("u", AppUtils.account.userId);
            parameters.put("k", AppUtils.account.sessionKey);
            parameters.put("a", "u"); // requesting to unblock the user
            parameters.put("o", "" + params[0]);
            String response = HttpHelper.httpRequest("POST", "https://" + AppUtils.apiHost + "/a/b.x", parameters, false);
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            // The pending mark is cleared; the matching entry is removed only when the server
            // answers "result:ok", and otherwise its row shows the unblock button again.
            pendingUnblocks.remove(userId);
            if (!result.startsWith("result:ok")) {
                adapter.notifyDataSetChanged();
                return;
            }
            int delEntry = -1;
            // The loop finds the last entry with the matching id, and only that one entry is
            // removed.
            for (int i = 0; i < blockedEntries.size(); i++) {
                String myLine = blockedEntries.get(i);
                String[] lineParts = myLine.split(",");
                if (lineParts.length >= 3) {
                    int userId2 = AppUtils.parseIntBounded(lineParts[0], -1, -1, Integer.MAX_VALUE);
                    if (userId == userId2) {
                        delEntry = i;
                    }
                }
            }
            if (delEntry >= 0) {

                blockedEntries.remove(delEntry);
                adapter.notifyDataSetChanged();
                updateEmptyState();
            }
        }
    }
    @Override
    public void onAlertResult(String tag, boolean cancelled, CharSequence value) {
        // Tags "alert:<code>" are parsed to an int with 0 for a non-numeric code; a tag with
        // nothing after the colon throws on index 1 and is caught by the outer handler.
        if (!cancelled && tag.startsWith("alert:")) {
            try {
                String code = tag.split(":")[1];
                int alertCode = 0;
                try {
                    alertCode = Integer.parseInt(code);
                } catch (Exception rt) {
                    alertCode = 0;
                }
            } catch (Exception rt2) {

            }
        } else if (cancelled && tag.startsWith("alert:")) {
            try {
                String code = tag.split(":")[1];
                int alertCode = 0;
                try {
                    alertCode = Integer.parseInt(code);
                } catch (Exception rt) {
                    alertCode = 0;
                }
            } catch (Exception rt2) {

            }
        }
    }
}
