/*
 * Drives the map screen the way the listing viewer opens it, through the static
 * AppUtils.mapLocation and mapTitle, then inspects the GoogleMap the map fragment hands out. A
 * location starting with "@" is read as coordinates, and any other text goes through Geocoder,
 * which the PlaceBook shadow answers for one address only. The tests check the marker, the camera
 * zoom and target, and the intent that starts Directions. The last test calls addMarker before
 * onMapReady, to show that a marker is kept until the map exists.
 */
package talmelia.pro.library.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import talmelia.pro.library.TestSupport;
import talmelia.pro.library.ViewIds;
import talmelia.pro.library.commons.AppUtils;

/**
 * Registers PlaceBook for every test in this class, so no real geocoding runs and only the one
 * address resolves.
 */
@Config(shadows = ShowSelectedOnMapTest.PlaceBook.class)
public class ShowSelectedOnMapTest extends TestSupport {
    /** Android's geocoder, knowing one address. */
    @Implements(Geocoder.class)
    public static class PlaceBook {
        /**
         * Ignores max, and returns an empty list rather than null for any other name; the no-place
         * test relies on that.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            List<Address> found = new ArrayList<>();
            if (name.equals("12 Harbor Road, Portland")) {
                Address a = new Address(Locale.US);
                a.setLatitude(45.5);
                a.setLongitude(-122.25);
                found.add(a);
            }
            return found;
        }
    }

    /** Opens the map as the listing viewer does: the place and title in AppUtils, the viewer in front. */
    private static ShowSelectedOnMap open(String location, String title) {
        // Set before the activity is built, since the screen is started with no intent and takes
        // its place and title from these statics.
        AppUtils.mapLocation = location;
        AppUtils.mapTitle = title;
        ActivityController<ShowSelectedOnMap> controller = Robolectric.buildActivity(ShowSelectedOnMap.class);
        // controller.get() already returns the instance that setup goes on to create, so AppUtils
        // hears of it before onCreate runs.
        AppUtils.onActivityResumed(controller.get());
        ShowSelectedOnMap activity = controller.setup().get();
        // The overlay turning GONE is taken as the sign that the place is resolved; reading the
        // map earlier could find no marker yet.
        waitFor(() -> activity.findViewById(ViewIds.loadingOverlayLayout).getVisibility() == View.GONE);
        return activity;
    }

    private static GoogleMap mapOf(ShowSelectedOnMap activity) {
        // A one-slot array lets the lambda store the map, because a captured local must be
        // effectively final.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(ViewIds.mapFragment)).getMapAsync(m -> map[0] = m);
        // getMapAsync calls back through the main looper, so idling it is what fills map[0];
        // without this the method returns null.
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    @Test
    public void coordinatesPutTheMarkerThereAndDirectionsGetThem() {
        // The leading "@" marks coordinates: "@40.75,-73.5" puts the marker at 40.75, -73.5
        // without geocoding, and the raw string, "@" included, becomes the snippet.
        ShowSelectedOnMap activity = open("@40.75,-73.5", "Loft with a view");
        GoogleMap map = mapOf(activity);
        assertEquals(1, map.getMarkers().size());
        Marker marker = map.getMarkers().get(0);
        assertEquals(40.75, marker.getPosition().latitude, 1e-9);
        assertEquals(-73.5, marker.getPosition().longitude, 1e-9);
        assertEquals("Loft with a view", marker.getTitle());
        assertEquals("@40.75,-73.5", marker.getSnippet());
        // A found place is shown at zoom 12 and centred on the marker, against zoom 8 at the
        // default position when nothing is found.
        assertEquals(12f, map.getCameraPosition().zoom, 0f);
        assertEquals(40.75, map.getCameraPosition().target.latitude, 1e-9);

        activity.findViewById(ViewIds.directionsButton).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("talmelia.pro.library.map.Directions", next.getComponent().getClassName());
        // The extra drops the "@", so "40.75,-73.5" is what Directions puts into daddr.
        assertEquals("40.75,-73.5", next.getStringExtra("location"));
    }

    @Test
    public void anAddressIsGeocoded() {
        // PlaceBook turns exactly this string into 45.5, -122.25, and the snippet keeps the
        // address as it was given.
        GoogleMap map = mapOf(open("12 Harbor Road, Portland", "Boat slip"));
        assertEquals(1, map.getMarkers().size());
        assertEquals(45.5, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(-122.25, map.getMarkers().get(0).getPosition().longitude, 1e-9);
        assertEquals("12 Harbor Road, Portland", map.getMarkers().get(0).getSnippet());
    }

    @Test
    public void anAddressWithNoPlaceLeavesTheMapAtTheDefault() {
        // PlaceBook returns an empty list for this name, so no place is found.
        ShowSelectedOnMap activity = open("Nowhere Lane 0", "Lost");
        GoogleMap map = mapOf(activity);
        assertTrue(map.getMarkers().isEmpty());
        // With no place, no marker is added and the camera stays at zoom 8 on
        // AppUtils.defaultLatitude.
        assertEquals(8f, map.getCameraPosition().zoom, 0f);
        assertEquals(AppUtils.defaultLatitude, map.getCameraPosition().target.latitude, 1e-9);

        activity.findViewById(ViewIds.directionsButton).performClick();
        // Directions is still started, with an empty location extra, rather than skipped.
        assertEquals("", shadowOf(activity).getNextStartedActivity().getStringExtra("location"));
        activity.findViewById(ViewIds.backButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aMarkerPlacedBeforeTheMapIsReadyWaitsForIt() {
        AppUtils.mapLocation = "@1.5,2.5";
        AppUtils.mapTitle = "Early";
        // Without setup the activity is never created, so its map is not ready when addMarker
        // runs.
        ShowSelectedOnMap activity = Robolectric.buildActivity(ShowSelectedOnMap.class).get();
        activity.addMarker(1.5, 2.5);
        GoogleMap[] map = new GoogleMap[1];
        // A bare fragment that is never attached to the activity supplies a GoogleMap through the
        // main looper.
        new SupportMapFragment().getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        // Handing the map over afterwards must add the waiting marker, titled from
        // AppUtils.mapTitle, and move the camera to zoom 12.
        activity.onMapReady(map[0]);
        assertEquals(1, map[0].getMarkers().size());
        assertEquals("Early", map[0].getMarkers().get(0).getTitle());
        assertEquals(12f, map[0].getCameraPosition().zoom, 0f);
    }
}
