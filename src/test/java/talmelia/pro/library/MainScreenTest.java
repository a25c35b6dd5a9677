/*
 * Drives the main search screen through an ActivityController. Each test resets the static
 * AppUtils state that onCreate and onResume read, then acts through the search field, the popup
 * menu, new intents, activity results or local broadcasts. Results are read back from the
 * RecyclerView adapter, the status line, the started-activity queue and AppUtils fields. Static
 * data the tests change, such as saved searches and favorites, is cleared at the end of each test
 * because every test shares AppUtils. Launch links are read only while the screen is being
 * created, so tests that use them destroy the default screen and build a new one.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

import android.view.View;

import org.robolectric.shadows.ShadowActivity;

import talmelia.pro.library.account.AccountInfo;
import talmelia.pro.library.account.BlockedUsers_cPro;
import talmelia.pro.library.account.MyPostings_cPro;
import talmelia.pro.library.account.MyProfile_cPro;
import talmelia.pro.library.account.PostAnAd_cPro;
import talmelia.pro.library.account.Wallet;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.ListingSource;
import talmelia.pro.library.commons.SearchStore;
import talmelia.pro.library.commons.AppUtils;

public class MainScreenTest extends TestSupport {
    ActivityController<MainScreen_Integrated> controller;
    MainScreen_Integrated screen;

    @Before
    public void open() {
        // These fields are static, so values left by another test would otherwise reach onCreate
        // and onResume of the new screen.
        AppUtils.lastQuery = "";
        AppUtils.launchLinkParam = "";
        AppUtils.activeMode = -1;
        AppUtils.searchSelection = new SearchFilters();
        AppUtils.account = new AccountInfo();
        controller = Robolectric.buildActivity(MainScreen_Integrated.class).setup();
        screen = controller.get();
    }

    @After
    public void close() {
        AppUtils.account = new AccountInfo();
        // Destroying the screen after each test keeps it from reacting to broadcasts sent by later
        // tests.
        controller.pause().stop().destroy();
    }

    private int rows() {
        // Counts the rows loaded into the adapter, not the rows on screen, which is how paging is
        // observed.
        return ((RecyclerView) screen.findViewById(ViewIds.resultsList)).getAdapter().getItemCount();
    }

    private String status() {
        return ((TextView) screen.findViewById(ViewIds.searchStatusText)).getText().toString();
    }

    private void typeAndSubmit(String text) {
        EditText field = screen.findViewById(ViewIds.searchField);
        field.requestFocus();
        field.setText(text);
        // IME_ACTION_SEARCH stands for pressing the keyboard's search key, which is the path that
        // submits a query.
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void searchShowsMatchingListingsAPageAtATime() {
        // The surrounding spaces are trimmed, so "bike" is what gets stored. The first page holds
        // 10 of the 15 matches.
        typeAndSubmit("  bike ");
        waitFor(() -> rows() == 10);
        assertEquals("bike", AppUtils.lastQuery);
        assertEquals("15 listings", status());
        RecyclerView list = screen.findViewById(ViewIds.resultsList);
        // Scrolling to position 9, the last loaded row, triggers the next page, which brings the
        // count to 15.
        list.scrollToPosition(9);
        waitFor(() -> rows() == 15);
        // Each row reads title, newline, then price · location.
        assertEquals("Red mountain bike\n$180 \u00b7 Austin, TX", screen.resultRows.get(14));
        // Recent queries are kept as one comma-separated string with the newest last, so "bike" is
        // either appended or the only entry.
        assertTrue(SearchStore.loadRecentQueries(screen).endsWith(",bike") || SearchStore.loadRecentQueries(screen).equals("bike"));
    }

    @Test
    public void recentQueriesDropDownRerunsAQuery() {
        SearchStore.saveRecentQueries(screen, "civic,bike,table");
        screen.findViewById(ViewIds.searchField).performClick();
        // Idling the main looper runs the tasks posted by the click, including showing the
        // drop-down.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, screen.findViewById(ViewIds.recentQueriesHolder).getVisibility());
        RecentQueriesFragment recent = (RecentQueriesFragment) screen.getSupportFragmentManager().findFragmentByTag("recentQueries");
        waitFor(() -> recent.recentQueries.size() == 3);
        // Rerunning entry 1 moves it to the end, so "civic,bike,table" becomes "civic,table,bike",
        // and it hides the drop-down.
        recent.runQuery(1);
        waitFor(() -> rows() == 10);
        assertEquals("bike", AppUtils.lastQuery);
        assertEquals(View.GONE, screen.findViewById(ViewIds.recentQueriesHolder).getVisibility());
        assertEquals("civic,table,bike", SearchStore.loadRecentQueries(screen));
    }

    @Test
    public void emptyQueryDoesNothingAndNoMatchSaysSo() {
        // A query of only spaces leaves lastQuery and the status line empty, so no search is
        // started.
        typeAndSubmit("   ");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("", AppUtils.lastQuery);
        assertEquals("", status());
        typeAndSubmit("zeppelin");
        waitFor(() -> status().startsWith("No listings"));
        assertEquals("No listings match \"zeppelin\".", status());
        assertEquals(0, rows());
    }

    @Test
    public void tappingAResultHandsTheIdsToTheListingViewer() {
        typeAndSubmit("bike");
        waitFor(() -> rows() == 10);
        RecyclerView list = screen.findViewById(ViewIds.resultsList);
        // Tapping row 2 hands the ids of the loaded rows to the viewer through the static
        // AppUtils.listingIds list rather than intent extras. The intent carries the index 2 and
        // request code 9010.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(screen.resultIds, AppUtils.listingIds);
        assertEquals(10, AppUtils.listingIds.size());
        ShadowActivity.IntentForResult viewer = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(9010, viewer.requestCode);
        assertEquals(CProListingDisplay.class.getName(), viewer.intent.getComponent().getClassName());
        assertEquals(2, viewer.intent.getIntExtra("iListing", -1));
        assertEquals("bike", viewer.intent.getStringExtra("searchQuery"));
        // A free-text search sends an empty category.
        assertEquals("", viewer.intent.getStringExtra("cat_subcat"));
        // Building the viewer from the same intent checks that it can show the listing at index 2,
        // and the title must contain a price.
        ActivityController<CProListingDisplay> shown = Robolectric.buildActivity(CProListingDisplay.class, viewer.intent).setup();
        assertTrue(CProListingDisplayTest.loaded(shown.get(), 2).titleText.getText().toString().contains(" - $"));
        shown.pause().stop().destroy();
        // A RESULT_OK carrying the id of row 9 makes the list scroll until that row is visible.
        shadowOf(screen).receiveResult(viewer.intent, MainScreen_Integrated.RESULT_OK, new Intent().putExtra("listingId", screen.resultIds.get(9)));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition() >= 9);
    }

    @Test
    public void aListingLinkFromTheSplashOpensThatListingAndAnEmptyListClosesTheViewer() {
        // The launch link is read only during creation, so the screen is rebuilt after the
        // parameter is set.
        controller.pause().stop().destroy();
        AppUtils.launchLinkParam = "70003";
        controller = Robolectric.buildActivity(MainScreen_Integrated.class).setup();
        screen = controller.get();
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        assertEquals(CProListingDisplay.class.getName(), viewer.getComponent().getClassName());
        // A numeric link opens the viewer with that single listing id. The parameter is then
        // cleared, so a later recreation does not open it again.
        assertEquals(List.of("70003"), AppUtils.listingIds);
        assertEquals("", AppUtils.launchLinkParam);
        AppUtils.listingIds.clear();
        // With the id list emptied, the viewer finishes as soon as it is created.
        assertTrue(Robolectric.buildActivity(CProListingDisplay.class, viewer).create().get().isFinishing());
    }

    @Test
    public void reopeningIntentsSearchQueryAndCategory() {
        // A new intent carrying a query reruns the search and copies the text into the field.
        controller.newIntent(new Intent().putExtra("query", "honda"));
        waitFor(() -> rows() == 1);
        assertEquals("honda", ((EditText) screen.findViewById(ViewIds.searchField)).getText().toString());
        typeAndSubmit("bike");
        waitFor(() -> rows() == 10);
        // A category change requested from a listing replaces the text search with a search in
        // hhh/apa, which the stub server answers with the single listing 70005.
        controller.newIntent(new Intent().putExtra("categoryChangeRequestFromListing", "1").putExtra("is_category", true)
                .putExtra("cat_code", "hhh").putExtra("sub_code", "apa"));
        waitFor(() -> rows() == 1);
        assertEquals("70005", screen.resultIds.get(0));

        saveOneSearch("cta", "silver", "");
        clickMenu("Saved searches");
        ShadowActivity.IntentForResult opened = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(SavedSearches_cPro.class.getName(), opened.intent.getComponent().getClassName());
        // Returning saved search 0 together with searchLastChecked reruns that search. Its only
        // hit, 70003, is marked " · new", and lastQuery and resultCount take its values.
        shadowOf(screen).receiveResult(opened.intent, MainScreen_Integrated.RESULT_OK,
                new Intent().putExtra("savedSearch", 0).putExtra("searchLastChecked", 1765819999999L));
        waitFor(() -> rows() == 1 && screen.resultIds.get(0).equals("70003"));
        assertTrue(screen.resultRows.get(0).endsWith(" \u00b7 new"));
        assertEquals("silver", AppUtils.lastQuery);
        assertEquals(1, AppUtils.resultCount);
        // Saved searches are static, so they are cleared so that later tests do not see this one.
        AppUtils.savedSearches.clear();
    }

    /** Makes AppUtils.savedSearches this one search "For Sale", as NameSearch_cPro stores it. */
    private static void saveOneSearch(String subcategory, String query, String filters) {
        // The fields are set on an empty source, and rebuild runs before serialize. The serialized
        // text is kept in the summary's title, and clearing the list first puts this search at
        // index 0.
        ListingSource saved = new ListingSource("");
        saved.category = "sss";
        saved.subcategory = subcategory;
        saved.query = query;
        saved.filters = filters;
        saved.rebuild();
        PostSummary search = new PostSummary();
        search.title = saved.serialize();
        AppUtils.savedSearches.clear();
        AppUtils.savedSearches.add(search);
    }

    @Test
    public void aSavedSearchSendsItsPriceRange() {
        // The price range goes in through the filters string. The stub server answers it with
        // exactly three listings, so a count of 3 shows the range was sent.
        saveOneSearch("", "bike", "range-from:250,range-to:0");
        controller.newIntent(new Intent().putExtra("savedSearch", 0));
        waitFor(() -> status().endsWith(" listings"));
        assertEquals("3 listings", status());
        assertTrue(screen.resultIds.containsAll(List.of("70015", "70016", "70017")));
        AppUtils.savedSearches.clear();
    }

    /**
     * Opens the popup and calls its listener directly for the item with an exactly matching title.
     * If no title matches, nothing happens and no error is raised.
     */
    private void clickMenu(String title) {
        screen.findViewById(ViewIds.menuButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++)
            if (menu.getMenu().getItem(i).getTitle().toString().equals(title))
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
    }

    @Test
    public void menuOpensSaveSearchAndSignsInBeforeBlockedUsers() {
        typeAndSubmit("bike");
        clickMenu("Save this search");
        // Save this search starts NameSearch_cPro without waiting for a result, and its
        // searchString parses back to the current query.
        Intent save = shadowOf(screen).getNextStartedActivity();
        assertEquals(NameSearch_cPro.class.getName(), save.getComponent().getClassName());
        assertEquals("bike", new ListingSource(save.getStringExtra("searchString")).query);

        clickMenu("Blocked users");
        // While signed out, Blocked users first goes to sign-in with request code 9022, and asks
        // for 1703 to be returned on success.
        ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(9022, signIn.requestCode);
        assertEquals(1703, signIn.intent.getIntExtra("success_return_code", 0));
        // Setting a user id and session key marks the account as signed in. The returned code 1703
        // then opens Blocked users, and the later menu items open their screens directly.
        AppUtils.account.userId = "1001";
        AppUtils.account.sessionKey = "k";
        shadowOf(screen).receiveResult(signIn.intent, MainScreen_Integrated.RESULT_OK, new Intent().putExtra("return_code", "1703"));
        assertEquals(BlockedUsers_cPro.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        clickMenu("Wallet");
        assertEquals(Wallet.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        clickMenu("New story");
        assertEquals(StoryEntry.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        clickMenu("My postings");
        assertEquals(MyPostings_cPro.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInReturnsOnlyTheCodesTheMenuAskedFor() {
        clickMenu("Wallet");
        ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
        // A return code the menu did not ask for opens nothing.
        shadowOf(screen).receiveResult(signIn.intent, MainScreen_Integrated.RESULT_OK, new Intent().putExtra("return_code", "0"));
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
    }

    @Test
    public void deleteAccountLinkOpensInTheWebViewAndRewardsAreRecorded() {
        controller.pause().stop().destroy();
        // A delete-account link opens in the in-app web view with the URL unchanged, and the link
        // parameter is then cleared.
        AppUtils.launchLinkParam = "https://localhost/account/delete_account?u=7";
        controller = Robolectric.buildActivity(MainScreen_Integrated.class).setup();
        screen = controller.get();
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(FullScreenWebView.class.getName(), page.getComponent().getClassName());
        assertEquals("https://localhost/account/delete_account?u=7", page.getStringExtra("url"));
        assertEquals("", AppUtils.launchLinkParam);

        List<String> actions = new ArrayList<>();
        // Listens for recordCoinAction before the two menu clicks, so the order of the codes they
        // send can be checked.
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getStringExtra("actionCode"));
            }
        }, new IntentFilter("recordCoinAction"));
        clickMenu("Share the app");
        clickMenu("Review the app");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(List.of("shr", "app"), actions);
    }

    @Test
    public void menuActionsAndWalletModes() {
        clickMenu("FAQ & Support");
        Intent support = shadowOf(screen).getNextStartedActivity();
        assertEquals(FullScreenWebView.class.getName(), support.getComponent().getClassName());
        assertEquals("FAQ & Support", support.getStringExtra("title"));

        // activeMode is read on resume. Mode 1 opens the store page and mode 2 opens a share
        // chooser, and each resets the mode to -1 so the next resume does nothing.
        AppUtils.activeMode = 1;
        controller.pause().resume();
        Intent review = shadowOf(screen).getNextStartedActivity();
        assertEquals("market://details?id=talmelia.pro.library", review.getDataString());
        assertEquals(-1, AppUtils.activeMode);

        AppUtils.activeMode = 2;
        controller.pause().resume();
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertTrue(share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).contains("cPro"));
        assertEquals(-1, AppUtils.activeMode);
    }

    @Test
    public void newPostingWaitsForAPositionOrTakesTheIpLocation() {
        Application app = RuntimeEnvironment.getApplication();
        // The fine-location permission is granted, so a new posting waits for a position fix
        // instead of asking for permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The OpenNewPosting broadcast first brings this screen to the front, and the waiting
        // dialogs appear once it resumes.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("OpenNewPosting"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent front = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainScreen_Integrated.class.getName(), front.getComponent().getClassName());
        controller.pause().resume();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialogFragment dialog = (AlertDialogFragment) screen.getSupportFragmentManager().findFragmentByTag("gpsWaiting");
        assertNotNull(dialog);
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("positionWaiting"));
        // Choosing IP location drops the GPS dialog and opens PostAnAd_cPro with ip_location set
        // to true.
        dialog.getDialog().findViewById(ViewIds.ip_location_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(screen.gpsDialog);
        Intent posting = shadowOf(screen).getNextStartedActivity();
        assertEquals(PostAnAd_cPro.class.getName(), posting.getComponent().getClassName());
        assertTrue(posting.getBooleanExtra("ip_location", false));

        clickMenu("New posting");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(screen.gpsDialog);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.27);
        here.setLongitude(-97.74);
        // A simulated GPS fix stores the latitude, removes both waiting dialogs and opens
        // PostAnAd_cPro. The default of true in the check proves the ip_location extra is present
        // and set to false.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(30.27, AppUtils.latitude, 1e-9);
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("positionWaiting"));
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("gpsWaiting"));
        posting = shadowOf(screen).getNextStartedActivity();
        assertEquals(PostAnAd_cPro.class.getName(), posting.getComponent().getClassName());
        assertTrue(!posting.getBooleanExtra("ip_location", true));
    }

    @Test
    public void syncFavoritesAppliesThePendingUpdatesToTheStoredFavorites() {
        AppUtils.favorites.clear();
        // The favorites keep insertion order. DELETE:<id> removes an entry, and UPDATE: stores the
        // text after the prefix, so the expected order becomes 70002, 70004.
        AppUtils.favorites.put("70001", "id:70001");
        AppUtils.favorites.put("70002", "id:70002");
        synchronized (AppUtils.pendingFavoriteUpdates) {
            AppUtils.pendingFavoriteUpdates.put("70001", "DELETE:70001");
            AppUtils.pendingFavoriteUpdates.put("70004", "UPDATE:id:70004=_#nt:table");
        }
        // The syncing flag is set before the broadcast and must be cleared once the pending
        // updates are applied.
        AppUtils.favoritesSyncing = true;
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("SyncFavorites"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(List.of("70002", "70004"), new ArrayList<>(AppUtils.favorites.keySet()));
        assertEquals("id:70004=_#nt:table", AppUtils.favorites.get("70004"));
        assertTrue(AppUtils.pendingFavoriteUpdates.isEmpty());
        assertTrue(!AppUtils.favoritesSyncing);
        AppUtils.favorites.clear();
        // Reloading from storage after clearing the map proves the synced favorites were saved.
        // Saving an empty map afterwards leaves no favorites stored for other tests.
        SearchStore.preload(screen);
        assertEquals(List.of("70002", "70004"), new ArrayList<>(AppUtils.favorites.keySet()));
        AppUtils.favorites.clear();
        SearchStore.saveFavorites(screen);
    }

    @Test
    public void hubAnswersInterestedInAndChecksThePosition() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, new IntentFilter("interestedInListingsReady"));
        // A fetchInterestedIn request is answered with interestedInListingsReady.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("fetchInterestedIn"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(List.of("interestedInListingsReady"), heard);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, new IntentFilter("CoinsServerResponse"));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("CoinsServerRequest").putExtra("requestType", "getCoinsBalance").putExtra("parameters", ""));
        // The coins balance answer comes back asynchronously from the stub server, so the test
        // polls for it instead of idling the looper once.
        waitFor(() -> heard.contains("CoinsServerResponse"));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("OpenWalletView"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Wallet.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(40.5);
        here.setLongitude(-74.25);
        // A last known network location is set, so the position check triggered by the offer
        // screen's alert result stores these coordinates.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        OfferTest.open("1002", "70001", "sss::bia").onAlertResult("alert:333", false, "Ok");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(40.5, AppUtils.latitude, 1e-9);
        assertEquals(-74.25, AppUtils.longitude, 1e-9);

        // OpenMyDatingProfileWithAlert opens MyProfile_cPro and passes the alert text through.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("OpenMyDatingProfileWithAlert").putExtra("alertMessage", "Complete it."));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(MyProfile_cPro.class.getName(), profile.getComponent().getClassName());
        assertEquals("Complete it.", profile.getStringExtra("alertMessage"));
    }
}
