/*
 * Exercises the posting form PostAnAd_cPro and the MyPostings_cPro list against the server's
 * PostingEndpoints and Photos records. setUp clears the posting, dating and search state held in
 * AppUtils statics, and signOut restores the defaults afterwards, since those statics outlive each
 * activity. Helpers find form views by tag, deliver picker results through Robolectric's activity
 * shadow, and wait for alert fragments by tag. After the post reaches its alert, tests read what
 * the server recorded, such as backups and photo lists.
 */
package talmelia.pro.library.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubserver.Photos;
import stubserver.PostingEndpoints;
import talmelia.pro.library.MainScreen_Integrated;
import talmelia.pro.library.NamedValue;
import talmelia.pro.library.TestSupport;
import talmelia.pro.library.ViewIds;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.SearchStore;

public class PostAnAdTest extends TestSupport {
    Context app;
    /**
     * Set by open() and by the tests that build the form from a list's intent; every tag helper
     * reads the form held here.
     */
    PostAnAd_cPro form;

    @After
    public void signOut() {
        // The signed-in account and the selections live in AppUtils statics, so without this reset
        // one test's login would carry into the next.
        AppUtils.initDefaults();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppUtils.postingToEdit = "";
        AppUtils.datingGender = AppUtils.datingSeeking = "";
        AppUtils.datingProfileComplete = false;
        // An empty type and category mean the main screen searches everything, which makes a new
        // form start in its first type.
        searchIn("", "", "", "");
        SearchStore.preload(app);
    }

    void signIn(String user, String password) throws Exception {
        // The login runs on a separate thread rather than the test thread, which is the main
        // looper's thread; join waits for it and makes its result visible here.
        Thread login = new Thread(() -> AppUtils.login(app, user, password));
        login.start();
        login.join();
    }

    /** Opens the form as the main screen does, after the GPS wait. */
    PostAnAd_cPro open() {
        return form = Robolectric.buildActivity(PostAnAd_cPro.class, new Intent().putExtra("ip_location", true)).setup().get();
    }

    View tagged(String tag) {
        // Tags are a field name plus a suffix, as used here: ":e" for the edit text, ":t" for its
        // label or layout, ":b" for a button, ":p" for a filled photo block; an absent tag gives
        // null.
        return form.formLayout.findViewWithTag(tag);
    }

    String text(String tag) {
        return ((TextView) tagged(tag)).getText().toString();
    }

