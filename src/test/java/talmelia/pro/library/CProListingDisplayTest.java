/*
 * Drives the listing viewer CProListingDisplay under Robolectric against the server in stubserver.
 * Each test seeds AppUtils.listingIds and launches the viewer with open, then waits with loaded
 * until a row's overlay is hidden before reading that row's views. The helpers idle the main
 * looper before they read a RecyclerView holder, the latest dialog or the next started intent,
 * because binding, clicks and dialogs post their work there. The tests cover paging, photos and
 * the gallery chain, detail rows, the poster block, nested listing lists, favourites behind
 * sign-in, sharing and reporting, contact rules, the map, the header search, ads, and the parsing
 * of expired listings and profiles.
 */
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
import java.util.ArrayList;
import java.util.List;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.search.SearchAdView;
import com.google.android.gms.maps.GoogleMap;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import stubserver.ListingEndpoints;
import talmelia.pro.library.commons.FullSizePhotoView;
import talmelia.pro.library.commons.SearchStore;
import talmelia.pro.library.map.ShowSelectedOnMap;

import talmelia.pro.library.commons.AppUtils;

/**
 * waitFor, used throughout, comes from TestSupport; it polls a condition until it holds.
 */
public class CProListingDisplayTest extends TestSupport {
    @Before
    public void reset() {
        // AppUtils keeps process-wide static state that survives from one test to the next in the
        // same JVM. Each test therefore starts with no favourites, no pending favourite updates,
        // no browse history and a non-premium user. The ad test depends on isPremium being false
        // here.
        AppUtils.initDefaults();
        AppUtils.favorites.clear();
        AppUtils.pendingFavoriteUpdates.clear();
        AppUtils.browsedListingsData = "";
        AppUtils.isPremium = false;
    }

    /** Opens the viewer as its openers do: the ids in AppUtils.listingIds, the one to show first in iListing. */
    static CProListingDisplay open(int index, String... ids) {
        // The whole id list is replaced, so a test that calls open twice sees only the second set
        // of ids.
        AppUtils.listingIds.clear();
        AppUtils.listingIds.addAll(Arrays.asList(ids));
        // iListing is the index into listingIds of the row shown first. The search query and the
        // empty cat_subcat are fixed for every test.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CProListingDisplay.class)
                .putExtra("iListing", index).putExtra("searchQuery", "bike").putExtra("cat_subcat", "");
        // setup() runs create, start and resume, so the list is attached and can lay out its first
        // row.
        return Robolectric.buildActivity(CProListingDisplay.class, intent).setup().get();
    }

    static CProListingDisplay.ListingHolder holder(CProListingDisplay viewer, int position) {
        // Idling runs the posted layout and bind work first. findViewHolderForAdapterPosition
        // returns null for a position that is not laid out, such as a page that has not been
        // scrolled to yet.
        shadowOf(Looper.getMainLooper()).idle();
        return (CProListingDisplay.ListingHolder) viewer.listView.findViewHolderForAdapterPosition(position);
    }

    /** The row at position once its details have come from the server. */
    static CProListingDisplay.ListingHolder loaded(CProListingDisplay viewer, int position) {
        // The holder is fetched again on every poll because a rebind can swap it. A row counts as
        // loaded once hiddenOverlay is GONE.
        waitFor(() -> holder(viewer, position) != null && holder(viewer, position).hiddenOverlay.getVisibility() == View.GONE);
        return holder(viewer, position);
    }

