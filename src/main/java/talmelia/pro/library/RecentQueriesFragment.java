/*
 * Reads the stored recent queries as one comma-separated string from SearchStore, splits it into
 * recentQueries, and renders them in a ListView through the inner adapter, which appends a final
 * row for clearing the list. Each row's click goes to runQuery, which either sends the chosen
 * query as a local broadcast with action "reuseQuery" and extra "query", or clears the stored list
 * when the extra last row is tapped. The list view is resized so short lists take only the height
 * of their rows. Stored entries may carry a "~~" suffix, which is cut off before display and
 * before broadcasting.
 */
package talmelia.pro.library;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.SearchStore;

import java.util.ArrayList;

/**
 * Shows the saved queries newest first, followed by one "clear" row. Public actions that run
 * before attached is set retry every 100 ms, until the fragment is destroyed.
 */
public class RecentQueriesFragment extends Fragment {
    /**
     * Holds the queries in display order, newest first; the adapter reads it directly, so any
     * change must be followed by notifyDataSetChanged.
     */
    ArrayList<String> recentQueries = new ArrayList<String>();
    ListView resultsList;
    TextView emptyView;
    RecentQueriesAdapter adapter;
    private boolean attached = false;
    /**
     * Uses adapter, resultsList and emptyView, which are assigned in onCreateView.
     */
    public void updateListVisibility() {
        adapter.notifyDataSetChanged();
        int fullHeight = AppUtils.dpToPx(125);
        // Height fits the query rows plus the clear row, 40dp each plus 1dp: no queries gives
        // 41dp, two give 1 + 3*40 = 121dp, and three or more use the fixed 125dp, so the list
        // scrolls.
        resultsList.getLayoutParams().height = recentQueries.size() < 3 ? AppUtils.dpToPx(1 + (recentQueries.size()+1)*40) : fullHeight;
        // With no queries the whole list, clear row included, is hidden and the empty text shown
        // instead.
        if (recentQueries.size() > 0) {
            resultsList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            resultsList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }
    public void refreshQueries() {
        loadRecentQueries();
    }
    public void clearRecentQueries() {
        if (attached && getActivity() != null) {
            recentQueries.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // Stores an empty string as the saved list, then reloads from the store so the view
            // shows what was saved.
            SearchStore.saveRecentQueries(getActivity(), "");
            refreshQueries();
        } else if (getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED) {
            // not attached yet; retry shortly
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                public void run() {
                    clearRecentQueries();
                }
            }, 100);
        }
    }
    public void loadRecentQueries() {
        if (attached && getActivity() != null) {
            recentQueries.clear();
            String recentQueriesGlob = SearchStore.loadRecentQueries(getActivity());
            // Splitting an empty string would yield one empty entry, so the empty case skips the
            // split and leaves the list empty.
            if (recentQueriesGlob.length() > 0) {
                String[] items = recentQueriesGlob.split(",");
                // newest query first
                for (int x = items.length -1 ; x >= 0; x--) {
                    recentQueries.add(items[x]);
                }
            }
            // Requires onCreateView to have run; attached only becomes true in onActivityCreated,
            // which comes after onCreateView, so the views exist by then.
            updateListVisibility();
        } else if (getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED) {
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                public void run() {
                    loadRecentQueries();
                }
            }, 100);
        }
    }
    public void runQuery(final int position) {
        if (attached && getActivity() != null) {
            // The position equal to recentQueries.size() is the extra clear row from the adapter,
            // so it falls to the else branch.
            if (position < recentQueries.size()) {
                String theQuery = recentQueries.get(position);
                if (theQuery.contains("~~")) {
                    // Keeps only the text before the first "~~", so "shoes~~x" is broadcast as
                    // "shoes".
                    theQuery = theQuery.split("~~")[0];
                }
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("reuseQuery").putExtra("query", theQuery));
            } else {
                clearRecentQueries();
            }
        } else if (getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED) {
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                public void run() {
                    runQuery(position);
                }
            }, 100);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // attached is true from here until onDestroyView and guards all data access in this class.
        attached = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragview = inflater.inflate(LayoutIds.recentQueriesFragment, container, false);

        resultsList = (ListView) fragview.findViewById(ViewIds.recentQueriesList);

        // Clicks are not taken at list level; bindRow attaches a listener to each row's layout
        // instead.
        resultsList.setOnItemClickListener(null);

        emptyView = (TextView) fragview.findViewById(ViewIds.noRecentQueriesText);

        adapter = new RecentQueriesAdapter();
        resultsList.setAdapter(adapter);

        // attached is still false here, so this first load takes the retry path and runs once
        // onActivityCreated has set it.
        refreshQueries();

        return fragview;
    }
    public class RecentQueriesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // one extra row for the "clear" entry
            return recentQueries.size() + 1;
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
            View rowView = inflater.inflate(LayoutIds.recentQueryRow, parent, false);
            return rowView;
        }

        /**
         * The last position, equal to recentQueries.size(), is bound as the clear row: fixed
         * label, centered text and no divider.
         */
        private void bindRow(int position, View row) {
            String theLabel = "";
            if (position < recentQueries.size()) {
                theLabel = recentQueries.get(position);
                if (theLabel.contains("~~")) {
                    theLabel = theLabel.split("~~")[0];
                }
            } else {
                theLabel = "CLEAR RECENT QUERIES";
            }
            RelativeLayout rowRelative = (RelativeLayout) row.findViewById(ViewIds.recentQueryRowLayout);
            TextView labelText = (TextView) row.findViewById(ViewIds.recentQueryLabel);
            RelativeLayout dividerObj = (RelativeLayout) row.findViewById(ViewIds.recentQueryDivider);
            int dividerVisibility = View.VISIBLE;
            if (position == recentQueries.size()) {
                dividerVisibility = View.GONE;
            }
            dividerObj.setVisibility(dividerVisibility);
            String theDividerColor = "#eeeeee";
            dividerObj.setBackgroundColor(Color.parseColor(theDividerColor));
            labelText.setText(theLabel);
            int gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            if (position == recentQueries.size()) {
                gravity = Gravity.CENTER;
            }
            labelText.setGravity(gravity);

            // on click listener
            rowRelative.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The captured position decides the action; runQuery treats the last position
                    // as a request to clear.
                    runQuery(position);
                }
            });
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as given, so bindRow must reset every view it touches and
            // replace the click listener each time.
            View rowView = convertView;
            if (rowView == null) {
                rowView = createRowView(position, parent);
            }
            bindRow(position, rowView);
            return rowView;
        }
    }
    @Override public void onDestroyView() {
        // After this the fragment may still exist without a view, so pending retries keep firing
        // every 100 ms until a new view is attached or the fragment is destroyed.
        attached = false;
        super.onDestroyView();
    }
}
