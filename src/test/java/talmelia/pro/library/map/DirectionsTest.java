/*
 * Checks the web directions screen. Each test starts Directions with a "location" extra that names
 * the destination and lets Robolectric bring the activity up. It then reads the URL the WebView
 * last loaded. With location permission granted and a GPS fix simulated, the start is that fix;
 * without permission saddr stays empty while daddr still carries the destination.
 */
package talmelia.pro.library.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import talmelia.pro.library.TestSupport;
import talmelia.pro.library.ViewIds;

public class DirectionsTest extends TestSupport {
    /**
     * Setup runs the activity through create, start and resume, so the URL returned is the one
     * loaded by the time the screen is shown.
     */
    private static String loadedUrl(String location) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Directions.class).putExtra("location", location);
        Directions directions = Robolectric.buildActivity(Directions.class, intent).setup().get();
        return shadowOf((WebView) directions.findViewById(ViewIds.directionsWebView)).getLastLoadedUrl();
    }

    @Test
    public void loadsDirectionsFromTheLastKnownPositionWhenLocationIsGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.25);
        here.setLongitude(-97.5);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(here);
        // The destination string passes into daddr as given, and the simulated fix lands in saddr
        // as latitude,longitude.
        assertEquals("http://maps.google.com/maps?saddr=30.25,-97.5&daddr=40.75,-73.5", loadedUrl("40.75,-73.5"));
    }

    @Test
    public void withoutLocationPermissionTheStartIsLeftOut() {
        assertEquals("http://maps.google.com/maps?saddr=&daddr=40.75,-73.5", loadedUrl("40.75,-73.5"));
    }
}
