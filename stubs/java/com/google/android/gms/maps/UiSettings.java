// Stand-in for Google Maps (a map renderer and service, not rebuilt): the map's gesture settings.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean gesturesEnabled = true;

    public void setAllGesturesEnabled(boolean enabled) {
        // Only stored, so no gesture changes; the real setting turns them off.
        gesturesEnabled = enabled;
    }
}
