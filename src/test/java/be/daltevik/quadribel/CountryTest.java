/*
 * Checks country handling. With no stored location the map activity offers a list of countries,
 * and picking one centers the map on it and reports its unreadable map file. getCountryId is also
 * checked against points inside, outside and on the border of countries.
 */
package be.daltevik.quadribel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import be.daltevik.quadribel.activity.MapsActivity;
import be.daltevik.quadribel.geocode.GeocodeListBuilder;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.robolectric.shadows.ShadowDialog;

public class CountryTest extends AppTest {

    @Test
    public void withoutALocationThePickedCountryIsShownAndItsMapOffered() throws Exception {
        // a map that can't be read tells that the picked country's map is the one looked for
        Files.write(new File(app().getFilesDir(), "luxembourg.map").toPath(), "not a map".getBytes());
        bindService();
        MapsActivity activity = start(new Intent());
        // The test expects the country list to be open once 11 simulated seconds have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));

        ListView countries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Five countries are offered and Luxembourg is the fourth, at index 3, which the click
        // below picks.
        assertEquals(5, countries.getAdapter().getCount());
        assertEquals("Luxembourg", countries.getAdapter().getItem(3));
        countries.performItemClick(null, 3, 3);
        idle();

        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.dialog_map_error), ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        // The map centers on 49.90, 6.30, the same point that the geocode test finds on a
        // Luxembourg vertex.
        assertEquals(new LatLong(49.90, 6.30), ((MapView) activity.findViewById(R.id.mapView)).getModel().mapViewPosition.getCenter());
    }

    @Test
    public void countryIdOfAPoint() {
        assertEquals("belgium", GeocodeListBuilder.getCountryId(app(), 50.85, 4.35));
        assertEquals("germany", GeocodeListBuilder.getCountryId(app(), 52.52, 13.40));
        // A point outside every listed country yields the empty id.
        assertEquals("", GeocodeListBuilder.getCountryId(app(), 51.51, -0.13));
        // a vertex, and a point on the edge between the first two vertices
        assertEquals("luxembourg", GeocodeListBuilder.getCountryId(app(), 49.90, 6.30));
        assertEquals("luxembourg", GeocodeListBuilder.getCountryId(app(), 49.855, 6.40));
    }
}
