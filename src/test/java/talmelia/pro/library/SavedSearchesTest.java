/*
 * Exercises the saved-searches screen against three searches seeded into the shared list and saved
 * to the store before each test. The screen lists them newest first, so screen rows and stored
 * indices differ: row 0 is stored index 1 (Flats), row 1 is index 2 (Gigs) and row 2 is index 0
 * (Bikes). Tests change the list through the UI, then call preload to reload the store and check
 * what was persisted. The last case checks the ListingSource serialization on its own.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.ListingSource;
import talmelia.pro.library.commons.SearchStore;

public class SavedSearchesTest extends TestSupport {
    /**
     * One minute in milliseconds; 1440 * MIN is one day.
     */
    static final long MIN = 60000L;

    /** Three saved searches, stored as NameSearch_cPro stores them; index 1 is the newest. */
    @Before
    public void seed() {
        // Replaces the shared list so no state leaks in from an earlier test.
        AppUtils.savedSearches = new ArrayList<>();
        long now = System.currentTimeMillis();
        // postedAt acts as the saved time and expiresAt as the last-checked time; Bikes was saved
        // 3 days ago and checked 25 hours ago.
        add("Bikes", "sss", "bike", now - 3 * 1440 * MIN, now - 25 * 60 * MIN, false);
        // Flats is the newest save, 10 minutes ago, was checked 125 minutes ago and starts with
        // its alert on.
        add("Flats", "hhh", "2 bed", now - 10 * MIN, now - 125 * MIN, true);
        // Gigs has an empty query and was checked 20 minutes ago.
        add("Gigs", "ggg", "", now - 2 * 1440 * MIN, now - 20 * MIN, false);
        SearchStore.saveSearches(RuntimeEnvironment.getApplication());
    }

    private static void add(String name, String category, String query, long savedAt, long checkedAt, boolean alert) {
        ListingSource ls = new ListingSource("");
        ls.category = category;
        ls.query = query;
        ls.location = "Austin";
        // rebuild is required before serialize; the last test shows serialize returns an empty
        // string until rebuild is called.
        ls.rebuild();
        PostSummary s = new PostSummary();
        s.description = name;
        // The serialized source is kept in the title field, and the display name goes in
        // description.
        s.title = ls.serialize();
        s.postedAt = savedAt;
        s.expiresAt = checkedAt;
        s.flagged = alert;
        AppUtils.savedSearches.add(s);
    }

    /** Opens the screen as the main screen does (for a result); preload loads the list and the icon font. */
    private static SavedSearches_cPro open() {
        SearchStore.preload(RuntimeEnvironment.getApplication());
        SavedSearches_cPro screen = Robolectric.buildActivity(SavedSearches_cPro.class,
                new Intent(RuntimeEnvironment.getApplication(), SavedSearches_cPro.class)).setup().get();
        // Rows are filled in asynchronously, so the helper waits until the list has at least one
        // child.
        waitFor(() -> ((ListView) screen.findViewById(ViewIds.searchList)).getChildCount() > 0);
        return screen;
    }

    private static View row(SavedSearches_cPro screen, int position) {
        return ((ListView) screen.findViewById(ViewIds.searchList)).getChildAt(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Confirmation dialogs are DialogFragments found by tag; the helper clicks the positive button
     * and then lets the resulting work settle.
     */
    private static void confirm(SavedSearches_cPro screen, String tag) {
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag(tag) != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    @Test
    public void listsNewestFirstWithTimesAndStaleIcons() {
        SavedSearches_cPro screen = open();
        assertEquals("Saved Searches", text(screen.findViewById(android.R.id.content), ViewIds.titleText));
        // Newest saved first: Flats (10 minutes), then Gigs (2 days), then Bikes (3 days).
        assertEquals("Flats", text(row(screen, 0), ViewIds.rowTitle));
        assertEquals("Gigs", text(row(screen, 1), ViewIds.rowTitle));
        assertEquals("Bikes", text(row(screen, 2), ViewIds.rowTitle));
        // 125 minutes ago is shown as "2 hrs 5 mins"; for Bikes, 25 hours ago is shown as "1 day 1
        // hr".
        assertEquals("last checked: 2 hrs 5 mins ago", text(row(screen, 0), ViewIds.lastCheckedText));
        assertEquals("saved: 10 mins ago", text(row(screen, 0), ViewIds.savedText));
        assertEquals("last checked: 1 day 1 hr ago", text(row(screen, 2), ViewIds.lastCheckedText));
        assertEquals("saved: 3 days ago", text(row(screen, 2), ViewIds.savedText));
        // The icon follows the last-checked age: 125 minutes gives the hour icon, 20 minutes gives
        // the quarter-hour icon and 25 hours gives the day icon.
        assertEquals(Drawables.staleHourIcon, shadowOf(((ImageView) row(screen, 0).findViewById(ViewIds.staleIcon)).getBackground()).getCreatedFromResId());
        assertEquals(Drawables.staleQuarterHourIcon, shadowOf(((ImageView) row(screen, 1).findViewById(ViewIds.staleIcon)).getBackground()).getCreatedFromResId());
        assertEquals(Drawables.staleDayIcon, shadowOf(((ImageView) row(screen, 2).findViewById(ViewIds.staleIcon)).getBackground()).getCreatedFromResId());
        // The last row hides its separator.
        assertEquals(View.GONE, row(screen, 2).findViewById(ViewIds.separator).getVisibility());
    }

    @Test
    public void anEmptyListShowsNoList() {
        // An empty list is stored first so that preload reads nothing, and the list view is
        // expected to be hidden.
        AppUtils.savedSearches = new ArrayList<>();
        SearchStore.saveSearches(RuntimeEnvironment.getApplication());
        SearchStore.preload(RuntimeEnvironment.getApplication());
        SavedSearches_cPro screen = Robolectric.buildActivity(SavedSearches_cPro.class).setup().get();
        assertEquals(View.GONE, screen.findViewById(ViewIds.searchList).getVisibility());
    }

    @Test
    public void alertToggleIsKeptAcrossRestarts() {
        SavedSearches_cPro screen = open();
        // Row 2 is Bikes (stored index 0), which starts with its alert off.
        Button bell = row(screen, 2).findViewById(ViewIds.alertToggleButton);
        assertEquals("\uf1f6", bell.getText().toString());
        // The bell label is a glyph from the icon typeface, so the typeface must be set for it to
        // render.
        assertEquals(AppUtils.iconTypeface, bell.getTypeface());
        bell.performClick();
        assertEquals("\uf0f3", bell.getText().toString());
        // Reloading from the store proves the toggle was persisted, not just changed in memory.
        SearchStore.preload(RuntimeEnvironment.getApplication());
        assertTrue(AppUtils.savedSearches.get(0).flagged);
        assertTrue(AppUtils.savedSearches.get(1).flagged);
        // Row 0 is Flats (index 1); toggling it turns its alert off.
        row(screen, 0).findViewById(ViewIds.alertToggleButton).performClick();
        SearchStore.preload(RuntimeEnvironment.getApplication());
        assertFalse(AppUtils.savedSearches.get(1).flagged);
    }

    @Test
    public void editsTitleQueryAndFiltersInline() {
        SavedSearches_cPro screen = open();
        // Opening row 0's settings adds a filters fragment tagged with the row position
        // ("settingsFragment0").
        row(screen, 0).findViewById(ViewIds.editSettingsButton).performClick();
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("settingsFragment0") != null);
        View editor = row(screen, 0);
        assertEquals(View.VISIBLE, editor.findViewById(ViewIds.settingsPanel).getVisibility());
        // The stored category "hhh" is shown by its display name.
        assertEquals("category: Housing", text(editor, ViewIds.categoryText));
        assertEquals("location: Austin", text(editor, ViewIds.locationText));
        assertEquals("2 bed", text(editor, ViewIds.queryEdit));
        View filters = screen.getSupportFragmentManager().findFragmentByTag("settingsFragment0").getView();
        ((EditText) editor.findViewById(ViewIds.titleEdit)).setText("Cheap flats");
        // The query is cleared and then retyped, and the filters are set through views found by
        // tag in the fragment.
        editor.findViewById(ViewIds.clearQueryButton).performClick();
        ((EditText) editor.findViewById(ViewIds.queryEdit)).setText("studio");
        ((CheckBox) filters.findViewWithTag("cats")).setChecked(true);
        ((EditText) filters.findViewWithTag("rent-max")).setText("900");
        editor.findViewById(ViewIds.doneSettingsButton).performClick();
        waitFor(() -> true);
        SearchStore.preload(RuntimeEnvironment.getApplication());
        // Row 0 is stored index 1, so the edited entry is read back from there.
        PostSummary saved = AppUtils.savedSearches.get(1);
        assertEquals("Cheap flats", saved.description);
        ListingSource ls = new ListingSource(saved.title);
        assertEquals("studio", ls.query);
        // Filters serialize as comma-separated name:value pairs, and the category is left
        // unchanged.
        assertEquals("cats:true,rent-max:900", ls.filters);
        assertEquals("hhh", ls.category);
        assertEquals(View.GONE, row(screen, 0).findViewById(ViewIds.settingsPanel).getVisibility());
        // opened again, the row shows its filters again
        row(screen, 0).findViewById(ViewIds.editSettingsButton).performClick();
        // On a second open, the tagged fragment is expected to be shown again inside the row with
        // the earlier filter values.
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("settingsFragment0") != null);
        waitFor(() -> true);
        androidx.fragment.app.Fragment again = screen.getSupportFragmentManager().findFragmentByTag("settingsFragment0");
        assertTrue(again.isVisible());
        assertEquals(row(screen, 0).findViewById(987000000), again.getView().getParent());
        assertEquals("900", ((EditText) again.getView().findViewWithTag("rent-max")).getText().toString());
    }

    @Test
    public void deleteOneThenAllClosesTheScreen() {
        SavedSearches_cPro screen = open();
        // Edit mode shows the delete-all button and a delete holder on each row.
        screen.findViewById(ViewIds.editButton).performClick();
        waitFor(() -> true);
        assertEquals(View.VISIBLE, screen.findViewById(ViewIds.deleteAllButton).getVisibility());
        assertEquals(View.VISIBLE, row(screen, 1).findViewById(ViewIds.deleteHolder).getVisibility());
        row(screen, 1).findViewById(ViewIds.deleteButton).performClick();
        // A single-row delete uses the tag "alert:0"; deleting row 1 removes Gigs and keeps the
        // others in their stored order.
        confirm(screen, "alert:0");
        SearchStore.preload(RuntimeEnvironment.getApplication());
        assertEquals(2, AppUtils.savedSearches.size());
        assertEquals("Bikes", AppUtils.savedSearches.get(0).description);
        assertEquals("Flats", AppUtils.savedSearches.get(1).description);
        // With Gigs gone, the rows are Flats then Bikes.
        assertEquals("Bikes", text(row(screen, 1), ViewIds.rowTitle));
        assertFalse(screen.isFinishing());
        screen.findViewById(ViewIds.deleteAllButton).performClick();
        // Delete-all uses the tag "alert:3", and it is expected to empty the store and finish the
        // screen.
        confirm(screen, "alert:3");
        assertTrue(screen.isFinishing());
        SearchStore.preload(RuntimeEnvironment.getApplication());
        assertTrue(AppUtils.savedSearches.isEmpty());
    }

    @Test
    public void theDeleteConfirmationKeepsItsRowAcrossARotation() {
        SearchStore.preload(RuntimeEnvironment.getApplication());
        org.robolectric.android.controller.ActivityController<SavedSearches_cPro> controller = Robolectric.buildActivity(SavedSearches_cPro.class).setup();
        // This screen starts without the open helper, so it waits for row 2 to exist.
        waitFor(() -> row(controller.get(), 2) != null);
        controller.get().findViewById(ViewIds.editButton).performClick();
        waitFor(() -> true);
        row(controller.get(), 2).findViewById(ViewIds.deleteButton).performClick();
        waitFor(() -> controller.get().getSupportFragmentManager().findFragmentByTag("alert:0") != null);
        // Recreating the activity while the confirmation is open checks that the dialog still
        // knows which row it was asked about.
        controller.recreate();
        confirm(controller.get(), "alert:0");
        SearchStore.preload(RuntimeEnvironment.getApplication());
        assertEquals(2, AppUtils.savedSearches.size());
        // Row 2 was Bikes, so Flats and Gigs remain.
        assertEquals("Flats", AppUtils.savedSearches.get(0).description);
        assertEquals("Gigs", AppUtils.savedSearches.get(1).description);
        controller.pause().stop().destroy();
    }

    @Test
    public void aRowWithoutTheBadgeHasRoomForItsViewsAndATapRunsItsSearch() {
        SavedSearches_cPro screen = open();
        View row = row(screen, 0);
        // Flats has no image count, so its badge is hidden; the gear must sit at the row's right
        // edge with the bell just left of it.
        assertEquals(View.GONE, row.findViewById(ViewIds.newPostsBadge).getVisibility());
        View gear = row.findViewById(ViewIds.editSettingsButton), bell = row.findViewById(ViewIds.alertToggleButton);
        assertEquals(row.getWidth(), gear.getRight());
        assertEquals(gear.getLeft(), bell.getRight());
        assertTrue(row.findViewById(ViewIds.rowTitle).getWidth() > row.getWidth() / 2);
        assertTrue(row.findViewById(ViewIds.savedText).getWidth() > 0);
        long now = android.os.SystemClock.uptimeMillis();
        // A real touch is sent near the row's left edge instead of performClick, to check that the
        // row area takes taps there.
        row.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 60, row.getHeight() / 2f, 0));
        row.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 60, row.getHeight() / 2f, 0));
        waitFor(screen::isFinishing);
        // Row 0 maps to stored index 1, which is returned in the "savedSearch" extra.
        assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra("savedSearch", -1));
    }

    @Test
    public void runningASearchReturnsItToTheMainScreen() {
        long checked = AppUtils.savedSearches.get(0).expiresAt;
        // A non-zero imageCount on Bikes (index 0) makes its row, row 2, show the new-posts badge.
        AppUtils.savedSearches.get(0).imageCount = 4;
        SearchStore.saveSearches(RuntimeEnvironment.getApplication());
        SavedSearches_cPro screen = open();
        assertEquals(View.VISIBLE, row(screen, 2).findViewById(ViewIds.newPostsBadge).getVisibility());
        row(screen, 2).findViewById(ViewIds.rowClickArea).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertNotNull(result);
        assertEquals(0, result.getIntExtra("savedSearch", -1));
        // The result carries the last-checked time from before the run, and the test then expects
        // the stored time to move forward and the count to be reset to 0.
        assertEquals(checked, result.getLongExtra("searchLastChecked", -1));
        assertTrue(AppUtils.savedSearchPending);
        SearchStore.preload(RuntimeEnvironment.getApplication());
        assertTrue(AppUtils.savedSearches.get(0).expiresAt > checked);
        assertEquals(0, AppUtils.savedSearches.get(0).imageCount);
    }

    @Test
    public void listingSourceRoundTripAndRebuild() {
        ListingSource ls = new ListingSource("");
        ls.category = "hhh";
        ls.subcategory = "apa";
        ls.location = "Austin, TX";
        ls.query = "2 bed & bath=yes";
        ls.filters = "cats:true,rent-max:900";
        // Setting fields alone does not change the serialized form; serialize still returns an
        // empty string until rebuild.
        assertEquals("", ls.serialize());
        ls.rebuild();
        ListingSource back = new ListingSource(ls.serialize());
        assertEquals("hhh", back.category);
        assertEquals("apa", back.subcategory);
        assertEquals("Austin, TX", back.location);
        // Spaces, "&" and "=" in the query must survive the round trip, as must the comma in the
        // location.
        assertEquals("2 bed & bath=yes", back.query);
        assertEquals("cats:true,rent-max:900", back.filters);
        back.query = "3 bed";
        // Changing query without rebuild leaves the serialized form unchanged; only after rebuild
        // does the new query appear.
        assertEquals(ls.serialize(), back.serialize());
        back.rebuild();
        assertEquals("3 bed", new ListingSource(back.serialize()).query);
    }
}
