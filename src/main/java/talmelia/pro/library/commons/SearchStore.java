/*
 * Reads and writes the app's settings and data in the private shared-preferences file named
 * talmelia, copying them into and out of AppUtils' static fields. preload must run once at start:
 * it loads every section and only then sets AppUtils.paramsLoaded. Each save method later writes
 * one section back with apply. Records are flattened into text: comma-joined fields encoded with
 * AppUtils.encodeField, maps as tab-separated lines and lists one item per line, and each loader
 * skips malformed lines, so an empty store yields empty defaults.
 */
package talmelia.pro.library.commons;

import android.content.Context;
import android.content.SharedPreferences;

import talmelia.pro.library.account.AccountInfo;

/**
 * What the app keeps on the device, in its shared preferences.
 */
public class SearchStore {
    /**
     * Set by the first prefs call that finds it null, to that caller's application context; init
     * clears it.
     */
    static Context appContext = null;

    public static SharedPreferences prefs(Context context) {
        if (appContext == null)
            appContext = context.getApplicationContext();
        // Opens the file through the caller's context; any context of the app reaches the same
        // file.
        return context.getSharedPreferences("talmelia", Context.MODE_PRIVATE);
    }

    /** Forgets what an earlier launch left in memory. */
    public static void init() {
        appContext = null;
    }

    /** Loads what the app keeps on the device; the splash waits for paramsLoaded. */
    public static void preload(Context context) {
        SharedPreferences p = prefs(context);
        AppUtils.deviceId = p.getString("device_id", "");
        AppUtils.account = loadAccount(p);

        // sign in and account
        AppUtils.savedAccounts = new java.util.ArrayList<>();
        // An empty stored value splits into one empty string, which the length check drops, so no
        // saved accounts gives an empty list.
        for (String saved : p.getString("saved_accounts", "").split("\n"))
            if (saved.length() > 0)
                AppUtils.savedAccounts.add(saved);

        // listing viewer
        AppUtils.favorites = readMap(p.getString("favorites", ""));
        // Locked on the map itself, as saveFavorites is, so the clear and refill happen together
        // with respect to a save.
        synchronized (AppUtils.pendingFavoriteUpdates) {
            AppUtils.pendingFavoriteUpdates.clear();
            AppUtils.pendingFavoriteUpdates.putAll(readMap(p.getString("favorite_updates", "")));
        }
        AppUtils.browsedListingsData = p.getString("browsed_listings", "");

        // contact
        AppUtils.currencyMode = p.getInt("currency_mode", 0);

        // posting
        loadCategories(context);

        // coins
        AppUtils.dontShowAgain = p.getBoolean("dont_show_again", false);
        // putAll merges into whatever sharedExpiry already holds rather than replacing it, so keys
        // that are in memory but not in storage keep their values.
        AppUtils.sharedExpiry.putAll(readMap(p.getString("coin_actions", "")));

        // saved searches
        AppUtils.savedSearches = loadSearches(p);
        AppUtils.iconTypeface = android.graphics.Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");

        // Set only after every step above has run, including the font and category loading.
        AppUtils.paramsLoaded = true;
    }

    /** Stores the signed-in account (or its absence). */
    public static void storeAccount(Context context) {
        AccountInfo a = AppUtils.account;
        // Fifteen comma-separated fields whose positions loadAccount relies on. Strings go through
        // encodeField, while numbers and booleans are written as plain text, so adding a field
        // means changing both methods together.
        prefs(context).edit().putString("account", AppUtils.encodeField(a.userId) + "," + AppUtils.encodeField(a.displayName)
                + "," + AppUtils.encodeField(a.email) + "," + AppUtils.encodeField(a.country) + "," + AppUtils.encodeField(a.fullName)
                + "," + AppUtils.encodeField(a.pendingCode) + "," + a.pendingSince + "," + AppUtils.encodeField(a.phone) + "," + a.level
                + "," + AppUtils.encodeField(a.status) + "," + a.score + "," + AppUtils.encodeField(a.password)
                + "," + AppUtils.encodeField(a.sessionKey) + "," + a.hasPhoto + "," + a.subscriptionStatus).apply();
    }

