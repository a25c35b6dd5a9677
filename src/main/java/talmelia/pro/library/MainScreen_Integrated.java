/*
 * Runs the main screen: typed queries are saved to a recent list and fetched page by page from the
 * server into a RecyclerView, and a popup menu plus a local-broadcast receiver let other screens
 * ask it to search, open screens or sync favourites. A search starts in runSearch, which resets
 * the paging state and bumps searchGeneration; loadNextPage starts a SearchTask, whose reply is
 * applied only while the generation still matches, and binding the last row posts a request for
 * the following page. A new posting waits for a device position through refreshDevicePosition and
 * onPosition, or goes ahead with an approximate position chosen in the GPS-wait dialog. Dialogs
 * requested after the state is saved are queued and shown in onResumeFragments.
 */
package talmelia.pro.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.app.ShareCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import talmelia.pro.library.account.BlockedUsers_cPro;
import talmelia.pro.library.account.HttpHelper;
import talmelia.pro.library.account.MyPostings_cPro;
import talmelia.pro.library.account.MyProfile_cPro;
import talmelia.pro.library.account.PostAnAd_cPro;
import talmelia.pro.library.account.Wallet;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.AlertListener;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.CoinsRequestHandler;
import talmelia.pro.library.commons.ListingSource;
import talmelia.pro.library.commons.SearchStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The main screen: the search field and its results, and the hub the other screens talk to.
 */
public class MainScreen_Integrated extends FragmentActivity implements AlertListener, PopupMenu.OnMenuItemClickListener {
    /**
     * HIDE hides the recent-queries panel; RECENT reloads it and shows it. setPanelState is where
     * these values are acted on.
     */
    public enum PanelMode { HIDE, RECENT }

    /**
     * Menu item ids are indexes into this array, and onMenuItemClick switches on the label text.
     * Reordering is free, but a label changed here must also change in its case there, or the item
     * does nothing.
     */
    static final String[] MENU = {"Save this search", "Saved searches", "News", "Wallet", "New posting", "New story", "Sign in", "Blocked users", "My postings", "Review the app", "FAQ & Support", "Share the app"};

    /**
     * Set on every focus gain of the search field and cleared by onSearchSubmit, so only the first
     * focus loss after a gain submits the query; the IME search action clears focus to trigger it.
     */
    boolean submitOnFocusLoss = false;
    EditText searchField;
    TextView statusText;
    RecyclerView resultsList;
    /**
     * resultIds and resultRows are parallel: index i of one belongs to index i of the other, so
     * they are always cleared and appended together.
     */
    final ArrayList<String> resultIds = new ArrayList<>();
    final ArrayList<String> resultRows = new ArrayList<>();
    /**
     * The last page received for the current search; it is -1 before the first, so after runSearch
     * loadNextPage accepts only page 0.
     */
    int searchPage = -1;
    /**
     * moreResults comes from the server's more flag and stops paging once false; loading blocks a
     * second request while one is in flight.
     */
    boolean moreResults = false;
    boolean loading = false;
    /**
     * Bumped by each runSearch; a SearchTask whose captured generation no longer matches drops its
     * reply, so late pages of an earlier search never mix in.
     */
    int searchGeneration = 0;
    /**
     * Rows whose fifth field is greater than this get a new marker. At MAX_VALUE nothing is
     * marked, and only a saved search opened through handleIntent sets a real value.
     */
    long searchLastChecked = Long.MAX_VALUE;
    /** The filters of the search shown (a saved search's "name:value" pairs), sent with each page. */
    String searchFilters = "";
    /**
     * Set by the OpenNewPosting broadcast and consumed in onResumeFragments, so the posting flow
     * starts once this screen is back on top.
     */
    boolean pendingNewPosting = false;
    /**
     * Non-null only while the GPS-wait dialog of startNewPosting is up; onPosition uses it to know
     * a posting is waiting, and onAlertResult clears it.
     */
    AlertDialogFragment gpsDialog = null;
    /**
     * The small waiting indicator added by refreshDevicePosition; it is kept so it is added once
     * and removed when a position arrives.
     */
    GPSWaitingFragmentSmall positionWaiting = null;
    /**
     * Dialogs requested after the state was saved, each stored as {DialogFragment, tag} and shown
     * on the next onResumeFragments.
     */
    final ArrayList<Object[]> pendingAlerts = new ArrayList<>();

