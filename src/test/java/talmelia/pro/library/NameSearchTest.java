/*
 * Tests for the save-search screen, driven through Robolectric against the shared static list
 * AppUtils.savedSearches. The save helper opens the screen with the same intent extras the main
 * screen sends, taps save and waits for the screen to finish. Only after that does a test read the
 * list. The @Before step empties the list, so the generated name numbering restarts at #1 in every
 * test.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.ListingSource;
import talmelia.pro.library.commons.SearchStore;

public class NameSearchTest extends TestSupport {
    @Before
    public void emptyList() {
        // The list is static and outlives a single test, so without this reset the first unnamed
        // save would not be named "Saved search #1".
        AppUtils.savedSearches = new ArrayList<>();
    }

    /** Opens the screen as the main screen does and taps save. */
    private static NameSearch_cPro save(String name, boolean notifier, String searchString) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NameSearch_cPro.class)
                .putExtra("searchName", name).putExtra("searchFieldTitle", "Save this search")
                .putExtra("isNotifier", notifier).putExtra("searchString", searchString);
        NameSearch_cPro screen = Robolectric.buildActivity(NameSearch_cPro.class, intent).setup().get();
        screen.findViewById(ViewIds.saveButton).performClick();
        // Saving ends by finishing the screen. Waiting for that ensures the new entry is in
        // savedSearches before the caller reads it.
        waitFor(screen::isFinishing);
        return screen;
    }

    @Test
    public void savesTheCurrentSearchUnderAUniqueName() {
        ListingSource ls = new ListingSource("");
        ls.category = "sss";
        ls.query = "bike";
        ls.rebuild();
        // An empty name asks the screen to generate one. The serialized ListingSource goes in as
        // the search string.
        NameSearch_cPro screen = save("", false, ls.serialize());
        assertEquals("Save this search", ((TextView) screen.findViewById(ViewIds.searchFieldTitle)).getText().toString());
        PostSummary saved = AppUtils.savedSearches.get(0);
        assertEquals("Saved search #1", saved.description);
        // The saved entry's title holds the search string itself, so parsing it back recovers the
        // query "bike".
        assertEquals("bike", new ListingSource(saved.title).query);
        assertFalse(saved.flagged);
        assertTrue(saved.postedAt > 0);
        // On a fresh save, postedAt and expiresAt hold the same positive value.
        assertEquals(saved.postedAt, saved.expiresAt);

        // Unnamed non-notifier saves share one counter, so this one becomes "Saved search #2". A
        // notifier save uses its own counter and becomes "Notifier #1". A repeated "Trip" gets "
        // #1" appended instead of duplicating the name.
        save("", false, "query=x");
        save("", true, "query=y");
        save("Trip", false, "query=z");
        save("Trip", false, "query=z");
        Context app = RuntimeEnvironment.getApplication();
        // The list is read again after preload, so the expected names and order must still hold
        // once the store has been loaded.
        SearchStore.preload(app);
        String[] names = new String[AppUtils.savedSearches.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = AppUtils.savedSearches.get(i).description;
        assertEquals("[Saved search #1, Saved search #2, Notifier #1, Trip, Trip #1]", java.util.Arrays.toString(names));
        // Index 2 is the notifier save. Its flagged field carries isNotifier, and its title is the
        // raw search string "query=y".
        assertTrue(AppUtils.savedSearches.get(2).flagged);
        assertEquals("query=y", AppUtils.savedSearches.get(2).title);
    }

    @Test
    public void clearButtonFollowsTheText() {
        // Only a name is supplied, so no search is saved unless save is tapped.
        NameSearch_cPro screen = Robolectric.buildActivity(NameSearch_cPro.class,
                new Intent(RuntimeEnvironment.getApplication(), NameSearch_cPro.class).putExtra("searchName", "abc")).setup().get();
        EditText field = screen.findViewById(ViewIds.searchNameField);
        View clear = screen.findViewById(ViewIds.clearButton);
        // The clear button tracks whether the field has text. "abc" becomes "ab" and the button
        // stays visible. It becomes "" and the button hides. It becomes "d" and the button shows
        // again. Tapping it empties the field and hides it.
        assertEquals(View.VISIBLE, clear.getVisibility());
        field.getText().delete(2, 3);
        assertEquals(View.VISIBLE, clear.getVisibility());
        field.getText().delete(0, 2);
        assertEquals(View.INVISIBLE, clear.getVisibility());
        field.getText().append("d");
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        assertEquals("", field.getText().toString());
        assertEquals(View.INVISIBLE, clear.getVisibility());
        screen.findViewById(ViewIds.cancelButton).performClick();
        waitFor(screen::isFinishing);
        // Cancel finishes the screen without adding an entry.
        assertTrue(AppUtils.savedSearches.isEmpty());
    }
}
