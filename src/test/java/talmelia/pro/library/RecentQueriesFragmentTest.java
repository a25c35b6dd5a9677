/*
 * Covers the recent-queries drop-down. The helper seeds the stored query string, attaches the
 * fragment under the tag the viewer uses, and calls refreshQueries. Tests then read rows straight
 * from the list adapter. The rows are the stored queries, newest first, followed by a clear row.
 * Tapping a query row sends a "reuseQuery" local broadcast, and tapping the clear row empties the
 * store. A last case calls an action before the fragment is attached and expects it to run once
 * attachment completes.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.SearchStore;

public class RecentQueriesFragmentTest extends TestSupport {
    /** Shows the drop-down as the listing viewer does: added under a tag, then refreshQueries. */
    private static RecentQueriesFragment show(String stored) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SearchStore.saveRecentQueries(activity, stored);
        RecentQueriesFragment fragment = new RecentQueriesFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "searchHistoryFragmentTag").commitAllowingStateLoss();
        // Runs the add at once so the fragment has a view before refreshQueries touches it.
        activity.getSupportFragmentManager().executePendingTransactions();
        fragment.refreshQueries();
        waitFor(() -> true);
        return fragment;
    }

    private static View row(RecentQueriesFragment fragment, int position) {
        // Builds a fresh row view from the adapter each time instead of reading laid-out children,
        // so a position can be checked whether or not it is on screen.
        ListView list = fragment.getView().findViewById(ViewIds.recentQueriesList);
        return list.getAdapter().getView(position, null, list);
    }

    private static String label(View row) {
        return ((TextView) row.findViewById(ViewIds.recentQueryLabel)).getText().toString();
    }

    @Test
    public void listsNewestFirstAndTapRerunsTheQuery() {
        // Stored oldest to newest as a comma-separated list; the entry "sofa~~x" is expected to be
        // labelled just "sofa".
        RecentQueriesFragment fragment = show("bike,sofa~~x,lamp");
        ListAdapter adapter = ((ListView) fragment.getView().findViewById(ViewIds.recentQueriesList)).getAdapter();
        // Three queries plus the clear row gives four.
        assertEquals(4, adapter.getCount());
        assertEquals("lamp", label(row(fragment, 0)));
        assertEquals("sofa", label(row(fragment, 1)));
        assertEquals("bike", label(row(fragment, 2)));
        assertEquals("CLEAR RECENT QUERIES", label(row(fragment, 3)));
        // The clear row is last and hides its divider.
        assertEquals(View.GONE, row(fragment, 3).findViewById(ViewIds.recentQueryDivider).getVisibility());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(ViewIds.recentQueriesList).getVisibility());
        // The expected list height is 125dp with three queries; the next test expects 121dp with
        // two.
        assertEquals(AppUtils.dpToPx(125), fragment.getView().findViewById(ViewIds.recentQueriesList).getLayoutParams().height);

        List<String> sent = new ArrayList<>();
        LocalBroadcastManager.getInstance(fragment.getActivity()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getStringExtra("query"));
            }
        }, new IntentFilter("reuseQuery"));
        // Tapping row 1 ("sofa") must broadcast "sofa" as the "query" extra, not the stored
        // "sofa~~x".
        row(fragment, 1).findViewById(ViewIds.recentQueryRowLayout).performClick();
        waitFor(() -> !sent.isEmpty());
        assertEquals(List.of("sofa"), sent);
    }

    @Test
    public void clearRowEmptiesTheStoreAndShowsTheEmptyText() {
        RecentQueriesFragment fragment = show("bike,sofa");
        assertEquals(AppUtils.dpToPx(121), fragment.getView().findViewById(ViewIds.recentQueriesList).getLayoutParams().height);
        // With two queries, the clear row sits at position 2.
        row(fragment, 2).findViewById(ViewIds.recentQueryRowLayout).performClick();
        waitFor(() -> true);
        assertEquals("", SearchStore.loadRecentQueries(fragment.getActivity()));
        // After clearing, the adapter still holds one row, but the list is hidden and the empty
        // text is shown.
        assertEquals(1, ((ListView) fragment.getView().findViewById(ViewIds.recentQueriesList)).getAdapter().getCount());
        assertEquals(View.GONE, fragment.getView().findViewById(ViewIds.recentQueriesList).getVisibility());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(ViewIds.noRecentQueriesText).getVisibility());
    }

    @Test
    public void actionsBeforeAttachWaitForTheFragment() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SearchStore.saveRecentQueries(activity, "early");
        RecentQueriesFragment fragment = new RecentQueriesFragment();
        // Called before the fragment is added; the test expects the clear to be held until
        // attachment and then empty the store.
        fragment.clearRecentQueries();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        waitFor(() -> fragment.getView().findViewById(ViewIds.noRecentQueriesText).getVisibility() == View.VISIBLE);
        assertEquals("", SearchStore.loadRecentQueries(activity));
    }
}
