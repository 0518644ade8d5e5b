/*
 * Base class for the Robolectric tests, with helpers that write default shared preferences, bind a
 * running QuadribelBackgroundService, start MapsActivity and pick map layers by class. Tests
 * usually store a location, bind the service and then start the activity, so the activity's bind
 * reaches the very service instance the test holds.
 */
package be.daltevik.quadribel;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import be.daltevik.quadribel.activity.MapsActivity;
import be.daltevik.quadribel.model.LastLoc;
import be.daltevik.quadribel.service.QuadribelBackgroundService;

import com.orm.SugarContext;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.runner.RunWith;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: the app's context, a stored location, MapsActivity started with the
 * background service bound as Android binds it, and the map's layers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Clears the static last location so the next test falls back to stored preferences rather
     * than a leftover position.
     */
    @After
    public void tearDown() {
        SugarContext.terminate();
        LastLoc.lastKnownLocation = null;
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void preference(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(key, value).commit();
    }

    /**
     * Stored as strings, the form in which the service parses them back.
     */
    protected static void storeLocation(double latitude, double longitude) {
        preference("lastLat", String.valueOf(latitude));
        preference("lastLong", String.valueOf(longitude));
    }

    /**
     * setupService runs onCreate; registering its binder makes a later bindService call by the app
     * connect to this same instance.
     */
    protected static QuadribelBackgroundService bindService() {
        QuadribelBackgroundService service = Robolectric.setupService(QuadribelBackgroundService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), QuadribelBackgroundService.class), service.onBind(null));
        return service;
    }

    protected static MapsActivity start(Intent intent) {
        return Robolectric.buildActivity(MapsActivity.class, intent.setClass(app(), MapsActivity.class)).setup().get();
    }

    /**
     * Matches the exact class, so subclasses of type are left out.
     */
    protected static <T extends Layer> List<T> layers(MapsActivity activity, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Layer layer : ((MapView) activity.findViewById(R.id.mapView)).getLayerManager().getLayers()) {
            if (layer.getClass() == type) {
                found.add(type.cast(layer));
            }
        }
        return found;
    }

    /**
     * Runs the tasks queued on the main looper that are due now.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
