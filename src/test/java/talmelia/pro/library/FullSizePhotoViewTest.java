/*
 * Tests the full-screen photo viewer. Helpers write either a real JPEG or undecodable bytes into
 * the app's files directory, open the activity with that path in the imageFileName extra, and
 * synthesize two-finger touch sequences. A pinch is driven through TouchImageView's onTouchEvent,
 * and the resulting zoom is read back as the X scale of the image matrix. The save test compares
 * bytes, and then the toast text, against the single file it finds in the photo directory.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.FullSizePhotoView;

public class FullSizePhotoViewTest extends TestSupport {
    static File image(String name, boolean picture) throws Exception {
        // The file is written to the app's files directory, which the activity under test can read
        // back from the path it is given.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (picture) {
                // The 200 × 100 size is what the intrinsic-width check of 200 relies on later.
                Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.BLUE);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } else {
                // Plain text is not a decodable image, so loading it fails.
                out.write("not a picture".getBytes());
            }
        }
        return file;
    }

    static FullSizePhotoView open(String path) {
        return Robolectric.buildActivity(FullSizePhotoView.class, new Intent().putExtra("imageFileName", path)).setup().get();
    }

    static float scale(TouchImageView view) {
        // getValues fills the nine entries of the 3 × 3 matrix, and MSCALE_X is the horizontal
        // scale factor.
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Two fingers moving apart, from a span of 180 px to span px, around the view's centre. */
    static void pinch(View view, float span) {
        long t = SystemClock.uptimeMillis();
        // Both fingers are placed symmetrically about the view's centre, so the pinch's focal
        // point stays at the centre.
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        view.onTouchEvent(event(t, MotionEvent.ACTION_DOWN, cx - 90, cy, 1, 0, 0));
        // The second finger goes down at pointer index 1, encoded in the action's index bits, 180
        // px from the first finger.
        view.onTouchEvent(event(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 90, cy, 2, cx + 90, cy));
        for (int i = 1; i <= 10; i++) {
            // Half the span grows linearly from 90 to span / 2 over ten moves. For span 300, step
            // 1 gives 96 and step 10 gives 150.
            float half = 90 + (span / 2 - 90) * i / 10;
            view.onTouchEvent(event(t + 20 * i, MotionEvent.ACTION_MOVE, cx - half, cy, 2, cx + half, cy));
        }
        // Pointer 1 lifts and then pointer 0 lifts, which ends the gesture, so the next pinch
        // starts a fresh scale gesture.
        view.onTouchEvent(event(t + 220, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - span / 2, cy, 2, cx + span / 2, cy));
        view.onTouchEvent(event(t + 240, MotionEvent.ACTION_UP, cx - span / 2, cy, 1, 0, 0));
    }

    static MotionEvent event(long time, int action, float x0, float y0, int pointers, float x1, float y1) {
        // Pointer ids run from 0 to pointers - 1, matching the index bits used in the action.
        // Pointer 0 sits at (x0, y0) and any further pointer at (x1, y1).
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = i == 0 ? y0 : y1;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The trailing arguments are metaState 0, buttonState 0, x and y precision 1, deviceId 0,
        // edgeFlags 0, source 0 and flags 0.
        return MotionEvent.obtain(time, time, action, pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void aLocalImageShowsAndZoomsUpToTheMaximum() throws Exception {
        FullSizePhotoView activity = open(image("shown.jpg", true).getPath());
        waitFor(() -> true);
        TouchImageView imageView = activity.findViewById(ViewIds.full_photo_image);
        assertEquals(View.VISIBLE, imageView.getVisibility());
        assertEquals(View.GONE, activity.findViewById(ViewIds.full_photo_loading).getVisibility());
        assertEquals(200, imageView.getDrawable().getIntrinsicWidth());
        // The fitted scale is the baseline. Widening the span from 180 to 300 asks for about
        // 1.67×, which must land between 1.2× and 4×.
        float fitted = scale(imageView);
        pinch(imageView, 300);
        float zoomed = scale(imageView);
        assertTrue(zoomed > fitted * 1.2f && zoomed < fitted * 4f);
        // A span of 1000 asks for far more than the limit allows, so the scale ends clamped at 4 ×
        // the fitted scale, within 1%.
        pinch(imageView, 1000);
        assertEquals(fitted * 4f, scale(imageView), fitted * 0.01f);
    }

    @Test
    public void anEmptyNameClosesAndAnUnreadableFileShowsNothing() throws Exception {
        // An empty file name makes the viewer finish at once.
        assertTrue(open("").isFinishing());
        // With invalid data disallowed, Robolectric's decoder returns null for junk bytes, as a
        // device would.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        FullSizePhotoView activity = open(image("broken.jpg", false).getPath());
        assertFalse(activity.isFinishing());
        // After a failed decode the activity stays open, the image view remains INVISIBLE and no
        // drawable is set.
        assertEquals(View.INVISIBLE, activity.findViewById(ViewIds.full_photo_image).getVisibility());
        assertNull(((TouchImageView) activity.findViewById(ViewIds.full_photo_image)).getDrawable());
    }

    @Test
    public void saveCopiesThePhotoToTheGalleryAndNamesIt() throws Exception {
        File source = image("saved.jpg", true);
        FullSizePhotoView activity = open(source.getPath());
        activity.findViewById(ViewIds.full_photo_save).performClick();
        // The name must be "photo." followed by nine digits and ".jpg", and exactly one match must
        // exist, so any earlier matching file would break the count.
        File[] saved = AppUtils.getPhotoDirectory(activity).listFiles((dir, name) -> name.matches("photo\\.\\d{9}\\.jpg"));
        assertEquals(1, saved.length);
        // The saved copy must match the source byte for byte, not be re-encoded.
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(saved[0].toPath()));
        assertEquals("Photo saved to Gallery as:\n" + saved[0].getName(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closeFinishes() throws Exception {
        FullSizePhotoView activity = open(image("closed.jpg", true).getPath());
        activity.findViewById(ViewIds.full_photo_close).performClick();
        assertTrue(activity.isFinishing());
    }
}