    static AccountInfo loadAccount(SharedPreferences p) {
        AccountInfo a = new AccountInfo();
        // The -1 limit keeps trailing empty fields, so a record that ends in empty strings still
        // splits into 15 parts.
        String[] f = p.getString("account", "").split(",", -1);
        // An empty or short record gives a new AccountInfo with its default values.
        if (f.length < 15)
            return a;
        a.userId = AppUtils.decodeField(f[0]);
        a.displayName = AppUtils.decodeField(f[1]);
        a.email = AppUtils.decodeField(f[2]);
        a.country = AppUtils.decodeField(f[3]);
        a.fullName = AppUtils.decodeField(f[4]);
        a.pendingCode = AppUtils.decodeField(f[5]);
        // Each numeric field is read with 0 as its default and a range from 0 up to its type's
        // maximum.
        a.pendingSince = AppUtils.parseLong(f[6], 0, 0, Long.MAX_VALUE);
        a.phone = AppUtils.decodeField(f[7]);
        a.level = AppUtils.parseIntBounded(f[8], 0, 0, Integer.MAX_VALUE);
        a.status = AppUtils.decodeField(f[9]);
        a.score = AppUtils.parseIntBounded(f[10], 0, 0, Integer.MAX_VALUE);
        a.password = AppUtils.decodeField(f[11]);
        a.sessionKey = AppUtils.decodeField(f[12]);
        // Boolean.parseBoolean gives true only for the text true, ignoring case, and false for
        // anything else.
        a.hasPhoto = Boolean.parseBoolean(f[13]);
        a.subscriptionStatus = AppUtils.parseIntBounded(f[14], 0, 0, Integer.MAX_VALUE);
        return a;
    }

    public static void saveDeviceId(Context context, String id) {
        prefs(context).edit().putString("device_id", id).apply();
    }

    // ---- sign in and account ----
    /** Stores the accounts used before on this device, one a line. */
    public static void storeSavedAccounts(Context context) {
        // One account per line, matching the split in preload.
        prefs(context).edit().putString("saved_accounts", android.text.TextUtils.join("\n", AppUtils.savedAccounts)).apply();
    }

    // ---- listing viewer ----
    /** Stores the favourites and their changes not yet applied. */
    public static void saveFavorites(Context context) {
        synchronized (AppUtils.pendingFavoriteUpdates) {
            prefs(context).edit().putString("favorites", writeMap(AppUtils.favorites))
                    .putString("favorite_updates", writeMap(AppUtils.pendingFavoriteUpdates)).apply();
        }
    }

    /** Puts the listing first in the browse history (once, at most 50), and stores the history when store is set. */
    public static void saveLastListing(talmelia.pro.library.listing.Listing listing, Context context, boolean store) {
        // A listing without a posting id is never recorded.
        if (listing.postingId.length() == 0)
            return;
        // This fragment begins every record and is the key for removing an earlier copy of the
        // same listing.
        String id = "\"posting_id\":\"" + listing.postingId + "\"";
        // with the fields the viewer's recently browsed strip reads
        String record = id + ",\"title\":\"" + AppUtils.encodeField(listing.title) + "\",\"price\":\"" + listing.price
                + "\",\"categ\":\"" + listing.category + "::" + listing.subcategory + "\"";
        java.util.ArrayList<String> records = new java.util.ArrayList<>();
        records.add(record);
        // Older records follow the new one in their existing order. An earlier copy of the same
        // listing is dropped by matching the id fragment followed by a comma, which compares the
        // whole first field, so id 12 does not match a record for 123. The cap of 50 counts the
        // new record.
        for (String r : AppUtils.browsedListingsData.split(java.util.regex.Pattern.quote(AppUtils.browsedSeparator)))
            if (r.length() > 0 && !(r + ",").startsWith(id + ",") && records.size() < 50)
                records.add(r);
        // The in-memory history is updated even when store is false; store only decides whether
        // preferences are written.
        AppUtils.browsedListingsData = String.join(AppUtils.browsedSeparator, records);
        if (store)
            prefs(context).edit().putString("browsed_listings", AppUtils.browsedListingsData).apply();
    }

    /** A map as "key\tvalue" lines (its values hold no tab or line break). */
    static String writeMap(java.util.Map<String, String> map) {
        // Each entry becomes key, tab, value and a newline; a map of a to 1 and b to 2 gives two
        // lines, "a<tab>1" and "b<tab>2".
        StringBuilder text = new StringBuilder();
        for (java.util.Map.Entry<String, String> e : map.entrySet())
            text.append(e.getKey()).append('\t').append(e.getValue()).append('\n');
        return text.toString();
    }

    static java.util.LinkedHashMap<String, String> readMap(String text) {
        // The LinkedHashMap keeps the stored line order. A line with no tab, or with the tab
        // first, is skipped, and the value keeps any later tabs.
        java.util.LinkedHashMap<String, String> map = new java.util.LinkedHashMap<>();
        for (String line : text.split("\n"))
            if (line.indexOf('\t') > 0)
                map.put(line.substring(0, line.indexOf('\t')), line.substring(line.indexOf('\t') + 1));
        return map;
    }

    // ---- contact ----
    /** Stores the settings the user chose. */
    public static void saveSettings(Context context) {
        prefs(context).edit().putInt("currency_mode", AppUtils.currencyMode).putBoolean("dont_show_again", AppUtils.dontShowAgain).apply();
    }

