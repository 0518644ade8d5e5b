/*
 * Draws the device's position on a mapsforge map as a layer fed by LocationManager updates.
 * enableMyLocation either registers this object with every enabled provider or, lacking
 * fine-location permission, asks for it and relies on onRequestPermissionsResult to call it again.
 * Each update moves the marker and the accuracy circle, may recenter the map, and then requests a
 * redraw; draw paints the circle under the marker. Setters, update handling and drawing all lock
 * on this instance, so draw never sees half an update.
 */
package be.daltevik.quadribel.gps;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import be.daltevik.quadribel.util.Utils;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.MapViewPosition;

/**
 * Layer that shows the phone's position from the LocationManager: the bitmap at the last fix and,
 * while display accuracy is on, a circle of that fix's accuracy.
 */
public class MyLocationOverlay extends Layer implements LocationListener {
    /**
     * onRequestPermissionsResult matches this code to tell that a result answers this class's own
     * request.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 1;
    private final Activity activity;
    private final MapViewPosition mapViewPosition;
    private final LocationManager locationManager;
    private final Marker marker;
    private final Circle circle;
    private boolean myLocationEnabled = false;
    /**
     * Set by each enableMyLocation call and cleared by the first update that recenters, so the map
     * is centered once.
     */
    private boolean centerAtFirstFix = false;
    private boolean snapToLocationEnabled;
    private boolean displayAccuracy = true;

    public MyLocationOverlay(Activity activity, MapViewPosition mapViewPosition, Bitmap bitmap, boolean snapToLocationEnabled) {
        this.activity = activity;
        this.mapViewPosition = mapViewPosition;
        this.snapToLocationEnabled = snapToLocationEnabled;
        this.locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Created without a position; draw skips everything until the first update sets one.
        this.marker = new Marker(null, bitmap, 0, 0);
        this.circle = new Circle(null, 0, Utils.createPaint(Color.argb(48, 0, 0, 255), 0, Style.FILL),
                Utils.createPaint(Color.argb(160, 0, 0, 255), 2, Style.STROKE));
    }

    public synchronized void setDisplayAccuracy(boolean displayAccuracy) {
        this.displayAccuracy = displayAccuracy;
    }

    public synchronized void setSnapToLocationEnabled(boolean snapToLocationEnabled) {
        this.snapToLocationEnabled = snapToLocationEnabled;
    }

    public synchronized boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /**
     * Asks the enabled providers for updates, or for the location permission where it is not
     * granted yet; onRequestPermissionsResult then enables it.
     */
    public synchronized void enableMyLocation(boolean centerAtFirstFix) {
        this.centerAtFirstFix = centerAtFirstFix;
        // centerAtFirstFix is stored before this check, so the call repeated after a grant keeps
        // the caller's choice.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
            return;
        }
        // Starts from no registrations, so only the providers enabled right now end up registered.
        locationManager.removeUpdates(this);
        // The flag turns true only when an enabled provider gets registered; with none enabled the
        // loop sets nothing.
        for (String provider : locationManager.getProviders(true)) {
            locationManager.requestLocationUpdates(provider, 0, 0, this);
            myLocationEnabled = true;
        }
    }

    public synchronized void disableMyLocation() {
        locationManager.removeUpdates(this);
        myLocationEnabled = false;
    }

    /**
     * Nothing in this class calls it, so the activity's permission callback has to be passed on
     * here. Only the first result is read, which matches the single permission asked for.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_LOCATION_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            enableMyLocation(centerAtFirstFix);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        synchronized (this) {
            LatLong latLong = new LatLong(location.getLatitude(), location.getLongitude());
            marker.setLatLong(latLong);
            circle.setLatLong(latLong);
            // The accuracy becomes the circle radius, so an accuracy of 20 m shows a circle of 20
            // m around the marker.
            circle.setRadius(location.getAccuracy());
            // With snapping on, every update recenters; otherwise only the first one after
            // enableMyLocation(true) does, because the flag is cleared here.
            if (snapToLocationEnabled || centerAtFirstFix) {
                centerAtFirstFix = false;
                mapViewPosition.setCenter(latLong);
            }
        }
        // Called outside the lock, once the new state is fully in place.
        requestRedraw();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * The marker and the circle are drawn by this layer rather than added to the map, so they need
     * the display model handed on here.
     */
    @Override
    public synchronized void setDisplayModel(DisplayModel displayModel) {
        super.setDisplayModel(displayModel);
        marker.setDisplayModel(displayModel);
        circle.setDisplayModel(displayModel);
    }

    @Override
    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        if (marker.getLatLong() == null) {
            return;
        }
        // The circle is drawn first so the bitmap stays on top of it.
        if (displayAccuracy) {
            circle.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
        }
        marker.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
    }
}