    /** Opens the category picker and chooses the item with this title. */
    void chooseCategory(String title) {
        // Clicking the category field opens a popup whose content is a ListView, and every item
        // whose text equals the title is clicked, so a missing title selects nothing and the form
        // keeps its category.
        tagged("Subcategory:b").performClick();
        PopupWindow popup = shadowOf((android.app.Application) app).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().equals(title))
                list.performItemClick(null, i, i);
        // Dismissed so that the next chooseCategory finds its own popup as the latest one.
        popup.dismiss();
    }

    /** A new posting starts in the main screen's category. */
    static void searchIn(String type, String typeCode, String category, String code) {
        AppUtils.searchSelection.category = new NamedValue(type, typeCode);
        AppUtils.searchSelection.subcategory = new NamedValue(category, code);
    }

    void fill(String tag, String value) {
        ((EditText) tagged(tag + ":e")).setText(value);
    }

    /**
     * A 400 by 300 bitmap filled with one colour is saved as a JPEG at quality 90 in the cache
     * directory; different colours give each file distinct bytes.
     */
    File jpeg(String name, int color) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Chooses the gallery in the slot's chooser (a device with a camera) and returns the picker's request. */
    org.robolectric.shadows.ShadowActivity.IntentForResult openGallery(String slot) {
        // The first click opens the slot's camera-or-gallery chooser, which needs the camera
        // feature from allowPhotos; the method returns null when nothing was started.
        tagged("photoBlock:" + slot).performClick();
        assertEquals(View.VISIBLE, tagged("photoBlock:" + slot).findViewById(ViewIds.photoSourceChooser).getVisibility());
        tagged("photoBlock:" + slot).findViewById(ViewIds.galleryButton).performClick();
        return shadowOf(form).getNextStartedActivityForResult();
    }

    DialogFragment waitForAlert(String tag) {
        // The wait ends as soon as any fragment with the tag exists, so a stale alert with the
        // same tag has to be removed first.
        waitFor(() -> form.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) form.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static String message(DialogFragment alert) {
        return alert.requireArguments().getString("alert-message");
    }

    static void ok(DialogFragment alert) {
        ((AlertDialog) alert.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    void allowPhotos() {
        // Reporting a camera makes the slot show the source chooser, and the two permissions let
        // camera and gallery open without a permission request.
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.camera", true);
        shadowOf((android.app.Application) app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA");
    }

    @Test
    public void newPostingSendsBackupAndPhotosThenTakesItsOwnErrorPathAndOffersMyPostings() throws Exception {
        signIn("maria", "secret123");
        open();
        allowPhotos();
        chooseCategory("Furniture");
        // Each gallery result carries a file URI, and the slot's entry in photoSlots then holds a
        // local path, which is how the second file can be deleted below.
        shadowOf(form).receiveResult(openGallery("0:0").intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg("a.jpg", 0xff336699))));
        shadowOf(form).receiveResult(openGallery("0:1").intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg("b.jpg", 0xff993366))));
        // the second photo's file is gone by the time it is sent: it is skipped without a progress row
        new File(form.photoSlots.get("0:1")).delete();
        // From here on, BitmapFactory gives null for data that is not a valid image instead of a
        // placeholder bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        fill("Title", "Walnut bookshelf");
        fill("Price", "120");
        fill("Description", "Five shelves, solid walnut, like new.");
        tagged("postButtonHolder:b").performClick();

        // the last step cannot encrypt (hidden key and IV): its own error, one relogin and retry, then My postings
        DialogFragment alert = waitForAlert("alert:3");
        assertTrue(message(alert).startsWith("Server is not responding"));
        List<String> sent = new ArrayList<>();
        // Backups are filtered by title because the shared server also holds other tests' backups;
        // two identical entries mean each attempt sent one.
        for (java.util.Map<String, String> backup : PostingEndpoints.backups)
            if (backup.get("title").equals("Walnut bookshelf"))
                sent.add(backup.get("user_id") + " " + backup.get("cat") + " " + backup.get("text"));
        assertEquals(List.of("1001 sss Five shelves, solid walnut, like new.", "1001 sss Five shelves, solid walnut, like new."), sent);
        // Only photo 1 was stored and the posting's photo list is "[1]": the deleted file got no
        // number and no upload.
        byte[] photo = Photos.get(form.postingId, 1);
        assertEquals(0xd8, photo[1] & 0xff);
        assertNull(Photos.get(form.postingId, 2));
        assertEquals("[1]", PostingEndpoints.photoLists.get(form.postingId));
        // The progress row still reads "1" and "publishing" after the failure, and the missing
        // photo added no row.
        assertEquals("1", ((TextView) form.findViewById(12101)).getText().toString());
        assertEquals("publishing", ((TextView) form.findViewById(12102)).getText().toString());
        ok(alert);
        // Confirming the alert moves the user on to the posting list.
        assertEquals(MyPostings_cPro.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fieldsFollowTheCategoryAndAreChecked() throws Exception {
        signIn("maria", "secret123");
        open();
        // the main screen searches all categories: the form starts in its first type, For Sale
        assertEquals(View.VISIBLE, tagged("Price").getVisibility());
        assertEquals(View.GONE, tagged("Year").getVisibility());
        // Posting with no category chosen stops at this first check, before any field is
        // validated.
        tagged("postButtonHolder:b").performClick();
        assertEquals("Please select a category that best matches your posting.", message(waitForAlert("alert:1")));

        // Choosing Cars & Trucks replaces the For Sale fields with the car fields and hides Title.
        chooseCategory("Cars & Trucks");
        assertEquals("Cars & Trucks", text("Subcategory:t"));
        for (String field : new String[] {"Year", "Make", "Model", "Mileage", "Price", "Description"})
            assertEquals(field, View.VISIBLE, tagged(field).getVisibility());
        assertEquals(View.GONE, tagged("Title").getVisibility());
        fill("Year", "2015");
        fill("Description", "short");
        // The earlier alert:1 is removed so that waitForAlert finds the new alert and not the old
        // fragment with the same tag.
        form.getSupportFragmentManager().beginTransaction().remove(waitForAlert("alert:1")).commitNow();
        tagged("postButtonHolder:b").performClick();
        // Each bad field is marked on its TextInputLayout: Make is empty and the five-character
        // description is too short, while 2015 passes for Year.
        assertEquals("Please correct the required fields in red.", message(waitForAlert("alert:1")));
        assertEquals("Please enter the make of your car (e.g. Ford).", ((TextInputLayout) tagged("Make:t")).getError().toString());
        assertEquals("Your description is too short. Please elaborate.", ((TextInputLayout) tagged("Description:t")).getError().toString());
        assertNull(((TextInputLayout) tagged("Year:t")).getError());

        fill("Make", "Honda");
        fill("Model", "Civic");
        fill("Mileage", "61000");
        fill("Description", "One owner, serviced every year.");
        form.getSupportFragmentManager().beginTransaction().remove(waitForAlert("alert:1")).commitNow();
        tagged("postButtonHolder:b").performClick();
        // Once every field is valid, the category's photo rule is the check that remains.
        assertEquals("At least one photo is required for posting to this category.", message(waitForAlert("alert:1")));
    }

    @Test
    public void aBlockedAccountGetsTheServersBlockMessage() throws Exception {
        signIn("rex", "letmein9");
        open();
        chooseCategory("Items Wanted");
        fill("Title", "Old vinyl records");
        fill("Description", "Buying jazz records from the sixties.");
        tagged("postButtonHolder:b").performClick();
        // The block message comes from the server and is trimmed before comparison; there is no
        // backup under the account's id, so the block comes before any backup is sent.
        assertEquals("Your account can no longer post to cPro.", message(waitForAlert("alert:2")).trim());
        assertTrue(PostingEndpoints.backups.stream().noneMatch(b -> b.get("user_id").equals("1702")));
    }

    @Test
    public void photosFromCameraAndGalleryAreAddedAndRemoved() throws Exception {
        // No sign-in is needed, since photos are added and removed before anything is posted.
        open();
        allowPhotos();
        tagged("photoBlock:0:0").performClick();
        tagged("photoBlock:0:0").findViewById(ViewIds.cameraButton).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(1337, camera.requestCode);
        // The camera intent names its output through the app's file provider; the test writes a
        // JPEG to the matching file in the image directory, as a camera would, then delivers a
        // result with no data.
        Uri output = camera.intent.getParcelableExtra("output");
        assertEquals("talmelia.pro.library.provider", output.getAuthority());
        File shot = new File(AppUtils.getImageDir(app), output.getLastPathSegment());
        java.nio.file.Files.copy(jpeg("shot.jpg", 0xff228844).toPath(), shot.toPath());
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The slot then holds a path with the app's image prefix, and nothing is left at the
        // camera file's old path.
        assertTrue(form.photoSlots.get("0:0").contains(AppUtils.imageFilePrefix));
        assertFalse(shot.exists());

        org.robolectric.shadows.ShadowActivity.IntentForResult gallery = openGallery("0:1");
        assertEquals(999, gallery.requestCode);
        Intent two = new Intent();
        // Two clip items picked from slot 0:1 fill that slot and the next free one, giving three
        // photos with 0:0, and block 1:1 is shown for a further photo.
        two.setClipData(new ClipData("photos", new String[] {"image/jpeg"}, new ClipData.Item(Uri.fromFile(jpeg("c.jpg", 0xff884422)))));
        two.getClipData().addItem(new ClipData.Item(Uri.fromFile(jpeg("d.jpg", 0xff442288))));
        shadowOf(form).receiveResult(gallery.intent, Activity.RESULT_OK, two);
        assertEquals(3, form.photoSlots.size());
        assertEquals(View.VISIBLE, tagged("photoBlock:1:1").getVisibility());

        Intent note = new Intent();
        note.setClipData(ClipData.newPlainText("note", "not an image"));
        // A clip holding plain text instead of an image URI is refused with a toast and adds
        // nothing.
        shadowOf(form).receiveResult(openGallery("1:1").intent, Activity.RESULT_OK, note);
        assertEquals("Unsupported image format", ShadowToast.getTextOfLatestToast());
        assertEquals(3, form.photoSlots.size());

        // Tapping a filled block asks for confirmation in alert:6, and confirming empties slot
        // 0:1.
        tagged("photoBlock:0:1:p").performClick();
        ok(waitForAlert("alert:6"));
        assertFalse(form.photoSlots.containsKey("0:1"));
    }

    @Test
    public void aLicensedCategoryAsksForTheLicencePhotoAndRetriesItAfterThePermission() throws Exception {
        searchIn("Services", "bbb", "Legal Services", "lgs");
        open();
        assertEquals("Legal Services", text("Subcategory:t"));
        assertEquals(View.VISIBLE, tagged("License").getVisibility());
        // Without the storage permission, the licence block first records a request with code 7.
        tagged("licensePhotoBlock").performClick();
        assertEquals(7, shadowOf(form).getNextStartedActivityForResult().requestCode);
        shadowOf((android.app.Application) app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // The permission result is delivered by hand, with 0 being
        // PackageManager.PERMISSION_GRANTED, and the form answers by starting the licence picker
        // with code 888.
        form.onRequestPermissionsResult(7, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {0});
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(888, request.requestCode);
        shadowOf(form).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg("licence.jpg", 0xff555555))));
        assertTrue(form.licensePhotoPath.contains(AppUtils.imageFilePrefix));
        // The licence photo is kept in licensePhotoPath, never in the ordinary photo slots.
        assertTrue(form.photoSlots.isEmpty());
    }

    @Test
    public void datingWithoutAProfileOpensTheProfileWithTheAlert() {
        List<String> alerts = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                alerts.add(intent.getStringExtra("alertMessage"));
            }
        }, new IntentFilter("OpenMyDatingProfileWithAlert"));
        // With a complete profile the subcategory comes from gender and seeking, here w and m
        // giving "Women Looking for Men", and no alert is sent.
        AppUtils.datingGender = "w";
        AppUtils.datingSeeking = "m";
        AppUtils.datingProfileComplete = true;
        searchIn("Dating", "ppp", "Dating", "ppp");
        open();
        assertEquals("Women Looking for Men", text("Subcategory:t"));
        // The form's broadcast goes through LocalBroadcastManager, so the receiver runs only once
        // the main looper is idled.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(alerts.isEmpty());

        // An incomplete profile sends exactly one broadcast with the message and starts the main
        // screen.
        AppUtils.datingProfileComplete = false;
        open();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(List.of("Please complete your Dating Profile to enable posting to dating."), alerts);
        assertEquals(MainScreen_Integrated.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSeededPostingOpensForEditingWithItsPhotos() throws Exception {
        signIn("maria", "secret123");
        MyPostings_cPro list = Robolectric.buildActivity(MyPostings_cPro.class).setup().get();
        // The adapter is set only after the list's data arrives, so its presence shows the list is
        // ready.
        waitFor(() -> list.listView.getAdapter() != null);
        // The seeded posting 70001 is looked up by posting_id, so the test does not depend on its
        // position in the list.
        int bike = list.postings.indexOf(list.postings.stream().filter(p -> "70001".equals(p.get("posting_id"))).findFirst().get());
        list.listView.performItemClick(null, bike, bike);
        form = Robolectric.buildActivity(PostAnAd_cPro.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("Red mountain bike", text("Title:e"));
        waitFor(() -> form.findViewById(ViewIds.loadingOverlay).getVisibility() == View.GONE);
        // Photos already on the server are marked "existing_image" in their slots instead of a
        // local path; the test waits for the loading overlay to go before reading them.
        assertEquals("existing_image", form.photoSlots.get("0:0"));
        assertEquals("existing_image", form.photoSlots.get("0:1"));
    }

    @Test
    public void myPostingsOpensAPostingInEditModeWithItsPhotos() throws Exception {
        signIn("paula", "paula701");
        // The search is set to Housing, yet the form shows Furniture, so an edited posting takes
        // its category from the posting and not from the search selection.
        searchIn("Housing", "hhh", "Apartments For Rent", "apa");
        MyPostings_cPro list = Robolectric.buildActivity(MyPostings_cPro.class).setup().get();
        waitFor(() -> list.listView.getAdapter() != null);
        assertEquals(3, list.listView.getAdapter().getCount());
        assertEquals("Oak dining table / four chairs", list.listView.getAdapter().getItem(0));

        list.listView.performItemClick(null, 0, 0);
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(PostAnAd_cPro.class.getName(), edit.getComponent().getClassName());
        form = Robolectric.buildActivity(PostAnAd_cPro.class, edit).setup().get();
        assertEquals("Edit Posting", ((TextView) form.findViewById(ViewIds.titleText)).getText().toString());
        assertEquals("Oak dining table / four chairs", text("Title:e"));
        assertEquals("Solid oak table with four chairs.\nPick up only.", text("Description:e"));
        assertEquals("250", text("Price:e"));
        assertEquals("Furniture", text("Subcategory:t"));
        waitFor(() -> form.findViewById(ViewIds.loadingOverlay).getVisibility() == View.GONE);
        assertEquals("existing_image", form.photoSlots.get("0:0"));
        assertEquals("existing_image", form.photoSlots.get("0:1"));
        assertNotNull(((android.widget.ImageView) tagged("photoBlock:0:1:p").findViewById(ViewIds.photoImage)).getDrawable());
        // an update sends no backup and keeps the photos it did not change, then ends in the same error path
        assertEquals("Update", text("postButtonHolder:b"));
        tagged("postButtonHolder:b").performClick();
        waitForAlert("alert:3");
        // The update keeps photos 1 and 2 in the list it sends, sends no backup under the
        // account's id, and ends in the same alert:3 as a new posting.
        assertEquals("[1, 2]", PostingEndpoints.photoLists.get("70701"));
        assertTrue(PostingEndpoints.backups.stream().noneMatch(b -> b.get("user_id").equals("1701")));

        // Each later click on the same list starts a new edit intent, and the form built from it
        // replaces the previous one in form.
        list.listView.performItemClick(null, 1, 1);
        form = Robolectric.buildActivity(PostAnAd_cPro.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("2012", text("Year:e"));
        assertEquals("Ford", text("Make:e"));
        assertEquals("Cars & Trucks", text("Subcategory:t"));

        // a posting without photo_info
        list.listView.performItemClick(null, 2, 2);
        // Such a posting still opens with its fields filled, but no photo slot gets an entry.
        form = Robolectric.buildActivity(PostAnAd_cPro.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("Weekend barista wanted", text("Title:e"));
        assertTrue(form.photoSlots.isEmpty());
    }
}