    @Test
    public void opensAtTheChosenListingPagesOnAndReturnsTheLastOne() {
        // Index 1 of four ids, so the first row shown is 80002 and not 80001.
        CProListingDisplay viewer = open(1, "80001", "80002", "80003", "70003");
        CProListingDisplay.ListingHolder row = loaded(viewer, 1);
        assertEquals("Sunny 2 bedroom apartment - $1450", row.titleText.getText().toString());
        assertEquals("Two bedrooms near the park, cats ok.", row.descriptionText.getText().toString());
        assertEquals("Maria", row.posterName.getText().toString());

        viewer.listView.scrollToPosition(2);
        row = loaded(viewer, 2);
        assertEquals("Oak desk & chair - $90", row.titleText.getText().toString());
        // The desk listing hides its page counter, while the three-photo bike listing shows "1/3"
        // in photosPageAndOpenTheGallery.
        assertEquals(View.GONE, row.pageCounter.getVisibility());
        viewer.listView.scrollToPosition(3);
        assertEquals("2012 Honda Civic - $7900", loaded(viewer, 3).titleText.getText().toString());

        // Back finishes with RESULT_OK and reports the id of the row last scrolled to (70003 at
        // position 3), not the id the viewer opened at.
        viewer.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        assertEquals("70003", shadowOf(viewer).getResultIntent().getStringExtra("listingId"));
    }

