/*
 * Exercises StoryEntry against StoryEndpoints: posting a story, adding and removing an image under
 * the storage permission, the close and pull-down dismissals, and the minimum-length check. Alerts
 * are dialog fragments found by tag, so alertText waits for the tag and reads the message from the
 * fragment's arguments. Posting ends in the server-error alert here, and the tests check through
 * StoryEndpoints what the server recorded before that point.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static talmelia.pro.library.ContactUserTest.press;
import static talmelia.pro.library.ContactUserTest.signIn;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StoryEndpoints;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.PullDownScrollView;

public class StoryEntryTest extends TestSupport {
    static StoryEntry open() {
        return Robolectric.buildActivity(StoryEntry.class).setup().get();
    }

    /**
     * Returns only once the fragment is added; if no alert with that tag appears, it fails with
     * the waitFor timeout.
     */
    static String alertText(StoryEntry entry, String tag) {
        waitFor(() -> entry.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) entry.getSupportFragmentManager().findFragmentByTag(tag)).getArguments().getString("alert-message");
    }

    /** Adds an image as the gallery hands it back. */
    static void pickImage(StoryEntry entry) {
        // Needs the storage permission already granted; without it the click starts the permission
        // request instead of the picker, and the check for request code 999 fails.
        entry.findViewById(ViewIds.addImageButton).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(entry).getNextStartedActivityForResult();
        assertEquals(999, picker.requestCode);
        // The result carries a media content URI as its data, which the screen loads and shows in
        // storyImage.
        shadowOf(entry).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/11")));
        waitFor(() -> entry.findViewById(ViewIds.storyImage).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aStoryGetsAUniqueIdThenTheCipherRefusesAndTheScreenSaysSo() throws Exception {
        signIn("oscar", "oscar063");
        StoryEntry entry = open();
        ((EditText) entry.findViewById(ViewIds.storyText)).setText("Sold my bike today. ".repeat(120));
        // The text is the 20-character sentence repeated 120 times, 2400 characters, so the saved
        // pendingText must be cut to at most 2000 and end with "...".
        entry.findViewById(ViewIds.postButton).performClick();
        // The overlay is checked right after the click, before any wait, so it must appear as soon
        // as posting starts.
        assertEquals(View.VISIBLE, entry.findViewById(ViewIds.progressOverlay).getVisibility());
        assertEquals("Server is not responding. Please try again in about 10 minutes.", alertText(entry, "alert:2"));
        // The story's id must be one the server handed out, and it is 24 lowercase hex digits.
        assertTrue(StoryEndpoints.askedIds().contains(entry.storyId));
        assertTrue(entry.storyId.matches("[0-9a-f]{24}"));
        assertTrue(entry.pendingText.length() <= 2000 && entry.pendingText.endsWith("..."));
        press(entry, "alert:2", DialogInterface.BUTTON_POSITIVE);
        assertTrue(entry.isFinishing());
    }

    @Test
    public void anImageIsAddedAfterThePermissionRemovedAndUploadedThenDeletedWhenThePostFails() throws Exception {
        signIn("oscar", "oscar063");
        StoryEntry entry = open();
        entry.findViewById(ViewIds.addImageButton).performClick();
        // The first click without the permission records only a request with code 7, and no picker
        // follows it.
        assertEquals(7, shadowOf(entry).getNextStartedActivityForResult().requestCode);
        assertNull("no picker before the permission", shadowOf(entry).getNextStartedActivityForResult());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pickImage(entry);
        assertEquals(View.INVISIBLE, entry.findViewById(ViewIds.addImageHint).getVisibility());

        // Tapping the shown image asks in alert:1 whether to remove it; the positive button
        // removes it and brings the hint back.
        entry.findViewById(ViewIds.storyImageContainer).performClick();
        press(entry, "alert:1", DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> entry.findViewById(ViewIds.storyImage).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, entry.findViewById(ViewIds.addImageHint).getVisibility());

        pickImage(entry);
        ((EditText) entry.findViewById(ViewIds.storyText)).setText("A picture of my garden");
        // This post fails like the first test, yet the image was uploaded under the story's id
        // beforehand and is gone once the post fails.
        entry.findViewById(ViewIds.postButton).performClick();
        alertText(entry, "alert:2");
        assertTrue(StoryEndpoints.uploadedIds().contains(entry.storyId));
        assertNull(StoryEndpoints.image(entry.storyId));
    }

    @Test
    public void theCloseButtonAndAPullDownDismiss() {
        StoryEntry closed = open();
        closed.findViewById(ViewIds.closeButton).performClick();
        assertTrue(closed.isFinishing());

        StoryEntry pulled = open();
        PullDownScrollView pull = pulled.findViewById(ViewIds.pullDownScroll);
        long t = SystemClock.uptimeMillis();
        // The dismiss distance is 20 percent of the larger screen side past the touch-down at y
        // 100: for a 1920-pixel side that is 384, so far is 485 and the move covers 385 pixels,
        // one more than the limit.
        int far = 100 + (int) (Math.max(AppUtils.screenWidth, AppUtils.screenHeight) * 0.2f) + 1;
        pull.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        pull.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 140, 0));
        // A 40-pixel drag from y 100 to 140 moves the card by the same 40 pixels, still short of
        // the limit.
        assertEquals(40f, pulled.findViewById(ViewIds.storyCard).getTranslationY(), 0.5f);
        pull.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, far, 0));
        assertTrue(pulled.isFinishing());
    }

    @Test
    public void aStoryUnderThreeWordsIsNotPosted() {
        StoryEntry entry = open();
        int asked = StoryEndpoints.askedIds().size();
        ((EditText) entry.findViewById(ViewIds.storyText)).setText("Two   words\n");
        // Repeated spaces and a trailing newline still count as two words, below the minimum of
        // three.
        entry.findViewById(ViewIds.postButton).performClick();
        assertEquals("Your story is too short. Please write at least 3 words", alertText(entry, "alert:5"));
        assertEquals(View.INVISIBLE, entry.findViewById(ViewIds.progressOverlay).getVisibility());
        // The unchanged count shows that no story id was requested, so the length check runs
        // before any server call.
        assertEquals(asked, StoryEndpoints.askedIds().size());
    }
}
