/*
 * Service that turns Wi-Fi scan results into the set of nearby bells. Each start command reads the
 * latest results, keeps networks whose SSID has the bell prefix, skips black-listed BSSIDs, and
 * stores one Quadribel per BSSID in a map that a bound client reads through the binder. It then
 * starts a new scan, whose results the next start command sees. A bell judged new plays its sound
 * and is saved as a Location.
 */
package be.daltevik.quadribel.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import be.daltevik.quadribel.R;
import be.daltevik.quadribel.model.LastLoc;
import be.daltevik.quadribel.model.Quadribel;
import be.daltevik.quadribel.sound.SoundManager;
import be.daltevik.quadribel.sugar.Bell;
import be.daltevik.quadribel.sugar.Location;

import com.orm.SugarContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mapsforge.core.model.LatLong;

/**
 * Finds the bells among the Wi-Fi scan results at each start command. A bell rings by changing
 * its SSID: each new SSID plays a sound and is stored as a history location.
 */
public class QuadribelBackgroundService extends Service {
    private final static String TAG = QuadribelBackgroundService.class.getSimpleName();
    /**
     * A bell's SSID starts with this word, which also frames the alert SMS.
     */
    public static final String SSID_PREFIX = "QUADRIBEL";
    /**
     * Static, set in onCreate and cleared in onDestroy, so callers can ask without binding.
     */
    private static boolean running = false;
    private final IBinder binder = new QuadribelBinder();
    /**
     * Keyed by BSSID; the getter hands out this live map, so readers see the entries that later
     * scans replace and remove.
     */
    private final Map<String, Quadribel> nearbyQuadribels = new HashMap<>();
    private SoundManager soundManager;

    public class QuadribelBinder extends Binder {
        public QuadribelBackgroundService getService() {
            return QuadribelBackgroundService.this;
        }
    }

    public static boolean isRunning() {
        return running;
    }

    public Map<String, Quadribel> getNearbyQuadribels() {
        return nearbyQuadribels;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        SugarContext.init(this);
        soundManager = new SoundManager(this);
        soundManager.initSounds();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Reads the results of the scan that the previous command started before starting the next
        // one.
        updateQuadribels(wifiManager.getScanResults());
        wifiManager.startScan();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    private void updateQuadribels(List<ScanResult> scanResults) {
        // The in-memory last location wins; the stored preference strings are only a fallback.
        LatLong location = LastLoc.lastKnownLocation;
        if (location == null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            String lastLat = sharedPreferences.getString("lastLat", "");
            String lastLong = sharedPreferences.getString("lastLong", "");
            // With no location at all nothing is processed, and the nearby map keeps its old
            // entries.
            if (lastLat.equals("") || lastLong.equals("")) {
                Log.d(TAG, "No location yet, scan skipped");
                return;
            }
            location = new LatLong(Double.parseDouble(lastLat), Double.parseDouble(lastLong));
        }
        Set<String> found = new HashSet<>();
        for (ScanResult scanResult : scanResults) {
            if (scanResult.SSID == null || !scanResult.SSID.startsWith(SSID_PREFIX)) {
                continue;
            }
            List<Bell> bells = Bell.find(Bell.class, "bell = ?", scanResult.BSSID);
            // With no Bell row the list is "", and the bell is handled like any bell that isn't
            // white; with several rows the first one decides.
            String list = bells.isEmpty() ? "" : bells.get(0).list;
            if ("black".equals(list)) {
                continue;
            }
            boolean white = "white".equals(list);
            int iconResourceId = white ? R.mipmap.follow : R.mipmap.bike;
            SoundManager.SOUND sound = white ? SoundManager.SOUND.ALERT : SoundManager.SOUND.BELL;

            // A fresh object for each scan, stamped with the current location; only the hashed
            // SSIDs are carried over from the earlier entry.
            Quadribel quadribel = new Quadribel(scanResult.SSID, iconResourceId, scanResult.BSSID, location.latitude, location.longitude);
            Quadribel known = nearbyQuadribels.get(scanResult.BSSID);
            if (known != null) {
                quadribel.addHashedSSIDs(known.getHashedSSIDs());
            }
            // isNew is asked before addSSID adds the current SSID, so it judges against the SSIDs
            // carried over from earlier scans.
            if (quadribel.isNew()) {
                Log.d(TAG, "Bell " + scanResult.BSSID + " rings: " + scanResult.SSID);
                soundManager.playSound(sound);
                new Location(sound.name(), scanResult.BSSID, location.latitude, location.longitude, iconResourceId).save();
            }
            quadribel.addSSID(scanResult.SSID);
            nearbyQuadribels.put(scanResult.BSSID, quadribel);
            found.add(scanResult.BSSID);
        }
        // Bells missing from this scan are dropped, and black-listed ones with them, since they
        // never reach found.
        nearbyQuadribels.keySet().retainAll(found);
    }
}