    // ---- posting ----
    /**
     * Reads assets/categories.txt into AppUtils.categoryTree: a posting type is a line "code :: Name",
     * its categories follow indented, one a line; a category line ending in " :: license" asks for a licence photo.
     */
    static void loadCategories(Context context) {
        // Keyed by each posting type's "code :: Name" text in file order, each key mapping to that
        // type's category lines.
        java.util.LinkedHashMap<String, java.util.ArrayList<String>> tree = new java.util.LinkedHashMap<>();
        java.util.ArrayList<String> licensed = new java.util.ArrayList<>();
        java.util.ArrayList<String> categories = null;
        try (java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(context.getAssets().open("categories.txt"), "UTF-8"))) {
            for (String line; (line = in.readLine()) != null; ) {
                // parts comes from the trimmed line, while the comment and indent tests below look
                // at the raw line.
                String[] parts = line.trim().split(" :: ");
                // Lines without a " :: " separator are skipped, and so are lines starting with
                // '#'; a '#' after leading spaces is not treated as a comment.
                if (line.startsWith("#") || parts.length < 2)
                    continue;
                // An unindented line starts a new posting type and its list, which later indented
                // lines join; indented lines before any type are dropped.
                if (!line.startsWith(" "))
                    tree.put(parts[0] + " :: " + parts[1], categories = new java.util.ArrayList<>());
                else if (categories != null)
                    categories.add(parts[0] + " :: " + parts[1]);
                // Only the code before the first separator is recorded as licensed, and this
                // applies to type lines as well as category lines.
                if (parts.length > 2 && parts[2].equals("license"))
                    licensed.add(parts[0]);
            }
        } catch (java.io.IOException e) {
            // On a read error neither the tree nor the licence list is replaced, so AppUtils keeps
            // the values it already held.
            return;
        }
        // Both fields are assigned only after the whole file has been read.
        AppUtils.categoryTree = tree;
        AppUtils.licenseCategories = licensed;
    }

    // ---- coins ----
    /** Stores the times of the account's last coin actions (AppUtils.sharedExpiry). */
    public static void persistBalance(Context context) {
        // Uses the same tab-line format that preload reads back with readMap.
        prefs(context).edit().putString("coin_actions", writeMap(AppUtils.sharedExpiry)).apply();
    }

    /** Asks the user to rate the app. */
    public static void showRatePrompt(androidx.fragment.app.FragmentActivity activity) {
        AlertDialogFragment.newMessageAlert("Rate cPro", "Enjoying cPro? Please take a moment to rate it on Google Play.", true, false)
                .show(activity.getSupportFragmentManager(), "ratePrompt");
    }

    // ---- saved searches ----
    /** Stores AppUtils.savedSearches: one record per line, its fields encoded and joined by ','. */
    public static void saveSearches(Context context) {
        StringBuilder out = new StringBuilder();
        for (talmelia.pro.library.PostSummary s : AppUtils.savedSearches) {
            // Ten fields in the order that loadSearches reads them by position.
            out.append(AppUtils.encodeField(s.title)).append(',').append(AppUtils.encodeField(s.description)).append(',')
                    .append(s.price).append(',').append(AppUtils.encodeField(s.location)).append(',').append(s.postedAt).append(',')
                    .append(s.updatedAt).append(',').append(s.expiresAt).append(',').append(s.imageCount).append(',')
                    .append(s.flagged).append(',').append(AppUtils.encodeField(s.category)).append('\n');
        }
        prefs(context).edit().putString("saved_searches", out.toString()).apply();
    }

    static java.util.ArrayList<talmelia.pro.library.PostSummary> loadSearches(SharedPreferences p) {
        java.util.ArrayList<talmelia.pro.library.PostSummary> list = new java.util.ArrayList<>();
        for (String line : p.getString("saved_searches", "").split("\n")) {
            // The -1 limit keeps empty trailing fields; lines with fewer than ten fields,
            // including the empty line after the final newline, are skipped.
            String[] f = line.split(",", -1);
            if (f.length < 10)
                continue;
            talmelia.pro.library.PostSummary s = new talmelia.pro.library.PostSummary();
            s.title = AppUtils.decodeField(f[0]);
            s.description = AppUtils.decodeField(f[1]);
            // Price is the only number allowed below zero.
            s.price = AppUtils.parseIntBounded(f[2], 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
            s.location = AppUtils.decodeField(f[3]);
            s.postedAt = AppUtils.parseLong(f[4], 0, 0, Long.MAX_VALUE);
            s.updatedAt = AppUtils.parseLong(f[5], 0, 0, Long.MAX_VALUE);
            s.expiresAt = AppUtils.parseLong(f[6], 0, 0, Long.MAX_VALUE);
            s.imageCount = AppUtils.parseIntBounded(f[7], 0, 0, Integer.MAX_VALUE);
            s.flagged = Boolean.parseBoolean(f[8]);
            s.category = AppUtils.decodeField(f[9]);
            list.add(s);
        }
        return list;
    }

    /** The recent queries, comma-separated, the oldest first ("" when none). */
    public static String loadRecentQueries(Context context) {
        return prefs(context).getString("recent_queries", "");
    }

    public static void saveRecentQueries(Context context, String queries) {
        prefs(context).edit().putString("recent_queries", queries).apply();
    }
}
