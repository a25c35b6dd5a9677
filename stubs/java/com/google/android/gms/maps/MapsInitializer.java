// Stand-in for Google Maps (a map renderer and service, not rebuilt): there is nothing to set up.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public static synchronized int initialize(Context context) {
        // Always ConnectionResult.SUCCESS; the real call returns another code when initialization
        // fails.
        return 0;
    }
}