    /**
     * Receives the local broadcasts registered in onCreate and turns each action into a search, a
     * screen or a change of shared state.
     */
    private final BroadcastReceiver hubReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Hides the recent-queries panel, then submits the query as if it were typed, so it
            // also moves to the newest end of the recent list.
            if ("reuseQuery".equals(action)) {
                setPanelState(PanelMode.HIDE);
                submitQuery(intent.getStringExtra("query"));
            } else if ("OpenNewPosting".equals(action)) {
                // The flag is set before the restart because CLEAR_TOP with SINGLE_TOP brings this
                // instance forward through onNewIntent and then a resume, instead of creating
                // another one; onResumeFragments then starts the posting.
                pendingNewPosting = true;
                startActivity(new Intent(MainScreen_Integrated.this, MainScreen_Integrated.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            } else if ("OpenWalletView".equals(action)) {
                startActivity(new Intent(context, Wallet.class));
            } else if ("OpenMyDatingProfileWithAlert".equals(action)) {
                startActivity(new Intent(context, MyProfile_cPro.class).putExtra("alertMessage", intent.getStringExtra("alertMessage")));
            } else if ("fetchInterestedIn".equals(action)) {
                // Answers at once with interestedInListingsReady; nothing is fetched here.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("interestedInListingsReady"));
            } else if ("SyncFavorites".equals(action)) {
                // favoritesSyncing stays raised around the merge. The map is locked so that
                // updates queued meanwhile wait until the loop and the clear are done.
                AppUtils.favoritesSyncing = true;
                synchronized (AppUtils.pendingFavoriteUpdates) {
                    for (java.util.Map.Entry<String, String> update : AppUtils.pendingFavoriteUpdates.entrySet()) {
                        // Values are prefixed commands. DELETE: removes the key, and UPDATE:xyz
                        // stores xyz, because substring(7) drops the seven-character prefix. Any
                        // other value has no effect and is discarded by the clear below.
                        if (update.getValue().startsWith("DELETE:"))
                            AppUtils.favorites.remove(update.getKey());
                        else if (update.getValue().startsWith("UPDATE:"))
                            AppUtils.favorites.put(update.getKey(), update.getValue().substring(7));
                    }
                    AppUtils.pendingFavoriteUpdates.clear();
                }
                // Saved after the lock is released, once the merged map is complete.
                SearchStore.saveFavorites(MainScreen_Integrated.this);
                AppUtils.favoritesSyncing = false;
            } else if ("CheckDevicePosition".equals(action)) {
                refreshDevicePosition();
            } else if ("MessageReceived".equals(action)) {
                // The split uses limit -1, so empty trailing fields are kept. With fewer than
                // three parts nothing is shown; otherwise part 0 goes into the title and parts 1
                // and 2 into the body, separated by a blank line.
                String[] parts = intent.getStringExtra("msg_components").split(java.util.regex.Pattern.quote(AppUtils.separator), -1);
                if (parts.length >= 3)
                    showAlert(AlertDialogFragment.newMessageAlert("Message from " + parts[0], parts[1] + "\n\n" + parts[2], true, false), "message");
            }
        }
    };

