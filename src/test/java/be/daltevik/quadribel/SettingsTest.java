/*
 * Drives the screens reached from the live map's settings: the ring history, a pasted alarm SMS
 * and the bell whitelist. entry() goes from the map's preferences menu item to SettingsActivity
 * and returns the intent of the preference with a given title, which each test then starts as its
 * own screen. input() pulls the EditText out of a dialog's custom container so a test can type
 * into it. Tests that need data save Location or Bell rows through Sugar before the screen is
 * built, because the screens read those rows when they are set up.
 */
package be.daltevik.quadribel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import be.daltevik.quadribel.activity.MapsActivity;
import be.daltevik.quadribel.settings.BellListActivity;
import be.daltevik.quadribel.settings.SettingsActivity;
import be.daltevik.quadribel.sugar.Bell;
import be.daltevik.quadribel.sugar.Location;
import be.daltevik.quadribel.util.InfoMarker;

import com.orm.SugarContext;

import java.util.Calendar;

import org.junit.Test;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends AppTest {

    /**
     * Opens the settings from the live map's menu and returns the intent of the entry with that title.
     */
    private static Intent entry(int title) {
        MapsActivity maps = start(new Intent());
        // Under Robolectric the menu click does not really launch the settings; the shadow records
        // the started intent, which the next line takes back out.
        shadowOf(maps).clickMenuItem(R.id.action_preferences);
        Intent settings = shadowOf(maps).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Building SettingsActivity with that intent inflates its preference screen, so its
        // entries can be searched by title.
        PreferenceScreen screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get().getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference preference = screen.getPreference(i);
            // Titles are compared as resolved strings, so the search depends on the current
            // locale's resources rather than on the resource id.
            if (app().getString(title).equals(preference.getTitle().toString())) {
                return preference.getIntent();
            }
        }
        // A missing entry fails the test here instead of returning null to the caller.
        throw new AssertionError("no entry " + app().getString(title));
    }

    private static EditText input(android.app.Dialog dialog, int custom) {
        // The EditText is expected to be the first child of the dialog's custom frame; any other
        // layout makes this cast throw.
        return (EditText) ((ViewGroup) dialog.findViewById(custom)).getChildAt(0);
    }

    @Test
    public void historyShowsTheNewestRingAndSteps() {
        // Sugar is initialised before the saves below, because the rows are written before any
        // activity starts.
        SugarContext.init(app());
        new Location("BELL", "bell-1", 50.85, 4.35, R.mipmap.bike).save();
        // bell-2 is saved last, so it is the newest ring, and the history opens on it.
        new Location("ALERT", "bell-2", 50.86, 4.36, R.mipmap.follow).save();
        storeLocation(50.85, 4.35);
        bindService();
        MapsActivity activity = start(entry(R.string.title_activity_maps_history));
        TextView text = (TextView) activity.findViewById(R.id.historyText);
        Calendar today = Calendar.getInstance();
        // The first word of the text must be the current date as day-month-year with no zero
        // padding, and the month adds 1 because Calendar counts months from 0: the fifth of March
        // gives 5-3- followed by the year.
        assertEquals(today.get(Calendar.DAY_OF_MONTH) + "-" + (today.get(Calendar.MONTH) + 1) + "-" + today.get(Calendar.YEAR),
                text.getText().toString().split(" ")[0]);
        assertTrue(text.getText().toString().endsWith(" - bell-2"));
        // Previous steps back to the older ring, bell-1, and Next returns to bell-2.
        activity.findViewById(R.id.historyPrevious).performClick();
        assertTrue(text.getText().toString().endsWith(" - bell-1"));
        activity.findViewById(R.id.historyNext).performClick();
        assertTrue(text.getText().toString().endsWith(" - bell-2"));
    }

    private static MapsActivity pasteSms(String text) {
        storeLocation(50.85, 4.35);
        bindService();
        MapsActivity activity = start(entry(R.string.title_activity_maps_sms));
        // This screen uses the support library's AlertDialog, so its input sits under appcompat's
        // custom id rather than android.R.id.custom.
        android.support.v7.app.AlertDialog sms = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        input(sms, android.support.v7.appcompat.R.id.custom).setText(text);
        sms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the looper lets the work posted by the button run before the caller inspects the
        // activity.
        idle();
        return activity;
    }

    @Test
    public void aPastedSmsShowsItsAlarmWhoseBellCanBeWhitelisted() {
        // The message is enclosed by the two markers and its fields are separated by tildes: the
        // bell id, then the latitude and longitude, each after its key.
        MapsActivity activity = pasteSms("<--QUADRIBEL-->~bell-7~lat~50.86~long~4.36~<--QUADRIBEL-->");
        InfoMarker marker = layers(activity, InfoMarker.class).get(0);
        assertEquals(new LatLong(50.86, 4.36), marker.getLatLong());

        // The test expects a long press at this screen point to open no dialog; only the second
        // press, near the left edge, opens the dialog for adding the bell.
        marker.onLongPress(marker.getLatLong(), new Point(1000, 300), new Point(1080, 300));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        marker.onLongPress(marker.getLatLong(), new Point(10, 300), new Point(20, 305));
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        input(add, android.R.id.custom).setText("Front door");
        // The negative button is the one that stores the bell on the white list, as the assertion
        // below shows.
        add.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Bell bell = Bell.first(Bell.class);
        assertEquals("bell-7 Front door white", bell.bell + " " + bell.name + " " + bell.list);
    }

    @Test
    public void aMalformedSmsClosesTheScreen() {
        // This message has only one number and neither the lat nor the long key, and the SMS
        // screen is expected to finish instead of showing an alarm.
        assertTrue(pasteSms("<--QUADRIBEL-->~bell-7~50.86~<--QUADRIBEL-->").isFinishing());
    }

    @Test
    public void theWhitelistRenamesAndDeletesBells() {
        // The whitelist intent is fetched before the bells are saved, but BellListActivity is
        // built only after the saves, so it reads all three.
        Intent whitelist = entry(R.string.dialog_add_whitelist);
        new Bell("bell-1", "Front door", "white").save();
        new Bell("bell-2", "Garage", "white").save();
        new Bell("bell-3", "Neighbour", "black").save();
        BellListActivity activity = Robolectric.buildActivity(BellListActivity.class, whitelist).setup().get();
        // The content view holds a ScrollView that wraps a LinearLayout with one row per listed
        // bell.
        LinearLayout rows = (LinearLayout) ((ScrollView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // There are two rows, not three, because bell-3 is on the black list.
        assertEquals(2, rows.getChildCount());

        rows.getChildAt(0).performClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        input(rename, android.R.id.custom).setText("Back door");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The first row is bell-1, which as the first bell saved is expected to get id 1 in a
        // fresh database.
        assertEquals("Back door", Bell.findById(Bell.class, 1).name);

        rows.getChildAt(1).findViewById(R.id.bell_delete).performClick();
        // Deleting hides the row instead of removing it from the layout, and the row is also
        // deleted from the database, so three saved bells drop to two.
        assertEquals(View.GONE, rows.getChildAt(1).getVisibility());
        assertEquals(2, Bell.count(Bell.class));
    }
}
