/*
 * Shows the searches held in AppUtils.savedSearches, newest first, and lets the user flag, delete,
 * clear, open or edit them in place. The positions list maps each visible row to an index in that
 * shared list. It is rebuilt on create, on resume and after every deletion, and the adapter reads
 * only through it. Editing a row embeds a SettingsFragment in a container whose id is derived from
 * the row position; saveEditedSettings later reads that fragment back into the stored search.
 * Deletions go through a confirmation dialog whose tag carries a request code, which onAlertResult
 * parses to pick the action.
 */
package talmelia.pro.library;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.AlertListener;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.ListingSource;
import talmelia.pro.library.commons.SearchStore;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Handles the header buttons through onClick and confirmation dialog outcomes through
 * onAlertResult.
 */
public class SavedSearches_cPro extends FragmentActivity implements OnClickListener, AlertListener{
	
	ListView listView;
	boolean editing = false;
	/**
	 * Visible row index to index in AppUtils.savedSearches; it must be rebuilt whenever that list
	 * changes, or rows would point at the wrong search or past its end.
	 */
	ArrayList<Integer> positions = new ArrayList<Integer>();
	SearchAdapter adapter;
	/**
	 * Visible row index remembered between confirmDelete and deleteSearch; it is kept across
	 * recreation through the saved instance state.
	 */
	int pendingDeletePosition = 0;
	/**
	 * -1 means no row is expanded; otherwise the visible index of the row showing its inline
	 * editor.
	 */
	int expandedPosition = -1;
	/**
	 * In dp; bindRow converts it to pixels with the screen density, and updateEditorHeight
	 * replaces it after measuring the editor.
	 */
	int expandedHeight = 350;
	/**
	 * Built by prepareSettings when an expanded row is bound, given to the embedded fragment, and
	 * passed back to readFilters when saving.
	 */
	SearchFilters pendingDraft = null;

	/**
	 * Active uses the accent color and one glyph, inactive a fixed color and another glyph.
	 */
	private void styleToggleButton(Button button, boolean active) {
		button.setTextColor(active ? getResources().getColor(ColorIds.accent) : Color.parseColor("#DDDDDD"));
		button.setText(active ? "\uf0f3" : "\uf1f6");
	}

	/**
	 * Called after deletions, so the screen closes once no searches are left.
	 */
	private void finishIfEmpty() {
		if (positions.size() == 0) finish();
	}