    /**
     * Receives updates only after refreshDevicePosition requests them; onPosition removes it again
     * after the first fix.
     */
    private final LocationListener positionListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onPosition(location);
        }
    };

    /**
     * Builds the views and their listeners, adds the recent-queries fragment, registers the hub
     * receiver, and then handles the launch intent and any pending launch link.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.mainScreen);
        searchField = (EditText) findViewById(ViewIds.searchField);
        searchField.setOnFocusChangeListener(new SearchFieldFocusListener(this, searchField));
        // The IME search action only clears focus. SearchFieldFocusListener sees the focus loss
        // and submits, so the keyboard and a plain focus change share one submit path.
        searchField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH)
                searchField.clearFocus();
            return actionId == EditorInfo.IME_ACTION_SEARCH;
        });
        // Tapping the field shows the recent queries; the next focus change hides them again.
        searchField.setOnClickListener(v -> setPanelState(PanelMode.RECENT));
        findViewById(ViewIds.clearButton).setOnClickListener(v -> searchField.setText(""));
        findViewById(ViewIds.unfocusedSearchView).setOnClickListener(v -> searchField.requestFocus());
        findViewById(ViewIds.menuButton).setOnClickListener(v -> showMenu(v));
        statusText = (TextView) findViewById(ViewIds.searchStatusText);
        resultsList = (RecyclerView) findViewById(ViewIds.resultsList);
        resultsList.setLayoutManager(new LinearLayoutManager(this));
        resultsList.setAdapter(new ResultsAdapter());
        // setPanelState finds this fragment by the same tag, recentQueries, and casts it directly.
        getSupportFragmentManager().beginTransaction().add(ViewIds.recentQueriesHolder, new RecentQueriesFragment(), "recentQueries").commit();

        IntentFilter filter = new IntentFilter();
        // Every action handled in hubReceiver must be listed here, or its broadcasts never arrive.
        for (String action : new String[] {"reuseQuery", "OpenNewPosting", "OpenWalletView", "OpenMyDatingProfileWithAlert", "SyncFavorites", "fetchInterestedIn", "CheckDevicePosition", "MessageReceived"})
            filter.addAction(action);
        LocalBroadcastManager.getInstance(this).registerReceiver(hubReceiver, filter);
        CoinsRequestHandler.register(this);

        handleIntent(getIntent());
        // A launch link containing delete_account opens in the web view, and any other non-empty
        // link is treated as a single listing id. The link is cleared after use so a later
        // onCreate does not reopen it.
        if (AppUtils.launchLinkParam.length() > 0 && !AppUtils.launchLinkParam.contains("delete_account")) {
            openListings(new ArrayList<>(List.of(AppUtils.launchLinkParam)), 0);
            AppUtils.launchLinkParam = "";
        } else if (AppUtils.launchLinkParam.length() > 0) {
            startActivity(new Intent(this, FullScreenWebView.class).putExtra("url", AppUtils.launchLinkParam));
            AppUtils.launchLinkParam = "";
        }
    }

    /**
     * setIntent keeps getIntent current for later readers; the extras are then handled as at
     * creation.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /** The extras of the intents and results that reopen the main screen. */
    void handleIntent(Intent intent) {
        // Only the first matching key counts: query first, then a category change from a listing,
        // then a saved search.
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null)
            return;
        if (extras.containsKey("query")) {
            submitQuery(extras.getString("query"));
        } else if ("1".equals(extras.getString("categoryChangeRequestFromListing"))) {
            // When is_category is true the subcategory is cleared, so the search covers the whole
            // category.
            selectCategory(extras.getString("cat_code", ""), extras.getBoolean("is_category") ? "" : extras.getString("sub_code", ""));
            runSearch(AppUtils.lastQuery, "");
        } else if (extras.containsKey("savedSearch")) {
            // An index outside savedSearches, including the -1 given for a missing key, is
            // ignored.
            int index = extras.getInt("savedSearch", -1);
            if (index < 0 || index >= AppUtils.savedSearches.size())
                return;
            ListingSource search = new ListingSource(AppUtils.savedSearches.get(index).title);
            selectCategory(search.category, search.subcategory);
            runSearch(search.query, search.filters);
            // This must come after runSearch, which resets searchLastChecked to MAX_VALUE. The
            // first page is applied later on the UI thread, so it already compares against this
            // value.
            searchLastChecked = extras.getLong("searchLastChecked", Long.MAX_VALUE);
        }
    }

    /**
     * The category label is looked up from its code; the subcategory uses its code as both label
     * and code.
     */
    void selectCategory(String category, String subcategory) {
        AppUtils.searchSelection.category = new NamedValue(AppUtils.categoryLabel(category), category);
        AppUtils.searchSelection.subcategory = new NamedValue(subcategory, subcategory);
    }

    /**
     * Request codes: 9010 (from openListings) scrolls to the listing id the viewer returns, 9012
     * (from Saved searches) is handled like a new intent, and 9022 opens the screen named by one
     * of five return codes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null)
            return;
        if (requestCode == 9010 && resultIds.contains(data.getStringExtra("listingId")))
            resultsList.scrollToPosition(resultIds.indexOf(data.getStringExtra("listingId")));
        else if (requestCode == 9012)
            handleIntent(data);
        else if (requestCode == 9022 && List.of("1701", "1703", "1704", "1705", "1706").contains(data.getStringExtra("return_code")))
            openSignedIn(AppUtils.parseIntBounded(data.getStringExtra("return_code"), 0, 0, Integer.MAX_VALUE));
    }

    /**
     * Runs once fragment state is restored, which is when queued dialogs can be committed.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.onActivityResumed(this);
        for (Object[] alert : pendingAlerts)
            ((DialogFragment) alert[0]).show(getSupportFragmentManager(), (String) alert[1]);
        pendingAlerts.clear();
        // Wallet's review (1) and share (2) come back as the menu actions 1 and 3.
        if (AppUtils.activeMode == 1 || AppUtils.activeMode == 2)
            new ActionPoster(this, AppUtils.activeMode == 1 ? 1 : 3).run();
        // Reset after reading, so a returned action runs only once.
        AppUtils.activeMode = -1;
        if (pendingNewPosting) {
            pendingNewPosting = false;
            startNewPosting();
        }
    }

    /** A new posting opens at once where the position is known; else the GPS-wait dialog waits for it. */
    void startNewPosting() {
        // refreshDevicePosition already stores a known position. When it returns false it has
        // started listening, and onPosition opens the posting when a fix arrives while gpsDialog
        // is set.
        if (refreshDevicePosition()) {
            openNewPosting(false);
        } else {
            gpsDialog = AlertDialogFragment.newAlertWithViewId("", LayoutIds.gps_waiting_dialog, false, true);
            // onAlertResult receives this dialog's result under the tag gpsWaiting.
            gpsDialog.mainScreen = this;
            gpsDialog.message = "A new posting needs your location.";
            gpsDialog.show(getSupportFragmentManager(), "gpsWaiting");
        }
    }

    /**
     * Undoes the registrations of onCreate and stops any position request left over from
     * refreshDevicePosition.
     */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(hubReceiver);
        CoinsRequestHandler.unregister(this);
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(positionListener);
        super.onDestroy();
    }

    /** Shows the dialog now, or when the screen comes back if its state is already saved. */
    void showAlert(DialogFragment alert, String tag) {
        // Showing commits a fragment transaction, which throws once the state is saved, so the
        // dialog is queued for onResumeFragments instead.
        if (getSupportFragmentManager().isStateSaved())
            pendingAlerts.add(new Object[] {alert, tag});
        else
            alert.show(getSupportFragmentManager(), tag);
    }

    /**
     * RECENT reloads the list before the holder is shown, so it lists the latest saved queries.
     */
    void setPanelState(PanelMode mode) {
        if (mode == PanelMode.RECENT)
            ((RecentQueriesFragment) getSupportFragmentManager().findFragmentByTag("recentQueries")).loadRecentQueries();
        findViewById(ViewIds.recentQueriesHolder).setVisibility(mode == PanelMode.RECENT ? View.VISIBLE : View.GONE);
    }

    /**
     * Clears submitOnFocusLoss so later focus losses do not submit again until the field is
     * focused anew.
     */
    void onSearchSubmit() {
        submitOnFocusLoss = false;
        submitQuery(searchField.getText().toString());
    }

    /** Stores a query in the recent queries and searches for it; an empty query does nothing. */
    void submitQuery(String query) {
        // Commas become spaces because the recent list is stored as one comma-joined string; for
        // example, " red, bike " becomes "red  bike".
        query = query == null ? "" : query.replace(",", " ").trim();
        if (query.length() == 0)
            return;
        // An earlier copy of the same query is dropped and the query is appended, so it moves to
        // the newest end.
        ArrayList<String> recent = new ArrayList<>();
        for (String stored : SearchStore.loadRecentQueries(this).split(","))
            if (stored.length() > 0 && !stored.equals(query))
                recent.add(stored);
        recent.add(query);
        // Keeps only the newest ten: with ten stored and one added, subList(1, 11) drops the
        // oldest.
        SearchStore.saveRecentQueries(this, String.join(",", recent.subList(Math.max(0, recent.size() - 10), recent.size())));
        runSearch(query, "");
    }

    /**
     * Resets everything for a new search before requesting page 0. Callers pass a saved search's
     * filters, or an empty string for a typed query.
     */
    void runSearch(String query, String filters) {
        AppUtils.lastQuery = query;
        searchFilters = filters;
        searchField.setText(query);
        // The new generation makes any SearchTask still running for the previous search drop its
        // reply.
        searchGeneration++;
        searchLastChecked = Long.MAX_VALUE;
        resultIds.clear();
        resultRows.clear();
        resultsList.getAdapter().notifyDataSetChanged();
        // searchPage -1, moreResults true and loading false are exactly what loadNextPage(0) needs
        // to pass its guard.
        searchPage = -1;
        moreResults = true;
        loading = false;
        statusText.setText("Searching...");
        loadNextPage(0);
    }

    void showKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /** Fetches the next page of the current search; other pages, or one while loading, are ignored. */
    void loadNextPage(int page) {
        // For example, once page 2 has arrived searchPage is 2 and page 3 is accepted. A repeated
        // request for 3 while it loads, or a stale one for 2, returns here.
        if (loading || !moreResults || page != searchPage + 1)
            return;
        loading = true;
        // The task captures the query, codes and filters now, so later changes affect only the
        // next request.
        new SearchTask(searchGeneration, AppUtils.lastQuery, AppUtils.searchSelection.category.code, AppUtils.searchSelection.subcategory.code, searchFilters, page).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches one page on the thread pool and applies it on the UI thread in onPostExecute.
     */
    private class SearchTask extends AsyncTask<Void, Void, String> {
        final int generation, page;
        final String query, category, subcategory, filters;

        SearchTask(int generation, String query, String category, String subcategory, String filters, int page) {
            this.generation = generation;
            this.query = query;
            this.category = category;
            this.subcategory = subcategory;
            this.filters = filters;
            this.page = page;
        }

        @Override
        protected String doInBackground(Void... params) {
            return HttpHelper.httpRequest("GET", "https://" + AppUtils.serverHost + "/l/sr.x?q=" + AppUtils.encodeParam(query)
                    + "&c=" + AppUtils.encodeParam(category) + "&s=" + AppUtils.encodeParam(subcategory) + "&f=" + AppUtils.encodeParam(filters) + "&p=" + page, new HashMap<String, String>(), false);
        }

        @Override
        protected void onPostExecute(String reply) {
            // Checked before loading is reset, so a stale reply cannot release the flag held by
            // the current search's request.
            if (generation != searchGeneration)
                return;
            loading = false;
            HashMap<String, String> values = AppUtils.parseResponse(reply);
            // A failed page stops paging but keeps the rows already shown.
            if (!"ok".equals(values.get("result"))) {
                moreResults = false;
                statusText.setText("The search is not available now. Please try again.");
                return;
            }
            // Only a successful page advances searchPage.
            searchPage = page;
            moreResults = "1".equals(values.get("more"));
            for (String line : reply.split("\n")) {
                if (!line.startsWith("listing:"))
                    continue;
                // substring(8) drops the eight-character listing: prefix; fields are split on ::
                // with empty ones kept.
                String[] fields = line.substring(8).split("::", -1);
                resultIds.add(fields[0]);
                // For example, 42::Bike::50::Town::7 gives Bike, a line break, then $50 · Town,
                // with · new added if 7 exceeds searchLastChecked. Lines with fewer than five
                // fields show only the id, and an unparsable fifth field counts as 0.
                resultRows.add(fields.length < 5 ? fields[0] : fields[1] + "\n$" + fields[2] + " \u00b7 " + fields[3]
                        + (AppUtils.parseLong(fields[4], 0, 0, Long.MAX_VALUE) > searchLastChecked ? " \u00b7 new" : ""));
            }
            // resultCount holds the parsed total, 0 when it is missing or unparsable, while the
            // status line shows the raw total text.
            AppUtils.resultCount = AppUtils.parseIntBounded(values.get("total"), 0, 0, Integer.MAX_VALUE);
            AppUtils.searchCompleted = true;
            AppUtils.savedSearchPending = false;
            statusText.setText(resultIds.isEmpty() ? "No listings match \"" + query + "\"." : values.get("total") + " listings");
            resultsList.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Shows each entry of resultRows as one TextView row; a click opens the viewer over all
     * current result ids.
     */
    private class ResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = getLayoutInflater().inflate(LayoutIds.resultRow, parent, false);
            RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) {};
            // The position is read at click time. If the row is no longer bound it is -1, which
            // openListings rejects.
            row.setOnClickListener(v -> openListings(new ArrayList<>(resultIds), holder.getAdapterPosition()));
            return holder;
        }

        /**
         * Binding the last row again, for example after scrolling back, posts the same page
         * number, and loadNextPage drops the duplicates.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(resultRows.get(position));
            // The last row asks for the next page.
            if (position == resultRows.size() - 1 && moreResults)
                resultsList.post(new RowUpdatePoster(MainScreen_Integrated.this, searchPage + 1));
        }

        @Override
        public int getItemCount() {
            return resultRows.size();
        }
    }

    /** Opens the listing viewer on these posting ids, at position. */
    void openListings(ArrayList<String> ids, int position) {
        // An empty list or a -1 position opens nothing.
        if (ids.isEmpty() || position < 0)
            return;
        // The ids go through AppUtils.listingIds, which is replaced each time; only the position
        // travels in the intent.
        AppUtils.listingIds.clear();
        AppUtils.listingIds.addAll(ids);
        // cat_subcat is empty without a category; otherwise it is the category code, ::, then the
        // subcategory code, for example 12::4.
        startActivityForResult(new Intent(this, CProListingDisplay.class).putExtra("iListing", position).putExtra("searchQuery", AppUtils.lastQuery)
                .putExtra("cat_subcat", AppUtils.searchSelection.category.code.isEmpty() ? "" : AppUtils.searchSelection.category.code + "::" + AppUtils.searchSelection.subcategory.code), 9010);
    }

    /**
     * Each item id is its index in MENU, which onMenuItemClick uses to find the label.
     */
    void showMenu(View anchor) {
        PopupMenu popup = new PopupMenu(this, anchor);
        for (int i = 0; i < MENU.length; i++)
            popup.getMenu().add(0, i, i, MENU[i]);
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (MENU[item.getItemId()]) {
            case "Save this search":
                // Builds a ListingSource from the current category, location and query; rebuild is
                // called after the fields are set and before serialize.
                ListingSource search = new ListingSource("");
                search.category = AppUtils.searchSelection.category.code;
                search.subcategory = AppUtils.searchSelection.subcategory.code;
                search.location = AppUtils.locationName;
                search.query = AppUtils.lastQuery;
                search.rebuild();
                startActivity(new Intent(this, NameSearch_cPro.class).putExtra("searchName", AppUtils.lastQuery)
                        .putExtra("searchFieldTitle", "Save this search").putExtra("isNotifier", false).putExtra("searchString", search.serialize()));
                break;
            case "Saved searches":
                // The 9012 result carries the chosen saved search back to handleIntent.
                startActivityForResult(new Intent(this, SavedSearches_cPro.class), 9012);
                break;
            case "News":
                startActivity(new Intent(this, News.class));
                break;
            case "New posting":
                startNewPosting();
                break;
            case "Wallet":
                // The account entries go through openSignedIn, using the same codes the 9022
                // result accepts.
                openSignedIn(1705);
                break;
            case "New story":
                openSignedIn(1706);
                break;
            case "Sign in":
                openSignedIn(1701);
                break;
            case "Blocked users":
                openSignedIn(1703);
                break;
            case "My postings":
                openSignedIn(1704);
                break;
            case "Review the app":
                // Review, support and share run through ActionPoster with codes 1, 2 and 3.
                new ActionPoster(this, 1).run();
                break;
            case "FAQ & Support":
                new ActionPoster(this, 2).run();
                break;
            case "Share the app":
                new ActionPoster(this, 3).run();
                break;
        }
        return true;
    }

    /** Opens the screen of this code for the signed-in user; signs in first when needed (the code returns then). */
    void openSignedIn(int code) {
        // When not signed in, the code is handed to requireSignIn and nothing opens now;
        // onActivityResult opens the screen when a 9022 result returns one of these codes.
        if (!AppUtils.isSignedIn()) {
            AppUtils.requireSignIn(this, code, code, "Sign in to your cPro account.");
            return;
        }
        // 1701 only confirms the sign-in with a message. No other code than these five opens
        // anything.
        if (code == 1701)
            showAlert(AlertDialogFragment.newMessageAlert("", "You are signed in as " + AppUtils.account.displayName + ".", true, false), "signedIn");
        else if (code == 1703)
            startActivity(new Intent(this, BlockedUsers_cPro.class));
        else if (code == 1704)
            startActivity(new Intent(this, MyPostings_cPro.class));
        else if (code == 1705)
            startActivity(new Intent(this, Wallet.class));
        else if (code == 1706)
            startActivity(new Intent(this, StoryEntry.class));
    }

    /**
     * After the chooser starts, the share is reported as a coin action with code shr; the report
     * is sent whether or not the user goes on to share.
     */
    void shareViaChooser() {
        startActivity(ShareCompat.IntentBuilder.from(this).setType("text/plain").setSubject("cPro")
                .setText("Buy and sell with cPro: https://" + AppUtils.serverHost + "/app").setChooserTitle("Share cPro").createChooserIntent());
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("recordCoinAction").putExtra("actionCode", "shr"));
    }

    /**
     * Same pattern as shareViaChooser, with coin action code app.
     */
    void openStoreListing() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("recordCoinAction").putExtra("actionCode", "app"));
    }

    /** A new posting at the device's position, or at the approximate (IP) one. */
    void openNewPosting(boolean ipLocation) {
        // ipLocation is true only when the user chose, in the GPS-wait dialog, to go on without a
        // device position.
        startActivity(new Intent(this, PostAnAd_cPro.class).putExtra("ip_location", ipLocation));
    }

    /**
     * Reads the device's last known position into AppUtils; true when there is one. Without one it
     * shows the small waiting indicator and waits for the next position.
     */
    boolean refreshDevicePosition() {
        // Without permission code 3 nothing is read or requested, and the caller treats this as no
        // position.
        if (!AppUtils.checkPermission(this, 3))
            return false;
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider's last fix is tried first, then the network's; either counts as a known
        // position.
        Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last == null)
            last = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (last != null) {
            onPosition(last);
            return true;
        }
        // A time and distance of 0 ask for every update; onPosition removes the listener after the
        // first.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, positionListener);
        // The indicator is added at most once, and not while the state is saved, since the commit
        // would throw then; a later call adds it instead.
        if (positionWaiting == null && !getSupportFragmentManager().isStateSaved()) {
            positionWaiting = new GPSWaitingFragmentSmall();
            getSupportFragmentManager().beginTransaction().add(ViewIds.positionWaitingHolder, positionWaiting, "positionWaiting").commit();
        }
        return false;
    }

    /**
     * Stores the coordinates, then a place name, then removes the waiting UI; if a posting was
     * waiting on the dialog, it opens now.
     */
    void onPosition(Location location) {
        AppUtils.latitude = location.getLatitude();
        AppUtils.longitude = location.getLongitude();
        try {
            List<Address> places = new Geocoder(this).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            // The name is the locality plus ", admin area" when that exists. With no locality, or
            // a geocoder error, the previous locationName stays.
            if (places != null && places.size() > 0 && places.get(0).getLocality() != null)
                AppUtils.locationName = places.get(0).getLocality() + (places.get(0).getAdminArea() == null ? "" : ", " + places.get(0).getAdminArea());
        } catch (Exception ignored) {
        }
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(positionListener);
        if (positionWaiting != null) {
            if (positionWaiting.colorAnimator != null)
                positionWaiting.stopAnimation();
            // commitAllowingStateLoss, because a fix can arrive after the state is saved.
            getSupportFragmentManager().beginTransaction().remove(positionWaiting).commitAllowingStateLoss();
            positionWaiting = null;
        }
        // A non-null gpsDialog means the user was waiting to post, so the posting opens with the
        // device position.
        if (gpsDialog != null) {
            gpsDialog.dismissAllowingStateLoss();
            gpsDialog = null;
            openNewPosting(false);
        }
    }

    @Override
    public void onAlertResult(String tag, boolean cancelled, CharSequence value) {
        // Any result of the GPS-wait dialog clears gpsDialog, so a later fix no longer opens a
        // posting; only postUsingIPLocation opens one now, with the approximate position.
        if ("gpsWaiting".equals(tag)) {
            gpsDialog = null;
            if ("postUsingIPLocation".equals(String.valueOf(value)))
                openNewPosting(true);
        }
    }

    /**
     * Carries an action code from the menu or from onResumeFragments to ActionRunner, which it
     * hands to runOnUiThread.
     */
    static class ActionPoster implements Runnable {
        final int action;
        final MainScreen_Integrated screen;

        ActionPoster(MainScreen_Integrated screen, int action) {
            this.screen = screen;
            this.action = action;
        }

        /**
         * May run on any thread; starting activities needs the UI thread.
         */
        public void run() {
            this.screen.runOnUiThread(new ActionRunner(this));
        }
    }

    /**
     * Turns the action code from the poster into a UI action; it always runs on the UI thread.
     */
    static class ActionRunner implements Runnable {
        final ActionPoster poster;

        ActionRunner(ActionPoster post) {
            this.poster = post;
        }

        public void run() {
            int action = this.poster.action;
            // 2 opens support, 3 shares, 1 opens the store listing; other codes do nothing.
            if (action == 2) {
                Intent intent = new Intent(this.poster.screen, FullScreenWebView.class);
                // CLEAR_TOP | SINGLE_TOP, so an existing web view is reused, not stacked.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("title", "FAQ & Support");
                intent.putExtra("url", "https://vendor.example/support");
                this.poster.screen.startActivity(intent);
            } else if (action == 3) {
                this.poster.screen.shareViaChooser();
            } else if (action == 1) {
                this.poster.screen.openStoreListing();
            }

        }
    }

    /**
     * Posted by SearchFieldFocusListener on every focus gain of an enabled, focusable field.
     */
    static class FocusPostRunner implements Runnable {
        final SearchFieldFocusListener listener;

        FocusPostRunner(SearchFieldFocusListener listener) {
            this.listener = listener;
        }

        /**
         * Runs after the focus change has been handled, so the keyboard targets the focused field.
         */
        public void run() {
            this.listener.screen.showKeyboard(this.listener.editText);
        }
    }

    /**
     * Holds the page number fixed at bind time, searchPage + 1, so a delayed run still asks for
     * the page after the one that row's data came from.
     */
    static class RowUpdatePoster implements Runnable {
        final int page;
        final MainScreen_Integrated screen;

        RowUpdatePoster(MainScreen_Integrated screen, int page) {
            this.screen = screen;
            this.page = page;
        }

        /**
         * May run on any thread; loadNextPage is always called on the UI thread.
         */
        public void run() {
            this.screen.runOnUiThread(new RowUpdateRunner(this));
        }
    }

    static class RowUpdateRunner implements Runnable {
        final RowUpdatePoster poster;

        RowUpdateRunner(RowUpdatePoster post) {
            this.poster = post;
        }

        /**
         * Loads the page number captured when the poster was created.
         */
        public void run() {
            this.poster.screen.loadNextPage(this.poster.page);
        }
    }

    /**
     * Switches the search bar between its focused look (16 dip text, unfocused view hidden, clear
     * button only when there is text) and its unfocused look (14 dip, clear button hidden), and
     * submits on the first focus loss after a gain.
     */
    static class SearchFieldFocusListener implements View.OnFocusChangeListener {
        final MainScreen_Integrated screen;
        final EditText editText;

        SearchFieldFocusListener(MainScreen_Integrated screen, EditText editText) {
            this.screen = screen;
            this.editText = editText;
        }

        public void onFocusChange(View view, boolean hasFocus) {
            // Any focus change, gained or lost, hides the panel first.
            this.screen.setPanelState(MainScreen_Integrated.PanelMode.HIDE);
            if (hasFocus) {
                // Set on every focus gain, so the following focus loss submits the search.
                this.screen.submitOnFocusLoss = true;
                this.editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0F);
                this.screen.findViewById(ViewIds.unfocusedSearchView).setVisibility(View.GONE);
                View clearButton = this.screen.findViewById(ViewIds.clearButton);
                int visibility;
                // The clear button only appears when the field already holds text.
                if (this.editText.getText().toString().equals("")) {
                    visibility = View.GONE;
                } else {
                    visibility = View.VISIBLE;
                }

                clearButton.setVisibility(visibility);
            } else {
                this.editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0F);
                this.screen.findViewById(ViewIds.unfocusedSearchView).setVisibility(View.VISIBLE);
                this.screen.findViewById(ViewIds.clearButton).setVisibility(View.GONE);
                if (this.screen.submitOnFocusLoss) {
                    this.screen.onSearchSubmit();
                }
            }

            // The keyboard request is posted so it runs after focus handling completes.
            if (hasFocus && this.editText.isEnabled() && this.editText.isFocusable()) {
                this.editText.post(new FocusPostRunner(this));
            }

        }
    }
}
