package talmelia.pro.library;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import talmelia.pro.library.account.HttpHelper;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.AlertListener;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.HttpFetcher;
import talmelia.pro.library.commons.SearchStore;
import talmelia.pro.library.commons.StartSnapHelper;
import talmelia.pro.library.listing.Listing;
import talmelia.pro.library.map.ShowSelectedOnMap;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CProListingDisplay extends FragmentActivity implements View.OnClickListener, AlertListener {
    public com.google.android.gms.maps.model.BitmapDescriptor markerIcon;
    StartSnapHelper swipeHelper;
    RecyclerView listView;
    LinearLayoutManager layoutManager;
    c.b.a.e.b_2 imageLoader;
    ListingAdapter adapter;
    private ArrayList<Listing> listings = new ArrayList<>();
    boolean destroyed = false;
    boolean landscape = false;
    HashMap<String, Boolean> reportedKeys = new HashMap<>();
    boolean mapReady = false;
    String searchQuery = "";
    // written while a page of listings is parsed off the main thread, read as rows bind
    private Map<Integer, Map<String, String>> userProfiles = new ConcurrentHashMap<>();
    int followWidth = AppUtils.dpToPx(120.0F);
    Map<Integer, Integer> followerCounts = new ConcurrentHashMap<>();
    Map<Integer, Integer> followingCounts = new ConcurrentHashMap<>();
    Map<String, Boolean> loadedKeys = new ConcurrentHashMap<>();
    int[] loadedRange = {-1, -1};
    int[] visibleRange = {-1, -1};
    int preloadMargin = 10;
    int preloadThreshold = Math.max(2, preloadMargin / 2);
    boolean fetchBusy = false;
    boolean keyboardShown = false;
    boolean searchFocused = false;
    EditText searchBox = null;
    int selectedIndex = -1;
    int photoHeight = AppUtils.dpToPx(300.0F);
    int placeholderHeight = AppUtils.dpToPx(120.0F);
    String randomSuffix = "1234";
    boolean flinging = false;
    HashMap<Integer, Integer> scrollDeltas = new HashMap<>();
    boolean loadingInterested = false;
    ArrayList<Integer> pendingUserIds = new ArrayList<>();
    HashMap<Integer, ArrayList<String>> interestedListings = new HashMap<>();
    HashMap<String, ArrayList<String>> similarListings = new HashMap<>();
    String imageHost = "";
    HashMap<String, ArrayList<Listing>> otherListings = new HashMap<>();
    int pageSize = 10;
    Map<String, Boolean> expiredKeys = new ConcurrentHashMap<>();
    HashMap<Integer, Boolean> revealedPositions = new HashMap<>();
    boolean keyboardVisible = false;
    Map<Integer, String> reviewRatings = new ConcurrentHashMap<>();
    String lastListingId = "";
    String pendingUrl = "";
    int firstY = -1;
    int scrollY = 0;
    int lastAnnouncedPosition = -1;
    int activeImageTasks = 0;
    int maxImageTasks = 5;
    private int maxThumbnailEntries = 25;
    LinkedHashMap<String, ArrayList<Bitmap>> thumbnailCache = new LinkedHashMap<String, ArrayList<Bitmap>>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, ArrayList<Bitmap>> eldest) {
            boolean eldestEntryRemoved;
            if (size() > CProListingDisplay.this.maxThumbnailEntries) {
                eldestEntryRemoved = true;
            }
            else {
                eldestEntryRemoved = false;
            }
            if (eldestEntryRemoved) {
                String key = eldest.getKey();
                CProListingDisplay.this.imageStates.remove(key);
            }
            return eldestEntryRemoved;
        }
    };
    private int maxImageEntries = 100;
    LinkedHashMap<String, Bitmap> imageCache = new LinkedHashMap<String, Bitmap>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            boolean eldestEntryRemoved;
            if (size() > CProListingDisplay.this.maxImageEntries) {
                eldestEntryRemoved = true;
            }
            else {
                eldestEntryRemoved = false;
            }
            if (eldestEntryRemoved) {
                String key = eldest.getKey();
                CProListingDisplay.this.imageStates.remove(key);
            }
            return eldestEntryRemoved;
        }
    };
    int maxWidth = 0;
    int maxHeight = 0;
    float portraitRatio = 0.45F;
    float landscapeRatio = 0.5F;
    private PendingAction pendingAction = PendingAction.NONE;
    // image identifiers: "id::host::photoIndex::type"
    // (type 0: listing photo, 1: other listing, 2: poster photo, 3: listing picture, 4: similar listing)
    private Map<String, ImageState> imageStates = new ConcurrentHashMap<>();
    Handler imageHandler = null;
    Handler listingHandler = null;
    Handler interestedHandler = null;
    private HashMap<String, ImageState> pendingImageStates = new HashMap<>();
    int initialPosition = -1;
    Toast toast = null;
    private ArrayList<String> imageQueue = new ArrayList<>();
    private String categorySubcat = "";
    LinkedHashMap<String, String> questionnaireFields = new LinkedHashMap<>();

    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("interestedInListingsReady")) {
                if (layoutManager != null) {
                    int first = layoutManager.findFirstVisibleItemPosition();
                    int last = layoutManager.findLastVisibleItemPosition();
                    int listingCount = listings.size();

                    if (first >= 0 && last >= 0) {
                        for (int x = 0; x <= last - first; x++) {
                            int i = x + first;
                            if (i >= 0 && i < listingCount && listings.get(i) != null) {
                                Listing listing = listings.get(i);
                                loadOtherListings(i, (ListingHolder) listView.findViewHolderForAdapterPosition(i), listing.isDtPost, true);
                            }
                        }
                    }
                }
                return;
            }

            if (action.equals("reuseQuery")) {
                String query = intent.getStringExtra("query");

                if (searchBox != null) {
                    searchBox.setText(query);
                }

                openSearch();
            }
        }
    };

    // fetches listing details for the range around the visible listings
    Runnable listingPoller = new Runnable() {
        @Override
        public void run() {
            if (destroyed) {
                return;
            }

            if (!fetchBusy) {
                int first = visibleRange[0];
                int last = visibleRange[1];
                if (first > last) {
                    first = last;
                }

                boolean needsStart = first != -1 && (loadedRange[0] == -1 || first < loadedRange[0]);
                boolean needsEnd = last != -1 && (loadedRange[1] == -1 || last > loadedRange[1]);

                if (needsStart || needsEnd) {
                    int listingCount = listings.size();
                    final ArrayList<String> postingIds = new ArrayList<>();
                    final ArrayList<String> categories = new ArrayList<>();

                    for (int i = first; i <= last; i++) {
                        if (i >= 0 && i < listingCount) {
                            if (loadedRange[0] == -1 || i < loadedRange[0] || loadedRange[1] == -1 || i > loadedRange[1]) {
                                postingIds.add(listings.get(i).postingId);
                                categories.add(categoryFor(i));
                            }
                        }
                    }

                    loadedRange[0] = loadedRange[0] == -1 ? Math.max(0, visibleRange[0]) : Math.min(visibleRange[0], loadedRange[0]);
                    loadedRange[1] = Math.max(visibleRange[1], loadedRange[1]);

                    if (postingIds.size() > 0) {
                        fetchBusy = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new ParseListingsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                        StringUtils.join(postingIds, ":"), StringUtils.join(categories, ":"));
                            }
                        });
                    }
                }
            }

            int delay = fetchBusy ? 100 : 250;

            if (!destroyed) {
                listingHandler.postDelayed(CProListingDisplay.this.listingPoller, delay);
            }
        }
    };

    // fetches other listings of posters that are currently visible
    Runnable interestedPoller = new Runnable() {
        @Override
        public void run() {
            if (destroyed) {
                return;
            }

            if (!loadingInterested && pendingUserIds.size() > 0) {
                int userId = pendingUserIds.get(0);
                boolean visible;

                if (!interestedListings.containsKey(userId) && layoutManager != null) {
                    int first = layoutManager.findFirstVisibleItemPosition();
                    int last = layoutManager.findLastVisibleItemPosition();
                    int listingCount = listings.size();
                    visible = false;

                    for (int i = Math.max(first, 0); i <= last && i < listingCount; i++) {
                        Listing listing = listings.get(i);
                        if (listing != null && listing.userId.equals("" + userId)) {
                            visible = true;
                        }
                    }
                }
                else {
                    visible = false;
                }

                synchronized (pendingUserIds) {
                    pendingUserIds.remove(0);
                }

                if (visible) {
                    loadingInterested = true;
                    new FetchInterestedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userId);
                }
            }

            if (!destroyed) {
                interestedHandler.postDelayed(CProListingDisplay.this.interestedPoller, 1000L);
            }
        }
    };

    // starts queued image downloads, up to maxImageTasks at a time
    Runnable imageQueuePoller = new Runnable() {
        @Override
        public void run() {
            if (destroyed) {
                return;
            }

            while (activeImageTasks < maxImageTasks && imageQueue.size() > 0) {
                String identifier = imageQueue.get(0);
                if (!canDownload(identifier)) {
                    synchronized (imageQueue) {
                        imageQueue.remove(0);
                    }
                    continue;
                }

                activeImageTasks++;
                synchronized (imageStates) {
                    imageStates.put(identifier, ImageState.IMG_DOWNLOADING);
                }
                new ImageDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, identifier);
            }

            int delay = imageQueue.size() == 0 ? 250 : 100;

            if (!destroyed) {
                imageHandler.postDelayed(CProListingDisplay.this.imageQueuePoller, delay);
            }
        }
    };

    private void reportListing(int position) {
        if (position >= 0 && position < listings.size() && listings.get(position) != null) {
            Listing listing = listings.get(position);
            selectedIndex = position;

            if (!listing.isDtPost) {
                showAlert(11, "Report this listing if it is not following the cPro terms of use.",
                        "Spam (overposting)::Phishing (scam)::Inappropriate content", false, true);
            }
            else {
                showAlertDialog(12, "",
                        "Would you like to report this profile as violating cPro terms of use (scammers, inappropriate content, etc.)?",
                        "Report", "Cancel");
            }
        }
    }

    private void updateFavoriteButton(int position, ListingHolder holder) {
        if (position >= 0 && position < listings.size() && listings.get(position) != null) {
            Listing listing = listings.get(position);

            if (holder == null) {
                if (listView != null) {
                    holder = (ListingHolder) listView.findViewHolderForAdapterPosition(position);
                }
            }

            if (holder != null) {
                if (AppUtils.isFavorite(listing.postingId)) {
                    holder.favoriteButton.setTypeface(AppUtils.boldTypeface);
                    holder.favoriteButton.setTextColor(Color.parseColor("#ff0000"));
                }
                else {
                    holder.favoriteButton.setTypeface(AppUtils.regularTypeface);
                    holder.favoriteButton.setTextColor(Color.parseColor("#ffffff"));
                }
            }
        }
    }

    private void addDetailRows(int position, ListingHolder holder) {
        if (position >= listings.size() || holder == null || holder.detailContainer == null) {
            return;
        }

        Listing listing = listings.get(position);
        if (listing == null) {
            return;
        }

        holder.detailContainer.removeAllViews();

        RelativeLayout rows = new RelativeLayout(this);
        rows.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        holder.detailContainer.addView(rows);

        int detail_counter = -1;

        if (!listing.phoneNumber.equals("")) {
            String pretty_phone_number = PhoneNumberUtils.formatNumber(listing.phoneNumber, Locale.getDefault().getCountry());
            addDetailRow(rows, position, 0, "phone", pretty_phone_number + "=!=1");
            detail_counter = 0;
        }

        if (listing.bedrooms > 0) {
            detail_counter++;
            addDetailRow(rows, position, detail_counter, "bedrooms", listing.bedrooms + "=!=0");
        }

        if (listing.bathrooms > 0) {
            detail_counter++;
            addDetailRow(rows, position, detail_counter, "bathrooms", listing.bathrooms + "=!=0");
        }

        // mileage
        if (listing.extra != null && listing.extra.contains("xtra_miles")) {
            HashMap<String, String> data = AppUtils.parseExtras(listing.extra);
            int xtraMiles;

            if (data.containsKey("xtra_miles")) {
                try {
                    xtraMiles = Integer.parseInt(data.get("xtra_miles"));
                }
                catch (Exception e) {
                    xtraMiles = 0;
                }
            }
            else {
                xtraMiles = 0;
            }

            if (xtraMiles > 0) {
                String xtraMilesFormatted = String.format("%,d", xtraMiles);
                detail_counter++;
                addDetailRow(rows, position, detail_counter, "mileage", xtraMilesFormatted + "=!=0");
            }
        }

        if (!listing.location.equals("")) {
            addDetailRow(rows, position, detail_counter + 1, "location", listing.location + "=!=1");
        }
    }

    private void clearSearch() {
        if (searchBox != null) {
            searchBox.setText("");
        }
    }

    private void updateThumbnail(ListingHolder holder, Listing listing) {
        if ("".equals(listing.userId) || holder == null) {
            return;
        }

        if (listing.isDtPost) {
            holder.thumbLeft.setVisibility(View.GONE);
            holder.thumbContainer.getLayoutParams().width = 0;

            holder.thumbRight.setVisibility(View.GONE);
            RelativeLayout.LayoutParams photoRowParams = (RelativeLayout.LayoutParams) holder.photoRow.getLayoutParams();
            photoRowParams.height = 0;
            photoRowParams.topMargin = 0;
            photoRowParams.bottomMargin = 0;
            holder.photoRow.setLayoutParams(photoRowParams);
            return;
        }

        String photoKey = listing.userId + "::_none_::0::2";
        boolean showImage = false;
        boolean showPlaceholder = false;

        if (imageStates.containsKey(photoKey) && imageStates.get(photoKey) == ImageState.DOWNLOAD_COMPLETE) {
            synchronized (thumbnailCache) {
                if (thumbnailCache.containsKey(photoKey) && thumbnailCache.get(photoKey).size() > 0 && thumbnailCache.get(photoKey).get(0) != null) {
                    (!isUserProfile(listing) ? holder.thumbLeft : holder.thumbRight).setImageBitmap(thumbnailCache.get(photoKey).get(0));
                    showImage = true;
                }
                else {
                    showPlaceholder = true;
                }
            }

            if (showPlaceholder) {
                (!isUserProfile(listing) ? holder.thumbLeft : holder.thumbRight).setImageBitmap(null);
            }
        }

        if (!showImage && !showPlaceholder) {
            (!isUserProfile(listing) ? holder.thumbLeft : holder.thumbRight).setImageBitmap(null);
        }

        if (!isUserProfile(listing)) {
            holder.thumbLeft.setVisibility(showImage ? View.VISIBLE : View.GONE);
            holder.thumbContainer.getLayoutParams().width = showImage ? AppUtils.dpToPx(58.0F) : 0;
        }
        else {
            holder.thumbRight.setVisibility(showImage ? View.VISIBLE : View.GONE);
            RelativeLayout.LayoutParams photoRowParams = (RelativeLayout.LayoutParams) holder.photoRow.getLayoutParams();
            photoRowParams.height = showImage ? AppUtils.dpToPx(120.0F) : 0;
            photoRowParams.topMargin = showImage ? AppUtils.dpToPx(10.0F) : 0;
            photoRowParams.bottomMargin = showImage ? AppUtils.dpToPx(10.0F) : 0;
            holder.photoRow.setLayoutParams(photoRowParams);
        }
    }

    private void openCategory(int position, boolean is_category) {
        if (position < 0 || position >= listings.size() || listings.get(position) == null) {
            return;
        }

        Listing listing = listings.get(position);
        AppUtils.hideKeyboard(this);
        destroyed = true;

        Intent showCategoryIntent = new Intent(this, MainScreen_Integrated.class);
        showCategoryIntent.putExtra("categoryChangeRequestFromListing", "1");
        showCategoryIntent.putExtra("is_category", is_category);
        showCategoryIntent.putExtra("cat_code", listing.category);
        showCategoryIntent.putExtra("sub_code", listing.subcategory);
        showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(showCategoryIntent);
    }

    private String formatProfileField(String formats, String data) {
        if ("text".equals(formats)) {
            return data;
        }

        String stripped = StringUtils.strip(data, ":");

        if ("".equals(stripped)) {
            return "";
        }

        HashMap<String, String> formatMap = new HashMap<>();
        Pattern rx = Pattern.compile("^([^,]+?),(.+?)$", Pattern.DOTALL);
        String[] format_list = formats.split("::");
        for (String f : format_list) {
            Matcher m = rx.matcher(f);
            if (m.find()) {
                formatMap.put(m.group(1), m.group(2));
            }
        }

        ArrayList<String> dataList = new ArrayList<>();
        String[] datas = stripped.split(":");
        for (String d : datas) {
            if (formatMap.containsKey(d)) {
                dataList.add(formatMap.get(d));
            }
        }

        return StringUtils.join(dataList, ", ");
    }

    private void bindExpiredState(int position, ListingHolder holder) {
        if (position >= listings.size() || holder == null) {
            return;
        }

        Listing listing = listings.get(position);

        if (listing != null && expiredKeys.containsKey(listing.postingId)) {
            holder.mapContainer.setVisibility(View.GONE);
            holder.similarContainer.setVisibility(View.GONE);
            holder.otherContainer.setVisibility(View.GONE);
            holder.expiredRow.setVisibility(View.VISIBLE);

            holder.expiredLabel.setTypeface(AppUtils.boldTypeface);
            String lastNote = noteOf(position);
            holder.expiredNote.setText(lastNote);
            holder.expiredTitle.setText(listing.title);
            return;
        }

        holder.mapContainer.setVisibility(View.VISIBLE);
        holder.similarContainer.setVisibility(View.VISIBLE);
        holder.otherContainer.setVisibility(View.VISIBLE);
        holder.expiredRow.setVisibility(View.GONE);
    }

    private void finishWithResult() {
        destroyed = true;
        AppUtils.hideKeyboard(this);
        Intent resultIntent = new Intent();
        resultIntent.putExtra("listingId", lastListingId);
        setResult(RESULT_OK, resultIntent);

        finish();
    }

    private void updateDimensions() {
        int orientation = getResources().getConfiguration().orientation;
        boolean isLandscape = true;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            isLandscape = false;
        }
        landscape = isLandscape;

        maxWidth = !isLandscape ? (int) (portraitRatio * AppUtils.screenHeight) : AppUtils.screenWidth;
        maxHeight = !isLandscape ? AppUtils.screenWidth : (int) (landscapeRatio * AppUtils.screenHeight);
    }

    private void toggleSearchHistory(final boolean display) {
        if (display == keyboardShown) {
            keyboardShown = !display;

            findViewById(ViewIds.searchInput).setBackground(androidx.core.content.res.ResourcesCompat.getDrawable(getResources(),
                    display ? Drawables.searchBackgroundFocused : Drawables.searchBackground, null));

            if (!display) {
                findViewById(ViewIds.searchInput).clearFocus();
            }

            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RecentQueriesFragment searchHistoryFragment = (RecentQueriesFragment) getSupportFragmentManager().findFragmentByTag("searchHistoryFragmentTag");

                        if (searchHistoryFragment != null) {
                            getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).remove(searchHistoryFragment).commitAllowingStateLoss();
                            getSupportFragmentManager().executePendingTransactions();
                            findViewById(ViewIds.searchHistoryContainer).setVisibility(View.GONE);
                        }

                        if (display) {
                            RecentQueriesFragment historyFragment = new RecentQueriesFragment();
                            androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                            transaction.add(ViewIds.searchHistoryContainer, historyFragment, "searchHistoryFragmentTag").commitAllowingStateLoss();
                            getSupportFragmentManager().executePendingTransactions();

                            findViewById(ViewIds.searchHistoryContainer).setVisibility(View.VISIBLE);

                            historyFragment.refreshQueries();
                        }
                    }
                });
            }
            catch (Exception e) {

            }
        }
    }

    // joins neighbouring age ranges, e.g. "18-25, 25-30" becomes "18-30"
    private String mergeAgeRanges(String ages) {
        if (!ages.contains(", ")) {
            return ages;
        }

        String stripped = ages.replace("=!=0", "");
        ArrayList<String> parts = new ArrayList<>(Arrays.asList(stripped.split(", ")));
        for (int x = 0; x < parts.size() - 1; x++) {
            if (parts.get(x).contains("-60") && parts.get(x + 1).contains("over 60")) {
                parts.set(x, parts.get(x).replace("-60", "+"));
                parts.remove(x + 1);
                x--;
                continue;
            }

            String[] range1 = parts.get(x).split("-");
            String[] range2 = parts.get(x + 1).split("-");
            if (range1.length != 2 || range2.length != 2
                    || AppUtils.parseIntBounded(range1[1], 0, 0, Integer.MAX_VALUE) != AppUtils.parseIntBounded(range2[0], 1, 1, Integer.MAX_VALUE)) {
                continue;
            }

            parts.set(x, range1[0] + "-" + range2[1]);
            parts.remove(x + 1);
            x--;
        }

        String merged = StringUtils.join(parts, ", ");
        return (merged.equals("18+") ? "any" : merged) + "=!=0";
    }

    private void setLayoutVisible(RelativeLayout layout, boolean visible) {
        if (!visible) {
            layout.getLayoutParams().height = 0;
            layout.setVisibility(View.INVISIBLE);
        }
        else {
            ViewGroup.LayoutParams lp = layout.getLayoutParams();
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layout.setLayoutParams(lp);
            layout.setVisibility(View.VISIBLE);
        }
    }

    private void contactPoster(int position, Button anchor) {
        if (position < 0 || position >= listings.size()) {
            return;
        }

        AppUtils.hideKeyboard(this);
        if (!AppUtils.requireSignIn(this, 1714, 1715, "Please sign in to your cPro account to communicate with other cPro users.")) {
            return;
        }

        if (AppUtils.account.subscriptionStatus != 1) {
            AppUtils.showSubscriptionOffer(this, "Poster Contacts", 1703);
            return;
        }

        Listing l = listings.get(position);
        if (l == null || "".equals(l.userId) || "".equals(l.postingId)) {
            return;
        }

        if (l.userId.equals(AppUtils.account.userId)) {
            showAlert(1, "", "Sorry. You can't contact yourself...", true, false);
            return;
        }

        int userId = AppUtils.parseIntBounded(l.userId, -1, -1, Integer.MAX_VALUE);
        if (userId < 1) {
            return;
        }

        String catSubcatCode = !"".equals(categorySubcat) ? categorySubcat : l.category + "::" + l.subcategory;

        Intent contactUserIntent = new Intent(this, ContactUser.class);
        contactUserIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        contactUserIntent.putExtra("user_id", userId);
        contactUserIntent.putExtra("first_name", firstNameOf(l.fullName));
        contactUserIntent.putExtra("posting_id", l.postingId);
        contactUserIntent.putExtra("short_title", truncateTitle(l.title));
        contactUserIntent.putExtra("cat_subcat", catSubcatCode);
        contactUserIntent.putExtra("message_type", "4");

        startActivityForResult(contactUserIntent, 9043,
                androidx.core.app.ActivityOptionsCompat.makeSceneTransitionAnimation(this, anchor, "storyReplyTransition").toBundle());
    }

    private void showKeyboard(EditText searchText) {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
    }

    private String buildSyncPayload(int position) {
        if (position < 0 || position >= listings.size() || listings.get(position) == null) {
            return "";
        }

        Listing l = listings.get(position);
        String photo = l.photoCount + ":" + l.photoHost;
        String subcatValue = !"".equals(categorySubcat) ? categorySubcat : l.category + "::" + l.subcategory;
        String title = truncateTitle(l.title);
        String note = currentNote(position);

        String jsonData = "id:" + l.postingId + "=_#";
        jsonData += "ts:" + (System.currentTimeMillis() / 1000L) + "=_#";
        jsonData += "ud:" + l.updatedTime + "=_#";
        jsonData += "ph:" + photo + "=_#";
        jsonData += "tt:" + AppUtils.encodeField(title) + "=_#";
        jsonData += "pr:" + l.price + "=_#";
        jsonData += "ct:" + subcatValue + "=_#";
        jsonData += "ch:0=_#";
        jsonData += "ss:1=_#";
        jsonData += "nt:" + AppUtils.encodeField(note) + "=_#";
        jsonData += "lt:" + l.latitude + "=_#";
        jsonData += "lg:" + l.longitude + "=_#";
        jsonData += "lc:" + AppUtils.encodeField(l.location) + "=_#";
        jsonData += "ci:1=_#";
        jsonData += "bd:" + l.bedrooms + "=_#";
        jsonData += "bt:" + l.bathrooms + "=_#";

        return jsonData;
    }

    private void openReviews(int position) {
        if (position < 0 || position >= listings.size() || listings.get(position) == null) {
            return;
        }

        Listing l = listings.get(position);

        int userId = AppUtils.parseIntBounded(l.userId, 0, 0, Integer.MAX_VALUE);
        Intent i = new Intent(this, Reviews_cPro.class);
        i.putExtra("posters_photo_url", buildPhotoUrl(l.userId, false));
        i.putExtra("posters_first_name", firstNameOf(l.fullName));
        i.putExtra("poster_id", userId >= 0 ? "" + userId : "");
        i.putExtra("center_id", 1);
        i.putExtra("posting_id", l.postingId);
        startActivity(i);
    }

    private void showAlertDialog(int reference, String title, String message, String yesButton, String noButton) {
        try {
            AlertDialogFragment.newAlertWithButtons(title, message, yesButton, noButton)
                    .show(getSupportFragmentManager().beginTransaction(), "alert:" + reference);
        }
        catch (Exception ex) {

        }
    }

    private void saveNote(int position, ListingHolder holder) {
        syncFavorite(false, position);

        AppUtils.resetInputFocus(this);
        revealedPositions.put(position, Boolean.FALSE);
        bindFavoriteState(position, null);
    }

    private void showAlert(int reference, String title, String message, boolean cancelable, boolean embedButtons) {
        DialogFragment d = AlertDialogFragment.newMessageAlert(title, message, cancelable, embedButtons);

        try {
            d.show(getSupportFragmentManager().beginTransaction(), "alert:" + reference);
        }
        catch (Exception ex) {

        }
    }

    private void clearFocusedFields() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstVisibleItemPosition();
            int last = layoutManager.findLastVisibleItemPosition();

            if (first >= 0 && last >= 0) {
                for (int i = first; i <= last; i++) {
                    ListingHolder holder = (ListingHolder) listView.findViewHolderForAdapterPosition(i);
                    if (holder != null && holder.noteInput.hasFocus()) {
                        saveNote(i, holder);
                    }
                }
            }
        }
    }

    private void showRatingStars(ListingHolder holder, double rating) {
        holder.starContainer.removeAllViews();

        int previousId = -1;
        for (int star = 0; star < 5; star++) {
            ImageView starView = new ImageView(this);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(AppUtils.dpToPx(16.0F), AppUtils.dpToPx(16.0F));
            if (previousId != -1) {
                lp.addRule(RelativeLayout.RIGHT_OF, previousId);
            }
            starView.setLayoutParams(lp);

            float starIndex = star;
            int drawableId;
            if (rating < 0.25F + starIndex) {
                drawableId = Drawables.starEmpty;
            }
            else if (rating < starIndex + 0.75F) {
                drawableId = Drawables.starHalf;
            }
            else {
                drawableId = Drawables.starFull;
            }

            starView.setImageDrawable(androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), drawableId, null));
            previousId = AppUtils.generateViewId();
            starView.setId(previousId);
            holder.starContainer.addView(starView);
        }
    }

    private void openSearch() {
        AppUtils.hideKeyboard(this);
        destroyed = true;

        Intent i = new Intent(this, MainScreen_Integrated.class);
        i.putExtra("query", searchBox.getText().toString());
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    private void handleDetailTap(String title, int position) {
        Listing l = listings.get(position);
        if (l == null) {
            return;
        }

        if (title.toLowerCase().startsWith("phone")) {
            String text = PhoneNumberUtils.formatNumber(l.phoneNumber, Locale.getDefault().getCountry());
            selectedIndex = position;
            showAlert(10, "", "Call   " + text + "::Text   " + text, false, true);
        }
        else if (title.toLowerCase().startsWith("location")) {
            showOnMap(position);
        }
    }

    // prefers a 10 digit number, then a 7 digit one
    private String extractPhoneNumber(String data) {
        String normalized = data.toLowerCase()
                .replace("zero", "0").replace("one", "1").replace("two", "2").replace("three", "3")
                .replace("four", "4").replace("five", "5").replace("six", "6").replace("seven", "7")
                .replace("eight", "8").replace("nine", "9");

        Matcher m = Pattern.compile("([0-9\\(\\) \\-\\.]+)").matcher(normalized);
        String tenDigitNumber = "";
        String sevenDigitNumber = "";

        while (m.find()) {
            String digits = m.group(1).replaceAll("[^0-9]", "");

            if (tenDigitNumber.equals("") && digits.length() == 10) {
                tenDigitNumber = digits;
            }
            else if (sevenDigitNumber.equals("") && digits.length() == 7) {
                sevenDigitNumber = digits;
            }
        }

        if (!tenDigitNumber.equals("")) {
            return tenDigitNumber;
        }

        if (!sevenDigitNumber.equals("")) {
            return sevenDigitNumber;
        }

        return "";
    }

    private void setPhotoState(NestedListingHolder holder, int photoState) {
        // photoState: 0 --> image, 1 --> placeholder text, 2 --> progress
        holder.thumbView.setVisibility(photoState == 0 ? View.VISIBLE : View.INVISIBLE);
        holder.countView.setVisibility(photoState == 1 ? View.VISIBLE : View.GONE);
        holder.loadingBar.setVisibility(photoState != 2 ? View.GONE : View.VISIBLE);
    }

    private void toggleFavorite(int position) {
        if (AppUtils.favoritesSyncing) {
            showAlert(1, "", "Syncing favorites with the server. Please try again in a few seconds...", true, false);
            return;
        }

        if (position < 0 || position >= listings.size() || listings.get(position) == null) {
            return;
        }

        if (!AppUtils.isFavorite(listings.get(position).postingId)) {
            syncFavorite(true, position);
        }
        else {
            removeFavorite(position);
        }
    }

    private void shareListing(int position) {
        if (position < 0 || position >= listings.size() || listings.get(position) == null) {
            return;
        }

        Listing l = listings.get(position);

        Intent sendIntent = androidx.core.app.ShareCompat.IntentBuilder.from(this)
                .setType("text/plain")
                .setText(l.title + "\nposted on cPro\n\n" + listingUrl(position))
                .setSubject("" + l.title)
                .setChooserTitle("" + l.title)
                .createChooserIntent();

        if (sendIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(sendIntent);
        }

        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", "12"));
    }

    private void showFavoriteBurst(int position) {
        if (position < 0 || position >= listings.size() || listings.get(position) == null) {
            return;
        }

        Button anchorButton = null;

        if (layoutManager != null) {
            int first = layoutManager.findFirstVisibleItemPosition();
            int last = layoutManager.findLastVisibleItemPosition();

            if (first >= 0 && last >= 0) {
                for (int x = 0; x <= last - first; x++) {
                    if (x + first == position) {
                        ListingHolder holder = (ListingHolder) listView.findViewHolderForAdapterPosition(position);
                        if (holder != null) {
                            anchorButton = holder.favoriteButton;
                        }
                    }
                }
            }
        }

        if (anchorButton == null) {
            return;
        }

        RelativeLayout parent = (RelativeLayout) findViewById(ViewIds.rootContainer);
        if (parent == null) {
            return;
        }

        int[] parentCoords = new int[2];
        parent.getLocationOnScreen(parentCoords);

        int[] fromCoords = new int[2];
        anchorButton.getLocationOnScreen(fromCoords);

        int startX = fromCoords[0] - parentCoords[0] + AppUtils.dpToPx(24.0F);
        int startY = fromCoords[1] - parentCoords[1] + AppUtils.dpToPx(24.0F);
        int starSize = AppUtils.dpToPx(12.0F);
        float max = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        Bitmap miniStar = BitmapFactory.decodeResource(getResources(), Drawables.starFull);

        for (int i = 0; i < 100; i++) {
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(starSize, starSize);
            ImageView burstStar = new ImageView(this);
            burstStar.setLayoutParams(lp);
            burstStar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            burstStar.setImageBitmap(miniStar);
            parent.addView(burstStar);

            double randomX = Math.random() * max;
            double half = max / 2.0F;
            double endY = (max * Math.random() - half) * 2.0;
            TranslateAnimation translateAnim = new TranslateAnimation(startX, (int) ((randomX - half) * 2.0), startY, (int) endY);
            long duration = 750;
            translateAnim.setDuration(duration);
            translateAnim.setFillAfter(true);
            translateAnim.setRepeatCount(0);

            RotateAnimation rotateAnim = new RotateAnimation(0.0F, 720.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
            rotateAnim.setDuration(duration);

            AnimationSet animationSet = new AnimationSet(true);
            animationSet.setAnimationListener(new BurstAnimationListener(parent, burstStar));
            animationSet.addAnimation(rotateAnim);
            animationSet.addAnimation(translateAnim);
            burstStar.startAnimation(animationSet);
        }
    }

    private void showOnMap(int position) {
        if (position < 0 || position >= listings.size() || listings.get(position) == null) {
            return;
        }

        Listing listing = listings.get(position);
        if ("".equals(listing.location)) {
            showAlert(7, "", "No posted location", true, false);
            return;
        }

        if (AppUtils.hasPlayServices(this)) {
            AppUtils.mapLocation = listing.location;
            if (Math.abs(listing.latitude) > 0.01 || Math.abs(listing.longitude) > 0.01) {
                double lat = listing.latitude;
                double lng = listing.longitude;
                // shift the shown position randomly
                double variance = (Math.random() * 0.3 + 0.2) * 0.05;
                double angle = Math.toRadians(Math.random() * 360.0);
                AppUtils.mapLocation = "@" + (lat + Math.cos(angle) * variance) + ","
                        + (lng + variance * Math.sin(angle));
            }

            AppUtils.mapTitle = listing.title;
            AppUtils.mapUrl = listing.listingUrl;

            Intent showOnMapIntent = new Intent(this, ShowSelectedOnMap.class);
            showOnMapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(showOnMapIntent);
        }
        else {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText("Please install Google Play Services to use Maps");
            toast.show();
        }
    }

    private String postFlag(String listingId) {
        HashMap<String, String> data = new HashMap<>();
        String url = "https://" + AppUtils.apiHost + "/dt/fl.x";
        data.put("u", AppUtils.account.userId);
        data.put("k", AppUtils.account.sessionKey);
        data.put("p", listingId);

        return HttpHelper.httpRequest("POST", url, data, false);
    }

    private String listingUrl(int position) {
        if (position >= 0 && position < listings.size() && listings.get(position) != null) {
            Listing listing = listings.get(position);
            if (listing.postingId.length() > 0) {
                return "https://" + AppUtils.serverHost + "/l/" + listing.postingId + "/";
            }
        }

        return "";
    }

    private String postReport(int type, String listingId) {
        HashMap<String, String> data = new HashMap<>();
        String url = "https://" + AppUtils.serverHost + "/l/fl.x";
        data.put("u", AppUtils.account.userId);
        data.put("k", AppUtils.account.sessionKey);
        data.put("p", listingId);
        data.put("t", "" + type);

        return HttpHelper.httpRequest("POST", url, data, false);
    }

    private String firstNameOf(String name) {
        String[] parts = name.split(" ");

        return org.apache.commons.lang3.text.WordUtils.capitalizeFully(parts.length > 0 && parts[0].length() > 0 ? parts[0] : "Anonymous");
    }

    private String noteOf(int position) {
        if (position >= listings.size()) {
            return "";
        }

        Listing listing = listings.get(position);
        if (listing == null) {
            return "";
        }

        if (AppUtils.isFavorite(listing.postingId)) {
            String updateData = AppUtils.favoriteData(listing.postingId);
            Matcher m = Pattern.compile("#nt:([^=]+?)=").matcher(updateData);
            if (m.find()) {
                return AppUtils.decodeField(m.group(1));
            }
        }

        return "";
    }

    private void openSimilarListing(int position, int type, int itemIndex) {
        if (itemIndex < 0 || itemIndex >= listings.size() || listings.get(itemIndex) == null) {
            return;
        }

        Listing l = listings.get(itemIndex);
        AppUtils.listingIds.clear();
        String postingId = "none";

        if (type == 1) {
            int userId = AppUtils.parseIntBounded(l.userId, 0, 0, Integer.MAX_VALUE);
            if (userId > 0 && interestedListings.containsKey(userId) && interestedListings.get(userId).size() > 0) {
                int len = interestedListings.get(userId).size();
                for (int y = 0; y < len; y++) {
                    String entryJson = buildListingJson(interestedListings.get(userId).get(y));
                    Listing similarListing = new Listing(entryJson);
                    AppUtils.listingIds.add(similarListing.postingId);
                }

                if (similarListings.containsKey(l.postingId) && position >= 0 && position < similarListings.get(l.postingId).size()) {
                    HashMap<String, String> item_data = AppUtils.parseJsonFields(similarListings.get(l.postingId).get(position));

                    if (item_data.containsKey("posting_id")) {
                        postingId = item_data.get("posting_id");
                    }
                }
            }
        }
        else if (type == 2) {
            for (Listing other : AppUtils.recentListings(AppUtils.browsedListingsData.split("#\\^\\$=-_").length)) {
                AppUtils.listingIds.add(other.postingId);
            }

            if (otherListings.containsKey(l.postingId) && position >= 0 && position < otherListings.get(l.postingId).size()) {
                postingId = otherListings.get(l.postingId).get(position).postingId;
            }
        }

        if (AppUtils.listingIds.size() == 0) {
            return;
        }

        int selected = 0;
        for (int x = 0; x < AppUtils.listingIds.size(); x++) {
            if (postingId.equals(AppUtils.listingIds.get(x))) {
                selected = x;
            }
        }

        Intent showListings = new Intent(this, CProListingDisplay.class);
        showListings.putExtra("iListing", selected);
        showListings.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivityForResult(showListings, 9011);
    }

    private String milesText(Listing listing) {
        if (listing == null) {
            return "";
        }

        if (listing.extra != null && listing.extra.contains("xtra_miles")) {
            HashMap<String, String> data = AppUtils.parseExtras(listing.extra);
            int xtraMiles;

            if (data.containsKey("xtra_miles")) {
                try {
                    xtraMiles = Integer.parseInt(data.get("xtra_miles"));
                }
                catch (Exception e) {
                    xtraMiles = 0;
                }
            }
            else {
                xtraMiles = 0;
            }

            if (xtraMiles > 0) {
                return String.format("%,d", xtraMiles) + " miles";
            }
        }

        return "";
    }

    private String currentNote(int position) {
        ListingHolder holder;
        if (listView != null) {
            holder = (ListingHolder) listView.findViewHolderForAdapterPosition(position);
        }
        else {
            holder = null;
        }

        return holder != null ? holder.noteInput.getText().toString() : noteOf(position);
    }

    private void loadPendingListings() {
        if (AppUtils.listingIds.size() == 0) {
            return;
        }

        listings.clear();

        int len = AppUtils.listingIds.size();

        for (int i = 0; i < len; i++) {
            String json = "\"posting_id\":\"" + AppUtils.listingIds.get(i) + "\"";
            listings.add(new Listing(json));

            listings.get(listings.size() - 1).hidden = false;

            if (listings.get(listings.size() - 1).isDtPost) {
                listings.get(listings.size() - 1).photoCount = 1;
            }
        }

        AppUtils.listingIds.clear();
    }

    private void openUserStories(int position, View anchorView) {
        if (position < 0 || position >= listings.size() || listings.get(position) == null) {
            return;
        }

        Listing l = listings.get(position);

        int userId = AppUtils.parseIntBounded(l.userId, 0, 0, Integer.MAX_VALUE);

        Intent contactUserIntent = new Intent(this, UsersStoriesAndListings.class);
        contactUserIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        contactUserIntent.putExtra("user_id", userId);
        contactUserIntent.putExtra("first_name", firstNameOf(l.fullName));

        startActivityForResult(contactUserIntent, 9040,
                androidx.core.app.ActivityOptionsCompat.makeSceneTransitionAnimation(this, anchorView, "userStoriesListingsTransition").toBundle());
    }

    private String truncateTitle(String title) {
        return title.length() > 37 ? title.substring(0, 37) + "..." : title;
    }

    private HashMap<String, String> parseKeyValues(String line) {
        HashMap<String, String> parsed = new HashMap<>();
        String[] pairs = line.replace("\"", "").split(", ");
        for (String pair : pairs) {
            String[] kv = pair.split(" : ");

            if (kv.length == 2) {
                parsed.put(kv[0], kv[1]);
            }
        }

        return parsed;
    }

    private void loadAd(int position, final ListingHolder holder) {
        if (position >= 0 && position < listings.size() && holder != null && holder.adContainer != null) {
            com.google.android.gms.ads.search.SearchAdView adView = new com.google.android.gms.ads.search.SearchAdView(this);
            adView.setAdSize(com.google.android.gms.ads.AdSize.SEARCH);
            adView.setTag("adSenseAd");
            adView.setAdUnitId(AppUtils.adUnitId);

            holder.adContainer.addView(adView);

            com.google.android.gms.ads.search.DynamicHeightSearchAdRequest.Builder adRequest = new com.google.android.gms.ads.search.DynamicHeightSearchAdRequest.Builder();
            adRequest.setQuery("".equals(searchQuery) ? "Cars & Trucks" : searchQuery);
            int adWidth = AppUtils.screenWidthDp - 8;
            adRequest.setNumber(1);
            adRequest.setCssWidth(adWidth);
            adRequest.setIsLocationEnabled(false);
            adRequest.setIsTitleBold(true);
            adRequest.setIsTitleUnderlined(false);
            adRequest.setIsSellerRatingsEnabled(false);
            adRequest.setIsClickToCallEnabled(false);
            adRequest.setFontSizeTitle(14);
            adRequest.setFontSizeDomainLink(12);
            adRequest.setChannel("YOUR_ADSENSE_CHANNEL_ID");
            adRequest.setColorTitleLink(String.format("#%06X", 0xffffff & androidx.core.content.ContextCompat.getColor(this, ColorIds.adTitle)));
            adRequest.setColorText("#888888");
            adRequest.setFontFamily("roboto");
            adRequest.setAdvancedOptionValue("csa_domainLinkAboveDescription", "false");
            adRequest.setAdvancedOptionValue("csa_lineHeightDescription", "14");
            adRequest.setAdvancedOptionValue("csa_lineHeightDomainLink", "12");
            adRequest.setAdvancedOptionValue("csa_lineHeightTitle", "12");
            adRequest.setAdvancedOptionValue("csa_lineHeightAnnotation", "10");
            adRequest.setAdvancedOptionValue("csa_fontSizeDescription", "14");
            adRequest.setAdvancedOptionValue("csa_fontSizeDomainLink", "12");
            adRequest.setAdvancedOptionValue("csa_fontSizeAnnotation", "10");
            adRequest.setAdvancedOptionValue("csa_fontSizeTitle", "14");
            adRequest.setAdvancedOptionValue("csa_clickToCall", "false");
            adRequest.setAdvancedOptionValue("csa_siteLinks", "false");
            adRequest.setAdvancedOptionValue("csa_sellerRatings", "false");
            adRequest.setAdvancedOptionValue("csa_location", "false");
            adRequest.setAdvancedOptionValue("csa_detailedAttribution", "false");
            adRequest.setAdvancedOptionValue("csa_longerHeadlines", "false");
            adRequest.setAdvancedOptionValue("csa_colorAnnotation", "#aaaaaa");
            adRequest.setAdvancedOptionValue("csa_colorBackground", "#f5f5ff");

            adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError error) {
                    super.onAdFailedToLoad(error);

                    if (destroyed) {
                        return;
                    }

                    holder.adFailed = true;
                    holder.adLoaded = false;
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();

                    if (destroyed) {
                        return;
                    }

                    holder.adFailed = false;
                    holder.adLoaded = true;
                    holder.adContainer.requestLayout();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }
            });

            adView.loadAd(adRequest.build());
        }
    }

    private boolean canDownload(String identifier) {
        return !imageStates.containsKey(identifier) || imageStates.get(identifier) != ImageState.DOWNLOAD_COMPLETE && imageStates.get(identifier) != ImageState.IMG_DOWNLOADING;
    }

    private boolean isUserProfile(Listing listing) {
        String subcat = !"".equals(categorySubcat) ? categorySubcat : listing.category + "::" + listing.subcategory;

        return !listing.isDtPost && subcat.startsWith("ppp");
    }

    private void openPhotoGallery(int position) {
        if (position < 0 || position >= listings.size() || listings.get(position) == null) {
            return;
        }

        Listing l = listings.get(position);
        ListingHolder holder = (ListingHolder) listView.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            return;
        }

        String identifier = l.postingId + "::_none_::0::3";
        synchronized (thumbnailCache) {
            if (imageStates.containsKey(identifier) && imageStates.get(identifier) == ImageState.DOWNLOAD_COMPLETE && thumbnailCache.containsKey(identifier)
                    && thumbnailCache.get(identifier).size() > 0 && thumbnailCache.get(identifier).get(0) != null) {
                String photoUrl = "http://" + AppUtils.photoHostFor(1) + "/lc/" + l.postingId + "/f.jpg";
                Intent i = new Intent(this, PhotoGallery.class);
                i.putExtra("url_list", photoUrl);
                i.putExtra("starting_photo", 0);
                startActivity(i, androidx.core.app.ActivityOptionsCompat.makeSceneTransitionAnimation(this, holder.profilePhoto, "photoGalleryTransition").toBundle());
            }
        }
    }

    private void applyServerResponse(String postingIds, String categories) {
        if ("".equals(postingIds)) {
            return;
        }

        HashMap<String, Boolean> profileIds = new HashMap<>();
        for (String id : postingIds.split(":")) {
            if (id.startsWith("dt_")) {
                profileIds.put(id.replace("dt_", ""), Boolean.TRUE);
            }
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("p_list", postingIds);
        params.put("c_list", categories);
        String response = HttpHelper.httpRequest("POST", "https://" + AppUtils.serverHost + "/l/txt.x", params, false);

        HashMap<String, String[]> listingData = new HashMap<>();
        HashMap<String, String> names = new HashMap<>();

        for (String line : StringUtils.split(response, "\n")) {
            if (line.startsWith("listing:")) {
                String[] fields = line.replaceFirst("^listing:", "").split("::");
                if (fields.length >= 12) {
                    String userId = fields[0];
                    listingData.put(fields[1],
                            new String[]{userId, AppUtils.decodeField(fields[2]),
                                    AppUtils.decodeField(fields[3]), AppUtils.decodeField(fields[4]), fields[5], fields[6],
                                    fields[7], fields[8], fields[9], fields[10], fields[11], fields.length >= 13 ? fields[12] : ""});
                }
            }
            else if (line.startsWith("followers:")) {
                String[] fields = line.replaceFirst("^followers:", "").split("::");
                int userId = AppUtils.parseIntBounded(fields[0], -1, -1, Integer.MAX_VALUE);
                if (fields.length >= 2 && userId > 0) {
                    int count = AppUtils.parseIntBounded(fields[1], -1, -1, Integer.MAX_VALUE);
                    if (count > 0) {
                        followerCounts.put(userId, count);
                    }
                }
            }
            else if (line.startsWith("following:")) {
                String[] fields = line.replaceFirst("^following:", "").split("::");
                int userId = AppUtils.parseIntBounded(fields[0], -1, -1, Integer.MAX_VALUE);
                if (fields.length >= 2 && userId > 0) {
                    int count = AppUtils.parseIntBounded(fields[1], -1, -1, Integer.MAX_VALUE);
                    if (count > 0) {
                        followingCounts.put(userId, count);
                    }
                }
            }
            else if (line.startsWith("dt_profile:")) {
                String[] fields = line.replaceFirst("^dt_profile:", "").split("__");
                if (fields.length > 0 && fields[0].startsWith("user_id=")) {
                    String profileId = fields[0].replace("user_id=", "");
                    int userId = AppUtils.parseIntBounded(profileId, -1, -1, Integer.MAX_VALUE);
                    if (userId > 0) {
                        if (!userProfiles.containsKey(userId)) {
                            userProfiles.put(userId, new ConcurrentHashMap<String, String>());
                        }

                        for (int f = 0; f < fields.length; f++) {
                            String[] pair = fields[f].split("=");
                            if (pair.length == 2 && !"".equals(pair[0]) && !"".equals(pair[1])) {
                                String key = pair[0];
                                String value = pair[1];
                                if ("gps_location".equals(key) || "des".equals(key) || "ter".equals(key) || "occ".equals(key)) {
                                    value = AppUtils.decodeField(value);
                                }
                                userProfiles.get(userId).put(key, value);
                            }
                        }

                        if (profileIds.containsKey(profileId)) {
                            listingData.put("dt_" + profileId,
                                    new String[]{profileId, userProfiles.get(userId).getOrDefault("des", ""), userProfiles.get(userId).getOrDefault("ter", ""), "", "",
                                            "", "ppp", "dtp", "", "", "", ""});
                        }
                    }
                }
            }
            else if (line.startsWith("name:")) {
                String[] fields = line.replaceFirst("^name:", "").split("::");
                int userId = AppUtils.parseIntBounded(fields[0], -1, -1, Integer.MAX_VALUE);
                if (fields.length >= 2 && userId > 0) {
                    names.put("dt_" + userId, fields[1]);
                }
            }
            else if (line.startsWith("reviews:")) {
                String[] fields = line.replaceFirst("^reviews:", "").split("::");
                int userId = AppUtils.parseIntBounded(fields[0], -1, -1, Integer.MAX_VALUE);
                if (fields.length >= 3 && userId > 0) {
                    int reviewCount = AppUtils.parseIntBounded(fields[1], -1, -1, Integer.MAX_VALUE);
                    double rating = AppUtils.parseDoubleBounded(fields[2], -1.0, -1.0, Double.MAX_VALUE);
                    if (reviewCount > 0 && rating >= 0.0) {
                        reviewRatings.put(userId, reviewCount + "::" + rating);
                    }
                }
            }
            else if (line.startsWith("expired:")) {
                String expiredId = line.replaceFirst("^expired:", "");
                expiredKeys.put(expiredId, Boolean.TRUE);
                loadedKeys.put(expiredId, Boolean.TRUE);
            }
            else if (line.startsWith("xhttp:")) {
                pendingUrl = AppUtils.decodeField(line.replaceFirst("^xhttp:", ""));
            }
        }

        int listingCount = listings.size();
        for (int i = 0; i < listingCount; i++) {
            Listing listing = listings.get(i);
            if (listing != null && listingData.containsKey(listing.postingId)) {
                String[] data = listingData.get(listing.postingId);
                if (data.length >= 12) {
                    String title = data[1];
                    String text = data[2];
                    listings.get(i).userId = data[0];
                    if (!"".equals(title)) {
                        listings.get(i).title = title;
                    }
                    listings.get(i).text = text;

                    if (!"".equals(data[3])) {
                        listings.get(i).fullName = data[3];
                    }
                    else if (names.containsKey(listing.postingId)) {
                        listings.get(i).fullName = AppUtils.decodeField(names.get(listing.postingId));
                    }

                    listings.get(i).bedrooms = AppUtils.parseIntBounded(data[4], 0, 0, 100);
                    listings.get(i).bathrooms = AppUtils.parseIntBounded(data[5], 0, 0, 100);
                    listings.get(i).category = data[6];
                    listings.get(i).subcategory = data[7];

                    String photoData = data[8];
                    String[] photoParts = photoData.split(":");
                    if (!"".equals(photoData) && photoParts.length == 2 && !"".equals(photoParts[0])) {
                        int photoCount = AppUtils.parseIntBounded(photoParts[0], 0, 0, Integer.MAX_VALUE);
                        String photoHost = photoParts[1];
                        if (photoCount > 0 && !"".equals(photoHost)) {
                            listings.get(i).photoCount = photoCount;
                            listings.get(i).photoHost = AppUtils.resolvePhotoHost(photoHost, imageHost);
                        }
                    }

                    String[] geo = data[9].split(",");
                    if (geo.length == 3) {
                        listings.get(i).latitude = AppUtils.parseDoubleBounded(geo[0], 0.0, -180.0, 180.0);
                        listings.get(i).longitude = AppUtils.parseDoubleBounded(geo[1], 0.0, -180.0, 180.0);
                        listings.get(i).location = AppUtils.decodeField(geo[2]);
                    }

                    String price = data[10];
                    if (!"".equals(price) && AppUtils.parseIntBounded(price, 0, 0, Integer.MAX_VALUE) > 0) {
                        listings.get(i).price = price;
                    }

                    listings.get(i).extra = data[11];
                    loadedKeys.put(listing.postingId, Boolean.TRUE);
                    listings.get(i).phoneNumber = extractPhoneNumber(text);
                }
            }
        }

        // fall back to the poster's profile location
        for (int i = 0; i < listingCount; i++) {
            Listing listing = listings.get(i);
            if (listing != null && Math.abs(listing.latitude) < 0.1 && Math.abs(listing.longitude) < 0.1) {
                int userId = AppUtils.parseIntBounded(listing.userId, -1, -1, Integer.MAX_VALUE);
                if (userId > 0 && userProfiles.containsKey(userId)) {
                    Map<String, String> profile = userProfiles.get(userId);
                    if (profile.containsKey("gps_location") && profile.containsKey("gps_latitude")
                            && profile.containsKey("gps_longitude")) {
                        String location = profile.get("gps_location");
                        double lat = AppUtils.parseDoubleBounded(profile.get("gps_latitude"), 0.0, -180.0, 180.0);
                        double lng = AppUtils.parseDoubleBounded(profile.get("gps_longitude"), 0.0, -180.0, 180.0);
                        if (!"".equals(location) && (Math.abs(lat) > 0.1 || Math.abs(lng) > 0.1)) {
                            listings.get(i).latitude = lat;
                            listings.get(i).longitude = lng;
                            listings.get(i).location = location;
                        }
                    }
                }
            }
        }

        listingData.clear();
    }

    private void onMapClick(int position) {
        showOnMap(position);
    }

    private void showSubcategoryTitle(String subcategory) {
        String title = AppUtils.subcategoryTitle(subcategory);

        ((TextView) findViewById(ViewIds.locationTitle)).setText(title);
    }

    private void markRevealed(int position) {
        revealedPositions.put(position, Boolean.TRUE);

        bindFavoriteState(position, null);
    }

    private String buildListingJson(String json) {
        HashMap<String, String> data = AppUtils.parseJsonFields(json);
        String itemJson = "";
        if (data.containsKey("short_title")) {
            itemJson = ",\"title\":\"" + data.get("short_title") + "\"";
        }
        if (data.containsKey("posting_id")) {
            itemJson = itemJson + ",\"posting_id\":\"" + data.get("posting_id") + "\"";
        }
        if (data.containsKey("updated")) {
            itemJson = itemJson + ",\"updated\":\"" + data.get("updated") + "\"";
        }
        if (data.containsKey("price")) {
            itemJson = itemJson + ",\"price\":\"" + data.get("price") + "\"";
        }

        return data.containsKey("center_id") ? itemJson + ",\"center_id\":\"" + data.get("center_id") + "\"" : itemJson;
    }

    private void openPhotoGalleryAt(int position, int index, int type) {
        if (position < 0 || position >= listings.size() || listings.get(position) == null) {
            return;
        }

        Listing l = listings.get(position);

        if (l.photoCount == 0) {
            return;
        }

        ListingHolder holder = (ListingHolder) listView.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            return;
        }

        ArrayList<String> photoUrls = new ArrayList<>();

        if (type == 0) {
            for (int i = 0; i < l.photoCount; i++) {
                photoUrls.add("http://" + l.photoHost + "/ph/" + l.postingId + "/" + (i + 1) + "f");
            }
        }
        else if (type == 1) {
            photoUrls.add(buildPhotoUrl(l.postingId.replace("dt_", ""), true));
        }

        String photoUrlList = StringUtils.join(photoUrls, "-:-");
        Intent i = new Intent(this, PhotoGallery.class);
        i.putExtra("url_list", photoUrlList);
        i.putExtra("starting_photo", index);
        startActivity(i, androidx.core.app.ActivityOptionsCompat.makeSceneTransitionAnimation(this, holder.photoList, "photoGalleryTransition").toBundle());
    }

    private void bindCustomFields(ListingHolder holder, int position, Listing listing, HashMap<String, String> data) {
        holder.detailsContainer.removeAllViews();

        RelativeLayout rows = new RelativeLayout(this);
        RelativeLayout.LayoutParams rowsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rows.setLayoutParams(rowsParams);

        holder.detailsContainer.addView(rows);

        int detail_counter;

        if (data.containsKey("des") && !listing.isDtPost) {
            detail_counter = 1001;
            addHeaderRow(rows, 1001, true, data.get("des"));
        }
        else {
            detail_counter = 1000;
        }

        if (data.containsKey("ter") && !listing.isDtPost) {
            detail_counter++;
            addHeaderRow(rows, detail_counter, false, data.get("ter"));
        }

        for (String field : questionnaireFields.keySet()) {
            String detailValue;
            String detailKey;

            if (field.equals("gdr")) {
                if (!data.containsKey("gender_self") || !data.containsKey("gender_other")) {
                    continue;
                }

                detail_counter++;
                detailValue = data.get("gender_self") + "4" + data.get("gender_other") + "=!=0";
                detailKey = "prefers";
            }
            else {
                if (!data.containsKey(field)) {
                    continue;
                }

                String[] format_data = questionnaireFields.get(field).split("_:_");
                if (format_data.length != 2) {
                    continue;
                }

                String datarow = formatProfileField(format_data[1], data.get(field));

                if ("".equals(datarow) || "n/a".equals(datarow)) {
                    continue;
                }

                detail_counter++;
                detailKey = format_data[0].toLowerCase();
                detailValue = datarow + "=!=0";
            }

            addDetailRow(rows, position, detail_counter, detailKey, detailValue);
        }

        if (detail_counter > 1000) {
            rows.setPadding(0, 0, 0, AppUtils.dpToPx(20.0F));
            rows.setLayoutParams(rowsParams);
        }
    }

    // bind elements to views
    private void bindListing(final int position, final ListingHolder holder) {
        if (position >= listings.size() || holder == null) {
            return;
        }

        Listing listing = listings.get(position);
        if (listing == null) {
            return;
        }

        holder.photoCount = listing.photoCount;
        holder.postingId = listing.postingId;
        holder.photoHostName = listing.photoHost;
        holder.boundPosition = position;

        if (holder.snapHelper != null) {
            holder.snapHelper.attachToRecyclerView(null);
        }

        // hide the overlay once details are loaded
        holder.hiddenOverlay.setVisibility(loadedKeys.containsKey(holder.postingId) && loadedKeys.get(holder.postingId) ? View.GONE : View.VISIBLE);

        bindExpiredState(position, holder);

        // photo list view
        if (holder.photoLayoutManager != null && holder.photoAdapter != null) {
            holder.photoAdapter.photoCount = listing.photoCount;
            holder.photoAdapter.storageServer = listing.photoHost;
        }
        else {
            holder.photoLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
            holder.photoList.setLayoutManager(holder.photoLayoutManager);

            holder.photoAdapter = new PhotoAdapter(position);
            holder.photoList.setAdapter(holder.photoAdapter);

            holder.photoList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        resumeLoading();
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        pauseLoading();
                    }

                    return false;
                }

                @Override
                public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
                }

                @Override
                public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
                }
            });
        }

        if (holder.snapHelper != null) {
            holder.snapHelper.attachToRecyclerView(null);
        }
        holder.snapHelper = new androidx.recyclerview.widget.PagerSnapHelper();
        holder.snapHelper.attachToRecyclerView(holder.photoList);

        if (holder.photoCount > 0) {
            holder.photoList.getLayoutParams().height = photoHeight;
            holder.noPhotosLabel.setVisibility(View.GONE);

            // start in the middle of the endless photo list, at the first photo
            int startPosition;
            for (startPosition = Integer.MAX_VALUE / 2; startPosition % listing.photoCount != 0; startPosition++) {
            }

            holder.photoList.scrollToPosition(startPosition);
            holder.photoAdapter.notifyDataSetChanged();
        }
        else {
            holder.photoList.getLayoutParams().height = placeholderHeight;
            holder.noPhotosLabel.setVisibility(View.VISIBLE);
        }

        holder.pageCounter.setVisibility(listing.photoCount > 0 ? View.VISIBLE : View.GONE);
        holder.pageCounter.setText("1/" + listing.photoCount);

        holder.categoryButton.setText(AppUtils.categoryName(listing.category).toLowerCase() + " >");
        holder.subcategoryButton.setText(" " + AppUtils.subcategoryName(listing.category, listing.subcategory).toLowerCase());

        String title = AppUtils.fromHtml(AppUtils.decodeEntities(listing.title)).toString();
        String subcat;
        if (!"".equals(categorySubcat)) {
            subcat = categorySubcat;
        }
        else {
            subcat = listing.category + "::" + listing.subcategory;
        }

        String displayTitle = (subcat.startsWith("sss") || subcat.startsWith("hhh")) && !subcat.endsWith("zip") ? title + " - $" + listing.price : title;
        holder.titleText.setText(displayTitle);

        String distance = milesText(listing);
        holder.milesText.setVisibility("".equals(distance) ? View.GONE : View.VISIBLE);
        holder.milesText.setText(distance);

        String text = AppUtils.decodeEntities(listing.text).replaceAll("^[\n]+|[\n]+$", "");
        holder.descriptionText.setText(AppUtils.fromHtml(text.replace("\n", "<br>")));

        if (expiredKeys.containsKey(listing.postingId) || !loadedKeys.containsKey(holder.postingId)) {
            return;
        }

        holder.contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                contactPoster(position, holder.contactButton);
            }
        });

        updateFavoriteButton(position, holder);
        addDetailRows(position, holder);
        bindPoster(position, holder);

        if (!holder.mapInitialized) {
            holder.mapInitialized = true;

            if (AppUtils.hasPlayServices(this)) {
                holder.mapView.getMapAsync(holder);
            }
        }

        // queue images of this and the next listing
        int listingCount = listings.size();
        synchronized (imageQueue) {
            for (int i = position; i <= position + 1 && i < listingCount; i++) {
                Listing l = listings.get(i);

                if (l != null) {
                    if (l.photoCount > 0 && !l.photoHost.equals("")) {
                        String identifier = l.postingId + "::" + l.photoHost + "::0::0";
                        if (canDownload(identifier)) {
                            if (i == position) {
                                imageQueue.add(0, identifier);
                            }
                            else {
                                int idx = Math.min(1, imageQueue.size());
                                imageQueue.add(idx, identifier);
                            }
                        }

                        if (l.photoCount > 1) {
                            String secondIdentifier = l.postingId + "::" + l.photoHost + "::1::0";
                            if (canDownload(secondIdentifier)) {
                                imageQueue.add(secondIdentifier);
                            }
                        }
                    }

                    if (!"".equals(l.userId)) {
                        String profilePhoto = l.userId + "::_none_::0::2";
                        if (canDownload(profilePhoto)) {
                            imageQueue.add(profilePhoto);
                        }
                    }
                }
            }
        }

        if (holder.otherAdapter == null) {
            holder.otherAdapter = new NestedListingAdapter(2, holder.boundPosition);
            holder.otherList.setAdapter(holder.otherAdapter);
        }

        bindSimilarListings(position, holder, false);
        loadOtherListings(position, holder, listing.isDtPost, false);
        holder.questionsButton.setVisibility(listing.isDtPost || isUserProfile(listing) ? View.GONE : View.VISIBLE);
        bindFavoriteState(position, holder);

        if (AppUtils.usesListingPhoto(subcat)) {
            bindProfilePhoto(position, holder);
        }
        else {
            holder.profilePhotoRow.setVisibility(View.GONE);
        }

        updateListingAd(position, holder);

        // remember the last visited listing
        SearchStore.saveLastListing(listing, this, true);
        lastListingId = listing.postingId;
    }

    private void bindPoster(int position, ListingHolder holder) {
        if (position >= listings.size() || holder == null || holder.detailContainer == null) {
            return;
        }

        Listing l = listings.get(position);
        if (l == null) {
            return;
        }

        holder.contactRow.setVisibility(!isUserProfile(l) && !l.isDtPost ? View.VISIBLE : View.GONE);
        holder.messageRow.setVisibility(!isUserProfile(l) && !l.isDtPost ? View.GONE : View.VISIBLE);

        if (!l.isDtPost && !isUserProfile(l)) {
            holder.separator.setVisibility(View.VISIBLE);
            holder.separator.getLayoutParams().width = followWidth;
        }
        else {
            holder.separator.setVisibility(View.GONE);
            holder.separator.getLayoutParams().width = 0;
        }

        holder.separator.setVisibility(!isUserProfile(l) ? View.VISIBLE : View.GONE);

        String fName = firstNameOf(l.fullName);
        holder.posterName.setText(fName);

        int userId = AppUtils.parseIntBounded(l.userId, 0, 0, Integer.MAX_VALUE);
        int followerCount;
        if (followerCounts.containsKey(userId) && followerCounts.get(userId) > 0) {
            followerCount = followerCounts.get(userId);
        }
        else {
            followerCount = 0;
        }
        int followingCount = followingCounts.containsKey(userId) && followingCounts.get(userId) > 0
                ? followingCounts.get(userId) : 0;

        String followerText = "" + followerCount + " follower" + (followerCount == 1 ? "" : "s")
                + "    " + followingCount + " following";
        holder.followCounts.setText(followerText);

        String[] ratingParts;
        int reviewTotal;
        double rating;
        if (reviewRatings.containsKey(userId) && (ratingParts = reviewRatings.get(userId).split("::")).length == 2) {
            reviewTotal = AppUtils.parseIntBounded(ratingParts[0], -1, -1, Integer.MAX_VALUE);
            double parsedRating = AppUtils.parseDoubleBounded(ratingParts[1], -1.0, -1.0, Double.MAX_VALUE);
            rating = 0.0;
            if (reviewTotal > 0 && !(parsedRating <= 0.0)) {
                rating = parsedRating;
            }
            else {
                reviewTotal = 0;
            }
        }
        else {
            rating = 0.0;
            reviewTotal = 0;
        }

        showRatingStars(holder, rating);
        holder.reviewCount.setText("" + reviewTotal + " review" + (reviewTotal != 1 ? "s" : ""));

        if (isUserProfile(l) || l.isDtPost) {
            HashMap<String, String> profile = new HashMap<>();
            if (userProfiles.containsKey(userId)) {
                profile.putAll(userProfiles.get(userId));
            }

            int age;
            if (profile.containsKey("birthday")) {
                age = AppUtils.ageFromBirthday(profile.get("birthday"));
            }
            else {
                age = 0;
            }

            if (age < 16) {
                age = AppUtils.parseIntBounded(l.price, 0, 0, 100);
            }

            String name = StringUtils.capitalize(fName.trim());
            holder.nameAgeText.setText(age > 15 ? name + ", " + age : name);
            holder.followText.setText(followerText);
            bindCustomFields(holder, position, l, profile);
        }

        updateThumbnail(holder, l);
    }

    private void bindNestedItem(int position, NestedListingHolder holder) {
        if (holder.listingType != 1 && holder.listingType != 2) {
            return;
        }

        Listing l;
        if (holder.listingIndex < listings.size()) {
            l = listings.get(holder.listingIndex);
        }
        else {
            l = null;
        }

        if (l == null) {
            return;
        }

        if (holder.listingType == 1) {
            HashMap<String, String> item_data = parseKeyValues(similarListings.get(l.postingId).get(position));

            holder.titleView.setText(item_data.containsKey("short_title") ? AppUtils.decodeField(item_data.get("short_title")) : "");

            int iPrice = AppUtils.parseIntBounded(item_data.containsKey("price") ? item_data.get("price") : "", 0, 0, Integer.MAX_VALUE);
            String categ = item_data.containsKey("categ") ? AppUtils.decodeField(item_data.get("categ")) : "";
            String priceText = iPrice > 0 ? (categ.startsWith("ppp") ? "" : "$") + iPrice : "";

            holder.priceView.setText(priceText);
            holder.priceView.setVisibility(iPrice == 0 ? View.INVISIBLE : View.VISIBLE);

            String identifier = item_data.get("posting_id") + "::" + imageHost + "::0::4";
            if (canDownload(identifier)) {
                synchronized (imageQueue) {
                    imageQueue.add(identifier);
                }
            }

            boolean showImage = false;
            boolean showPlaceholder = false;

            if (imageStates.containsKey(identifier) && imageStates.get(identifier) == ImageState.DOWNLOAD_COMPLETE) {
                synchronized (imageCache) {
                    if (imageCache.containsKey(identifier) && imageCache.get(identifier) != null) {
                        holder.thumbView.setImageBitmap(imageCache.get(identifier));
                        setPhotoState(holder, 0);
                        showImage = true;
                    }
                    else {
                        showPlaceholder = true;
                    }
                }

                if (showPlaceholder) {
                    holder.thumbView.setImageBitmap(null);
                    setPhotoState(holder, 1);
                }
            }

            if (!showImage && !showPlaceholder) {
                holder.thumbView.setImageBitmap(null);
                setPhotoState(holder, 2);
            }
        }

        if (holder.listingType == 2) {
            Listing item_listing = otherListings.get(l.postingId).get(position);
            holder.titleView.setText(AppUtils.decodeEntities(item_listing.title));
            String itemPrice = item_listing.price.trim();

            if (itemPrice.length() > 0) {
                String currency = "ppp".equals(item_listing.category) ? "" : "$";
                if (!"0".equals(itemPrice)) {
                    itemPrice = currency + itemPrice.substring(0, Math.min(25, itemPrice.length()));
                }
                else {
                    itemPrice = "";
                }
            }

            holder.priceView.setText(itemPrice);
            holder.priceView.setVisibility(!"".equals(itemPrice) ? View.VISIBLE : View.INVISIBLE);

            String identifier = item_listing.postingId + "::" + imageHost + "::0::1";
            if (canDownload(identifier)) {
                synchronized (imageQueue) {
                    imageQueue.add(identifier);
                }
            }

            boolean showImage = false;
            boolean showPlaceholder = false;

            if (imageStates.containsKey(identifier) && imageStates.get(identifier) == ImageState.DOWNLOAD_COMPLETE) {
                synchronized (imageCache) {
                    if (imageCache.containsKey(identifier) && imageCache.get(identifier) != null) {
                        holder.thumbView.setImageBitmap(imageCache.get(identifier));
                        setPhotoState(holder, 0);
                        showImage = true;
                    }
                    else {
                        showPlaceholder = true;
                    }
                }

                if (showPlaceholder) {
                    holder.thumbView.setImageBitmap(null);
                    setPhotoState(holder, 1);
                }
            }

            if (!showImage && !showPlaceholder) {
                holder.thumbView.setImageBitmap(null);
                setPhotoState(holder, 2);
            }
        }
    }

    private String categoryFor(int position) {
        if (position >= 0 && position < listings.size()) {
            String[] data = categorySubcat.split("::");
            String category;
            if (data.length >= 2 && data[1].length() == 3) {
                category = data[1];
            }
            else {
                category = "";
            }

            if (!"".equals(category)) {
                return category;
            }

            if (!"".equals(listings.get(position).category)) {
                return listings.get(position).category;
            }
        }

        return "";
    }

    private void setupSearchBox() {
        searchBox.setText(AppUtils.lastQuery);
        searchBox.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(findViewById(ViewIds.searchInput).getWindowToken(), 0);
                    searchFocused = false;
                    openSearch();
                    return true;
                }

                return false;
            }
        });

        searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                int clearVisibility = View.GONE;

                if (focused) {
                    searchFocused = true;
                    searchBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0F);
                    if (!searchBox.getText().toString().equals("")) {
                        clearVisibility = View.VISIBLE;
                    }
                }
                else {
                    searchBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0F);
                }

                findViewById(ViewIds.clearSearchButton).setVisibility(clearVisibility);

                if (focused && searchBox.isEnabled() && searchBox.isFocusable()) {
                    searchBox.post(new Runnable() {
                        @Override
                        public void run() {
                            showKeyboard(searchBox);
                        }
                    });
                }
            }
        });

        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable searchText) {
                ((Button) findViewById(ViewIds.clearSearchButton))
                        .setVisibility(searchText.toString().length() > 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence searchText, int start, int before, int count) {
            }
        });

        final RelativeLayout rootLayout = (RelativeLayout) findViewById(ViewIds.rootContainer);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootLayout.getWindowVisibleDisplayFrame(r);
                if (rootLayout.getRootView().getHeight() - (r.bottom - r.top) > 200) { // more than 200 pixels: probably a keyboard
                    keyboardVisible = true;
                    if (searchBox.hasFocus()) {
                        toggleSearchHistory(true);
                    }
                }
                else {
                    toggleSearchHistory(false);
                    if (keyboardVisible) {
                        clearFocusedFields();
                    }

                    keyboardVisible = false;
                }
            }
        });
    }

    private void openQuestions(int position) {
        if (position < 0 || position >= listings.size() || listings.get(position) == null) {
            return;
        }

        Listing l = listings.get(position);

        int userId = AppUtils.parseIntBounded(l.userId, 0, 0, Integer.MAX_VALUE);
        Intent i = new Intent(this, Questions_cPro.class);
        i.putExtra("posters_photo_url", buildPhotoUrl(l.userId, false));
        i.putExtra("posters_first_name", firstNameOf(l.fullName));
        i.putExtra("poster_id", userId >= 0 ? "" + userId : "");
        i.putExtra("center_id", 1);
        i.putExtra("posting_id", l.postingId);
        i.putExtra("listing_title", l.title);
        i.putExtra("listing_url", listingUrl(position));
        startActivity(i);
    }

    private void updateOnScroll(RecyclerView view, int dx, int dy) {
        int[] listingPos = new int[2];

        if (firstY < 0) {
            view.getLocationOnScreen(listingPos);
            firstY = listingPos[1];
        }

        int firstPos = -1;
        int lastPos;

        if (layoutManager != null) {
            firstPos = layoutManager.findFirstVisibleItemPosition();
            lastPos = layoutManager.findLastVisibleItemPosition();
        }
        else {
            lastPos = -1;
        }

        int screenHeight = AppUtils.screenHeight;
        int screenCenter = screenHeight / 2;
        boolean listingTitleSet = false;

        // fade listings that are away from the screen center
        for (int x = 0; x <= lastPos - firstPos; x++) {
            int i = x + firstPos;
            if (i < listings.size()) {
                View child = listView.getChildAt(x);
                ListingHolder holder = (ListingHolder) listView.findViewHolderForAdapterPosition(i);
                child.getLocationOnScreen(listingPos);

                int firstListingPos = listingPos[1] - firstY;
                int lastListingPos = child.getHeight() + firstListingPos - 1;
                float translucent = 0.0F;

                if (firstListingPos >= screenCenter || lastListingPos <= screenCenter) {
                    float visibleFraction = Math.min(screenHeight - firstListingPos, lastListingPos) * 1.0F / screenCenter;
                    if (visibleFraction > 0.0F) {
                        float faded = (1.0F - visibleFraction) * 0.75F + 0.25F;
                        if (!(faded < 0.0F)) {
                            if (!(faded > 1.0F)) {
                                translucent = faded;
                            }
                            else {
                                translucent = 1.0F;
                            }
                        }
                    }
                    else {
                        translucent = 1.0F;
                    }
                }

                holder.fadeOverlay.setAlpha(translucent);

                if (!listingTitleSet && translucent <= 0.01F) {
                    if (lastAnnouncedPosition != i && i >= 0 && i < listings.size() && listings.get(i) != null) {
                        lastAnnouncedPosition = i;
                        showSubcategoryTitle(listings.get(i).subcategory);
                    }
                    listingTitleSet = true;
                }
            }
        }

        if (flinging) {
            boolean stopScrolling = false;
            for (int x = 0; x <= lastPos - firstPos; x++) {
                int i = x + firstPos;
                if (i < listings.size()) {
                    View child = listView.getChildAt(x);
                    if (child != null) {
                        int offset = swipeHelper.distanceToStart(child, swipeHelper.orientationHelper);

                        if (!scrollDeltas.containsKey(i)) {
                            scrollDeltas.put(i, offset);
                        }
                        else if (Math.abs(offset) < 10 || Integer.signum(scrollDeltas.get(i)) != Integer.signum(offset)) {
                            stopScrolling = true;
                        }
                    }
                }
            }

            if (stopScrolling) {
                listView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL,
                        0.0F, 0.0F, 0));
            }
        }

        if (keyboardVisible) {
            AppUtils.hideKeyboard(this);
        }
    }

    private void loadOtherListings(int position, ListingHolder holder, boolean isProfile, boolean forceReset) {
        if (position >= listings.size() || holder == null) {
            return;
        }

        Listing l = listings.get(position);
        if (l != null && !isProfile) {
            if (!otherListings.containsKey(l.postingId)) {
                otherListings.put(l.postingId, new ArrayList<Listing>());
            }

            if (!otherListings.containsKey(l.postingId) || otherListings.get(l.postingId).size() == 0) {
                otherListings.put(l.postingId, AppUtils.recentListings(pageSize));
            }

            if (otherListings.get(l.postingId).size() != 0) {
                setLayoutVisible(holder.otherContainer, true);

                if (!forceReset && holder.otherAdapter != null) {
                    return;
                }

                holder.otherAdapter = new NestedListingAdapter(2, holder.boundPosition);
                holder.otherList.setAdapter(holder.otherAdapter);
                return;
            }
        }

        setLayoutVisible(holder.otherContainer, false);
    }

    private void bindProfilePhoto(int position, ListingHolder holder) {
        if (position >= listings.size() || holder == null) {
            return;
        }

        Listing l = listings.get(position);
        if (l == null) {
            setLayoutVisible(holder.otherContainer, false);
            return;
        }

        holder.profilePhotoRow.setVisibility(View.VISIBLE);

        String identifier = l.postingId + "::_none_::0::3";
        synchronized (imageQueue) {
            if (canDownload(identifier)) {
                imageQueue.add(identifier);
            }
        }

        boolean showImage = false;
        boolean showPlaceholder = false;

        if (imageStates.containsKey(identifier) && imageStates.get(identifier) == ImageState.DOWNLOAD_COMPLETE) {
            synchronized (thumbnailCache) {
                if (thumbnailCache.containsKey(identifier) && thumbnailCache.get(identifier).size() > 0 && thumbnailCache.get(identifier).get(0) != null) {
                    holder.profilePhoto.setImageBitmap(thumbnailCache.get(identifier).get(0));
                    holder.profilePhoto.setVisibility(View.VISIBLE);
                    holder.profileProgress.setVisibility(View.GONE);
                    showImage = true;
                }
                else {
                    showPlaceholder = true;
                }
            }

            if (showPlaceholder) {
                holder.profilePhoto.setImageBitmap(null);
                holder.profilePhotoRow.setVisibility(View.GONE);
            }
        }

        if (!showImage && !showPlaceholder) {
            holder.profilePhoto.setImageBitmap(null);
            holder.profilePhoto.setVisibility(View.GONE);
            holder.profileProgress.setVisibility(View.VISIBLE);
        }
    }

    private void bindFavoriteState(int position, ListingHolder holder) {
        if (position >= listings.size()) {
            return;
        }

        if (holder == null) {
            if (listView != null) {
                holder = (ListingHolder) listView.findViewHolderForAdapterPosition(position);
            }
        }

        if (holder == null) {
            return;
        }

        Listing l = listings.get(position);
        if (l == null) {
            holder.favoriteRow.setVisibility(View.GONE);
            return;
        }

        boolean isFavorite = AppUtils.isFavorite(l.postingId);
        holder.favoriteRow.setVisibility(isFavorite ? View.VISIBLE : View.GONE);
        holder.noteText.setTypeface(AppUtils.boldTypeface);

        // determine if note was revealed
        boolean accessed;
        if (revealedPositions.containsKey(position) && revealedPositions.get(position)) {
            accessed = true;
        }
        else {
            accessed = false;
        }

        String previousNote = noteOf(position);
        if (!accessed) {
            holder.noteInput.setText(previousNote);
        }

        holder.emptyNoteView.setVisibility("".equals(previousNote) && !accessed ? View.VISIBLE : View.GONE);
        holder.filledNoteView.setVisibility(!"".equals(previousNote) || accessed ? View.VISIBLE : View.GONE);

        if (accessed) {
            AppUtils.focusAndShowKeyboard(holder.noteInput, this);
        }
        else {
            holder.noteInput.clearFocus();
        }
    }

    private void addHeaderRow(RelativeLayout layout, int index, boolean bold, String title) {
        int uiId = 887700 + index;
        boolean largerTitle = index >= 1000;

        RelativeLayout row = new RelativeLayout(this);
        row.setId(uiId);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        if (index > 0) {
            lp.addRule(RelativeLayout.BELOW, uiId - 1);
        }
        row.setLayoutParams(lp);
        int padding = AppUtils.dpToPx(5.0F);
        row.setPadding(padding, padding, padding, padding);

        layout.addView(row);

        TextView titleView = new TextView(this);
        titleView.setId(888800);
        titleView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        titleView.setGravity(Gravity.CENTER);

        titleView.setTextColor(Color.parseColor("#000000"));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, largerTitle ? 13.0F : 14.0F);
        titleView.setTypeface(bold ? Typeface.create("sans-serif", Typeface.BOLD) : Typeface.create("sans-serif", Typeface.NORMAL));
        titleView.setPadding(AppUtils.dpToPx(20.0F), index == 1001 ? AppUtils.dpToPx(0.0F) : 0, AppUtils.dpToPx(20.0F), 0);

        titleView.setText(title);
        row.addView(titleView);
    }

    // fetch similar listings by same poster
    private void bindSimilarListings(int position, ListingHolder holder, boolean updateAdapter) {
        if (position >= listings.size() || holder == null) {
            return;
        }

        Listing l = listings.get(position);
        if (l == null) {
            setLayoutVisible(holder.similarContainer, false);
            return;
        }

        int userId = AppUtils.parseIntBounded(l.userId, -1, -1, Integer.MAX_VALUE);
        if (userId == -1) {
            setLayoutVisible(holder.similarContainer, false);
            return;
        }

        if (!interestedListings.containsKey(userId)) {
            pendingUserIds.add(userId);
            setLayoutVisible(holder.similarContainer, false);
            return;
        }

        if (!similarListings.containsKey(l.postingId)) {
            similarListings.put(l.postingId, new ArrayList<String>());
            Pattern rx = Pattern.compile("posting_id\" : \"([0-9A-Za-z]+?)\"", Pattern.DOTALL);

            for (String item : interestedListings.get(userId)) {
                Matcher m = rx.matcher(item);
                if (m.find()) {
                    String similarId = m.group(1);
                    if (similarId != null && !"".equals(similarId) && !similarId.equals(l.postingId)) {
                        similarListings.get(l.postingId).add(item);
                    }
                }
            }
        }

        if (similarListings.get(l.postingId).size() == 0) {
            setLayoutVisible(holder.similarContainer, false);
            return;
        }

        setLayoutVisible(holder.similarContainer, true);

        if (updateAdapter || holder.similarAdapter == null) {
            holder.similarAdapter = new NestedListingAdapter(1, holder.boundPosition);
            holder.similarList.setAdapter(holder.similarAdapter);
        }

        String firstName = firstNameOf(l.fullName);
        String listingsForText = firstName + "'s" + (!l.isDtPost ? " other" : "") + " listings:";
        holder.listingsHeader.setText(listingsForText);
    }

    private void addDetailRow(RelativeLayout layout, final int position, int index, String key, String value) {
        int uiId = 887700 + index;
        RelativeLayout row = new RelativeLayout(this);
        row.setId(uiId);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        if (index > 0) {
            lp.addRule(RelativeLayout.BELOW, uiId - 1);
        }
        row.setLayoutParams(lp);
        int verticalPadding = AppUtils.dpToPx(5.0F);
        int horizontalPadding = AppUtils.dpToPx(5.0F);
        row.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        row.setGravity(Gravity.CENTER);

        layout.addView(row);

        // detail row left column
        TextView detailLeft = new TextView(this);
        detailLeft.setId(888800);
        detailLeft.setLayoutParams(new RelativeLayout.LayoutParams(index > 1000
                ? AppUtils.screenWidth / 3 - AppUtils.dpToPx(17.0F) : RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        detailLeft.setGravity(index > 1000 ? Gravity.RIGHT : Gravity.CENTER);
        detailLeft.setTextColor(Color.parseColor("#aaaaaa"));
        detailLeft.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0F);
        detailLeft.setPadding(0, 0, AppUtils.dpToPx(5.0F), 0);
        detailLeft.setText(key);
        detailLeft.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        row.addView(detailLeft);

        // detail row right column
        RelativeLayout detailRight = new RelativeLayout(this);
        RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(index > 1000
                ? AppUtils.screenWidth * 2 / 3 - AppUtils.dpToPx(17.0F) : RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        detailRight.setPadding(AppUtils.dpToPx(5.0F), 0, 0, 0);
        rightParams.addRule(RelativeLayout.RIGHT_OF, detailLeft.getId());
        detailRight.setLayoutParams(rightParams);
        detailRight.setGravity(index > 1000 ? Gravity.LEFT : Gravity.CENTER);
        row.addView(detailRight);

        String[] items = (key.toLowerCase().contains("desired age") ? mergeAgeRanges(value) : value).split("###");
        int detailInnerRowId = 888800;
        for (String valueItem : items) {
            String[] valueContainer = valueItem.split("=!=");
            if (valueContainer.length == 2) {
                boolean clickable = valueContainer[1].equals("1");
                String itemValue = valueContainer[0];
                CharSequence valueText = itemValue;
                detailInnerRowId++;

                TextView detailRightSub = new TextView(this);
                RelativeLayout.LayoutParams subParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                if (detailInnerRowId > 888801) {
                    subParams.addRule(RelativeLayout.BELOW, detailInnerRowId - 1);
                    subParams.setMargins(0, AppUtils.dpToPx(5.0F), 0, 0);
                }

                detailRightSub.setId(detailInnerRowId);
                detailRightSub.setLayoutParams(subParams);
                detailRightSub.setGravity(index > 1000 ? Gravity.LEFT : Gravity.CENTER);
                detailRightSub.setTextColor(Color.argb(255, 0, 0, 0));
                detailRightSub.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0F);

                if ("".equals(key)) {
                    detailLeft.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                }
                else {
                    detailLeft.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                }

                if (itemValue.contains(":::")) {
                    String[] labelAndValue = itemValue.split(":::");
                    valueText = AppUtils.fromHtml("<font color=#555555>" + labelAndValue[0]
                            + ":</font> <font color=#000000>" + labelAndValue[1] + "</font>");
                }

                detailRightSub.setText(valueText);
                detailRight.addView(detailRightSub);

                if (clickable) {
                    detailRightSub.setTextColor(getResources().getColor(ColorIds.detailLink));
                    detailRightSub.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TextView label = (TextView) ((RelativeLayout) v.getParent().getParent())
                                    .findViewById(888800);
                            if (label != null) {
                                handleDetailTap(label.getText().toString(), position);
                            }
                        }
                    });
                }
            }
        }
    }

    private void refreshVisibleItems() {
        if (listView == null || layoutManager == null || listings.size() == 0) {
            return;
        }

        int firstPosition = layoutManager.findFirstVisibleItemPosition();
        int lastPosition = layoutManager.findLastVisibleItemPosition();

        int listingsLen = listings.size();

        if (firstPosition >= 0 && lastPosition >= 0) {
            for (int i = 0; i <= lastPosition - firstPosition; i++) {
                int position = i + firstPosition;

                if (position >= 0 && position < listingsLen) {
                    bindListing(position, (ListingHolder) listView.findViewHolderForAdapterPosition(position));
                }
            }
        }
    }

    private void syncFavorite(boolean favorite, int position) {
        if (position < 0 || position >= listings.size() || listings.get(position) == null) {
            return;
        }

        Listing listing = listings.get(position);
        selectedIndex = position;
        pendingAction = favorite ? PendingAction.TO_FAVORITE : PendingAction.TO_UPDATENOTE;
        if (!AppUtils.requireSignIn(this, 1708, 1707,
                favorite ? "Sign in to your cPro account to favorite this listing."
                        : "Sign in to your cPro account to update this note.")) {
            return;
        }

        String postData = buildSyncPayload(position);
        if (postData.length() == 0 || listing.postingId.length() == 0) {
            return;
        }

        synchronized (AppUtils.pendingFavoriteUpdates) {
            AppUtils.pendingFavoriteUpdates.put(listing.postingId, "UPDATE:" + postData);
        }
        SearchStore.saveFavorites(this);
        Intent i = new Intent("SyncFavorites");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(i);

        updateFavoriteButton(position, null);
        if (favorite) {
            showFavoriteBurst(position);
        }
        bindFavoriteState(position, null);

        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", "6"));
    }

    private void removeFavorite(int position) {
        if (position < 0 || position >= listings.size() || listings.get(position) == null) {
            return;
        }

        Listing listing = listings.get(position);
        selectedIndex = position;
        pendingAction = PendingAction.TO_UNFAVORITE;
        if (!AppUtils.requireSignIn(this, 1708, 1707, "Sign in to your cPro account to unfavorite this listing.")) {
            return;
        }

        synchronized (AppUtils.pendingFavoriteUpdates) {
            AppUtils.pendingFavoriteUpdates.put(listing.postingId, "DELETE:" + listing.postingId);
        }
        SearchStore.saveFavorites(this);
        Intent i = new Intent("SyncFavorites");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(i);

        updateFavoriteButton(position, null);
        bindFavoriteState(position, null);

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        toast.setText("removed from favorites");
        toast.show();
    }

    public void callPoster(int position) {
        if (position < 0 || position >= listings.size() || listings.get(position) == null) {
            return;
        }

        String pretty_phone_number = PhoneNumberUtils.formatNumber(listings.get(position).phoneNumber, Locale.getDefault().getCountry());
        try {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + pretty_phone_number)));
        }
        catch (Exception e) {
            // not supported
        }
    }

    public void clearCaches() {
        synchronized (thumbnailCache) {
            thumbnailCache.clear();
        }
        synchronized (imageCache) {
            imageCache.clear();
        }
        synchronized (imageStates) {
            imageStates.clear();
        }

        System.gc();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.onActivityResumed(this);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void sendSms(String number, String message) {
        if (number == null || message == null) {
            return;
        }

        Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + Uri.encode(number)));
        sendIntent.setType("vnd.android-dir/mms-sms");
        sendIntent.putExtra("address", number);
        sendIntent.putExtra("sms_body", message);

        try {
            startActivity(sendIntent);
        }
        catch (Exception e) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText("Texting is not supported on this device");
            toast.show();
        }
    }

    public void pauseLoading() {
        imageLoader.a();
    }

    public void resumeLoading() {
        imageLoader.b();
    }

    public void textPoster(int position) {
        if (position < 0 || position >= listings.size() || listings.get(position) == null) {
            return;
        }

        Listing listing = listings.get(position);
        String pretty_phone_number = PhoneNumberUtils.formatNumber(listing.phoneNumber, Locale.getDefault().getCountry());
        String prefilled = "\n\nRe: " + AppUtils.fromHtml(listing.title).toString() + "\n" + listingUrl(position);

        sendSms(pretty_phone_number, !AppUtils.isPremium ? prefilled + "\n\n" + AppUtils.appSignature(true, this) : prefilled);
    }

    public String buildPhotoUrl(String userId, boolean large) {
        int iUserId = AppUtils.parseIntBounded(userId, -1, -1, Integer.MAX_VALUE);
        if (iUserId < 0) {
            return "";
        }

        String urlFormat = large ? "fx" : "ff";

        return "https://" + AppUtils.photoHostFor(iUserId) + "/" + urlFormat + "/" + iUserId + "/" + randomSuffix;
    }

    public void loadImage(String identifier) {
        String[] id_data = identifier.split("::");
        if (id_data.length < 4) {
            synchronized (imageStates) {
                imageStates.put(identifier, ImageState.DOWNLOAD_COMPLETE);
            }
            return;
        }

        String postingId = id_data[0];
        String photoHost = id_data[1];
        int index = AppUtils.parseIntBounded(id_data[2], -1, -1, Integer.MAX_VALUE);
        int type = AppUtils.parseIntBounded(id_data[3], -1, -1, Integer.MAX_VALUE);

        if ("".equals(postingId) || "".equals(photoHost) || index < 0 || type < 0) {
            synchronized (imageStates) {
                imageStates.put(identifier, ImageState.DOWNLOAD_COMPLETE);
            }
            return;
        }

        int requestWidth = this.maxHeight * 2;
        int requestHeight = this.maxWidth * 2;
        String url = "";

        if (type == 0) {
            if (postingId.startsWith("dt_")) {
                url = buildPhotoUrl(postingId.replace("dt_", ""), true);
            }
            else {
                url = "http://" + photoHost + "/ph/" + postingId + "/" + (index + 1) + "w";
            }
        }
        else if (type == 1 || type == 4) {
            url = "http://" + photoHost + "/ph/" + postingId + "/" + (index + 1) + "m";
        }
        else if (type == 2) {
            url = buildPhotoUrl(postingId, false);
            requestWidth = Math.min(360, AppUtils.dpToPx(120.0F));
            requestHeight = requestWidth;
        }
        else if (type == 3) {
            url = "http://" + AppUtils.photoHostFor(1) + "/lc/" + postingId + "/w.jpg";
        }

        if (url.equals("")) {
            synchronized (imageStates) {
                imageStates.put(identifier, ImageState.DOWNLOAD_COMPLETE);
            }
            return;
        }

        Bitmap targetImage = AppUtils.downloadBitmap(url, requestWidth, requestHeight);

        if (this.destroyed) {
            return;
        }

        if (targetImage == null || targetImage.getWidth() < 10 || targetImage.getHeight() < 10) {
            synchronized (imageStates) {
                imageStates.put(identifier, ImageState.DOWNLOAD_COMPLETE);
            }
            return;
        }

        boolean usedBitmap = false;

        try {
            if (type == 0 || type == 2 || type == 3) {
                synchronized (thumbnailCache) {
                    if (!thumbnailCache.containsKey(identifier)) {
                        thumbnailCache.put(identifier, new ArrayList<Bitmap>());
                    }
                    while (thumbnailCache.get(identifier).size() < index + 1) {
                        thumbnailCache.get(identifier).add(null);
                    }
                    thumbnailCache.get(identifier).set(index, targetImage);
                    usedBitmap = thumbnailCache.get(identifier).get(index) == targetImage;
                }
            }
            else if (type == 1 || type == 4) {
                synchronized (imageCache) {
                    imageCache.put(identifier, targetImage);
                    usedBitmap = imageCache.get(identifier) == targetImage;
                }
            }
        }
        catch (IllegalArgumentException e) {
            usedBitmap = false;
        }

        if (!usedBitmap) {
            targetImage.recycle();
        }

        synchronized (imageStates) {
            imageStates.put(identifier, ImageState.DOWNLOAD_COMPLETE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 9022 && resultCode == RESULT_OK && data != null) {
            Bundle results = data.getExtras();
            if (results != null) {
                String webReturnCode = results.getString("return_code");
                if (webReturnCode.equals("1707") || webReturnCode.equals("1708") || webReturnCode.equals("1709")) {
                    showAlert(2, "", "Welcome back to cPro, " + AppUtils.account.getFirstName() + ".", true, false);
                    return;
                }
            }
        }

        if (requestCode == 9014 && resultCode == RESULT_OK) {
            Intent i = new Intent(this, MainScreen_Integrated.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ViewIds.newPostingButton) {
            Intent emitIntent = new Intent("OpenNewPosting");
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(emitIntent);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        updateDimensions();

        AppUtils.hideKeyboard(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.listingDisplay);
        imageLoader = c.b.a.d_2.a(this, new c.b.a.e.a_2.b_2().b(0.4F).a());

        loadPendingListings();

        if (listings.size() == 0) {
            finish();
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            int requested = extras.getInt("iListing", -1);
            initialPosition = requested;
            if (requested < 0 || requested >= listings.size()) {
                initialPosition = 0;
            }

            searchQuery = extras.getString("searchQuery", "");
            categorySubcat = extras.getString("cat_subcat", "");
        }

        searchBox = (EditText) findViewById(ViewIds.searchInput);

        ((TextView) findViewById(ViewIds.headerLabel)).setTypeface(AppUtils.boldTypeface);
        ((EditText) findViewById(ViewIds.searchInput)).setTypeface(AppUtils.lightTypeface);
        ((Button) findViewById(ViewIds.clearSearchButton)).setTypeface(AppUtils.boldTypeface);
        ((Button) findViewById(ViewIds.backButton)).setTypeface(AppUtils.boldTypeface);

        imageHost = AppUtils.photoHostFor(((int) (Math.random() * 100.0) + 1) % 20 + 1);

        findViewById(ViewIds.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });

        findViewById(ViewIds.newPostingButton).setOnClickListener(this);

        updateDimensions();

        // init maps
        try {
            com.google.android.gms.maps.MapsInitializer.initialize(getApplicationContext());
        }
        catch (Exception e) {

        }
        markerIcon = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(Drawables.mapMarker);

        listView = (RecyclerView) findViewById(ViewIds.listingRecycler);
        layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        listView.setLayoutManager(layoutManager);

        adapter = new ListingAdapter();
        listView.setAdapter(adapter);

        swipeHelper = new StartSnapHelper();
        swipeHelper.autoSnap = false;
        swipeHelper.attachToRecyclerView(listView);
        listView.scrollToPosition(initialPosition);

        listView.setOnFlingListener(new RecyclerView.OnFlingListener() {
            int flingThreshold = 10000;

            @Override
            public boolean onFling(int velocityX, int velocityY) {
                flinging = true;

                if (Math.abs(velocityY) > flingThreshold) {
                    int limitedVelocityY = flingThreshold * (int) Math.signum(velocityY);
                    listView.fling(velocityX, limitedVelocityY);

                    return true;
                }

                return false;
            }
        });

        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    flinging = false;
                    scrollDeltas.clear();
                }

                if (newState == RecyclerView.SCROLL_STATE_SETTLING || newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int first;
                    int last;

                    if (layoutManager != null) {
                        first = layoutManager.findFirstVisibleItemPosition();
                        last = layoutManager.findLastVisibleItemPosition();
                    }
                    else {
                        first = -1;
                        last = -1;
                    }

                    // widen the range of listings to fetch details for
                    if (first > -1 && last > -1) {
                        int start = first - preloadMargin;
                        if (visibleRange[0] == -1 || visibleRange[0] >= preloadThreshold + start) {
                            visibleRange[0] = Math.max(0, start);
                        }

                        int end = last + preloadMargin;
                        if (visibleRange[1] == -1 || visibleRange[1] <= end - preloadThreshold) {
                            visibleRange[1] = Math.min(end, listings.size() - 1);
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollY += dy;

                updateOnScroll(recyclerView, dx, dy);
            }
        });

        setupSearchBox();

        ((EditText) findViewById(ViewIds.searchInput)).setTypeface(AppUtils.lightTypeface);
        ((Button) findViewById(ViewIds.clearSearchButton)).setTypeface(AppUtils.boldTypeface);
        ((Button) findViewById(ViewIds.clearSearchButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSearch();
            }
        });

        questionnaireFields.put("rel", "Status_:_0,single::1,married::2,engaged::3,divorced::4,in a relationship::5,it's complicated::6,n/a");
        questionnaireFields.put("dat", "Interested in_:_0,dating::1,friendship::2,no strings attached::3,one-night stand::4,long term::5,friends with benefits::6,swingers::7,open couple");
        questionnaireFields.put("gdr", "Seeks_:_gender");
        questionnaireFields.put("old", "Desired age_:_0,18-25::1,25-30::2,30-40::3,40-50::4,50-60::5,over 60");
        questionnaireFields.put("occ", "Occupation_:_text");
        questionnaireFields.put("hkd", "Has kids_:_0,no::1,yes::2,n/a");
        questionnaireFields.put("msc", "Music_:_0,country::1,pop::2,blues::3,jazz::4,classical::5,hip-hop::6,rock::7,rap::8,reggae");
        questionnaireFields.put("srt", "Sports_:_0,baseball::1,football::2,basketball::3,hockey::4,golf::5,tennis::6,soccer::7,swimming::8,car racing::9,martial arts");
        questionnaireFields.put("ins", "Interests_:_0,cooking::1,fishing::2,hiking::3,shopping::4,gardening::5,hunting::6,knitting::7,video games::8,art::9,photography::10,reading::11,writing::12,exercise::13,dancing::14,camping::15,poker::16,birdwatching::17,scrapbooking::18,baking::19,backpacking");
        questionnaireFields.put("plt", "Politics_:_0,democrat::1,republican::2,libertarian::3,independent::4,n/a");
        questionnaireFields.put("etn", "Ethnicity_:_0,white::1,african american::2,asian::3,hispanic::4,other::5,n/a");

        randomSuffix = String.format("%04d", AppUtils.randomSeed() % 10000L);

        imageStates.clear();
        pendingImageStates.clear();

        imageHandler = new Handler();
        listingHandler = new Handler();
        imageQueuePoller.run();

        visibleRange[0] = Math.max(0, initialPosition - preloadMargin);
        visibleRange[1] = Math.min(initialPosition + preloadMargin, listings.size() - 1);
        listingPoller.run();

        interestedHandler = new Handler();
        interestedPoller.run();

        IntentFilter filter = new IntentFilter();
        filter.addAction("reuseQuery");
        filter.addAction("interestedInListingsReady");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver, filter);

        Intent i = new Intent("fetchInterestedIn");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(i);

        Intent syncIntent = new Intent("SyncFavorites");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(syncIntent);

        AppUtils.hideKeyboard(this);
    }

    @Override
    protected void onDestroy() {
        this.destroyed = true;

        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(eventReceiver);

        imageQueue.clear();

        if (imageHandler != null) {
            imageHandler.removeCallbacks(imageQueuePoller);
        }

        if (listingHandler != null) {
            listingHandler.removeCallbacks(listingPoller);
        }

        pendingUserIds.clear();

        if (interestedHandler != null) {
            interestedHandler.removeCallbacks(interestedPoller);
        }

        clearCaches();

        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        System.gc();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onAlertResult(String reference, boolean canceled, CharSequence buttonText) {
        if (canceled || !reference.startsWith("alert:")) {
            return;
        }

        int embeddedButton = -1;
        int id = -1;
        try {
            id = Integer.parseInt(reference.split(":")[1]);
        }
        catch (Exception e) {
        }

        if (id < 0) {
            return;
        }

        if (id == 2) {
            // sign-in completed
            if (pendingAction == PendingAction.TO_FAVORITE) {
                syncFavorite(true, selectedIndex);
            }
            else if (pendingAction == PendingAction.TO_UPDATENOTE) {
                syncFavorite(false, selectedIndex);
            }
            else if (pendingAction == PendingAction.TO_UNFAVORITE) {
                removeFavorite(selectedIndex);
            }
        }
        else if (id == 22) {
            if (buttonText.toString().startsWith("embeddedButton:")) {
                try {
                    embeddedButton = Integer.parseInt(buttonText.toString().replace("embeddedButton:", ""));
                }
                catch (Exception ex) {
                }

                if (embeddedButton == ViewIds.rateNowButton) {
                    AppUtils.ratingChoice = 1;
                }
                else if (embeddedButton == ViewIds.noThanksButton) {
                    AppUtils.ratingChoice = 0;
                }
                else {
                    AppUtils.ratingChoice = -2;
                }

                AppUtils.ratingTimestamp = System.currentTimeMillis();
                SearchStore.saveSettings(this);

                if (embeddedButton == ViewIds.rateNowButton) {
                    String appUrl = "market://details?id=" + getPackageName();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl)));
                }
            }
        }
        else if (id == 10) {
            if (buttonText.toString().startsWith("Call")) {
                callPoster(selectedIndex);
            }
            else if (buttonText.toString().startsWith("Text")) {
                textPoster(selectedIndex);
            }
        }
        else if (id == 11) {
            int flag = 3; // 1: spam, 2: phishing, 3: inappropriate content
            if (buttonText.toString().startsWith("Spam")) {
                flag = 1;
            }
            if (buttonText.toString().startsWith("Phishing")) {
                flag = 2;
            }

            if (selectedIndex >= 0 && selectedIndex < listings.size() && listings.get(selectedIndex) != null) {
                Listing l = listings.get(selectedIndex);
                // one report per listing and visit
                if (!reportedKeys.containsKey(l.postingId)) {
                    reportedKeys.put(l.postingId, Boolean.TRUE);
                    new ReportListingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, flag);
                }
                else {
                    showAlert(0, "Thanks for reporting this listing!",
                            "If you reported by mistake - don't worry, it takes more than one report to affect a listing!", true, false);
                }
            }
        }
        else if (id == 12) {
            if (selectedIndex >= 0 && selectedIndex < listings.size() && listings.get(selectedIndex) != null) {
                Listing l = listings.get(selectedIndex);
                if (!reportedKeys.containsKey(l.postingId)) {
                    reportedKeys.put(l.postingId, Boolean.TRUE);
                    new FlagProfileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else {
                    showAlert(0, "Thanks for reporting this profile!",
                            "If you reported by mistake - don't worry, it takes more than one report to affect a profile!", true, false);
                }
            }
        }
    }

    public void updateListingAd(int position, ListingHolder holder) {
        if (position >= listings.size()) {
            return;
        }

        if (holder == null) {
            if (listView != null) {
                holder = (ListingHolder) listView.findViewHolderForAdapterPosition(position);
            }
        }

        if (holder == null || holder.adContainer == null) {
            return;
        }

        Listing l = listings.get(position);
        if (l == null) {
            holder.adContainer.setVisibility(View.GONE);
            return;
        }

        boolean firstBind = !holder.adBound;

        holder.adBound = true;
        holder.adPosition = -1;

        if (!AppUtils.isPremium) {
            if (!isUserProfile(l) && !l.isDtPost) {
                holder.adPosition = 0;
            }
            else {
                holder.adPosition = -1;
            }
        }

        if (firstBind && holder.adPosition != -1) {
            View existingAd = holder.adContainer.findViewWithTag("adSenseAd");
            if (existingAd != null) {
                holder.adContainer.removeView(existingAd);
            }

            if (!holder.adRequested) {
                holder.adRequested = true;
                holder.adLoaded = false;

                if (holder.adPosition == 0) {
                    loadAd(position, holder);
                }
            }
        }
    }

    private class SubmitUrlTask extends AsyncTask<String, Void, Void> {

        @Override
        public Void doInBackground(String... args) {
            String url = args[0];
            String response = HttpFetcher.get(url);

            HashMap<String, String> data = new HashMap<>();
            data.put("u", url);
            data.put("r", response);

            HttpHelper.httpRequest("POST", "https://" + AppUtils.serverHost + "/l/xu.x", data, false);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (destroyed) {
                return;
            }
        }

        @Override
        public void onPreExecute() {
        }
    }

    public class NestedListingHolder extends RecyclerView.ViewHolder {
        public int listingType = 1;
        public int listingIndex = 0;
        TextView countView;
        TextView titleView;
        TextView priceView;
        ImageView thumbView;
        ProgressBar loadingBar;

        public NestedListingHolder(View v) {
            super(v);

            countView = (TextView) v.findViewById(ViewIds.photoPlaceholder);
            countView.setTypeface(AppUtils.boldTypeface);
            titleView = (TextView) v.findViewById(ViewIds.nestedTitle);
            priceView = (TextView) v.findViewById(ViewIds.nestedPrice);
            thumbView = (ImageView) v.findViewById(ViewIds.nestedImage);
            loadingBar = (ProgressBar) v.findViewById(ViewIds.nestedProgress);
        }
    }

    public class NestedListingAdapter extends RecyclerView.Adapter<NestedListingHolder> {
        public int listingType = 1;
        public int itemIndex;

        public NestedListingAdapter(int type, int idx) {
            itemIndex = 0;
            listingType = type;
            if (idx >= listings.size()) {
                idx = listings.size() - 1;
            }
            itemIndex = idx >= 0 ? idx : 0;
        }

        @Override
        public void onBindViewHolder(NestedListingHolder holder, int position) {
            holder.setIsRecyclable(false);
            bindNestedItem(position, holder);
        }

        @Override
        public NestedListingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View v = getLayoutInflater().inflate(LayoutIds.nestedListingItem, parent, false);
            NestedListingHolder vh = new NestedListingHolder(v);
            vh.listingType = this.listingType;
            vh.listingIndex = itemIndex;
            v.setTag(vh);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = ((NestedListingHolder) v.getTag()).getAdapterPosition();
                    openSimilarListing(position, listingType, itemIndex);
                }
            });

            return vh;
        }

        @Override
        public int getItemCount() {
            Listing l;
            if (itemIndex < listings.size()) {
                l = listings.get(itemIndex);
            }
            else {
                l = null;
            }

            if (l == null) {
                return 0;
            }

            if (listingType == 1) {
                if (!similarListings.containsKey(l.postingId)) {
                    return 0;
                }

                return similarListings.get(l.postingId).size();
            }

            if (listingType != 2) {
                return 0;
            }

            if (!otherListings.containsKey(l.postingId)) {
                return 0;
            }

            return otherListings.get(l.postingId).size();
        }
    }

    public class PhotoHolder extends RecyclerView.ViewHolder {
        ImageView photoView;
        TextView placeholderText;
        ProgressBar photoProgress;

        public PhotoHolder(View v) {
            super(v);
            photoView = (ImageView) v.findViewById(ViewIds.photoImage);
            placeholderText = (TextView) v.findViewById(ViewIds.photoPlaceholder);
            placeholderText.setTypeface(AppUtils.boldTypeface);
            photoProgress = (ProgressBar) v.findViewById(ViewIds.photoProgress);
        }
    }

    public class PhotoAdapter extends RecyclerView.Adapter<PhotoHolder> {
        int listingPosition = 0;
        int photoCount = 0;
        String listingId = "";
        String storageServer = "";

        public PhotoAdapter(int position) {
            listingPosition = position;
            if (position >= listings.size()) {
                return;
            }

            Listing l = listings.get(position);

            if (l == null) {
                return;
            }

            photoCount = l.photoCount;
            listingId = l.postingId;
            storageServer = l.photoHost;
        }

        private void setPhotoVisibility(PhotoHolder holder, int type) {
            // type: 0 --> image, 1 --> placeholder text, 2 --> progress
            holder.photoView.setVisibility(type == 0 ? View.VISIBLE : View.GONE);
            holder.placeholderText.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
            holder.photoProgress.setVisibility(type != 2 ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onBindViewHolder(PhotoHolder holder, int position) {
            holder.setIsRecyclable(false);
            bindPhoto(holder, position);
        }

        @Override
        public PhotoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View v = getLayoutInflater().inflate(LayoutIds.photoItem, parent, false);
            PhotoHolder vh = new PhotoHolder(v);

            v.setTag(vh);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int clickIndex = ((PhotoHolder) v.getTag()).getAdapterPosition();
                    int photoIndex = photoCount > 0 ? clickIndex % photoCount : 0;
                    int type = listingId.startsWith("dt_") ? 1 : 0;
                    openPhotoGalleryAt(listingPosition, photoIndex, type);
                }
            });

            return vh;
        }

        public void bindPhoto(PhotoHolder holder, int position) {
            if (holder == null) {
                return;
            }

            int photoIndex;
            if (photoCount > 0) {
                photoIndex = position % photoCount;
            }
            else {
                photoIndex = 0;
            }

            Listing l;
            if (listingPosition < listings.size()) {
                l = listings.get(listingPosition);
            }
            else {
                l = null;
            }

            boolean showImage = false;
            boolean showPlaceholder = false;

            if (l.photoCount > 0) {
                int type = l.isDtPost ? 2 : 0;
                String identifier = l.postingId + "::" + l.photoHost + "::" + photoIndex + "::" + type;
                if (l.isDtPost) {
                    identifier = l.userId + "::_none_::0::2";
                }

                if (imageStates.containsKey(identifier) && imageStates.get(identifier) == ImageState.DOWNLOAD_COMPLETE) {
                    synchronized (thumbnailCache) {
                        if (thumbnailCache.containsKey(identifier) && photoIndex < thumbnailCache.get(identifier).size()
                                && thumbnailCache.get(identifier).get(photoIndex) != null) {
                            holder.photoView.setImageBitmap(thumbnailCache.get(identifier).get(photoIndex));
                            setPhotoVisibility(holder, 0);
                            showImage = true;
                        }
                        else {
                            showPlaceholder = true;
                        }
                    }

                    if (showPlaceholder) {
                        holder.photoView.setImageBitmap(null);
                        setPhotoVisibility(holder, 1);
                    }
                }
            }

            if (!showImage && !showPlaceholder) {
                holder.photoView.setImageBitmap(null);
                setPhotoVisibility(holder, 2);
            }
        }

        @Override
        public int getItemCount() {
            // endless scrolling through the photos
            return Integer.MAX_VALUE;
        }
    }

    public class ListingHolder extends RecyclerView.ViewHolder implements com.google.android.gms.maps.OnMapReadyCallback {
        int boundPosition;
        LinearLayoutManager photoLayoutManager = null;
        PhotoAdapter photoAdapter = null;
        androidx.recyclerview.widget.PagerSnapHelper snapHelper = null;
        MapView mapView = null;
        boolean mapInitialized = false;
        NestedListingAdapter similarAdapter = null;
        NestedListingAdapter otherAdapter = null;
        boolean adBound = false;
        boolean adLoaded = false;
        boolean adFailed = false;
        boolean adRequested = false;
        boolean adPending = false;
        private int adPosition = -1;
        int currentPage = 0;
        int photoCount = 0;
        String postingId = "";
        String photoHostName = "";
        TextView titleText;
        TextView milesText;
        TextView descriptionText;
        TextView headerTitle;
        TextView noPhotosLabel;
        TextView pageCounter;
        RecyclerView photoList;
        RelativeLayout hiddenOverlay;
        RelativeLayout fadeOverlay;
        Button contactButton;
        RelativeLayout detailContainer;
        Button shareButton;
        Button reportButton;
        Button favoriteButton;
        RelativeLayout contactRow;
        RelativeLayout messageRow;
        RelativeLayout separator;
        RelativeLayout detailsContainer;
        ImageView thumbLeft;
        RelativeLayout thumbContainer;
        ImageView thumbRight;
        TextView posterName;
        TextView followCounts;
        Button posterPhotoButton;
        Button posterNameButton;
        Button reviewsButton;
        RelativeLayout starContainer;
        TextView reviewCount;
        Button mapButton;
        RelativeLayout mapContainer;
        RelativeLayout similarContainer;
        TextView listingsHeader;
        RecyclerView similarList;
        RelativeLayout otherContainer;
        TextView otherHeader;
        RecyclerView otherList;
        TextView nameAgeText;
        TextView followText;
        RelativeLayout photoRow;
        Button questionsButton;
        RelativeLayout profilePhotoRow;
        ImageView profilePhoto;
        Button photoButton;
        ProgressBar profileProgress;
        RelativeLayout expiredRow;
        TextView expiredTitle;
        TextView expiredLabel;
        TextView expiredNote;
        RelativeLayout favoriteRow;
        TextView noteText;
        Button revealButton;
        EditText noteInput;
        RelativeLayout emptyNoteView;
        RelativeLayout filledNoteView;
        RelativeLayout adContainer;
        Button categoryButton;
        Button subcategoryButton;
        LinearLayoutManager similarLayoutManager;
        LinearLayoutManager otherLayoutManager;

        public ListingHolder(View view) {
            super(view);
            titleText = (TextView) view.findViewById(ViewIds.listingTitle);
            milesText = (TextView) view.findViewById(ViewIds.listingMiles);
            descriptionText = (TextView) view.findViewById(ViewIds.listingDetail);
            headerTitle = (TextView) view.findViewById(ViewIds.categoryTitle);
            headerTitle.setTypeface(AppUtils.boldTypeface);
            noPhotosLabel = (TextView) view.findViewById(ViewIds.noPhotosLabel);
            noPhotosLabel.setTypeface(AppUtils.boldTypeface);
            pageCounter = (TextView) view.findViewById(ViewIds.pageCounter);
            photoList = (RecyclerView) view.findViewById(ViewIds.photoList);
            hiddenOverlay = (RelativeLayout) view.findViewById(ViewIds.loadingOverlay);
            fadeOverlay = (RelativeLayout) view.findViewById(ViewIds.fadeOverlay);
            contactButton = (Button) view.findViewById(ViewIds.contactSeller);
            detailContainer = (RelativeLayout) view.findViewById(ViewIds.detailContainer);
            shareButton = (Button) view.findViewById(ViewIds.shareButton);
            shareButton.setTypeface(AppUtils.boldTypeface);
            reportButton = (Button) view.findViewById(ViewIds.reportButton);
            favoriteButton = (Button) view.findViewById(ViewIds.favoriteButton);
            favoriteButton.setTypeface(AppUtils.regularTypeface);
            contactRow = (RelativeLayout) view.findViewById(ViewIds.contactContainer);
            messageRow = (RelativeLayout) view.findViewById(ViewIds.messageContainer);
            separator = (RelativeLayout) view.findViewById(ViewIds.separator);
            detailsContainer = (RelativeLayout) view.findViewById(ViewIds.detailsContainer);
            thumbLeft = (ImageView) view.findViewById(ViewIds.thumbLeft);
            thumbContainer = (RelativeLayout) view.findViewById(ViewIds.thumbContainer);
            thumbRight = (ImageView) view.findViewById(ViewIds.thumbRight);
            posterName = (TextView) view.findViewById(ViewIds.posterName);
            followCounts = (TextView) view.findViewById(ViewIds.followCounts);
            posterPhotoButton = (Button) view.findViewById(ViewIds.posterPhoto);
            posterNameButton = (Button) view.findViewById(ViewIds.posterNameButton);
            reviewsButton = (Button) view.findViewById(ViewIds.reviewsButton);
            starContainer = (RelativeLayout) view.findViewById(ViewIds.starContainer);
            reviewCount = (TextView) view.findViewById(ViewIds.reviewCount);
            mapButton = (Button) view.findViewById(ViewIds.mapButton);
            mapContainer = (RelativeLayout) view.findViewById(ViewIds.mapContainer);
            similarContainer = (RelativeLayout) view.findViewById(ViewIds.similarContainer);
            listingsHeader = (TextView) view.findViewById(ViewIds.similarHeader);
            similarList = (RecyclerView) view.findViewById(ViewIds.similarList);
            otherContainer = (RelativeLayout) view.findViewById(ViewIds.otherContainer);
            otherHeader = (TextView) view.findViewById(ViewIds.otherHeader);
            otherList = (RecyclerView) view.findViewById(ViewIds.otherList);
            nameAgeText = (TextView) view.findViewById(ViewIds.nameAge);
            followText = (TextView) view.findViewById(ViewIds.followText);
            photoRow = (RelativeLayout) view.findViewById(ViewIds.photoRow);
            questionsButton = (Button) view.findViewById(ViewIds.questionsButton);
            profilePhotoRow = (RelativeLayout) view.findViewById(ViewIds.profilePhotoRow);
            profilePhoto = (ImageView) view.findViewById(ViewIds.profilePhoto);
            photoButton = (Button) view.findViewById(ViewIds.galleryButton);
            profileProgress = (ProgressBar) view.findViewById(ViewIds.profileProgress);
            expiredRow = (RelativeLayout) view.findViewById(ViewIds.expiredContainer);
            expiredTitle = (TextView) view.findViewById(ViewIds.expiredTitle);
            expiredLabel = (TextView) view.findViewById(ViewIds.expiredLabel);
            expiredNote = (TextView) view.findViewById(ViewIds.expiredNote);
            favoriteRow = (RelativeLayout) view.findViewById(ViewIds.favoriteContainer);
            noteText = (TextView) view.findViewById(ViewIds.noteLabel);
            revealButton = (Button) view.findViewById(ViewIds.revealNoteButton);
            noteInput = (EditText) view.findViewById(ViewIds.noteInput);
            emptyNoteView = (RelativeLayout) view.findViewById(ViewIds.revealButtonContainer);
            filledNoteView = (RelativeLayout) view.findViewById(ViewIds.noteContainer);
            adContainer = (RelativeLayout) view.findViewById(ViewIds.adContainer);
            categoryButton = (Button) view.findViewById(ViewIds.categoryButton);
            subcategoryButton = (Button) view.findViewById(ViewIds.subcategoryButton);

            categoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    openCategory(boundPosition, true);
                }
            });

            subcategoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    openCategory(boundPosition, false);
                }
            });

            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    shareListing(boundPosition);
                }
            });

            questionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    openQuestions(boundPosition);
                }
            });

            reportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    reportListing(boundPosition);
                }
            });

            favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    toggleFavorite(boundPosition);
                }
            });

            posterPhotoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    openUserStories(boundPosition, clicked);
                }
            });

            posterNameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    openUserStories(boundPosition, clicked);
                }
            });

            reviewsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    openReviews(boundPosition);
                }
            });

            revealButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    markRevealed(boundPosition);
                }
            });

            mapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    onMapClick(boundPosition);
                }
            });

            photoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    openPhotoGallery(boundPosition);
                }
            });

            photoList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
                    super.onScrollStateChanged(recyclerView, scrollState);

                    if (scrollState == RecyclerView.SCROLL_STATE_SETTLING || scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                        if (photoLayoutManager != null) {
                            int pos = photoLayoutManager.findFirstVisibleItemPosition();

                            if (pos != currentPage && pageCounter != null) {
                                currentPage = pos;
                                String pageCount;

                                if (photoCount > 0) {
                                    pageCount = (currentPage % photoCount + 1) + "/" + photoCount;
                                }
                                else {
                                    pageCount = "";
                                }

                                pageCounter.setText(pageCount);
                            }
                        }
                    }

                    // queue all photos of this listing
                    if (!"".equals(postingId) && !"".equals(photoHostName)) {
                        for (int i = photoCount - 1; i >= 0; i--) {
                            String identifier = postingId + "::" + photoHostName + "::" + i + "::0";
                            if (canDownload(identifier)) {
                                imageQueue.add(0, identifier);
                            }
                        }
                    }
                }
            });

            fadeOverlay.setAlpha(0.0F);

            if (mapView == null) {
                mapView = (MapView) view.findViewById(ViewIds.mapView);
                mapView.onCreate(null);
            }

            similarLayoutManager = new LinearLayoutManager(CProListingDisplay.this.getApplicationContext(), RecyclerView.HORIZONTAL, false);
            similarList.setLayoutManager(similarLayoutManager);

            similarList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        resumeLoading();
                    }
                    else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                        pauseLoading();
                    }

                    return false;
                }

                @Override
                public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                }

                @Override
                public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
                }
            });

            otherLayoutManager = new LinearLayoutManager(CProListingDisplay.this.getApplicationContext(), RecyclerView.HORIZONTAL, false);
            otherList.setLayoutManager(otherLayoutManager);

            otherList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        resumeLoading();
                    }
                    else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                        pauseLoading();
                    }

                    return false;
                }

                @Override
                public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                }

                @Override
                public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
                }
            });
        }

        @Override
        public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
            com.google.android.gms.maps.MapsInitializer.initialize(CProListingDisplay.this.getApplicationContext());
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            googleMap.getUiSettings().setAllGesturesEnabled(false);
            googleMap.clear();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && androidx.core.content.ContextCompat.checkSelfPermission(CProListingDisplay.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                try {
                    googleMap.setMyLocationEnabled(true);
                }
                catch (Exception e) {

                }
            }

            int position = boundPosition;
            if (position >= 0 && position < listings.size() && listings.get(position) != null) {
                Listing l = listings.get(position);

                // shift the shown position randomly
                double variance = (Math.random() * 0.3 + 0.2) * 0.05;
                double angle = Math.toRadians(Math.random() * 360.0);

                double lat = l.latitude + Math.cos(angle) * variance;
                double lng = l.longitude + variance * Math.sin(angle);

                LatLng location = new LatLng(lat, lng);

                com.google.android.gms.maps.model.MarkerOptions markerOptions = new com.google.android.gms.maps.model.MarkerOptions();
                markerOptions.position(location);
                markerOptions.title(l.title).snippet(l.location).icon(markerIcon);

                googleMap.addMarker(markerOptions);
                googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(location, 10.0F));
            }

            mapReady = true;
        }
    }

    public class ListingAdapter extends RecyclerView.Adapter<ListingHolder> {

        @Override
        public void onBindViewHolder(ListingHolder holder, int position) {
            holder.setIsRecyclable(false);
            bindListing(position, holder);
        }

        @Override
        public ListingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View v = getLayoutInflater().inflate(LayoutIds.listingItem, parent, false);
            ListingHolder vh = new ListingHolder(v);

            v.setTag(vh);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ListingHolder) v.getTag()).getAdapterPosition();
                }
            });

            return vh;
        }

        @Override
        public void onViewRecycled(ListingHolder holder) {
            super.onViewRecycled(holder);
        }

        @Override
        public int getItemCount() {
            return listings.size();
        }
    }

    private class FlagProfileTask extends AsyncTask<Void, Void, String> {
        String postingId = "";

        @Override
        public String doInBackground(Void... params) {
            if (!destroyed) {
                return postFlag(postingId);
            }

            return "";
        }

        @Override
        public void onPostExecute(String result) {
            if (destroyed) {
                return;
            }

            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(CProListingDisplay.this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", "9"));
            showAlert(0, "Thanks for flagging this profile!",
                    "If you flagged by mistake - don't worry, it takes more than one flag to affect a profile!", true, false);
        }

        @Override
        public void onPreExecute() {
            if (selectedIndex >= 0 && selectedIndex < listings.size() && listings.get(selectedIndex) != null) {
                postingId = listings.get(selectedIndex).postingId;
            }
        }
    }

    private class ReportListingTask extends AsyncTask<Integer, Void, String> {
        String postingId = "";

        @Override
        public String doInBackground(Integer... args) {
            int type = args[0];
            if (!destroyed) {
                return postReport(type, postingId);
            }

            return "";
        }

        @Override
        public void onPostExecute(String result) {
            if (destroyed) {
                return;
            }

            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(CProListingDisplay.this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", "9"));
            showAlert(0, "Thanks for reporting!",
                    "If you reported by mistake - don't worry, it takes more than one report to affect a listing or profile!", true, false);
        }

        @Override
        public void onPreExecute() {
            if (selectedIndex >= 0 && selectedIndex < listings.size() && listings.get(selectedIndex) != null) {
                postingId = listings.get(selectedIndex).postingId;
            }
        }
    }

    private class FetchInterestedTask extends AsyncTask<Integer, Void, Void> {
        int userId = -1;
        // filled off the main thread, and handed to interestedListings whole once the fetch is done
        ArrayList<String> fetched = null;

        @Override
        public Void doInBackground(Integer... args) {
            int id = args[0];
            userId = id;

            if (!destroyed && id > -1) {
                fetched = new ArrayList<String>();
                String response = HttpFetcher.get("https://" + AppUtils.apiHost + "/a/ot.x?u=" + userId)
                        .trim().replace("({", "").replace("})", "");

                Matcher m1 = Pattern.compile("\"[0-9]+?\" : \\{([^\\}]+?)\\}", Pattern.DOTALL).matcher(response);

                while (m1.find()) {
                    String item = m1.group(1);
                    if (item.contains("posting_id")) {
                        HashMap<String, String> item_data = AppUtils.parseJsonFields(item);
                        if (item_data.containsKey("posting_id") && item_data.containsKey("short_title") && item_data.containsKey("categ")) {
                            fetched.add(item);
                        }
                    }
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            loadingInterested = false;
            if (fetched != null) {
                interestedListings.put(userId, fetched);
            }

            if (destroyed) {
                return;
            }

            if (layoutManager != null) {
                int first = layoutManager.findFirstVisibleItemPosition();
                int last = layoutManager.findLastVisibleItemPosition();
                int listingCount = listings.size();

                if (first >= 0 && last >= 0) {
                    for (int x = 0; x <= last - first; x++) {
                        int i = x + first;
                        if (i >= 0 && i < listingCount && listings.get(i) != null
                                && listings.get(i).userId.equals("" + userId)) {
                            bindSimilarListings(i, (ListingHolder) listView.findViewHolderForAdapterPosition(i), true);
                        }
                    }
                }
            }
        }

        @Override
        public void onPreExecute() {
        }
    }

    private class ParseListingsTask extends AsyncTask<String, Void, Void> {

        @Override
        public Void doInBackground(String... args) {
            String categories = "";
            String postingIds = args.length > 0 ? args[0] : "";
            if (args.length > 1) {
                categories = args[1];
            }

            if (!destroyed) {
                applyServerResponse(postingIds, categories);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (destroyed) {
                return;
            }

            fetchBusy = false;
            refreshVisibleItems();

            if (!"".equals(pendingUrl)) {
                new SubmitUrlTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pendingUrl);
                pendingUrl = "";
            }
        }

        @Override
        public void onPreExecute() {
            pendingUrl = "";
        }
    }

    private class ImageDownloadTask extends AsyncTask<String, Void, String> {

        @Override
        public String doInBackground(String... queue) {
            String identifier = queue[0];

            if (!destroyed) {
                loadImage(identifier);
            }

            return identifier;
        }

        @Override
        public void onPostExecute(String identifier) {
            activeImageTasks--;

            if (destroyed) {
                return;
            }

            String[] id_data = identifier.split("::");
            String postingId = id_data[0];
            int position = id_data.length >= 3 ? AppUtils.parseIntBounded(id_data[2], 0, 0, Integer.MAX_VALUE) : 0;
            int type;

            if (id_data.length >= 4) {
                type = AppUtils.parseIntBounded(id_data[3], 0, 0, Integer.MAX_VALUE);
            }
            else {
                type = 0;
            }

            if (type < 0 || type > 4 || layoutManager == null) {
                return;
            }

            int first = layoutManager.findFirstVisibleItemPosition();
            int last = layoutManager.findLastVisibleItemPosition();

            if (first < 0 || last < 0) {
                return;
            }

            // refresh visible views that show the downloaded image
            for (int x = 0; x <= last - first; x++) {
                int i = x + first;
                if (i < listings.size()) {
                    Listing l = listings.get(i);
                    ListingHolder holder = null;
                    View child = listView.getChildAt(x);
                    if (child != null) {
                        holder = (ListingHolder) child.getTag();
                    }

                    if (l == null || holder == null) {
                        continue;
                    }

                    if (type == 0 && l.postingId.equals(postingId) || type == 2 && l.isDtPost) {
                        if (holder.photoLayoutManager != null) {
                            int firstPhoto = holder.photoLayoutManager.findFirstVisibleItemPosition();
                            int lastPhoto = holder.photoLayoutManager.findLastVisibleItemPosition();
                            for (int y = firstPhoto; y <= lastPhoto; y++) {
                                if (holder.photoCount > 0 && y % holder.photoCount == position) {
                                    if (holder.photoAdapter != null) {
                                        holder.photoAdapter.bindPhoto((PhotoHolder) holder.photoList.findViewHolderForAdapterPosition(y), y);
                                    }
                                }
                            }
                        }
                    }
                    else if (type == 2 && l.userId.equals(postingId)) {
                        updateThumbnail(holder, l);
                    }
                    else if (type == 4 && similarListings.containsKey(l.postingId)) {
                        int similarCount = similarListings.get(l.postingId).size();
                        for (int y = 0; y < similarCount; y++) {
                            String item = similarListings.get(l.postingId).get(y);
                            if (postingId.equals(parseKeyValues(item).get("posting_id"))) {
                                if (holder.similarLayoutManager != null) {
                                    int firstSimilar = holder.similarLayoutManager.findFirstVisibleItemPosition();
                                    int lastSimilar = holder.similarLayoutManager.findLastVisibleItemPosition();
                                    if (y >= firstSimilar && y <= lastSimilar) {
                                        bindNestedItem(y, (NestedListingHolder) holder.similarList.findViewHolderForAdapterPosition(y));
                                    }
                                }
                            }
                        }
                    }
                    else if (type == 1 && otherListings.containsKey(l.postingId)) {
                        int otherCount = otherListings.get(l.postingId).size();
                        for (int y = 0; y < otherCount; y++) {
                            if (postingId.equals(otherListings.get(l.postingId).get(y).postingId)) {
                                if (holder.otherLayoutManager != null) {
                                    int firstOther = holder.otherLayoutManager.findFirstVisibleItemPosition();
                                    int lastOther = holder.otherLayoutManager.findLastVisibleItemPosition();
                                    if (y >= firstOther && y <= lastOther) {
                                        bindNestedItem(y, (NestedListingHolder) holder.otherList.findViewHolderForAdapterPosition(y));
                                    }
                                }
                            }
                        }
                    }
                    else if (type == 3 && l.postingId.equals(postingId)) {
                        bindProfilePhoto(i, holder);
                    }
                }
            }
        }

        @Override
        public void onPreExecute() {
        }
    }

    // removes a burst star once its animation has ended
    private class BurstAnimationListener implements Animation.AnimationListener {
        RelativeLayout parent;
        ImageView icon;

        BurstAnimationListener(RelativeLayout parent, ImageView icon) {
            this.parent = parent;
            this.icon = icon;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            parent.post(new Runnable() {
                @Override
                public void run() {
                    parent.removeView(icon);
                }
            });
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    enum PendingAction {
        NONE,
        TO_FAVORITE,
        TO_UPDATENOTE,
        TO_UNFAVORITE
    }

    enum ImageState {
        IMG_NEEDED,
        IMG_DOWNLOADING,
        DOWNLOAD_COMPLETE
    }
}
