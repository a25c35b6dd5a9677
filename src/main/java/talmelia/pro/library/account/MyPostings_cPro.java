/*
 * Loads the user's postings on the thread pool into postings, a list of ordered field maps, and
 * shows one row per posting. Row positions index straight into postings, which onPostExecute
 * replaces together with the adapter, so clicks always match the rows shown. Without a stored user
 * id nothing is fetched and only a sign-in hint shows. Request code 9031 links the top-posting
 * screen's result to a reload.
 */
package talmelia.pro.library.account;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import talmelia.pro.library.CoinsPurchaseView;
import talmelia.pro.library.LayoutIds;
import talmelia.pro.library.ViewIds;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.HttpFetcher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The signed-in user's postings, from /a/ot.x: choosing one puts its fields in AppUtils.postingToEdit
 * and opens the posting form, which edits it. The reply's values are URL-encoded, its categ is
 * "category::subcategory"; the form reads categ and subcat apart, and its title and text as HTML with
 * "\n" for a line break. Holding one opens CoinsPurchaseView's top-posting page for it; when that
 * tops the posting, the list is loaded again.
 */
public class MyPostings_cPro extends FragmentActivity {
    /**
     * Replaced as a whole on each load. Entries without posting_id never get in, so the long-press
     * lookup always finds one.
     */
    ArrayList<LinkedHashMap<String, String>> postings = new ArrayList<>();
    TextView statusText;
    ListView listView;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(LayoutIds.myPostings);
        this.statusText = (TextView) this.findViewById(ViewIds.myPostingsStatus);
        this.listView = (ListView) this.findViewById(ViewIds.myPostingsList);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MyPostings_cPro.this.editPosting(position);
            }
        });
        this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                String postingId = MyPostings_cPro.this.postings.get(position).get("posting_id");
                // The id is sent twice: as an int through AppUtils.parseIntBounded and as the raw
                // string.
                MyPostings_cPro.this.startActivityForResult(new Intent(MyPostings_cPro.this, CoinsPurchaseView.class).putExtra("startingPage", "paid_topposting_message")
                        .putExtra("i_posting", AppUtils.parseIntBounded(postingId, -1, -1, Integer.MAX_VALUE)).putExtra("posting_id", postingId), 9031);
                return true;
            }
        });
        // With an empty user id the load never starts and the list stays empty.
        if (AppUtils.account.userId.length() == 0) {
            this.statusText.setText("Sign in to see your postings.");
            return;
        }
        new LoadPostingsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppUtils.account.userId);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.onActivityResumed(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result carrying topPostingOk "1" reloads; a cancelled or failed purchase
        // leaves the list as it was.
        if (requestCode == 9031 && resultCode == RESULT_OK && data != null && "1".equals(data.getStringExtra("topPostingOk")))
            new LoadPostingsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppUtils.account.userId);
    }

    void editPosting(int position) {
        // Writes each field as key=value followed by AppUtils.fieldSeparator, in the order the
        // LinkedHashMap kept. subcat, added during parsing, comes last unless the reply already
        // had it; for example posting_id 7, categ c and subcat s give "posting_id=7", separator,
        // "categ=c", separator, "subcat=s", separator.
        StringBuilder fields = new StringBuilder();
        for (Map.Entry<String, String> field : this.postings.get(position).entrySet())
            fields.append(field.getKey()).append('=').append(field.getValue()).append(AppUtils.fieldSeparator);
        // The form takes the posting from this shared static field rather than from intent extras,
        // so it is set before the activity starts.
        AppUtils.postingToEdit = fields.toString();
        this.startActivity(new Intent(this, PostAnAd_cPro.class));
    }

    private class LoadPostingsTask extends AsyncTask<String, Void, ArrayList<LinkedHashMap<String, String>>> {
        @Override
        public ArrayList<LinkedHashMap<String, String>> doInBackground(String... userIds) {
            // the reply is ({"0" : {"posting_id" : "...", "short_title" : "...", ...}, ...})
            String response = HttpFetcher.get("https://" + AppUtils.apiHost + "/a/ot.x?u=" + userIds[0])
                    .trim().replace("({", "").replace("})", "");
            ArrayList<LinkedHashMap<String, String>> found = new ArrayList<>();
            Matcher item = Pattern.compile("\"[0-9]+?\" : \\{([^\\}]+?)\\}", Pattern.DOTALL).matcher(response);
            while (item.find()) {
                LinkedHashMap<String, String> fields = new LinkedHashMap<>();
                // Reads each "key" : "value" pair. The value may contain backslash-escaped
                // characters, escaped quotes included, and is passed whole to
                // AppUtils.decodeField.
                Matcher field = Pattern.compile("\"(\\w+)\" : \"((?:[^\"\\\\]|\\\\.)*)\"").matcher(item.group(1));
                while (field.find())
                    fields.put(field.group(1), AppUtils.decodeField(field.group(2)));
                // "Cars::Used" becomes categ "Cars" and subcat "Used". With no "::" the whole
                // string stays in categ and subcat is ""; a missing categ gives "" for both.
                String[] categ = fields.getOrDefault("categ", "").split("::");
                fields.put("categ", categ[0]);
                fields.put("subcat", categ.length > 1 ? categ[1] : "");
                for (String key : new String[] {"title", "text"})
                    if (fields.containsKey(key))
                        fields.put(key, TextUtils.htmlEncode(fields.get(key)).replace("\n", "\\n"));
                if (fields.containsKey("posting_id"))
                    found.add(fields);
            }
            return found;
        }

        @Override
        public void onPostExecute(ArrayList<LinkedHashMap<String, String>> found) {
            MyPostings_cPro.this.postings = found;
            ArrayList<String> titles = new ArrayList<>();
            for (LinkedHashMap<String, String> posting : found)
                titles.add(posting.getOrDefault("short_title", posting.get("posting_id")));
            MyPostings_cPro.this.listView.setAdapter(new ArrayAdapter<>(MyPostings_cPro.this, android.R.layout.simple_list_item_1, titles));
            MyPostings_cPro.this.statusText.setText(found.isEmpty() ? "You have no postings." : "Choose a posting to edit it, or hold it to top it with coins.");
        }
    }
}
