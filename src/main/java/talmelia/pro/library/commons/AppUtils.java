/*
 * Holds the app's process-wide state as public static fields that screens read and write directly,
 * next to stateless helpers for server replies, images, keyboards and text. Login posts the
 * credentials, turns the "key:value" reply into a map with parseResponse, builds an AccountInfo,
 * puts it in account and hands off to SearchStore to persist it. isSignedIn, requireSignIn,
 * clearSession and refreshSession then read or reset that same account. Favourite lookups check
 * pendingFavoriteUpdates before favorites, under a lock on the pending map. The category helpers
 * all scan categoryTree, so until it is filled every code comes back as its own name.
 */
package talmelia.pro.library.commons;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import talmelia.pro.library.account.AccountInfo;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's shared state and helpers. Every host comes from one setting, the system property
 * "talmelia.host" (a host name without a port, since host lists are split on ':').
 */
public class AppUtils {

    // ---- hosts ----
    public static String serverHost = System.getProperty("talmelia.host", "localhost");
    /**
     * apiHost and postHost copy serverHost's value once, when the class initializes, and
     * imageHosts does the same. A later assignment to serverHost leaves all three at the old host
     * unless they are set as well.
     */
    public static String apiHost = serverHost;
    public static String postHost = serverHost;
    /** The image servers, ':'-separated. */
    public static String imageHosts = serverHost;

    /** The photo server that keeps the photos of this id. */
    public static String photoHostFor(int id) {
        // A list with no ':' splits into one element, so the default single host serves every id.
        String[] hosts = imageHosts.split(":");
        // The id picks a host by remainder. With imageHosts "a:b:c" and id 7, 7 % 3 = 1, which
        // gives "b". The same id keeps mapping to the same host only while the list stays
        // unchanged.
        return hosts[Math.abs(id) % hosts.length];
    }

    // ---- launch ----
    public static AccountInfo account = new AccountInfo();
    /**
     * Stays empty until setDeviceId runs. login sends it as the "d=" field, and
     * getAndroidIdentifier falls back to it when no user id is stored.
     */
    public static String deviceId = "";
    public static String launchLinkParam = "";
    /**
     * volatile, so a write made on a loading thread is seen by other threads without locking.
     */
    public static volatile boolean paramsLoaded = false;
    public static String userAgent = "cPro Android";
    /**
     * Joins the login fields and parts the fields parseParams reads. It contains regex
     * metacharacters, so any split on it goes through Pattern.quote.
     */
    public static String fieldSeparator = "#_$^";
    /**
     * geocodeAddress uses this as its Context, so it stays null until the first onActivityResumed
     * call.
     */
    public static Activity currentActivity = null;

    /**
     * Resources.getSystem() describes the whole display, not a particular window. These values are
     * read at class initialization and read again in initDefaults.
     */
    public static float screenDensity = Resources.getSystem().getDisplayMetrics().density;
    public static int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
    public static int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

    public static Typeface typeface = Typeface.DEFAULT;
    public static Typeface mainTypeface = Typeface.DEFAULT;
    public static Typeface regularTypeface = Typeface.DEFAULT;
    public static Typeface lightTypeface = Typeface.DEFAULT;
    public static Typeface buttonTypeface = Typeface.DEFAULT_BOLD;
    public static Typeface boldTypeface = Typeface.DEFAULT_BOLD;

    public static BillingManager billingManager = null;
    public static BillingClient billingClient = null;
    public static boolean billingConnecting = false;
    /**
     * The ids are copied into an ArrayList because Arrays.asList alone returns a fixed-size list,
     * and this one must accept additions and removals later.
     */
    public static List<String> skuList = new ArrayList<>(Arrays.asList("coin_pack_1", "coin_pack_2", "coin_pack_3"));

