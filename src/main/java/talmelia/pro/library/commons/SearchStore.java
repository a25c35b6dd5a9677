package talmelia.pro.library.commons;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the app keeps on the device, in its shared preferences.
 */
public class SearchStore {
    static Context appContext = null;

    public static SharedPreferences prefs(Context context) {
        if (appContext == null)
            appContext = context.getApplicationContext();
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
        AppUtils.paramsLoaded = true;
    }

    public static void saveDeviceId(Context context, String id) {
        prefs(context).edit().putString("device_id", id).apply();
    }
}
