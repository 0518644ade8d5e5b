package be.daltevik.quadribel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import be.daltevik.quadribel.activity.MapsActivity;

import org.junit.Test;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.overlay.Circle;
import org.robolectric.RuntimeEnvironment;

public class MyLocationTest extends AppTest {

    @Test
    public void aFixMovesTheMapThePerimeterAndTheStoredLocation() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        storeLocation(50.85, 4.35);
        preference("perimeter_radius", "250");
        bindService();
        MapsActivity activity = start(new Intent());
        Circle perimeter = layers(activity, Circle.class).get(0);
        assertEquals(250, perimeter.getRadius(), 0);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.86);
        fix.setLongitude(4.37);
        fix.setAccuracy(20);
        shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();

        LatLong moved = new LatLong(50.86, 4.37);
        assertEquals(moved, ((MapView) activity.findViewById(R.id.mapView)).getModel().mapViewPosition.getCenter());
        assertEquals(moved, perimeter.getPosition());
        assertEquals(250, perimeter.getRadius(), 0);
        assertEquals("50.86", PreferenceManager.getDefaultSharedPreferences(application).getString("lastLat", ""));
        assertEquals("4.37", PreferenceManager.getDefaultSharedPreferences(application).getString("lastLong", ""));
    }
}