	/**
	 * The tag "alert:" plus the request code is the only link back to the action; onAlertResult
	 * splits it apart. If show throws, the exception is ignored and no dialog appears.
	 */
	private void showConfirmDialog(int requestCode, String title, String message, boolean yes, boolean no) {
		DialogFragment dialog = AlertDialogFragment.newMessageAlert(title, message, yes, no);
		try { dialog.show(getSupportFragmentManager().beginTransaction(), "alert:" + requestCode); } catch (Exception e) { }
	}
	
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		AppUtils.onActivityResumed(this);
	}

	/**
	 * Outside edit mode the delete-all button is GONE, so it takes no space; refreshing rebinds
	 * rows so each row's delete holder follows the new mode.
	 */
	private void setEditMode(boolean editing) {
		this.editing = editing;
		findViewById(ViewIds.editButton).setVisibility(editing ? View.INVISIBLE : View.VISIBLE);
		findViewById(ViewIds.doneButton).setVisibility(editing ? View.VISIBLE : View.INVISIBLE);
		findViewById(ViewIds.deleteAllButton).setVisibility(editing ? View.VISIBLE : View.GONE);
		refreshList();
	}

	/**
	 * Restyles the tapped button directly rather than rebinding the list, then persists the
	 * flipped flag. A null view or an out-of-range row leaves everything unchanged.
	 */
	private void toggleAlert(int viewPosition, View view) {
		if (view == null || viewPosition >= positions.size() || viewPosition < 0) return;
		Button btn = (Button) view;
		int realPosition = positions.get(viewPosition);
		boolean enable = !AppUtils.savedSearches.get(realPosition).flagged;
		AppUtils.savedSearches.get(realPosition).flagged = enable;
		styleToggleButton(btn, enable);
		SearchStore.saveSearches(this);
	}

	/**
	 * Pairs each timestamp with its index as "postedAt::index", sorts the strings, then reads the
	 * indices back out. Example: postedAt 100 at index 0 and 300 at index 1 give "100::0" and
	 * "300::1"; after sorting, positions becomes [1, 0].
	 */
	private void reloadSortedIndices() {
		positions.clear();
		ArrayList<String> sorted = new ArrayList<String>();
		for (int i=0; i<AppUtils.savedSearches.size(); i++)
			sorted.add(AppUtils.savedSearches.get(i).postedAt+"::"+i);
		// newest saved first
		Collections.sort(sorted, new Comparator<String>() {
			public int compare(String s1, String s2) {
				long t1 = AppUtils.parseLong(s1.split("::")[0], 0, 0, Long.MAX_VALUE);
				long t2 = AppUtils.parseLong(s2.split("::")[0], 0, 0, Long.MAX_VALUE);
				// Returns 1 when t1 is older, so larger timestamps come first; Collections.sort is
				// stable, so equal timestamps keep their list order.
				return t1<t2 ? 1 : (t1>t2 ? -1 : 0);
			}
		});
		for (int i=0; i<sorted.size(); i++) {
			String[] parts = sorted.get(i).split("::");
			// Entries that do not split into exactly two parts, or whose index is past the end of
			// the list, are left out of positions.
			if (parts.length==2) {
				int pos = AppUtils.parseIntBounded(parts[1], 0, 0, Integer.MAX_VALUE);
				if (pos<AppUtils.savedSearches.size()) positions.add(pos);
			}
		}
	}

	/**
	 * Normalizes whitespace and drops commas before parsing. If parsing fails, date stays equal to
	 * now, so the result is "just now". Example: 150 minutes gives hrs 2 and a remainder of 30, so
	 * "2 hrs 30 mins ago"; 30 hours gives days 1 and remainingHrs 6, so "1 day 6 hrs ago".
	 */
	private String formatRelativeTime(String dateStr) {
		// An empty string, one containing the fixed date "2001-01-01", or one containing "n/a"
		// returns "n/a" without parsing.
		if (dateStr.isEmpty() || dateStr.contains("2001-01-01") || dateStr.contains("n/a"))
			return "n/a";
		Date now = new Date();
		Date date = now;
		String newDate = dateStr.replaceAll("\\s+"," ");
		newDate = newDate.replaceAll(",", "");
		try { date = AppUtils.dateFormat.parse(newDate); }
		catch (ParseException e) { }
		long timeSince = now.getTime()-date.getTime();
		if (timeSince <= 0) return "just now";
		int minutes = (int)(timeSince/(1000*60));
		int hrs = minutes/60;
		int days = hrs/24;
		if (minutes<1) return "a few seconds ago";
		if (minutes==1) return "1 min ago";
		if (minutes<60) return minutes+" mins ago";
		// Up to five whole hours, the minute remainder is shown when it is 2 or more: 121 minutes
		// gives "2 hrs ago". From 6 to 23 hours only the hours are shown.
		if (hrs<=5) {
			int remainingMins = minutes-(hrs*60);
			return remainingMins<2 ? hrs+" hrs ago" : hrs+" hrs "+remainingMins+" mins ago";
		}
		if (hrs<24) return hrs+" hrs ago";
		// From 24 to 47 hours the hour remainder is added to "1 day"; from 48 hours on only whole
		// days are shown.
		if (days<2) {
			int remainingHrs = hrs-(days*24);
			if (remainingHrs==0) return "1 day ago";
			if (remainingHrs==1) return "1 day 1 hr ago";
			return "1 day "+remainingHrs+" hrs ago";
		}
		return days+" days ago";
	}

	/**
	 * Posted to the UI thread so it can be called from any thread. Rebinding every visible row is
	 * how expand, collapse and edit mode take effect.
	 */
	private void refreshList() {
		runOnUiThread(new Runnable() {
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

	private void hideKeyboard() {
		View focusedView = getCurrentFocus();
		if (focusedView != null) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * Only stores the row and asks; deleteSearch runs when onAlertResult sees request code 0.
	 */
	public void confirmDelete(final int vPosition) {
		pendingDeletePosition = vPosition;
		showConfirmDialog(0, "", "Would you like to delete this search?", true, true);
	}
	
	/**
	 * With positions now empty, finishIfEmpty closes the screen.
	 */
	public void clearAllSearches() {
		AppUtils.savedSearches.clear();
		SearchStore.saveSearches(this);
		positions.clear();
		reload();
		refreshList();
		finishIfEmpty();
	}

	/**
	 * The real index must be read from positions before the removal. Removing shifts every later
	 * entry of the shared list down by one, so reload rebuilds positions rather than trusting the
	 * single remove.
	 */
	public void deleteSearch() {
		int index = positions.get(pendingDeletePosition); 
		AppUtils.savedSearches.remove(index);
		SearchStore.saveSearches(this);
		positions.remove(pendingDeletePosition);
		reload();
		refreshList();
		finishIfEmpty();
	}
	
	/**
	 * The previous expiresAt is captured and sent as "searchLastChecked" before it is replaced
	 * with now. Zeroing imageCount hides the new-posts badge.
	 */
	public void openSearch(int vPosition) {
		int position = positions.get(vPosition);
		PostSummary savedSearch = AppUtils.savedSearches.get(position);
		long searchLastChecked = savedSearch.expiresAt;
		savedSearch.expiresAt = System.currentTimeMillis();
		savedSearch.imageCount = 0;
		SearchStore.saveSearches(this);
		AppUtils.savedSearchPending = true;
		AppUtils.searchCompleted = false;
		AppUtils.resultCount = 0;
		Intent intent = new Intent(this, MainScreen_Integrated.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		setResult(Activity.RESULT_OK, intent);
		intent.putExtra("savedSearch", position);
		intent.putExtra("searchLastChecked", searchLastChecked);
		finish();
	}

	
	/**
	 * Row count comes from positions. getItem and getItemId return fixed placeholders, so rows are
	 * identified only by their visible index.
	 */
	public class SearchAdapter extends BaseAdapter {
		private View inflateRow(final int position, ViewGroup parent) {
			return getLayoutInflater().inflate(LayoutIds.savedSearchRow, parent, false);
		}

		/**
		 * Every listener captures the visible position, which is then mapped through positions
		 * when it fires.
		 */
		private void bindRow(final int position, View rowView) {
			final int p = positions.get(position);
			if (p >= AppUtils.savedSearches.size()) return;
			PostSummary postSummary = AppUtils.savedSearches.get(p);
			TextView title = (TextView) rowView.findViewById(ViewIds.rowTitle);
			TextView lastChecked = (TextView) rowView.findViewById(ViewIds.lastCheckedText);
			TextView savedDate = (TextView) rowView.findViewById(ViewIds.savedText);
			ImageView newDot = (ImageView) rowView.findViewById(ViewIds.staleIcon);
			Button edit = (Button) rowView.findViewById(ViewIds.editSettingsButton);
			Button done = (Button) rowView.findViewById(ViewIds.doneSettingsButton);
			Button alertBtn = (Button) rowView.findViewById(ViewIds.alertToggleButton);
			edit.setTypeface(AppUtils.iconTypeface);
			alertBtn.setTypeface(AppUtils.iconTypeface);
			alertBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) { toggleAlert(position, v); }
			});
			styleToggleButton(alertBtn, postSummary.flagged);
			// Saves an editor that is open on another row before switching to this one. Leaving
			// edit mode refreshes through setEditMode; otherwise the list is refreshed here.
			edit.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (expandedPosition!=position) saveEditedSettings();
					expandedPosition = position;
					if (editing) setEditMode(false);
					else refreshList();
				}
			});
			// Saves any open editor, collapses it and hides the keyboard.
			done.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (expandedPosition>=0) saveEditedSettings();
					expandedPosition = -1;
					hideKeyboard();
					refreshList();
				}
			});
			// Tagging lets a recycled row find its holder again after setId has replaced the
			// layout id, since findViewById with the layout id no longer matches it.
			if (rowView.findViewById(ViewIds.settingsHolder)!=null)
				((RelativeLayout)rowView.findViewById(ViewIds.settingsHolder)).setTag("editingSettingsHolder");
			// each row's settings holder gets a unique id so its fragment can be attached to it
			final int settingsHolderId = 987000000+position;
			((RelativeLayout)rowView.findViewWithTag("editingSettingsHolder")).setId(settingsHolderId);
			// One fragment tag per visible position; it is used both to add the fragment and to
			// detect an existing one.
			final String settingsFragmentTag = "settingsFragment"+position;
			final SettingsFragment settingsFragment = (SettingsFragment)getSupportFragmentManager()
					.findFragmentByTag(settingsFragmentTag);
			if (expandedPosition==position) {
				((RelativeLayout)rowView.findViewById(ViewIds.summaryHolder))
					.setVisibility(View.GONE);
				((RelativeLayout)rowView.findViewById(ViewIds.settingsPanel))
					.setVisibility(View.VISIBLE);
				// dp to pixels, rounded: 350 dp at density 2.0 gives 700 px.
				int calcHeight = (int)((expandedHeight*AppUtils.screenDensity)+0.5);
				RelativeLayout.LayoutParams rowViewHolderParams = 
					new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, calcHeight);
				((RelativeLayout)rowView.findViewById(ViewIds.settingsPanel))
					.setLayoutParams(rowViewHolderParams);
				final ListingSource ls = new ListingSource(postSummary.title);
				final String key = prepareSettings(ls);
				// The fragment is added only once per tag. The post defers the transaction, and it
				// is skipped if the holder id is no longer found in the activity.
				if (settingsFragment==null)
					listView.post(new Runnable() {
						public void run() {
							if (findViewById(settingsHolderId) == null)
								return;
							SettingsFragment sf = new SettingsFragment();
							sf.embedded = true;
							sf.filterData = key;
							// pendingDraft was rebuilt by prepareSettings just above, during this
							// bind.
							sf.filters = pendingDraft;
							getSupportFragmentManager().beginTransaction()
								.add(settingsHolderId, sf, settingsFragmentTag).commit();
							getSupportFragmentManager().executePendingTransactions();
						}
					});
				String categoryStr = AppUtils.categoryDescription(ls.category, ls.subcategory);
				((TextView)rowView.findViewById(ViewIds.categoryText))
					.setText("category: "+categoryStr);
				((TextView)rowView.findViewById(ViewIds.locationText))
					.setText("location: "+ls.location);
				((EditText)rowView.findViewById(ViewIds.titleEdit))
					.setText(postSummary.description);
				((Button)rowView.findViewById(ViewIds.clearTitleButton))
					.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							// Each clear button finds its EditText through the button's parent
							// layout, not through the row.
							EditText searchTitle = (EditText)((RelativeLayout)v.
								getParent()).findViewById(ViewIds.titleEdit);
							if (searchTitle!=null)
								searchTitle.setText("");
						}
					});
				((EditText)rowView.findViewById(ViewIds.queryEdit))
					.setText(ls.query);
				((Button)rowView.findViewById(ViewIds.clearQueryButton))
					.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							EditText searchQuery = (EditText)((RelativeLayout)v.
								getParent()).findViewById(ViewIds.queryEdit);
							if (searchQuery!=null)
								searchQuery.setText("");
						}
					});
			} else {
				((RelativeLayout)rowView.findViewById(ViewIds.settingsPanel))
					.setVisibility(View.GONE);
				((RelativeLayout)rowView.findViewById(ViewIds.summaryHolder))
					.setVisibility(View.VISIBLE);
				// Collapsed rows use a fixed 90 dp summary height.
				int calcHeight = (int)((90*AppUtils.screenDensity)+0.5);
				RelativeLayout.LayoutParams rowViewHolderParams = 
					new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, calcHeight);
				((RelativeLayout)rowView.findViewById(ViewIds.summaryHolder))
					.setLayoutParams(rowViewHolderParams);
				// imageCount above zero shows the badge; openSearch resets it to zero.
				boolean hasNewPosts = postSummary.imageCount > 0;
				((RelativeLayout)rowView.findViewById(ViewIds.newPostsBadge))
					.setVisibility(hasNewPosts ? View.VISIBLE : View.GONE);
				((VerticalTextView)rowView.findViewById(ViewIds.newPostsLabel))
					.setVisibility(hasNewPosts ? View.VISIBLE : View.GONE);
				String timeStamp = AppUtils.dateFormat.format(new Date(postSummary.expiresAt));
				String timeElapsed = formatRelativeTime(timeStamp);
				lastChecked.setText("last checked: "+timeElapsed);
				String savedTimeStamp = AppUtils.dateFormat.format(new Date(postSummary.postedAt));
				String savedTimeElapsed = formatRelativeTime(savedTimeStamp);
				savedDate.setText("saved: "+savedTimeElapsed);
				// Thresholds are checked longest first: at least 24 hours, then 1 hour, then 15
				// minutes, otherwise no icon. Example: a search checked 2 hours ago gives
				// 7,200,000 ms, which passes the 3,600,000 test and shows the hour icon.
				if (System.currentTimeMillis()-
						postSummary.expiresAt>=86400000L) {
					newDot.setBackgroundResource(
							Drawables.staleDayIcon);
					newDot.setVisibility(View.VISIBLE);
				}
				else if (System.currentTimeMillis()-
						postSummary.expiresAt>=3600000L) {
					newDot.setBackgroundResource(
							Drawables.staleHourIcon);
					newDot.setVisibility(View.VISIBLE);
				}
				else if (System.currentTimeMillis()-
						postSummary.expiresAt>=15*60*1000L) {
					newDot.setBackgroundResource(
							Drawables.staleQuarterHourIcon);
					newDot.setVisibility(View.VISIBLE);
				}
				else newDot.setVisibility(View.GONE);
				// A collapsed row that still has a fragment under its tag has that fragment
				// removed.
				if (settingsFragment!=null)
					runOnUiThread(new Runnable() {
						public void run() {
							getSupportFragmentManager().beginTransaction()
								.remove(settingsFragment).commit();
							getSupportFragmentManager().executePendingTransactions();
						}
					});
			}
			// The last row hides its separator.
			ImageView separator = (ImageView)rowView.findViewById(ViewIds.separator);
			if (position==positions.size()-1)
				separator.setVisibility(View.GONE);
			else separator.setVisibility(View.VISIBLE);
			title.setText(postSummary.description);
			((RelativeLayout)rowView.findViewById(ViewIds.deleteHolder))
				.setVisibility(editing ? View.VISIBLE : View.GONE);
			((RelativeLayout)rowView.findViewById(ViewIds.rowClickArea))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) { openSearch(position); }
				});
			((Button)rowView.findViewById(ViewIds.deleteButton))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) { confirmDelete(position); }
				});		
		}

		@Override
		public int getCount() {
			return positions.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused when the list supplies one, and are only bound while the position is
			// inside positions.
			if (convertView==null)
				convertView = inflateRow(position, parent);
			if (position < positions.size()) bindRow(position, convertView);
			return convertView;
		}
	}
	
	/**
	 * measure(0, 0) measures without limits, because 0 encodes an UNSPECIFIED spec. The height is
	 * converted back to dp, 86 + 86 is added, and the result is stored for later binds and applied
	 * to the row. Example: 400 px at density 2 gives 200 + 172 = 372 dp, which is 744 px.
	 */
	public void updateEditorHeight() {
		RelativeLayout settingsHolder = (RelativeLayout) findViewById(
				987000000+expandedPosition);
		if (settingsHolder!=null) {
			settingsHolder.measure(0, 0);
			expandedHeight = (int)((settingsHolder.getMeasuredHeight()/AppUtils.screenDensity)+0.5)
					+86+86;
			RelativeLayout.LayoutParams rowViewHolderParams = 
					new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
							(int)((expandedHeight*AppUtils.screenDensity)+0.5));
			RelativeLayout rowHolder = (RelativeLayout)settingsHolder.getParent().getParent();
			rowHolder.setLayoutParams(rowViewHolderParams);
		}
	}

	/**
	 * Replaces pendingDraft on every call; the subcategory label is always "none". Returns the
	 * source's filter string for the fragment.
	 */
	private String prepareSettings(ListingSource src) {
		pendingDraft = new SearchFilters();
		pendingDraft.category = new NamedValue(AppUtils.categoryLabel(src.category),
				src.category);
		pendingDraft.subcategory = new NamedValue("none", src.subcategory);
		return src.filters;
	}

	private void reload() {
		positions.clear();
		reloadSortedIndices();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Entering edit mode first saves and collapses any open editor; the done button only leaves
	 * edit mode.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId()==ViewIds.backButton) finish();
		else if (v.getId()==ViewIds.deleteAllButton)
			showConfirmDialog(3, "", "Would you like to remove all saved searches from your list?", true, true);
		else if (v.getId()==ViewIds.editButton || v.getId()==ViewIds.doneButton) {
			if (v.getId()==ViewIds.editButton) {
				if (expandedPosition>=0) saveEditedSettings();
				expandedPosition = -1;
				hideKeyboard();
			}
			setEditMode(v.getId()==ViewIds.editButton);
		}
	}

	/**
	 * The row view is the holder's grandparent. Fields are copied only when both that row and its
	 * fragment are found. The query and filters are rebuilt into a fresh ListingSource and
	 * serialized back into title. The store is written even when nothing was copied.
	 */
	private void saveEditedSettings() {
		if (expandedPosition<0) return;
		RelativeLayout settingsHolder = (RelativeLayout) findViewById(
				987000000+expandedPosition);
		RelativeLayout editingRowView = settingsHolder != null ? (RelativeLayout)settingsHolder.getParent().getParent() : null;
		String settingsFragmentTag = "settingsFragment"+expandedPosition;
		SettingsFragment settingsFragment = (SettingsFragment)
			getSupportFragmentManager().findFragmentByTag(settingsFragmentTag);
		if (editingRowView!=null &&
				settingsFragment!=null) {
			int position = positions.get(expandedPosition);
			if (position>=AppUtils.savedSearches.size()) return;
			PostSummary ps = AppUtils.savedSearches.get(position);
			ListingSource ls = new ListingSource(ps.title);
			ps.description = ((EditText)editingRowView.findViewById(ViewIds.titleEdit)).getText().toString();
			ls.query = ((EditText)editingRowView.findViewById(ViewIds.queryEdit)).getText().toString();
			ls.filters = settingsFragment.readFilters(pendingDraft);
			ls.rebuild();
			ps.title = ls.serialize();
		}
		SearchStore.saveSearches(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// the delete confirmation outlives a rotation, and so does the row it asks about
		outState.putInt("pendingDeletePosition", pendingDeletePosition);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
			pendingDeletePosition = savedInstanceState.getInt("pendingDeletePosition", 0);
		setContentView(LayoutIds.savedSearchesScreen);
		NotificationManager notificationManager = (NotificationManager)getSystemService(
				Context.NOTIFICATION_SERVICE);
		// Cancels the notification posted under StringResIds.primaryResId.
		notificationManager.cancel(StringResIds.primaryResId);
		((TextView)findViewById(ViewIds.backButton))
			.setTypeface(AppUtils.iconTypeface);
		((TextView)findViewById(ViewIds.editButton))
			.setTypeface(AppUtils.iconTypeface);
		((TextView)findViewById(ViewIds.doneButton))
			.setTypeface(AppUtils.iconTypeface);
		((TextView)findViewById(ViewIds.titleText))
			.setText("Saved Searches");
		((Button)findViewById(ViewIds.backButton))
			.setOnClickListener(this);
		((Button)findViewById(ViewIds.deleteAllButton))
			.setOnClickListener(this);
		((Button)findViewById(ViewIds.editButton))
			.setOnClickListener(this);
		((Button)findViewById(ViewIds.doneButton))
			.setOnClickListener(this);
		reloadSortedIndices();
		RelativeLayout footerPadding = (RelativeLayout)getLayoutInflater().inflate(LayoutIds.listFooter, null);
		listView = (ListView) findViewById(ViewIds.searchList);
		// The footer is added as not selectable.
		listView.addFooterView(footerPadding, null, false);
		adapter = new SearchAdapter();
		listView.setAdapter(adapter);
		// The list is hidden when there are no searches.
		if (positions.size()==0 )
			listView.setVisibility(View.GONE);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		positions.clear();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		reload();
		refreshList();
	}

	@Override
	public void onAlertResult(String tag, boolean cancelled, CharSequence chosenName) {
		if (cancelled || !tag.startsWith("alert:")) return;
		int requestCode = -1;
		try { requestCode = Integer.parseInt(tag.split(":")[1]); }
		catch (Exception e) { }
		if (requestCode < 0) return;
		if (requestCode == 0) {
			deleteSearch();
		} else if (requestCode == 3) {
			clearAllSearches();
		}
	}
	
}