    /** The value of the details row named key (the rows the viewer adds to a container). */
    static TextView detail(RelativeLayout container, String key) {
        // The container's first child holds one RelativeLayout per row. Child 0 of a row is the
        // key label, and child 1 wraps the value TextView. When no key matches, the method returns
        // null, and the caller's getText then fails with a NullPointerException.
        RelativeLayout rows = (RelativeLayout) container.getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            RelativeLayout row = (RelativeLayout) rows.getChildAt(i);
            if (((TextView) row.getChildAt(0)).getText().toString().equals(key))
                return (TextView) ((RelativeLayout) row.getChildAt(1)).getChildAt(0);
        }
        return null;
    }

    static AlertDialog dialog() {
        // Idling lets a dialog that a click posted get shown before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void choose(int item) {
        // The item index is used as both position and id to pick that entry in the dialog's list.
        // The idle that follows runs the chosen action.
        dialog().getListView().performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the account fields directly and makes no server call. The session key is derived from
     * the id, and subscription goes into subscriptionStatus, which the contact test varies.
     */
    static void signIn(String userId, int subscription) {
        AppUtils.account.userId = userId;
        AppUtils.account.fullName = userId.equals("1001") ? "Maria Lopez" : "Tom Baker";
        AppUtils.account.sessionKey = "key" + userId;
        AppUtils.account.subscriptionStatus = subscription;
        AppUtils.account.level = 1;
    }

    static Intent started(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity consumes the intent it returns. Each call yields the next started
        // activity, or null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    static List<String> localBroadcasts(String... actions) {
        List<String> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // The list returned is the one this receiver appends to. Callers clear it after setup
        // broadcasts and read it after they act.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, filter);
        return received;
    }

    @Test
    public void photosPageAndOpenTheGallery() {
        CProListingDisplay viewer = open(0, "80001");
        CProListingDisplay.ListingHolder row = loaded(viewer, 0);
        // "1/3" is the 1-based page over the listing's three photos.
        assertEquals("1/3", row.pageCounter.getText().toString());
        int first = row.photoLayoutManager.findFirstVisibleItemPosition();
        // Waits until the first visible photo holds a decoded bitmap, not just a placeholder
        // drawable.
        waitFor(() -> {
            CProListingDisplay.PhotoHolder photo = (CProListingDisplay.PhotoHolder) holder(viewer, 0).photoList.findViewHolderForAdapterPosition(first);
            return photo != null && photo.photoView.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.photoView.getDrawable()).getBitmap() != null;
        });
        // first % 3 maps the adapter position to one of the three photos; position 0 gives index
        // 0. The key joins listing id, host, that index and 0. A width of at least 10 proves the
        // cached bitmap is real.
        assertTrue(viewer.thumbnailCache.get("80001::localhost::" + (first % 3) + "::0").get(first % 3).getWidth() >= 10);

        long now = SystemClock.uptimeMillis();
        // Touch down leaves the imageLoader running, and touch up pauses it, as the two asserts
        // check.
        row.photoList.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(false, viewer.imageLoader.paused);
        row.photoList.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(true, viewer.imageLoader.paused);

        // The click opens PhotoGallery with the three full URLs joined by "-:-" and starting_photo
        // 0, the clicked photo.
        row.photoList.findViewHolderForAdapterPosition(first).itemView.performClick();
        Intent gallery = started(viewer);
        assertEquals(PhotoGallery.class.getName(), gallery.getComponent().getClassName());
        assertEquals("http://localhost/ph/80001/1f-:-http://localhost/ph/80001/2f-:-http://localhost/ph/80001/3f", gallery.getStringExtra("url_list"));
        assertEquals(0, gallery.getIntExtra("starting_photo", -1));

        // The gallery is built from the same intent but starts at photo 2, so its 1-based counter
        // reads "3/3".
        PhotoGallery shown = Robolectric.buildActivity(PhotoGallery.class, gallery.putExtra("starting_photo", 2)).setup().get();
        assertEquals("3/3", ((TextView) shown.findViewById(ViewIds.galleryCounter)).getText().toString());
        waitFor(() -> {
            // Layout is requested on every poll so the pager can place page 2 once its image has
            // arrived.
            shown.findViewById(ViewIds.galleryPhotos).requestLayout();
            View page = shown.layoutManager.findViewByPosition(2);
            return page != null && ((ImageView) page.findViewById(ViewIds.photoImage)).getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) ((ImageView) page.findViewById(ViewIds.photoImage)).getDrawable()).getBitmap() != null;
        });
        shown.layoutManager.findViewByPosition(2).findViewById(ViewIds.photoImage).performClick();
        Intent full = started(shown);
        assertEquals(FullSizePhotoView.class.getName(), full.getComponent().getClassName());
        FullSizePhotoView photo = Robolectric.buildActivity(FullSizePhotoView.class, full).setup().get();
        // The full-size view shows the photo at its intrinsic width of 64 pixels.
        assertEquals(64, ((ImageView) photo.findViewById(ViewIds.full_photo_image)).getDrawable().getIntrinsicWidth());
        photo.findViewById(ViewIds.full_photo_save).performClick();
        // Saving writes exactly one .jpg into the photo directory.
        assertEquals(1, AppUtils.getPhotoDirectory(photo).listFiles((dir, name) -> name.endsWith(".jpg")).length);
    }

    @Test
    public void detailRowsCallTextAndMap() {
        CProListingDisplay viewer = open(0, "80001", "80002");
        CProListingDisplay.ListingHolder row = loaded(viewer, 0);
        // The mileage value gets a thousands separator ("1,200") in the details row and a unit in
        // milesText.
        assertEquals("1,200", detail(row.detailContainer, "mileage").getText().toString());
        assertEquals("1,200 miles", row.milesText.getText().toString());
        TextView phone = detail(row.detailContainer, "phone");
        // Non-digits are stripped so the check does not depend on how the number is formatted.
        assertTrue(phone.getText().toString().replaceAll("[^0-9]", "").equals("5125550142"));

        phone.performClick();
        // Item 0 of the phone dialog dials. Item 1 texts the number with a body that holds the
        // title and the listing URL.
        choose(0);
        Intent call = started(viewer);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertTrue(call.getData().toString().replaceAll("[^0-9]", "").equals("5125550142"));
        phone.performClick();
        choose(1);
        Intent text = started(viewer);
        assertEquals("5125550142", text.getStringExtra("address").replaceAll("[^0-9]", ""));
        assertTrue(text.getStringExtra("sms_body").contains("Re: Vintage road bike\nhttps://localhost/l/80001/"));

        detail(row.detailContainer, "location").performClick();
        Intent map = started(viewer);
        assertEquals(ShowSelectedOnMap.class.getName(), map.getComponent().getClassName());
        // mapLocation has the form "@lat,lng". substring(1) drops the "@", and the latitude must
        // lie within 0.03 of 30.2672.
        String[] at = AppUtils.mapLocation.substring(1).split(",");
        assertTrue(AppUtils.mapLocation.startsWith("@") && Math.abs(Double.parseDouble(at[0]) - 30.2672) < 0.03);
        assertEquals("Vintage road bike", AppUtils.mapTitle);

        // The second listing carries bedroom and bathroom rows instead of mileage.
        viewer.listView.scrollToPosition(1);
        row = loaded(viewer, 1);
        assertEquals("2", detail(row.detailContainer, "bedrooms").getText().toString());
        assertEquals("1", detail(row.detailContainer, "bathrooms").getText().toString());
    }

    @Test
    public void posterBlockOpensListingsReviewsAndQuestions() {
        CProListingDisplay viewer = open(0, "80001");
        CProListingDisplay.ListingHolder row = loaded(viewer, 0);
        assertEquals("12 followers    1 following", row.followCounts.getText().toString());
        assertEquals("4 reviews", row.reviewCount.getText().toString());
        int[] stars = new int[5];
        // getCreatedFromResId reports which drawable each of the five star slots was inflated
        // from: four full stars and one half star.
        for (int i = 0; i < 5; i++)
            stars[i] = shadowOf(((ImageView) row.starContainer.getChildAt(i)).getDrawable()).getCreatedFromResId();
        assertTrue(Arrays.equals(new int[] {Drawables.starFull, Drawables.starFull, Drawables.starFull, Drawables.starFull, Drawables.starHalf}, stars));
        // The test waits for the poster thumbnail bitmap so the clicks below act on a fully bound
        // block.
        waitFor(() -> holder(viewer, 0).thumbLeft.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) holder(viewer, 0).thumbLeft.getDrawable()).getBitmap() != null);

        row.posterPhotoButton.performClick();
        Intent stories = started(viewer);
        // The poster id travels as an int extra here but as a String poster_id to the reviews
        // screen.
        assertEquals(1001, stories.getIntExtra("user_id", 0));
        assertEquals("Maria", stories.getStringExtra("first_name"));
        UsersStoriesAndListings listingsScreen = Robolectric.buildActivity(UsersStoriesAndListings.class, stories).setup().get();
        LinearLayout list = (LinearLayout) listingsScreen.findViewById(ViewIds.screenList);
        // The listings screen fills screenList asynchronously; five children mark it as done.
        waitFor(() -> list.getChildCount() == 5);
        assertEquals("Vintage road bike  $240", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("Maria's listings", ((TextView) listingsScreen.findViewById(ViewIds.screenTitle)).getText().toString());

        row.reviewsButton.performClick();
        Intent reviews = started(viewer);
        assertEquals("1001", reviews.getStringExtra("poster_id"));
        Activity reviewsScreen = Robolectric.buildActivity(Reviews_cPro.class, reviews).setup().get();
        assertEquals("Reviews of Maria", ((TextView) reviewsScreen.findViewById(ViewIds.screenTitle)).getText().toString());

        row.questionsButton.performClick();
        Intent questions = started(viewer);
        assertEquals("https://localhost/l/80001/", questions.getStringExtra("listing_url"));
        Activity questionsScreen = Robolectric.buildActivity(Questions_cPro.class, questions).setup().get();
        assertTrue(((TextView) questionsScreen.findViewById(ViewIds.screenBody)).getText().toString().startsWith("Vintage road bike\n"));
    }

    @Test
    public void postersOtherListingsAndRecentlyBrowsedOpenInTheViewer() {
        // Loading 80003 in a first viewer records it as recently browsed, which the second viewer
        // then offers in otherList.
        loaded(open(0, "80003"), 0);
        CProListingDisplay viewer = open(0, "80001");
        // The poster's other listings arrive separately, so the test waits for the container to
        // show and for four items in similarList.
        waitFor(() -> holder(viewer, 0) != null && holder(viewer, 0).similarContainer.getVisibility() == View.VISIBLE
                && holder(viewer, 0).similarList.getAdapter().getItemCount() == 4);
        CProListingDisplay.ListingHolder row = holder(viewer, 0);
        assertEquals("Maria's other listings:", row.listingsHeader.getText().toString());
        CProListingDisplay.NestedListingHolder similar = (CProListingDisplay.NestedListingHolder) row.similarList.findViewHolderForAdapterPosition(0);
        assertEquals("Sunny 2 bedroom apartment", similar.titleView.getText().toString());
        assertEquals("$1450", similar.priceView.getText().toString());
        // listingIds becomes the current id followed by the poster's four other listings (1 + 4 =
        // 5). The new viewer starts at index 1, the clicked apartment 80002.
        similar.itemView.performClick();
        assertEquals(5, AppUtils.listingIds.size());
        assertEquals(Arrays.asList("80001", "80002"), AppUtils.listingIds.subList(0, 2));
        assertEquals(1, shadowOf(viewer).getNextStartedActivityForResult().intent.getIntExtra("iListing", -1));

        assertEquals(View.VISIBLE, row.otherContainer.getVisibility());
        CProListingDisplay.NestedListingHolder browsed = (CProListingDisplay.NestedListingHolder) row.otherList.findViewHolderForAdapterPosition(0);
        assertEquals("Oak desk & chair", browsed.titleView.getText().toString());
        assertEquals("$90", browsed.priceView.getText().toString());
        // A browsed listing instead yields just [current, browsed]. It is opened with request code
        // 9011 at index 1.
        row.otherList.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("80001", "80003"), AppUtils.listingIds);
        org.robolectric.shadows.ShadowActivity.IntentForResult recent = shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(9011, recent.requestCode);
        assertEquals(1, recent.intent.getIntExtra("iListing", -1));
    }

    @Test
    public void aRowBoundWhileThePostersListingsLoadShowsThemOnceTheyCome() {
        // Putting the latch under /a/ot.x holds that request until countDown. The row can then be
        // rebound while loadingInterested is still true.
        java.util.concurrent.CountDownLatch slowServer = new java.util.concurrent.CountDownLatch(1);
        stubserver.StubServer.held.put("/a/ot.x", slowServer);
        CProListingDisplay viewer;
        try {
            viewer = open(0, "80001");
            waitFor(() -> viewer.loadingInterested);
            // A rebind during loading must not show the similar container early.
            viewer.listView.getAdapter().notifyDataSetChanged();
            assertTrue(holder(viewer, 0).similarContainer.getVisibility() != View.VISIBLE);
        } finally {
            stubserver.StubServer.held.remove("/a/ot.x");
            slowServer.countDown();
        }
        // After the release, the container appears with four items without any further rebind by
        // the test.
        waitFor(() -> holder(viewer, 0).similarContainer.getVisibility() == View.VISIBLE
                && holder(viewer, 0).similarList.getAdapter().getItemCount() == 4);
    }

    /** Answers the sign-in screen that requireSignIn opened, as a sign-in of userId does. */
    static void signInFromPrompt(CProListingDisplay viewer, String userId, int expectedCode) {
        // Checks that requireSignIn opened the sign-in screen with request 9022 and the expected
        // success code. It signs in, returns RESULT_OK with return_code as a String, and confirms
        // the dialog that follows.
        IntentForResult prompt = shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(9022, prompt.requestCode);
        assertEquals(expectedCode, prompt.intent.getIntExtra("success_return_code", 0));
        signIn(userId, 0);
        shadowOf(viewer).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent().putExtra("return_code", "" + expectedCode));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void favouriteAfterSignInGoesToThePendingUpdates() {
        List<String> received = localBroadcasts("SyncFavorites");
        CProListingDisplay viewer = open(0, "80001");
        CProListingDisplay.ListingHolder row = loaded(viewer, 0);
        received.clear();
        // Signed out, the click queues nothing and only opens the sign-in prompt. The favourite is
        // applied once the sign-in result is confirmed.
        row.favoriteButton.performClick();
        assertTrue(AppUtils.pendingFavoriteUpdates.isEmpty());
        signInFromPrompt(viewer, "1002", 1708);
        // The pending update is an "UPDATE:" record of the favourite fields. It is also persisted
        // in the favorite_updates pref as an id-tab-record line.
        assertTrue(AppUtils.pendingFavoriteUpdates.get("80001").startsWith("UPDATE:id:80001=_#"));
        assertTrue(AppUtils.isFavorite("80001"));
        // Exactly one SyncFavorites broadcast arrives, since the ones sent while opening were
        // cleared first.
        assertEquals(Arrays.asList("SyncFavorites"), received);
        // 0xffff0000 is opaque red, the favourited state of the button.
        assertEquals(0xffff0000, row.favoriteButton.getCurrentTextColor());
        assertEquals(View.VISIBLE, row.favoriteRow.getVisibility());
        assertTrue(SearchStore.prefs(viewer).getString("favorite_updates", "").startsWith("80001\tUPDATE:"));
    }

    @Test
    public void storedFavouriteShowsItsNoteAndUnfavouritesAfterSignIn() {
        // A stored favourite is a record of "key:value=_#" fields whose note value is encoded with
        // AppUtils.encodeField.
        AppUtils.favorites.put("80002", "id:80002=_#nt:" + AppUtils.encodeField("bring cash") + "=_#");
        CProListingDisplay viewer = open(0, "80002");
        CProListingDisplay.ListingHolder row = loaded(viewer, 0);
        assertEquals(View.VISIBLE, row.favoriteRow.getVisibility());
        assertEquals("bring cash", row.noteInput.getText().toString());
        assertEquals(View.VISIBLE, row.filledNoteView.getVisibility());

        row.favoriteButton.performClick();
        signInFromPrompt(viewer, "1002", 1708);
        // Unfavouriting queues "DELETE:" plus the id, drops the favourite and hides favoriteRow.
        assertEquals("DELETE:80002", AppUtils.pendingFavoriteUpdates.get("80002"));
        assertTrue(!AppUtils.isFavorite("80002"));
        assertEquals(View.GONE, row.favoriteRow.getVisibility());
    }

    @Test
    public void shareReportOnceAndFlagAProfile() {
        CProListingDisplay viewer = open(0, "80003", "dt_1002");
        CProListingDisplay.ListingHolder row = loaded(viewer, 0);
        // Registers a package-manager activity that answers ACTION_CHOOSER, so the share chooser
        // intent resolves.
        android.content.ComponentName chooser = new android.content.ComponentName("android", "ChooserActivity");
        shadowOf(viewer.getPackageManager()).addActivityIfNotPresent(chooser);
        IntentFilter chooses = new IntentFilter(Intent.ACTION_CHOOSER);
        chooses.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(viewer.getPackageManager()).addIntentFilterForActivity(chooser, chooses);
        row.shareButton.performClick();
        Intent share = started(viewer);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The shared text is wrapped in EXTRA_INTENT and ends with the listing URL.
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).endsWith("\nposted on cPro\n\nhttps://localhost/l/80003/"));

        // ListingEndpoints.reports is shared across tests, so only growth from this count is
        // checked.
        int before = ListingEndpoints.reports.size();
        row.reportButton.performClick();
        // Item 1 sends report "80003:2:". The second attempt, with item 0, only shows the thanks
        // alert again and adds no report.
        choose(1);
        waitFor(() -> viewer.getSupportFragmentManager().findFragmentByTag("alert:0") != null);
        assertEquals(before + 1, ListingEndpoints.reports.size());
        assertEquals("80003:2:", ListingEndpoints.reports.get(before));
        row.reportButton.performClick();
        choose(0);
        assertEquals("Thanks for reporting this listing!", viewer.getSupportFragmentManager().findFragmentByTag("alert:0").getArguments().getString("alert-title"));
        assertEquals(before + 1, ListingEndpoints.reports.size());

        // Position 1 is the profile dt_1002. Reporting it asks for confirmation, and the positive
        // button flags "dt_1002:".
        viewer.listView.scrollToPosition(1);
        row = loaded(viewer, 1);
        row.reportButton.performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> ListingEndpoints.flags.contains("dt_1002:"));
    }

    @Test
    public void contactNeedsSignInAndASubscription() {
        CProListingDisplay viewer = open(0, "80001");
        CProListingDisplay.ListingHolder row = loaded(viewer, 0);
        // Each contact attempt fails a different check in turn. Signed out, it opens sign-in with
        // success code 1714.
        row.contactButton.performClick();
        assertEquals(1714, started(viewer).getIntExtra("success_return_code", 0));

        signIn("1002", 1);
        // Signed in at level 0, the attempt asks for validation of type 4 instead.
        AppUtils.account.level = 0;
        row.contactButton.performClick();
        Intent validation = started(viewer);
        assertEquals(4, validation.getIntExtra("type", 0));
        assertEquals(1715, validation.getIntExtra("success_return_code", 0));

        // Without a subscription, a subscription fragment is shown and no activity starts.
        signIn("1002", 0);
        row.contactButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(viewer.getSupportFragmentManager().findFragmentByTag("subscription:1703") != null);
        assertEquals(null, shadowOf(viewer).getNextStartedActivity());

        // The poster's own account gets a refusal dialog.
        signIn("1001", 1);
        row.contactButton.performClick();
        assertEquals("Sorry. You can't contact yourself...", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());

        signIn("1002", 1);
        row.contactButton.performClick();
        IntentForResult contact = shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(9043, contact.requestCode);
        assertEquals("talmelia.pro.library.ContactUser", contact.intent.getComponent().getClassName());
        assertEquals(1001, contact.intent.getIntExtra("user_id", 0));
        assertEquals("Maria", contact.intent.getStringExtra("first_name"));
        assertEquals("80001", contact.intent.getStringExtra("posting_id"));
        // cat_subcat comes from the listing, not from the empty extra the viewer was opened with.
        assertEquals("sss::bia", contact.intent.getStringExtra("cat_subcat"));
        assertEquals("4", contact.intent.getStringExtra("message_type"));
    }

    @Test
    public void mapPreviewMarksTheListingAndOpensTheFullMap() {
        CProListingDisplay viewer = open(0, "80001");
        CProListingDisplay.ListingHolder row = loaded(viewer, 0);
        // mapReady must be true before the marker is read; the second getMapAsync then returns the
        // same map after an idle.
        waitFor(() -> viewer.mapReady);
        GoogleMap[] map = new GoogleMap[1];
        row.mapView.getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, map[0].getMarkers().size());
        assertEquals("Vintage road bike", map[0].getMarkers().get(0).getTitle());
        assertEquals("Austin, TX", map[0].getMarkers().get(0).getSnippet());
        assertTrue(Math.abs(map[0].getMarkers().get(0).getPosition().longitude + 97.7431) < 0.03);
        // One marker with title, place and a longitude near -97.7431, and the camera at zoom 10.
        assertEquals(10f, map[0].getCameraPosition().zoom, 0f);

        row.mapButton.performClick();
        assertEquals(ShowSelectedOnMap.class.getName(), started(viewer).getComponent().getClassName());
        assertEquals("Vintage road bike", AppUtils.mapTitle);
    }

    @Test
    public void headerSearchRecentQueriesCategoriesAndNewPosting() {
        List<String> received = localBroadcasts("OpenNewPosting");
        CProListingDisplay viewer = open(0, "80001");
        CProListingDisplay.ListingHolder row = loaded(viewer, 0);
        viewer.searchBox.setText("lamp");
        // Enter on the search box starts the main screen with the typed query.
        viewer.searchBox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Intent search = started(viewer);
        assertEquals(MainScreen_Integrated.class.getName(), search.getComponent().getClassName());
        assertEquals("lamp", search.getStringExtra("query"));

        // A reuseQuery local broadcast starts a search with its own query.
        LocalBroadcastManager.getInstance(viewer).sendBroadcast(new Intent("reuseQuery").putExtra("query", "red bike"));
        assertEquals("red bike", started(viewer).getStringExtra("query"));

        // The category button hands the listing's category and subcategory codes to the main
        // screen and flags the request as coming from a listing.
        row.categoryButton.performClick();
        Intent category = started(viewer);
        assertEquals("1", category.getStringExtra("categoryChangeRequestFromListing"));
        assertEquals("sss", category.getStringExtra("cat_code"));
        assertEquals("bia", category.getStringExtra("sub_code"));
        assertTrue(category.getBooleanExtra("is_category", false));

        // New posting is a local broadcast, not an activity start.
        viewer.findViewById(ViewIds.newPostingButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("OpenNewPosting"), received);
        viewer.findViewById(ViewIds.clearSearchButton).performClick();
        assertEquals("", viewer.searchBox.getText().toString());
    }

    @Test
    public void searchAdLoadsNothingAndPremiumHasNone() {
        CProListingDisplay viewer = open(0, "80001");
        CProListingDisplay.ListingHolder row = loaded(viewer, 0);
        // The row gets a SearchAdView tagged adSenseAd. Here its load fails, leaving adFailed true
        // and adLoaded false.
        assertTrue(row.adContainer.findViewWithTag("adSenseAd") instanceof SearchAdView);
        waitFor(() -> row.adFailed);
        assertTrue(!row.adLoaded);

        // A premium user's rows get no ad view at all.
        AppUtils.isPremium = true;
        CProListingDisplay premium = open(0, "80002");
        assertEquals(null, loaded(premium, 0).adContainer.findViewWithTag("adSenseAd"));
    }

    @Test
    public void detailsParseExpiredProfilesMissingFieldsAndPageRequests() {
        // The ids are an expired listing, two profiles (dt_ ids), and two listings.
        CProListingDisplay viewer = open(0, "80004", "dt_1002", "dt_1001", "80003", "80002");
        CProListingDisplay.ListingHolder row = loaded(viewer, 0);
        // An expired listing shows expiredRow and hides its map.
        assertEquals(View.VISIBLE, row.expiredRow.getVisibility());
        assertEquals(View.GONE, row.mapContainer.getVisibility());

        viewer.listView.scrollToPosition(1);
        // Profiles fill detailsContainer, not detailContainer.
        row = loaded(viewer, 1);
        assertEquals("Easygoing and curious", row.titleText.getText().toString());
        assertEquals("Hiking on weekends, jazz at night.", row.descriptionText.getText().toString());
        // The pattern accepts any age from 30 to 39.
        assertTrue(row.nameAgeText.getText().toString().matches("Tom, 3[0-9]"));
        assertEquals("Carpenter", detail(row.detailsContainer, "occupation").getText().toString());
        assertEquals("jazz, classical", detail(row.detailsContainer, "music").getText().toString());
        assertEquals("single", detail(row.detailsContainer, "status").getText().toString());

        viewer.listView.scrollToPosition(2);
        row = loaded(viewer, 2);
        // A missing description binds as empty text.
        assertEquals("", row.descriptionText.getText().toString());

        viewer.listView.scrollToPosition(3);
        row = loaded(viewer, 3);
        assertEquals("Round Rock, TX", detail(row.detailContainer, "location").getText().toString());
        // Waits until the viewer has asked /a/ot.x for user 1002's listings.
        waitFor(() -> ListingEndpoints.submittedUrls.contains("https://localhost/a/ot.x?u=1002"));
    }
}
