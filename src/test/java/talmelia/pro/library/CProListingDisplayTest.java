package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import talmelia.pro.library.commons.AppUtils;

public class CProListingDisplayTest extends TestSupport {
    @Before
    public void reset() {
        AppUtils.initDefaults();
        AppUtils.favorites.clear();
        AppUtils.pendingFavoriteUpdates.clear();
        AppUtils.browsedListingsData = "";
        AppUtils.isPremium = false;
    }

    /** Opens the viewer as its openers do: the ids in AppUtils.listingIds, the one to show first in iListing. */
    static CProListingDisplay open(int index, String... ids) {
        AppUtils.listingIds.clear();
        AppUtils.listingIds.addAll(Arrays.asList(ids));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CProListingDisplay.class)
                .putExtra("iListing", index).putExtra("searchQuery", "bike").putExtra("cat_subcat", "");
        return Robolectric.buildActivity(CProListingDisplay.class, intent).setup().get();
    }

    static CProListingDisplay.ListingHolder holder(CProListingDisplay viewer, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return (CProListingDisplay.ListingHolder) viewer.listView.findViewHolderForAdapterPosition(position);
    }

    /** The row at position once its details have come from the server. */
    static CProListingDisplay.ListingHolder loaded(CProListingDisplay viewer, int position) {
        waitFor(() -> holder(viewer, position) != null && holder(viewer, position).hiddenOverlay.getVisibility() == View.GONE);
        return holder(viewer, position);
    }

    @Test
    public void opensAtTheChosenListingPagesOnAndReturnsTheLastOne() {
        CProListingDisplay viewer = open(1, "80001", "80002", "80003");
        CProListingDisplay.ListingHolder row = loaded(viewer, 1);
        assertEquals("Sunny 2 bedroom apartment - $1450", row.titleText.getText().toString());
        assertEquals("Two bedrooms near the park, cats ok.", row.descriptionText.getText().toString());
        assertEquals("Maria", row.posterName.getText().toString());

        viewer.listView.scrollToPosition(2);
        row = loaded(viewer, 2);
        assertEquals("Oak desk & chair - $90", row.titleText.getText().toString());
        assertEquals(View.GONE, row.pageCounter.getVisibility());

        viewer.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        assertEquals("80003", shadowOf(viewer).getResultIntent().getStringExtra("listingId"));
    }
}
