/*
 * Checks the scan service end to end, plus two classes it relies on. The first test goes from the
 * install broadcast through the alarm to the started service, then feeds three rounds of scan
 * results and checks the nearby map, the sounds played and the saved locations. The other two
 * check that parcelled bells keep their SSIDs and that BoundedLinkedList keeps only its newest
 * items.
 */
package be.daltevik.quadribel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Parcel;

import be.daltevik.quadribel.cache.BoundedLinkedList;
import be.daltevik.quadribel.model.Quadribel;
import be.daltevik.quadribel.service.QuadribelBackgroundService;
import be.daltevik.quadribel.sugar.Bell;
import be.daltevik.quadribel.sugar.Location;

import com.orm.SugarContext;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSoundPool;

public class BackgroundServiceTest extends AppTest {
    /**
     * Bell BSSIDs that the first test stores in the white and the black list.
     */
    private static final String WHITE = "00:11:22:33:44:01";
    private static final String BLACK = "00:11:22:33:44:02";

    private static ScanResult scanResult(String ssid, String bssid) {
        ScanResult scanResult = new ScanResult();
        scanResult.SSID = ssid;
        scanResult.BSSID = bssid;
        return scanResult;
    }

    /**
     * Reads a private field declared by the object's own class, not by a superclass.
     */
    private static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    @Test
    public void theAlarmStartsTheServiceThatRingsRecordsAndDropsBells() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        storeLocation(50.85, 4.35);
        SugarContext.init(application);
        new Bell(WHITE, "Front door", "white").save();
        new Bell(BLACK, "Neighbour", "black").save();
        WifiManager wifiManager = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);

        // The test expects this broadcast to schedule an alarm whose firing starts the service.
        application.sendBroadcast(new Intent("be.daltevik.quadribel.APP_INSTALLED"));
        idle();
        ShadowAlarmManager alarmManager = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));
        alarmManager.fireAlarm(alarmManager.peekNextScheduledAlarm());
        idle();
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(QuadribelBackgroundService.class.getName(), started.getComponent().getClassName());

        // create runs onCreate, which sets the static running flag and loads the sounds.
        ServiceController<QuadribelBackgroundService> controller = Robolectric.buildService(QuadribelBackgroundService.class, started).create();
        assertTrue(QuadribelBackgroundService.isRunning());
        // Reaches the SoundPool inside the service's SoundManager through two private fields, so
        // both raw sounds can be marked loaded.
        ShadowSoundPool soundPool = shadowOf((SoundPool) field(field(controller.get(), "soundManager"), "soundPool"));
        soundPool.notifyResourceLoaded(R.raw.alert, true);
        soundPool.notifyResourceLoaded(R.raw.bell, true);
        Map<String, Quadribel> nearby = controller.get().getNearbyQuadribels();

        // Three networks: the white bell, the black bell with the same prefix, and a network
        // without the prefix.
        shadowOf(wifiManager).setScanResults(Arrays.asList(scanResult("QUADRIBEL-1", WHITE), scanResult("QUADRIBEL-1", BLACK), scanResult("Home", "00:11:22:33:44:03")));
        controller.startCommand(0, 1);
        // The second identical scan plays nothing more: the white bell's SSID is unchanged, the
        // black one is skipped and Home lacks the prefix, which leaves one alert in total.
        controller.startCommand(0, 2);
        assertEquals(Collections.singleton(WHITE), nearby.keySet());
        assertEquals(R.mipmap.follow, nearby.get(WHITE).getIconResourceId());
        assertEquals(1, soundPool.getResourcePlaybacks(R.raw.alert).size());

        // The white bell's SSID changes, so it rings again and a second Location with its BSSID is
        // saved.
        shadowOf(wifiManager).setScanResults(Arrays.asList(scanResult("QUADRIBEL-2", WHITE)));
        controller.startCommand(0, 3);
        assertEquals(2, soundPool.getResourcePlaybacks(R.raw.alert).size());
        assertEquals(2, Location.count(Location.class));
        assertEquals(WHITE, Location.last(Location.class).uuid);

        // An empty scan drops every entry from the same live map.
        shadowOf(wifiManager).setScanResults(Collections.<ScanResult>emptyList());
        controller.startCommand(0, 4);
        assertTrue(nearby.isEmpty());
        controller.destroy();
        assertFalse(QuadribelBackgroundService.isRunning());
    }

    @Test
    public void parcelledBellsKeepTheirSSIDs() {
        Quadribel bell = new Quadribel("QUADRIBEL-1", R.mipmap.follow, WHITE, 50.85, 4.35);
        bell.addSSID("QUADRIBEL-1");
        Parcel parcel = Parcel.obtain();
        bell.writeToParcel(parcel, 0);
        new Quadribel("QUADRIBEL-2", R.mipmap.bike, BLACK, 50.86, 4.36).writeToParcel(parcel, 0);
        // Rewinds so the two bells are read back in the order they were written.
        parcel.setDataPosition(0);
        assertFalse(Quadribel.CREATOR.createFromParcel(parcel).isNew());
        assertEquals(BLACK, Quadribel.CREATOR.createFromParcel(parcel).getUuid());
    }

    @Test
    public void boundedLinkedListKeepsTheNewestItems() {
        // Four items into a list of three drop 1; adding 5 and 6 then drops 2 and 3.
        BoundedLinkedList<Integer> list = new BoundedLinkedList<>(3);
        for (int i = 1; i <= 4; i++) {
            list.add(i);
        }
        assertEquals(Arrays.asList(2, 3, 4), list);
        list.addAll(Arrays.asList(5, 6));
        assertEquals(Arrays.asList(4, 5, 6), list);
    }
}