    /** Resets the session state and the screen metrics to their starting values. */
    public static void initDefaults() {
        // A fresh AccountInfo drops every session field. screenWidthDp is not recomputed here and
        // keeps its class-initialization value.
        account = new AccountInfo();
        screenDensity = Resources.getSystem().getDisplayMetrics().density;
        screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both end in false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Keeps the device id for this run and stores it on the device. */
    public static void setDeviceId(String id, Context context) {
        // The id is kept in memory first, so this run sees it even before the stored copy is read
        // back.
        deviceId = id;
        SearchStore.saveDeviceId(context, id);
    }

    /** Each screen calls this when it comes to the front; in-app messages go to that screen. */
    public static void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    /** Called before a screen finishes: the keyboard goes away with it. */
    public static void prepareFinish(Activity activity) {
        hideKeyboard(activity);
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // With nothing focused, the decor view still supplies a window token, so the keyboard can
        // be dismissed.
        if (focus == null)
            focus = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // When the input method service is absent, nothing is hidden and no error is raised.
        if (imm != null)
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    // ---- shared by several screens ----
    public static double latitude = 0, longitude = 0;
    public static String requestToken = "";
    /** Paid state: no purchase or subscription is made here, so it stays false unless a test sets it. */
    public static boolean isPremium = false;
    public static Typeface iconTypeface = Typeface.DEFAULT;
    /** Names of the images the app makes start with this. */
    public static String imageFilePrefix = "cpro_img_";

    /**
     * Logs in with the stub-able endpoint /a/li.x and stores the account on success. Synchronous:
     * returns "ok" or "ERROR:" and the server's message.
     */
    public static String login(Context context, String user, String password) {
        // All fields are joined into one value, each followed by fieldSeparator, as in
        // "u=<user>#_$^p=<password>#_$^d=<deviceId>#_$^". The whole string is then URL-encoded as
        // the single parameter "p".
        java.util.HashMap<String, String> params = new java.util.HashMap<>();
        params.put("p", encodeParam("u=" + user + fieldSeparator + "p=" + password + fieldSeparator + "d=" + deviceId + fieldSeparator));
        String reply = talmelia.pro.library.account.HttpHelper.httpRequest("POST", "https://" + serverHost + "/a/li.x", params, false);
        // A null reply becomes an empty map here, so it fails the "ok" test below like any other
        // error.
        HashMap<String, String> values = parseResponse(reply);
        // Any result other than "ok" is a failure. A missing or empty "error" value is replaced by
        // the fixed text, so the caller always gets a non-empty message after "ERROR:".
        if (!"ok".equals(values.get("result"))) {
            String error = values.get("error");
            return "ERROR:" + (error == null || error.isEmpty() ? "Server is not responding." : error);
        }
        // A new AccountInfo is built, so a failed login never touches the current account. A key
        // missing from the reply sets its field to null, since values.get returns null.
        AccountInfo info = new AccountInfo();
        info.userId = values.get("user_id");
        info.displayName = values.get("username");
        info.fullName = values.get("full_name");
        info.email = values.get("email");
        info.country = values.get("country");
        info.phone = values.get("phone");
        // A level that is missing or not a number becomes 0, and a negative one is clamped to 0.
        // requireSignIn treats level 0 as an email that is not yet validated.
        info.level = parseIntBounded(values.get("level"), 0, 0, Integer.MAX_VALUE);
        info.subscriptionStatus = parseIntBounded(values.get("subscription"), 0, 0, Integer.MAX_VALUE);
        info.pendingCode = values.get("session_id");
        // Records the moment the session_id was received alongside it.
        info.pendingSince = System.currentTimeMillis();
        info.sessionKey = values.get("session_key");
        info.password = password;
        // account is assigned before storeAccount, which is given only the context.
        account = info;
        SearchStore.storeAccount(context);
        return "ok";
    }

    /** Ends the session; keepCredentials keeps the name and password for a relogin. */
    public static void clearSession(Context context, boolean keepCredentials) {
        // Keeping credentials clears the pending code and the session key but keeps the rest of
        // the account. isSignedIn becomes false either way, and the resulting account is persisted
        // in both branches.
        if (keepCredentials) {
            account.clearPending();
            account.sessionKey = "";
        } else {
            account = new AccountInfo();
        }
        SearchStore.storeAccount(context);
    }

    /** True when an account session is stored. */
    public static boolean isSignedIn() {
        // Both values must be non-empty. A stored user id with a blank key, as
        // clearSession(context, true) leaves it, counts as signed out.
        return account.sessionKey.length() > 0 && account.userId.length() > 0;
    }

    /**
     * True when an account session is stored and its email is validated (level above 0). Otherwise
     * opens SignUpLogin for request 9022 and returns false: signed out, its login (message as its top
     * message, successCode as its success return code); signed in, its email-validation screen (type 4)
     * with otherCode as its success return code.
     */
    public static boolean requireSignIn(Activity activity, int successCode, int otherCode, String message) {
        boolean signedIn = isSignedIn();
        // A signed-in account with level 0 does not return here; it goes on to the
        // email-validation screen.
        if (signedIn && account.level > 0)
            return true;
        android.content.Intent intent = new android.content.Intent().setClassName(activity, "talmelia.pro.library.SignUpLogin");
        // Signed out gives type 2, the caller's message and successCode. Signed in but unvalidated
        // gives type 4, an empty message and otherCode.
        intent.putExtra("type", signedIn ? 4 : 2);
        intent.putExtra("top_message", signedIn ? "" : message);
        intent.putExtra("success_return_code", signedIn ? otherCode : successCode);
        // The caller's onActivityResult must match request code 9022. The success_return_code
        // passed in lets it tell a finished login from a finished validation.
        activity.startActivityForResult(intent, 9022);
        return false;
    }

    /** The paid gate: tells that this feature comes with a cPro subscription. */
    public static void showSubscriptionOffer(androidx.fragment.app.FragmentActivity activity, String feature, int code) {
        // The dialog tag "subscription:<code>" lets whoever receives the alert's result tell which
        // gate it came from.
        AlertDialogFragment.newMessageAlert(feature, feature + " come with a cPro subscription.", true, false)
                .show(activity.getSupportFragmentManager(), "subscription:" + code);
    }

    private static final String[] PERMISSIONS = {null, null, null, android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION, null, android.Manifest.permission.CAMERA,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** True when the permission of this code (3 fine, 4 coarse location, 6 camera, 7 storage) is granted; else asks for it. */
    public static boolean checkPermission(Activity activity, int code) {
        // The code serves as both the index into PERMISSIONS and the request code, so
        // onRequestPermissionsResult receives the same number the caller passed.
        String permission = PERMISSIONS[code];
        if (androidx.core.content.ContextCompat.checkSelfPermission(activity, permission) == android.content.pm.PackageManager.PERMISSION_GRANTED)
            return true;
        // Returns false at once; the user's answer arrives later through the activity's permission
        // callback.
        androidx.core.app.ActivityCompat.requestPermissions(activity, new String[] {permission}, code);
        return false;
    }

    /** The folder of the app's own images. */
    public static java.io.File getImageDir(Context context) {
        java.io.File dir = new java.io.File(context.getFilesDir(), "images");
        // The result of mkdirs is ignored, so a folder that already exists is simply returned.
        dir.mkdirs();
        return dir;
    }

    /** A new, unused path for an image in the app's folder. */
    public static String newImagePath(Context context) {
        // Names take the form prefix + current millis + "_" + a random 0–999999 + ".jpg".
        return new java.io.File(getImageDir(context), imageFilePrefix + System.currentTimeMillis() + "_" + (int) (Math.random() * 1e6) + ".jpg").getPath();
    }

    public static boolean copyFile(String source, String destination) {
        try {
            // An existing destination is overwritten. Any exception, such as a missing source,
            // gives false.
            java.nio.file.Files.copy(new java.io.File(source).toPath(), new java.io.File(destination).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The image at path, scaled down by powers of two to fit maxWidth x maxHeight; null when it can't be read. */
    public static android.graphics.Bitmap loadScaledBitmap(String path, int maxWidth, int maxHeight) {
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        // A bounds-only pass decodes no pixels and only fills outWidth and outHeight. An
        // unreadable file leaves them non-positive, which returns null below.
        options.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0)
            return null;
        options.inSampleSize = 1;
        // The sample size doubles while either halved side still reaches its limit. For a
        // 4000x3000 image with a 1000x1000 limit, it goes 1→2→4 and stops at 4, since 500 and 375
        // are both under 1000, giving 1000x750.
        while (options.outWidth / (options.inSampleSize * 2) >= maxWidth || options.outHeight / (options.inSampleSize * 2) >= maxHeight)
            options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        return android.graphics.BitmapFactory.decodeFile(path, options);
    }

    /** The rotation in degrees that the image's EXIF orientation asks for. */
    public static int getImageOrientation(Context context, String path) {
        try {
            int orientation = new android.media.ExifInterface(path).getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION, 1);
            // EXIF orientation 6, 3 and 8 map to 90, 180 and 270. Every other value, including the
            // mirrored ones and the default 1 for a missing tag, gives 0.
            return orientation == 6 ? 90 : orientation == 3 ? 180 : orientation == 8 ? 270 : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Rewrites the image at path turned by degrees (0 leaves it as it is). */
    public static void applyOrientation(String path, int degrees) {
        if (degrees == 0)
            return;
        // The image is decoded at full size, with no sampling, so the rotated copy keeps its
        // resolution.
        android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(path);
        if (bitmap == null)
            return;
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.postRotate(degrees);
        // Passing true filters the pixels, which only matters when the angle is not a multiple of
        // 90.
        android.graphics.Bitmap turned = android.graphics.Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // The rotated image replaces the file's contents as a JPEG at quality 90. A write failure
        // is swallowed.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(path)) {
            turned.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception ignored) {
        }
    }

    /** Downloads an image and scales it down to fit width x height; null when it fails. Not on the UI thread. */
    public static android.graphics.Bitmap downloadBitmap(String url, int width, int height) {
        try {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            // Any status other than 200 gives null, and no body is read.
            if (connection.getResponseCode() != 200)
                return null;
            byte[] data;
            try (java.io.InputStream in = connection.getInputStream()) {
                // The whole body is held in memory because it is decoded twice: once for bounds,
                // once for pixels.
                data = in.readAllBytes();
            }
            android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inSampleSize = 1;
            // Unlike loadScaledBitmap, this doubles only while both halved sides still reach the
            // target, so the result still covers width x height. For 4000x3000 to 1000x1000 it
            // stops at 2, since 750 is under 1000, giving 2000x1500. A width or height of 0 turns
            // scaling off.
            while (width > 0 && height > 0 && (options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height))
                options.inSampleSize *= 2;
            options.inJustDecodeBounds = false;
            return android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception e) {
            return null;
        }
    }

    /** The accent colour of the app's theme. */
    public static int getAccentColor(Context context) {
        android.util.TypedValue value = new android.util.TypedValue();
        // With resolveRefs true, a colour given as a resource reference is resolved to its packed
        // colour value in data.
        context.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorAccent, value, true);
        return value.data;
    }

    // ---- shared helpers ----
    public static int dpToPx(float dp) {
        // Adding 0.5 rounds to the nearest pixel for non-negative dp. At density 1.5, 15dp is 22.5
        // + 0.5, which gives 23.
        return (int) (dp * screenDensity + 0.5f);
    }

    public static int generateViewId() {
        return View.generateViewId();
    }

    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    /** The number in text, clamped to min..max; the default when text is not a number. */
    public static int parseIntBounded(String text, int defaultValue, int min, int max) {
        try {
            // " 42 " gives 42. A value above max is clamped to max. Null, "abc" or a value too
            // large for an int throws, so the caller gets defaultValue, which is not clamped.
            return Math.max(min, Math.min(max, Integer.parseInt(text.trim())));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static long parseLong(String text, long defaultValue, long min, long max) {
        try {
            // Behaves like parseIntBounded for long values: it trims, clamps to min..max and falls
            // back to the default on any parse failure or null.
            return Math.max(min, Math.min(max, Long.parseLong(text.trim())));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static double parseDoubleBounded(String text, double defaultValue, double min, double max) {
        try {
            // Behaves like parseIntBounded for doubles, with the same trimming, clamping and
            // fallback to the default.
            return Math.max(min, Math.min(max, Double.parseDouble(text.trim())));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /** A server reply of "key:value" lines as a map; a line is split at its first ':'. */
    public static HashMap<String, String> parseResponse(String response) {
        HashMap<String, String> values = new HashMap<>();
        if (response == null)
            return values;
        // Lines ending in "\r\n" keep a trailing '\r', and the trim below removes it.
        for (String line : response.split("\n")) {
            int colon = line.indexOf(':');
            // A line with no ':' or with ':' first is skipped. Later colons stay in the value, so
            // "error:a:b" maps error to "a:b". A repeated key keeps its last value.
            if (colon > 0)
                values.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        return values;
    }

    /** Encodes a value for a request parameter (UTF-8 URL encoding). */
    public static String encodeParam(String value) {
        try {
            // Spaces become '+'. A null value throws, and this returns "".
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** Encodes a field for storage or a request; decodeField is its inverse. */
    public static String encodeField(String value) {
        return encodeParam(value);
    }

    public static String decodeField(String value) {
        try {
            // '+' turns back into a space. A malformed '%' escape throws, and the input comes back
            // unchanged.
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    /** Reads a hidden constant. Returns its argument unchanged (the owner's rule: none is decoded). */
    public static String decodeString(String source, boolean flag) {
        return source;
    }

    // ---- main screen ----
    /** Sets the app's typeface on the TextView with this id in parent, when there is one. */
    public static void styleView(int id, View parent) {
        // When the id is not found, or belongs to a view that is not a TextView, nothing changes.
        // TextView subclasses such as Button are styled too.
        View view = parent.findViewById(id);
        if (view instanceof TextView)
            ((TextView) view).setTypeface(mainTypeface);
    }

    /** As styleView, in the bold typeface. */
    public static void styleViewAlternate(int id, View parent) {
        View view = parent.findViewById(id);
        if (view instanceof TextView)
            ((TextView) view).setTypeface(boldTypeface);
    }

    /** The last query the main screen searched for. */
    public static String lastQuery = "";
    /** The posting ids the listing viewer shows; its opener fills them. */
    public static ArrayList<String> listingIds = new ArrayList<>();
    /** Set by Wallet for the main screen: 1 review the app, 2 share it; -1 none. */
    public static int activeMode = -1;
    /** The place name of latitude/longitude ("" when not known). */
    public static String locationName = "";
    /** The category and subcategory the main screen searches in (empty codes: all). */
    public static talmelia.pro.library.SearchFilters searchSelection = new talmelia.pro.library.SearchFilters();
    /** A paid check: the locked features open only with the account's subscription. */
    public static boolean isFeatureUnlocked(Context context) {
        // Only subscriptionStatus 1 unlocks; the context is not used.
        return account.subscriptionStatus == 1;
    }

    // ---- sign in and account ----
    /** The device's phone number, when the user gave it; sign-up sends it. */
    public static String phone = "";
    /** The user's saved locations (the first one stands in for a missing GPS fix at sign-up). */
    public static ArrayList<SavedLocation> locations = new ArrayList<>();
    /** The accounts used before on this device; a new sign-up clears them. */
    public static ArrayList<String> savedAccounts = new ArrayList<>();

    public static class SavedLocation {
        public double latitude = 0, longitude = 0;
        public String phone = "";
    }

    /** True when the GPS gave a location (latitude/longitude), rather than none. */
    public static boolean hasStrongLocation() {
        // Only a fix of exactly 0,0 counts as none.
        return latitude != 0 || longitude != 0;
    }

    // ---- listing viewer ----
    /** The in-list search ad's unit. */
    public static String adUnitId = "listing-search-ad";
    /**
     * Computed once, at class initialization. A 1080 px width at density 2.625 gives 411.
     */
    public static int screenWidthDp = (int) (screenWidth / screenDensity);
    /** The listing URL of the place the full map shows. */
    public static String mapUrl = "";
    /** The rating prompt's answer (1 rate now, 0 no thanks, -2 later) and when it was given. */
    public static int ratingChoice = -1;
    public static long ratingTimestamp = 0;

    /** The stored favourites: posting id -> its record ("id:<id>=_#ts:...=_#nt:<note>=_#..."). */
    public static java.util.LinkedHashMap<String, String> favorites = new java.util.LinkedHashMap<>();
    /** Favourite changes the main screen has yet to apply ("SyncFavorites"): posting id -> "UPDATE:<record>" or "DELETE:<id>". */
    public static final java.util.LinkedHashMap<String, String> pendingFavoriteUpdates = new java.util.LinkedHashMap<>();
    /** True while the favourites sync with the server. */
    public static boolean favoritesSyncing = false;

    /** Whether the listing is a favourite, its pending change first. */
    public static boolean isFavorite(String postingId) {
        synchronized (pendingFavoriteUpdates) {
            String pending = pendingFavoriteUpdates.get(postingId);
            // A pending "UPDATE:" means it is a favourite and a pending "DELETE:" means it is not,
            // whatever favorites holds. Only with no pending entry is the stored map consulted.
            return pending != null ? pending.startsWith("UPDATE:") : favorites.containsKey(postingId);
        }
    }

    /** The favourite's record, its pending change first; "" when it is none. */
    public static String favoriteData(String postingId) {
        synchronized (pendingFavoriteUpdates) {
            String pending = pendingFavoriteUpdates.get(postingId);
            // 7 is the length of "UPDATE:", so what remains is the record itself. A pending delete
            // gives "".
            if (pending != null)
                return pending.startsWith("UPDATE:") ? pending.substring(7) : "";
            String stored = favorites.get(postingId);
            return stored == null ? "" : stored;
        }
    }

    /** The browse history, newest first: "posting_id", "title", "price" and "categ" records parted by browsedSeparator (SearchStore.saveLastListing keeps it). */
    public static String browsedListingsData = "";
    public static final String browsedSeparator = "#^$=-_";

    /** The count most recently browsed listings, newest first. */
    public static ArrayList<talmelia.pro.library.listing.Listing> recentListings(int count) {
        ArrayList<talmelia.pro.library.listing.Listing> recent = new ArrayList<>();
        // Pattern.quote is needed because the separator holds regex metacharacters such as '$' and
        // '^'.
        for (String record : browsedListingsData.split(java.util.regex.Pattern.quote(browsedSeparator)))
            if (recent.size() < count && record.length() > 0)
                recent.add(new talmelia.pro.library.listing.Listing(record));
        return recent;
    }

    /** The "key=value" pairs of a listing's extra field, parted by '&' (values URL-encoded). */
    public static HashMap<String, String> parseExtras(String extra) {
        HashMap<String, String> values = new HashMap<>();
        // Each pair is split at its first '=', and only the value is decoded. For example,
        // "a=1&b=x%20y" gives b = "x y", and a pair with no key, such as "=z", is dropped.
        for (String pair : extra.split("&"))
            if (pair.indexOf('=') > 0)
                values.put(pair.substring(0, pair.indexOf('=')), decodeField(pair.substring(pair.indexOf('=') + 1)));
        return values;
    }

    /** The "key" : "value" pairs of a JSON-like record. */
    public static HashMap<String, String> parseJsonFields(String record) {
        HashMap<String, String> values = new HashMap<>();
        // Only string values without escaped quotes match. In {"a":"1","n":5}, only a is returned.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"([^\"]+)\"\\s*:\\s*\"([^\"]*)\"").matcher(record);
        while (m.find())
            values.put(m.group(1), m.group(2));
        return values;
    }

    /** The photo server of a listing: the server's number names one of imageHosts; anything else gives the fallback. */
    public static String resolvePhotoHost(String host, String fallback) {
        // "2" gives photoHostFor(2). "", "x" and any negative number, which is clamped to -1, all
        // give the fallback.
        int index = parseIntBounded(host, -1, -1, Integer.MAX_VALUE);
        return index >= 0 ? photoHostFor(index) : fallback;
    }

    /** The line added to a text a user sends from the app. */
    public static String appSignature(boolean withLink, Context context) {
        // The server link is added only when withLink is true; the context is not used.
        return "Sent with cPro" + (withLink ? ": https://" + serverHost + "/" : "");
    }

    public static boolean hasPlayServices(Context context) {
        // Any result other than SUCCESS, including a service that needs an update, gives false.
        return com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                == com.google.android.gms.common.ConnectionResult.SUCCESS;
    }

    /** Hides the keyboard and takes the focus from the focused view. */
    public static void resetInputFocus(Activity activity) {
        hideKeyboard(activity);
        // The keyboard is hidden first, while the focused view can still supply its window token.
        clearFocus(activity);
    }

    /** Focuses the field and shows the keyboard for it. */
    public static void focusAndShowKeyboard(android.widget.EditText field, Activity activity) {
        field.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
    }

    /** Text with its HTML character references (&amp;, &quot;, &#39;, &#NN;, ...) turned into characters, except &lt; and &gt;. */
    public static String decodeEntities(String text) {
        // An optional 'x' marks a hexadecimal reference, so "&#65;" and "&#x41;" both become "A".
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("&#(x?)([0-9a-fA-F]+);").matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find())
            m.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(new String(Character.toChars(Integer.parseInt(m.group(2), m.group(1).isEmpty() ? 10 : 16)))));
        m.appendTail(out);
        // &amp; is replaced last, so "&amp;quot;" becomes the literal "&quot;" and is not turned
        // into '"'. &lt; and &gt; are never replaced.
        return out.toString().replace("&quot;", "\"").replace("&apos;", "'").replace("&nbsp;", " ").replace("&amp;", "&");
    }

    /** Personal (ppp) listings show the listing's own picture. */
    public static boolean usesListingPhoto(String categorySubcat) {
        // This is a prefix match, so "ppp" followed by any subcategory also counts.
        return categorySubcat.startsWith("ppp");
    }

    /** The age in years of a "yyyy-MM-dd" birthday; 0 when it can't be read. */
    public static int ageFromBirthday(String birthday) {
        try {
            // Period counts only full years completed by today. An unparseable date or null gives
            // 0.
            return java.time.Period.between(java.time.LocalDate.parse(birthday.trim()), java.time.LocalDate.now()).getYears();
        } catch (Exception e) {
            return 0;
        }
    }

    /** A non-negative random number. */
    public static long randomSeed() {
        // Math.random lies in [0, 1), so the product lies in [0, Long.MAX_VALUE).
        return (long) (Math.random() * Long.MAX_VALUE);
    }

    /** How long ago an update (in seconds since 1970) was: "just now", "5 min ago", "3 h ago", "2 days ago". */
    public static String formatUpdatedTime(int updatedSeconds) {
        // A time in the future is clamped to 0, which gives "just now". 7500 s ago is 125 min, and
        // 125 / 60 gives "2 h ago".
        long minutes = Math.max(0, System.currentTimeMillis() / 1000L - updatedSeconds) / 60;
        if (minutes < 1)
            return "just now";
        if (minutes < 60)
            return minutes + " min ago";
        if (minutes < 24 * 60)
            return minutes / 60 + " h ago";
        // 1500 minutes gives 1500 / 1440 = 1 and "1 day ago". From 2880 minutes on, the plural is
        // used.
        return minutes / (24 * 60) + (minutes < 48 * 60 ? " day ago" : " days ago");
    }

    /** A category's name from the category tree ("sss" gives "For Sale"); an unknown code is its own name. */
    public static String categoryName(String category) {
        for (String type : categoryTree.keySet())
            if (type.startsWith(category + " :: "))
                return type.substring(category.length() + 4);
        return category;
    }

    /** A subcategory's name from the category tree; an unknown code is its own name. */
    public static String subcategoryName(String category, String subcategory) {
        // The subcategory is searched only under the type whose code matches. A code found in
        // another type still comes back unchanged.
        for (Map.Entry<String, ArrayList<String>> type : categoryTree.entrySet())
            if (type.getKey().startsWith(category + " :: "))
                for (String sub : type.getValue())
                    if (sub.startsWith(subcategory + " :: "))
                        return sub.substring(subcategory.length() + 4);
        return subcategory;
    }

    /** The title the listing viewer's header shows for a subcategory: its name in whichever type holds it. */
    public static String subcategoryTitle(String subcategory) {
        for (String type : categoryTree.keySet()) {
            // Each type's code is cut at its " :: " and tried in turn. The first type that names
            // this subcategory wins.
            String name = subcategoryName(type.substring(0, type.indexOf(" :: ")), subcategory);
            if (!name.equals(subcategory))
                return name;
        }
        // No type names it, so the code itself is shown.
        return subcategory;
    }

    // ---- contact ----
    /** The offer's currency: 0 dollars, 1 CC (kept by SearchStore.saveSettings). */
    public static int currencyMode = 0;
    /** CC per dollar. */
    public static float exchangeRate = 20f;
    /** Whether offers show their CC amount's approximate dollar price. */
    public static boolean approxPriceEnabled = false;
    /** The second at which each posting (by id) was last contacted. */
    public static HashMap<String, Integer> recentContacts = new HashMap<>();

    /** A CC profile needs the device's location. */
    public static boolean hasCcProfile() {
        // This is the same test as hasStrongLocation: any non-zero coordinate counts.
        return latitude != 0 || longitude != 0;
    }

    /** Takes the session back from the device when this run has none in memory. */
    public static void refreshSession(Context context) {
        // A key already in memory is never replaced from storage.
        if (account.sessionKey.length() == 0)
            account = SearchStore.loadAccount(SearchStore.prefs(context));
    }

    // ---- posting ----
    /** The posting types ("code :: Name") and their categories ("code :: Name"), from assets/categories.txt. */
    public static java.util.LinkedHashMap<String, ArrayList<String>> categoryTree = new java.util.LinkedHashMap<>();
    /** The codes of the categories whose posters upload a photo of their licence. */
    public static ArrayList<String> licenseCategories = new ArrayList<>();
    /** The account's dating profile: its own gender and the one it seeks ("w" or "m"), and whether it is complete. */
    public static String datingGender = "";
    public static String datingSeeking = "";
    public static boolean datingProfileComplete = false;
    /** The posting the posting form edits, as "key=value" fields parted by fieldSeparator; "" for a new posting. */
    public static String postingToEdit = "";
    /** The place the IP address tells, for a posting made without waiting for GPS. */
    public static double ipLatitude = 0, ipLongitude = 0;
    public static String ipLocationName = "";

    public static boolean requiresLicense(String categoryCode) {
        return licenseCategories.contains(categoryCode);
    }

    /** The "key=value" fields of text, parted by fieldSeparator (a field is split at its first '='). */
    public static HashMap<String, String> parseParams(String text) {
        HashMap<String, String> values = new HashMap<>();
        // Fields are split at their first '=', values are not URL-decoded, and a repeated key
        // keeps its last value.
        for (String field : text.split(java.util.regex.Pattern.quote(fieldSeparator)))
            if (field.indexOf('=') > 0)
                values.put(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
        return values;
    }

    /** Takes the focus from the screen's focused view, if any. */
    public static void clearFocus(Activity activity) {
        View focus = activity.getCurrentFocus();
        // With nothing focused there is nothing to clear, and the call does nothing.
        if (focus != null)
            focus.clearFocus();
    }

    // ---- coins ----
    /** The rate prompt shows at most once a run. */
    public static boolean rateDialogShown = false;
    /** The time (epoch seconds) of the account's last coin action of each key: "pst", "cnt", ... */
    public static HashMap<String, String> sharedExpiry = new HashMap<>();
    /** Joins the "k=v" parameters of a coin request. */
    public static String paramSeparator = "&";
    /** Set when the coins panel's "don't show again" box was checked. */
    public static boolean dontShowAgain = false;

    // ---- saved searches ----
    /** The saved searches, in the order they were saved (a PostSummary each, see NameSearch_cPro). */
    public static ArrayList<talmelia.pro.library.PostSummary> savedSearches = new ArrayList<>();
    /** Set when a saved search is opened; the main screen runs it. */
    public static boolean savedSearchPending = false;
    public static boolean searchCompleted = false;
    public static int resultCount = 0;
    /**
     * Locale.US keeps the digits ASCII whatever the device's language.
     */
    public static java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
    /** The name of a category code ("sss" gives "For Sale"); an unknown code is its own name. */
    public static String categoryLabel(String category) {
        return categoryName(category);
    }

    /** The category and subcategory as the user reads them, e.g. "Housing / apa". */
    public static String categoryDescription(String category, String subcategory) {
        // A code is turned into a name only for the category. ("hhh", "apa") with "hhh :: Housing"
        // in the tree gives "Housing / apa".
        return subcategory == null || subcategory.isEmpty() ? categoryLabel(category) : categoryLabel(category) + " / " + subcategory;
    }

    // ---- news and web views ----
    /** The user's id on the iPhone app, when the account has one there ("" when not). */
    public static String iPhoneIdentifier = "";

    /** What identifies this install in a support e-mail: the signed-in user's id, else the device id. */
    public static String getAndroidIdentifier(Context context) {
        // A stored user id takes priority, and the device id is used only when it is empty.
        return account.userId.length() > 0 ? account.userId : deviceId;
    }

    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    // ---- story ----
    /** Parts the records of a story sent to the other screens. */
    public static String recordSeparator = "#_&^";

    /** The time now, in seconds since 1970. */
    public static long currentTimestamp() {
        // Whole seconds; the millisecond remainder is dropped.
        return System.currentTimeMillis() / 1000;
    }

    /** The user's dating settings: mode is "ppp" while the user is in dating mode. */
    public static class DatingSettings {
        public String mode = "";
    }

    public static class Profile {
        public DatingSettings datingSettings = new DatingSettings();
    }

    public static Profile profile = new Profile();

    // ---- blocked users ----
    /** A name as it is shown: trimmed, each word starting with a capital. */
    public static String formatDisplayName(String name) {
        StringBuilder shown = new StringBuilder();
        // "  ann   lee " gives "Ann Lee". Only each word's first letter changes, so "mcDONALD"
        // becomes "McDONALD". A blank name gives "".
        for (String word : name.trim().split("\\s+"))
            if (word.length() > 0)
                shown.append(shown.length() > 0 ? " " : "").append(word.substring(0, 1).toUpperCase()).append(word.substring(1));
        return shown.toString();
    }

    // ---- maps ----
    /** The place the full map shows, "@lat,lon" or an address, and its title (the listing viewer sets them). */
    public static String mapLocation = "";
    public static String mapTitle = "";
    /** Where a map looks before it has a place. */
    public static double defaultLatitude = 39.8283, defaultLongitude = -98.5795;

    /** "lat,lon" of the first place Android's Geocoder finds for the address, "" when none. Not on the UI thread. */
    public static String geocodeAddress(String address) {
        try {
            // The screen last passed to onActivityResumed serves as the Geocoder's context. Any
            // exception, no match, or a match without coordinates gives "".
            java.util.List<android.location.Address> found = new android.location.Geocoder(currentActivity, java.util.Locale.getDefault()).getFromLocationName(address, 1);
            if (found != null && found.size() > 0 && found.get(0).hasLatitude() && found.get(0).hasLongitude())
                return found.get(0).getLatitude() + "," + found.get(0).getLongitude();
        } catch (Exception e) {
        }
        return "";
    }

    // ---- push messages ----
    /** Joins the parts of a chat message push in the MessageReceived broadcast. */
    public static String separator = "~^~";

    /** Shows text to the user in the app, on the main thread, for long or a short while. */
    public static void showMessage(Context context, CharSequence text, boolean longDuration) {
        // Posting to the main looper lets this be called from any thread. The toast appears later,
        // once the main thread runs it.
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() ->
                android.widget.Toast.makeText(context, text, longDuration ? android.widget.Toast.LENGTH_LONG : android.widget.Toast.LENGTH_SHORT).show());
    }

    // ---- full-size photo ----
    /** The public gallery folder where saved photos go. */
    public static java.io.File getPhotoDirectory(Context context) {
        // The folder is a subfolder of the shared Pictures directory, not of the app's own
        // storage. mkdirs' result is ignored.
        java.io.File dir = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), "cPro");
        dir.mkdirs();
        return dir;
    }
}
