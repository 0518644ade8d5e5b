/*
 * Checks the live map. A location update recenters the map, moves the perimeter circle and stores
 * the new position. Bells put into the bound service's nearby map show up as markers, and one
 * inside the perimeter turns its stroke red. Closing the activity unbinds the service and leaves
 * no task scheduled.
 */
package be.daltevik.quadribel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import be.daltevik.quadribel.activity.MapsActivity;
import be.daltevik.quadribel.model.Quadribel;
import be.daltevik.quadribel.util.InfoMarker;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.overlay.Circle;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

public class LiveMapTest extends AppTest {

    /**
     * Sends a GPS location with 20 m accuracy through the shadow LocationManager, then runs the
     * main looper so the listeners see it.
     */
    private static void fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(20);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
    }

    @Test
    public void aFixMovesTheMapThePerimeterAndTheStoredLocation() {
        Application application = RuntimeEnvironment.getApplication();
        // Granting fine location up front lets the overlay register for updates instead of asking
        // for permission.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        storeLocation(50.85, 4.35);
        // The radius preference is a string; the perimeter shows it as 250 m.
        preference("perimeter_radius", "250");
        bindService();
        MapsActivity activity = start(new Intent());
        // The exact-class match skips other layers, so the first plain Circle is taken as the
        // perimeter.
        Circle perimeter = layers(activity, Circle.class).get(0);
        assertEquals(250, perimeter.getRadius(), 0);

        fix(50.86, 4.37);

        LatLong moved = new LatLong(50.86, 4.37);
        assertEquals(moved, ((MapView) activity.findViewById(R.id.mapView)).getModel().mapViewPosition.getCenter());
        assertEquals(moved, perimeter.getPosition());
        assertEquals(250, perimeter.getRadius(), 0);
        // The new position is stored as the same strings that storeLocation writes.
        assertEquals("50.86", PreferenceManager.getDefaultSharedPreferences(application).getString("lastLat", ""));
        assertEquals("4.37", PreferenceManager.getDefaultSharedPreferences(application).getString("lastLong", ""));
    }

    @Test
    public void theServicesBellsAreShownAndOneWithinTheRadiusTurnsThePerimeterRed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        storeLocation(50.85, 4.35);
        Map<String, Quadribel> nearby = bindService().getNearbyQuadribels();
        MapsActivity activity = start(new Intent());
        fix(50.85, 4.35);
        Circle perimeter = layers(activity, Circle.class).get(0);

        // 0.01 degree north of the user, roughly 1.1 km away.
        nearby.put("far", new Quadribel("QUADRIBEL-1", R.mipmap.bike, "far", 50.86, 4.35));
        // Lets 600 ms pass so that the activity picks up the changed map.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(1, layers(activity, InfoMarker.class).size());
        assertNotEquals(Color.RED, perimeter.getPaintStroke().getColor());

        // 0.0005 degree north, roughly 56 m away; the red stroke below relies on the default
        // perimeter radius lying between these two distances.
        nearby.put("near", new Quadribel("QUADRIBEL-1", R.mipmap.follow, "near", 50.8505, 4.35));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(2, layers(activity, InfoMarker.class).size());
        assertEquals(Color.RED, perimeter.getPaintStroke().getColor());
    }

    @Test
    public void aClosedMapUnbindsTheServiceAndStopsRefreshingItsBells() {
        storeLocation(50.85, 4.35);
        bindService();
        ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class, new Intent()).setup();
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // One bound connection while the activity is up.
        assertEquals(1, application.getBoundServiceConnections().size());
        controller.pause().stop().destroy();
        assertEquals(0, application.getBoundServiceConnections().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Duration.ZERO here means the looper has no task queued, so nothing is left scheduled
        // after closing.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
