// Stand-in for Google Maps (a map renderer and service, not rebuilt): the map-ready callback.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
