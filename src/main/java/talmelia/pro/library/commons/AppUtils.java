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

import com.android.billingclient.api.BillingClient;

import talmelia.pro.library.account.AccountInfo;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The app's shared state and helpers. Every host comes from one setting, the system property
 * "talmelia.host" (a host name without a port, since host lists are split on ':').
 */
public class AppUtils {

    // ---- hosts ----
    public static String serverHost = System.getProperty("talmelia.host", "localhost");
    public static String apiHost = serverHost;
    public static String postHost = serverHost;
    /** The image servers, ':'-separated. */
    public static String imageHosts = serverHost;

    /** The photo server that keeps the photos of this id. */
    public static String photoHostFor(int id) {
        String[] hosts = imageHosts.split(":");
        return hosts[Math.abs(id) % hosts.length];
    }

    // ---- launch ----
    public static AccountInfo account = new AccountInfo();
    public static String deviceId = "";
    public static String launchLinkParam = "";
    public static volatile boolean paramsLoaded = false;
    public static String userAgent = "cPro Android";
    public static String fieldSeparator = "#_$^";
    public static Activity currentActivity = null;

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
    public static List<String> skuList = new ArrayList<>(Arrays.asList("coin_pack_1", "coin_pack_2", "coin_pack_3"));

    /** Resets the session state and the screen metrics to their starting values. */
    public static void initDefaults() {
        account = new AccountInfo();
        launchLinkParam = launchLinkParam == null ? "" : launchLinkParam;
        screenDensity = Resources.getSystem().getDisplayMetrics().density;
        screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Keeps the device id for this run and stores it on the device. */
    public static void setDeviceId(String id, Context context) {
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
        if (focus == null)
            focus = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    // ---- shared helpers ----
    public static int dpToPx(float dp) {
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
            return Math.max(min, Math.min(max, Integer.parseInt(text.trim())));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static long parseLong(String text, long defaultValue, long min, long max) {
        try {
            return Math.max(min, Math.min(max, Long.parseLong(text.trim())));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static double parseDoubleBounded(String text, double defaultValue, double min, double max) {
        try {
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
        for (String line : response.split("\n")) {
            int colon = line.indexOf(':');
            if (colon > 0)
                values.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        return values;
    }

    /** Encodes a value for a request parameter (UTF-8 URL encoding). */
    public static String encodeParam(String value) {
        try {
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
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    /** Reads a hidden constant. Returns its argument unchanged (the owner's rule: none is decoded). */
    public static String decodeString(String source, boolean flag) {
        return source;
    }
}
