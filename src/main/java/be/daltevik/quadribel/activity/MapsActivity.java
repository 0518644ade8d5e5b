/*
 * Shows an offline mapsforge map in one of three modes picked by the intent extras "history" and
 * "sms": live nearby markers, stored history locations, or a location parsed from pasted SMS text.
 * onCreate restores the last saved coordinates from shared preferences and, if there are any,
 * calls setLocation. Otherwise it waits for a GPS fix, which saves the coordinates and restarts
 * the activity, or for a 10-second timer that offers a country list read from a JSON asset.
 * setLocation loads the per-country .map file, or offers to download it, and adds the perimeter
 * circle and the location overlay. It then binds the background service and starts a 500 ms loop
 * that redraws the service's nearby markers and turns the perimeter red when one lies within its
 * radius. A finished or failed download restarts the activity so the new file is picked up or the
 * user is asked again.
 */
package be.daltevik.quadribel.activity;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import be.daltevik.quadribel.R;
import be.daltevik.quadribel.geocode.GeocodeListBuilder;
import be.daltevik.quadribel.gps.MyLocationOverlay;
import be.daltevik.quadribel.model.LastLoc;
import be.daltevik.quadribel.model.Quadribel;
import be.daltevik.quadribel.service.QuadribelBackgroundService;
import be.daltevik.quadribel.settings.SettingsActivity;
import be.daltevik.quadribel.util.InfoMarker;
import be.daltevik.quadribel.util.Utils;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.orm.SugarContext;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.reader.header.MapFileException;
import org.mapsforge.map.rendertheme.InternalRenderTheme;

/**
 * Also serves as the click listener for the two history bar buttons, which step through
 * locationsList in onClick.
 */
public class MapsActivity extends AppCompatActivity implements View.OnClickListener {
    private final static String TAG = MapsActivity.class.getSimpleName();
    private Context context;
    private MapView mapView;
    private TileCache tileCache;
    private TileRendererLayer tileRendererLayer;
    private MyLocationOverlay myLocationOverlay;
    private RelativeLayout historyBar;
    private RelativeLayout historyBarText;
    private Button historyPrevious;
    private Button historyNext;
    private TextView historyText;
    /**
     * Index into locationsList of the history entry on screen; setLocation sets it to the last
     * index and onClick keeps it within 0..size-1.
     */
    private int currentHistory;
    /**
     * Loaded from the local SugarORM database in setLocation, and only when history mode is on.
     */
    private List<be.daltevik.quadribel.sugar.Location> locationsList;
    /**
     * Keyed by drawable resource id and filled once by preloadMarkerIcons; a key not in the map
     * makes get return null, so the marker gets no bitmap.
     */
    private final Map<Integer, Bitmap> markerIcons = new HashMap<>();
    /**
     * Each of these lists records the markers it added to the layer list, so they can be removed
     * again before the next set is drawn.
     */
    private final List<InfoMarker> markers = new ArrayList<>();
    private final List<InfoMarker> historyMarkers = new ArrayList<>();
    private final List<InfoMarker> smsMarkers = new ArrayList<>();
    private SharedPreferences sharedPreferences;
    private QuadribelBackgroundService quadribelBackgroundService;
    /**
     * The polling loop in updateQuadribelMarkers checks this field for null, so live markers
     * appear only after the bind completes and stop once it disconnects.
     */
    private ServiceConnection quadribelBackgroundServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            quadribelBackgroundService = ((QuadribelBackgroundService.QuadribelBinder) service)
                    .getService();
            Log.d(TAG, "Connected with Quadribel background service");
        }

        public void onServiceDisconnected(ComponentName className) {
            quadribelBackgroundService = null;
        }
    };
    /**
     * Country id the map was built for; the empty string means setLocation has not run yet, which
     * the timer's onFinish checks.
     */
    private String setLoc = "";
    private boolean history = false;
    private boolean sms = false;
    private boolean accuracyVisible = true;
    private LocationManager mLocationManager;
    /**
     * While true, the marker loop keeps reposting itself every 500 ms; onDestroy clears it so the
     * next run ends the chain.
     */
    private boolean refreshQuadribels = false;
    /**
     * Stays null until initPerimeter runs; updatePerimeter does nothing visible while it is null.
     */
    private Circle perimeter = null;
    private boolean perimeterVisible = true;
    /**
     * Radius in metres; setLocation replaces it with the "perimeter_radius" preference before the
     * circle is created.
     */
    private int perimeterRadius = R.integer.perimeter_radius_default_value; // in meter
    /**
     * Green stroke and a fill with alpha 24 of 255 are the defaults; the marker loop swaps both
     * for red while a nearby marker is inside the radius.
     */
    private int perimeterColor = Color.rgb(0, 128, 23);
    private int perimeterFillColor = Color.argb(24, 0, 189, 35);
    /**
     * Set by the overlay on each fix and null until the first one; the marker loop skips the
     * distance test while it is null.
     */
    private LatLong lastKnownLocation = null;
    /**
     * GPS listener registered in onCreate: each fix is saved, and if its country id differs from
     * setLoc the activity restarts. On the first fix setLoc is still empty, so a differing id
     * triggers a restart and the next onCreate finds the saved coordinates and calls setLocation.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            // Stored as strings because onCreate reads them back with getString and
            // Double.parseDouble.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("lastLat", String.valueOf(location.getLatitude()));
            editor.putString("lastLong", String.valueOf(location.getLongitude()));
            editor.apply();
            // A restart is also how a country change takes effect, because the tile layer is built
            // only once, from a single country's map file.
            if (!setLoc.equals(GeocodeListBuilder.getCountryId(context, location.getLatitude(), location.getLongitude()))) {
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            }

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
    };
    /**
     * Runs the full map setup for one location, in order: country id, map view and tiles, radius,
     * perimeter, overlay, centring, mode UI, service binding, tracking and marker polling. The
     * radius must be read before initPerimeter so the circle uses the preference, and mapView must
     * exist before anything is added to its layers.
     */
    private void setLocation(Location location){
        setLoc = GeocodeListBuilder.getCountryId(context, location.getLatitude(), location.getLongitude());
        // initialize map
        initializeMapView(location);
        // The preference is stored as a string; a value that is not an integer makes
        // Integer.parseInt throw NumberFormatException.
        perimeterRadius = Integer.parseInt(sharedPreferences.getString("perimeter_radius", String.valueOf(getResources()
                .getInteger(R.integer.perimeter_radius_default_value))));

        // initialize location perimeter
        initPerimeter(new LatLong(location.getLatitude(), location.getLongitude()));

        Log.v("aga","g");
        // initialize overlay for displaying current location
        initializeMyLocationOverlay();
        // Zoom 16 lies inside the 7..22 range set in initializeMapView.
        mapView.getModel().mapViewPosition.setCenter(new LatLong(location.getLatitude(), location.getLongitude()));
        mapView.getModel().mapViewPosition.setZoomLevel((byte) 16);
        // These are read after the circle and overlay exist, so they apply on the next
        // updatePerimeter call and the next fix.
        perimeterVisible = sharedPreferences.getBoolean("perimeter_visible", true);
        accuracyVisible = sharedPreferences.getBoolean("accuracy_visible", true);
        // display history bar
        if (history) {
            // load locations from local database
            locationsList = be.daltevik.quadribel.sugar.Location.listAll(be.daltevik.quadribel.sugar.Location.class);
            historyBar.setVisibility(View.VISIBLE);
            historyBarText.setVisibility(View.VISIBLE);
            if (locationsList.size() > 0) {
                currentHistory = locationsList.size() - 1;
                showHistoryLocation(locationsList.get(locationsList.size() - 1));
                mapView.getModel().mapViewPosition.animateTo(new LatLong(locationsList.get(locationsList.size() - 1).latitude, locationsList.get(locationsList.size() - 1).longitude));
            }
        } else {
            historyBar.setVisibility(View.GONE);
            historyBarText.setVisibility(View.GONE);
            // SMS mode asks for the message text in a non-cancelable dialog: OK passes it to
            // showSMSMarker, and Cancel closes the activity.
            if (sms) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.dialog_sms));
                builder.setCancelable(false);
                // Set up the input
                final EditText input = new EditText(this);
                input.setLines(5);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                builder.setView(input);
                // Set up the buttons
                builder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showSMSMarker(input.getText().toString());
                    }
                });
                builder.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        finish();
                    }
                });
                builder.show();
            }
        }

        // start/enable/request the Quadribel background service
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // isScanAlwaysAvailable exists only from API 18, hence the version check before asking the
        // user to allow always-on Wi-Fi scanning with request code 100.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && !wifiManager.isScanAlwaysAvailable()) {
            Intent intent = new Intent("android.net.wifi.action.REQUEST_SCAN_ALWAYS_AVAILABLE");
            startActivityForResult(intent, 100);
        }
        Log.v(TAG, "Bind QuadribelBackgroundService...");
        Intent intent = new Intent(context, QuadribelBackgroundService.class);
        // Bound through the application context; onDestroy unbinds through the same context, and
        // unbinding only works on the context that bound.
        getApplicationContext().bindService(intent, quadribelBackgroundServiceConnection, Context.BIND_AUTO_CREATE);
        // Starting the service goes through an app-defined broadcast action rather than a direct
        // startService call.
        if (!QuadribelBackgroundService.isRunning()) {
            Log.v(TAG, "Start QuadribelBackgroundService (since it is not running)...");
            sendBroadcast(new Intent("be.daltevik.quadribel.APP_INSTALLED"));
        }

        // enable current location tracking
        if (myLocationOverlay != null && !myLocationOverlay.isMyLocationEnabled()) {
            Log.v(TAG, "Enable current location tracking...");
            myLocationOverlay.enableMyLocation(true);
        }

        // Starts the repeating marker refresh, which draws only once the service is bound and the
        // mode is live.
        updateQuadribelMarkers();
    }
    /**
     * Must run in onCreate before setLocation, because setLocation changes these views'
     * visibility.
     */
    private void initializeHistoryBar() {
        historyBar = (RelativeLayout) findViewById(R.id.historyBar);
        historyBarText = (RelativeLayout) findViewById(R.id.historyTextBar);
        historyText = (TextView) findViewById(R.id.historyText);
        historyPrevious = (Button) findViewById(R.id.historyPrevious);
        historyNext = (Button) findViewById(R.id.historyNext);
        historyPrevious.setOnClickListener(this);
        historyNext.setOnClickListener(this);
    }

    /**
     * Configures the view and tile cache, then loads the country's .map file into a tile layer. If
     * the file is absent or unreadable, a dialog offers a download, and the view keeps working
     * without tiles for the overlays added later.
     */
    private void initializeMapView(final Location location){
        // initialize the map view
        mapView = (MapView) findViewById(R.id.mapView);
        mapView.setClickable(true);
        mapView.getMapScaleBar().setVisible(true);
        // enable built-in zoom controls (+ -)
        mapView.setBuiltInZoomControls(true);
        mapView.getMapZoomControls().setAutoHide(true);
        // The same 7..22 bounds are set on the position model and on the zoom buttons, so gestures
        // and buttons share one range.
        mapView.getModel().mapViewPosition.setZoomLevelMin((byte) 7);
        mapView.getModel().mapViewPosition.setZoomLevelMax((byte) 22);
        mapView.getMapZoomControls().setZoomLevelMin((byte) 7);
        mapView.getMapZoomControls().setZoomLevelMax((byte) 22);
        mapView.getMapZoomControls().setZoomInResource(R.mipmap.ic_zoom_in);
        mapView.getMapZoomControls().setZoomOutResource(R.mipmap.ic_zoom_out);
        mapView.getMapZoomControls().setMarginHorizontal(getResources().getDimensionPixelOffset(R.dimen.controls_horizontal_margin));
        mapView.getMapZoomControls().setMarginVertical(getResources().getDimensionPixelOffset(R.dimen.controls_vertical_margin));

        // create a tile cache of suitable size
        tileCache = AndroidUtil.createTileCache(this, "mapcache",
                mapView.getModel().displayModel.getTileSize(), 1f,
                mapView.getModel().frameBufferModel.getOverdrawFactor(), true);

        // A country id c maps to <app files dir>/c.map, the same path downloadMap writes to.
        File file = getMapFile(GeocodeListBuilder.getCountryId(context, location.getLatitude(), location.getLongitude()));
        // The OK button recomputes the same country id from the captured location; Cancel leaves
        // the map without a tile layer.
        if (!file.exists()){
            Log.v("test", "no file");
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(getString(R.string.dialog_start_download));
            builder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    downloadMap(GeocodeListBuilder.getCountryId(context, location.getLatitude(), location.getLongitude()));
                }
            });
            builder.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // User cancelled the dialog
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }else {
            try {
                // load map file from storage
                final MapDataStore mapDataStore = new MapFile(file);
                // create a tile renderer layer using the offline map database
                tileRendererLayer = new TileRendererLayer(tileCache, mapDataStore, mapView.getModel().mapViewPosition, false, true, true, AndroidGraphicFactory.INSTANCE);
                // use the built-in render theme
                tileRendererLayer.setXmlRenderTheme(InternalRenderTheme.OSMARENDER);
                // only once a layer is associated with a mapView the rendering starts
                mapView.getLayerManager().getLayers().add(tileRendererLayer);
            } catch (MapFileException e) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(getString(R.string.dialog_map_error));
                builder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        downloadMap(GeocodeListBuilder.getCountryId(context, location.getLatitude(), location.getLongitude()));
                    }
                });
                builder.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }
    /**
     * Builds the current-position overlay with the launcher icon and hooks each fix to save the
     * coordinates, update the shared last location and move the perimeter. It is added after the
     * perimeter, so it sits later in the layer list.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initializeMyLocationOverlay() {
        Drawable drawable;
        // Context.getDrawable(int) exists only from API 21; older devices use the Resources
        // variant.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            drawable = getDrawable(R.mipmap.ic_launcher);
        }else{
            drawable = getResources().getDrawable(R.mipmap.ic_launcher);
        }
        final Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(drawable);
        myLocationOverlay = null;

        // super runs first so the overlay's own marker and accuracy circle update before the
        // perimeter follows.
        myLocationOverlay = new MyLocationOverlay(this, mapView.getModel().mapViewPosition, bitmap, false) {
            @Override
            public void onLocationChanged(Location location) {
                super.onLocationChanged(location);

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("lastLat", String.valueOf(location.getLatitude()));
                editor.putString("lastLong", String.valueOf(location.getLongitude()));
                editor.apply();

                // Applied on every fix, so the accuracy preference read in setLocation takes
                // effect at the next fix.
                myLocationOverlay.setDisplayAccuracy(accuracyVisible);
                lastKnownLocation = new LatLong(location.getLatitude(), location.getLongitude());
                // Also published through the static LastLoc field, so code outside this activity
                // can read the latest fix.
                LastLoc.lastKnownLocation = new LatLong(location.getLatitude(), location.getLongitude());
                updatePerimeter(lastKnownLocation);
            }
        };
        // Snapping is off in history and SMS modes so the view is not pulled away from the shown
        // marker to the device position.
        if (history || sms) {
            myLocationOverlay.setSnapToLocationEnabled(false);
        } else {
            myLocationOverlay.setSnapToLocationEnabled(true);
        }
        mapView.getLayerManager().getLayers().add(myLocationOverlay);

    }
    /**
     * The fill paint has stroke width 0 and the outline width 2; the circle starts at the given
     * location with the current perimeterRadius.
     */
    private void initPerimeter(LatLong location) {
        Paint paintFill = Utils.createPaint(perimeterFillColor, 0, Style.FILL);
        Paint paintStroke = Utils.createPaint(perimeterColor, 2, Style.STROKE);
        perimeter = new Circle(location, perimeterRadius, paintFill, paintStroke);
        mapView.getLayerManager().getLayers().add(perimeter);
    }

    /**
     * The order matters: SugarContext must be ready before listAll in setLocation, and
     * AndroidGraphicFactory before the MapView is inflated and before any bitmap conversion. Views
     * must be found before setLocation touches them, and the GPS listener and timer start last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize the SugarORM context
        SugarContext.init(this);
        context = this;
        // show history locations?
        history = getIntent().getBooleanExtra("history", false);
        // show last sms?
        sms = getIntent().getBooleanExtra("sms", false);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        AndroidGraphicFactory.createInstance(getApplication());

        // create the folder for the map files
        createFolder();

        setContentView(R.layout.activity_maps);

        if (history) {
            setTitle(R.string.title_activity_maps_history);
        } else if (sms) {
            setTitle(R.string.title_activity_maps_sms);
        } else {
            setTitle(R.string.title_activity_maps_live);
        }

        // preload the marker icons
        preloadMarkerIcons();

        initializeHistoryBar();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (history) {
                getSupportActionBar().setSubtitle(R.string.subtitle_activity_maps_history);
            } else if (sms) {
                getSupportActionBar().setSubtitle(R.string.subtitle_activity_maps_sms);
            } else {
                getSupportActionBar().setSubtitle(R.string.subtitle_activity_maps_live);
            }
        }
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A minimum time and distance of 0 deliver every GPS fix to mLocationListener.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);

        String lastLat = sharedPreferences.getString("lastLat","");
        String lastLong = sharedPreferences.getString("lastLong","");

        Log.v("last", lastLat+" "+lastLong);
        // Empty strings mean no fix was ever saved; the map then waits for GPS or the timer.
        if(!lastLat.equals("")&&!lastLong.equals("")){
            // The provider name is only a label; only the latitude and longitude are read.
            Location location = new Location("empty");
            location.setLatitude(Double.parseDouble(lastLat));
            location.setLongitude(Double.parseDouble(lastLong));
            setLocation(location);
        }

        // without a location after 10 seconds, let the user pick a country
        countDownTimer = new CountDownTimer(10000, 1000) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                if (mLocationManager != null) {
                    mLocationManager.removeUpdates(mLocationListener);
                }
                if(setLoc.equals("")){
                    AlertDialog.Builder b = new AlertDialog.Builder(context);
                    b.setCancelable(false);
                    b.setTitle(getString(R.string.map_error_title));
                    // Stays an empty array if the JSON cannot be parsed.
                    String [] countryNames = new String[0];
                    try {
                        JSONObject obj = new JSONObject(loadJSONFromAsset());
                        JSONArray geocodelist = obj.getJSONArray("geocodelist");
                        countryNames = new String[geocodelist.length()];
                        for (int x=0;x<geocodelist.length();x++){
                            countryNames[x]=geocodelist.getJSONObject(x).getString("name");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The `which` index matches geocodelist because countryNames was filled in the
                    // same order; the first point of the entry's first polygon becomes the
                    // location, and setLocation then derives the country id from it.
                    b.setItems(countryNames, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Location loc = new Location("empty");
                            dialog.dismiss();
                            try {
                                JSONObject obj = new JSONObject(loadJSONFromAsset());
                                JSONArray geocodelist = obj.getJSONArray("geocodelist");
                                loc.setLatitude(geocodelist.getJSONObject(which).getJSONObject("geometry").getJSONObject("coordinates").getJSONArray("polygonset").getJSONObject(0).getJSONArray("polygon").getJSONObject(0).getDouble("latitude"));
                                loc.setLongitude(geocodelist.getJSONObject(which).getJSONObject("geometry").getJSONObject("coordinates").getJSONArray("polygonset").getJSONObject(0).getJSONArray("polygon").getJSONObject(0).getDouble("longitude"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            setLocation(loc);
                        }
                    });
                    b.show();
                }
            }

        };
        countDownTimer.start();

    }
    /**
     * Assigned in onCreate and cancelled in onPause, so pausing within the first 10 seconds means
     * the country list is never offered.
     */
    private CountDownTimer countDownTimer;

    /**
     * Reads the whole country asset into a buffer sized by available(), decodes it as UTF-8 and
     * returns null on IOException.
     */
    public String loadJSONFromAsset() {
        String json = null;
        try {
            InputStream is = getAssets().open("ReverseGeocodeCountryWithName.json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;

    }

    /**
     * Clears the history marker, stops GPS and cancels the timer. The history marker is not
     * restored on resume; the next history button press draws it again.
     */
    @Override
    protected void onPause() {
        // remove the InfoMarker from the previous history InfoMarker
        super.onPause();
        for (InfoMarker historyMarker : historyMarkers) {
            mapView.getLayerManager().getLayers().remove(historyMarker);
        }
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationListener);
        }

        historyMarkers.clear();
        if (mapView != null) {
            mapView.postInvalidate();
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * The preferences item opens SettingsActivity as a new document on API 21+ and with the older
     * task-reset flag below that. CLEAR_TOP with SINGLE_TOP reuses an open settings screen instead
     * of stacking another.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_preferences:
                Intent intentPrefs = new Intent(this, SettingsActivity.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    intentPrefs.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                } else {
                    intentPrefs.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                }
                intentPrefs.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intentPrefs);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * The overlay is null until setLocation has run, and onStop disables tracking, so this turns
     * it back on.
     */
    @Override
    protected void onResume() {
        if (myLocationOverlay != null) {
            myLocationOverlay.enableMyLocation(true);
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        if (myLocationOverlay != null) {
            myLocationOverlay.disableMyLocation();
        }
        super.onStop();
    }

    /**
     * Clearing the flag ends the marker loop at its next run. mapView is assigned only in
     * setLocation, which also binds the service, so the null check keeps the unbind paired with a
     * bind.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        refreshQuadribels = false;
        if (mapView != null) {
            getApplicationContext().unbindService(quadribelBackgroundServiceConnection);
            quadribelBackgroundService = null;
            mapView.destroyAll();
        }
    }

    /**
     * Passes permission results to the overlay, which must have been created by setLocation.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        myLocationOverlay.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * App-private files directory, used both for reading map files and as the download
     * destination.
     */
    private String getStorageLocation() {
        ContextWrapper c = new ContextWrapper(this);
        Log.v("tester", ""+c.getFilesDir().getAbsolutePath());
        return c.getFilesDir().getAbsolutePath();
    }

    private File getMapFile(String country) {
        return new File(getStorageLocation(), country + ".map");
    }

    /**
     * Only these three icons exist, so a Quadribel or history entry whose icon id is not one of
     * them gets a marker with a null bitmap.
     */
    private void preloadMarkerIcons() {
        markerIcons.put(R.mipmap.alarm, AndroidGraphicFactory.convertToBitmap(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.alarm)));
        markerIcons.put(R.mipmap.bike, AndroidGraphicFactory.convertToBitmap(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.bike)));
        markerIcons.put(R.mipmap.follow, AndroidGraphicFactory.convertToBitmap(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.follow)));
    }

    /**
     * Posts a Runnable to a Handler made on the calling thread. Each run, in live mode with the
     * service bound, replaces all markers with the service's nearby set and resets the perimeter
     * to green, switching it to red when one is near. Example: with a radius of 100 m, a Quadribel
     * 80 m from lastKnownLocation turns the circle red at once; if none is near, the green colours
     * apply only at the next location fix.
     */
    private void updateQuadribelMarkers() {
        refreshQuadribels = true;
        // refresh the Quadribel markers on the map
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (quadribelBackgroundService != null && !history && !sms) {
                    // remove all Quadribel markers
                    perimeterColor = Color.rgb(0, 128, 23);
                    perimeterFillColor = Color.argb(24, 0, 189, 35);
                    for (InfoMarker marker : markers) {
                        mapView.getLayerManager().getLayers().remove(marker);
                    }
                    markers.clear();

                    // add new Quadribel markers (based on data provided by background service)
                    for (Map.Entry<String, Quadribel> entry : quadribelBackgroundService.getNearbyQuadribels().entrySet()) {
                        InfoMarker marker = new InfoMarker(entry.getValue().getLatLong(), markerIcons.get(entry.getValue().getIconResourceId()), 0, 0, context, entry.getValue().getUuid());
                        mapView.getLayerManager().getLayers().add(marker);
                        // Inserted at the front; order does not matter because the list is used
                        // only to remove markers.
                        markers.add(0, marker);

                        // update perimeter color and fill-color based on close Quadribels
                        if (lastKnownLocation != null && Utils.distanceInMeter(entry.getValue().getLatLong(), lastKnownLocation) <= perimeterRadius) {
                            perimeterColor = Color.RED;
                            perimeterFillColor = Color.argb(24, 176, 39, 39);
                            updatePerimeter(lastKnownLocation);
                        }
                    }
                    // let the map view redraw/refresh itself to show newly added markers
                    mapView.postInvalidate();
                }
                // Reposts even while the service is unbound, so markers appear as soon as the
                // connection arrives.
                if (refreshQuadribels) {
                    handler.postDelayed(this, 500);
                }
            }
        });
    }

    /**
     * Moves, recolours and resizes the circle when it is visible and both it and the location
     * exist, and otherwise removes it from the layers. The contains check re-adds a circle that an
     * earlier call removed.
     */
    private void updatePerimeter(final LatLong currentLocation) {
        if (perimeterVisible && currentLocation != null && perimeter != null) {
            // add the circle again if it was removed
            if (!mapView.getLayerManager().getLayers().contains(perimeter)) {
                mapView.getLayerManager().getLayers().add(perimeter);
            }
            // set the new data for the circle
            perimeter.setLatLong(currentLocation);
            perimeter.getPaintFill().setColor(perimeterFillColor);
            perimeter.getPaintStroke().setColor(perimeterColor);
            perimeter.setRadius(perimeterRadius);
            perimeter.requestRedraw();
        } else {
            // hide (delete) the circle
            mapView.getLayerManager().getLayers().remove(perimeter);
        }
    }

    /**
     * Keeps exactly one history marker on the map, resets the perimeter colours and sets the bar
     * text to "date (time) - uuid".
     */
    private void showHistoryLocation(be.daltevik.quadribel.sugar.Location historyLocation) {
        // reset perimeter colors
        perimeterColor = Color.rgb(0, 128, 23);
        perimeterFillColor = Color.argb(24, 0, 189, 35);
        // add info to the history bar
        historyText.setText(historyLocation.date + " (" + historyLocation.time + ") - " + historyLocation.uuid);
        // remove the InfoMarker from the previous history InfoMarker
        for (InfoMarker historyMarker : historyMarkers) {
            mapView.getLayerManager().getLayers().remove(historyMarker);
        }

        historyMarkers.clear();
        // create and add new history InfoMarker to the layers
        InfoMarker historyMarker = new InfoMarker(new LatLong(historyLocation.latitude, historyLocation.longitude), markerIcons.get(historyLocation.iconResourceId), 0, 0, context,historyLocation.uuid);
        mapView.getLayerManager().getLayers().add(historyMarker);
        historyMarkers.add(0, historyMarker);
        // change position of the map view
        mapView.getModel().mapViewPosition.animateTo(new LatLong(historyLocation.latitude, historyLocation.longitude));
        // let the map view redraw/refresh itself to show new InfoMarker
        mapView.postInvalidate();
    }
    /**
     * Accepts text that starts and ends with "<--QUADRIBEL-->" and splits on "~" into exactly 7
     * parts, using part 1 as the marker id, part 3 as latitude and part 5 as longitude. Example:
     * "<--QUADRIBEL-->~id~a~50.8~b~4.3~<--QUADRIBEL-->" places a marker at 50.8, 4.3; any other
     * shape closes the activity.
     */
    private void showSMSMarker(String SMS){
        if(SMS.startsWith("<--QUADRIBEL-->")&&SMS.endsWith("<--QUADRIBEL-->")){
            String[] separated = SMS.split("~");
            if(separated.length==7) {
                try {
                    perimeterColor = Color.rgb(0, 128, 23);
                    perimeterFillColor = Color.argb(24, 0, 189, 35);
                    for (InfoMarker smsMarker : smsMarkers) {
                        mapView.getLayerManager().getLayers().remove(smsMarker);
                    }

                    smsMarkers.clear();
                    InfoMarker smsMarker = new InfoMarker(new LatLong(Double.parseDouble(separated[3]), Double.parseDouble(separated[5])), markerIcons.get(R.mipmap.alarm), 0, 0, context, separated[1]);
                    mapView.getLayerManager().getLayers().add(smsMarker);
                    smsMarkers.add(0, smsMarker);
                    // change position of the map view
                    mapView.getModel().mapViewPosition.animateTo(new LatLong(Double.parseDouble(separated[3]), Double.parseDouble(separated[5])));
                    // let the map view redraw/refresh itself to show new InfoMarker
                    mapView.postInvalidate();
                } catch (IllegalArgumentException e) {
                    finish();
                }
            }else{
                finish();
            }
        }else{
            finish();
        }
    }

    /**
     * Buttons clamp at the ends rather than wrapping: with 3 entries and currentHistory 0,
     * Previous shows entry 0 again. The size check skips the buttons when no history is loaded.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.historyPrevious:
                // go back in history
                if (locationsList.size() > 0) {
                    if (currentHistory > 0) {
                        currentHistory--;
                        showHistoryLocation(locationsList.get(currentHistory));
                    } else {
                        showHistoryLocation(locationsList.get(0));
                    }
                }
                break;
            case R.id.historyNext:
                // go forward in history
                if (locationsList.size() > 0) {
                    if (currentHistory < locationsList.size() - 1) {
                        currentHistory++;
                        showHistoryLocation(locationsList.get(currentHistory));
                    } else {
                        showHistoryLocation(locationsList.get(locationsList.size() - 1));
                    }
                }
                break;
        }
    }
    /**
     * Ensures the files directory exists before map files are looked up or downloaded into it.
     */
    private void createFolder(){
        File folder = new File(getStorageLocation());
        if(!folder.exists()){
            folder.mkdirs();
        }
    }
    /**
     * Shows the download panel and fetches <map_server preference>+country+".map" into the same
     * path getMapFile uses. The server value is used as a prefix with no separator added, so it
     * must end with a slash. Both completion and failure restart the activity: success lets
     * initializeMapView find the file, and failure asks again.
     */
    private void downloadMap(final String country){
        final RelativeLayout downloadLayout = (RelativeLayout) findViewById(R.id.layoutDownload);
        final RoundCornerProgressBar roundCornerProgressBar = (RoundCornerProgressBar) findViewById(R.id.roundCornerProgressBarDownload);
        assert downloadLayout != null;
        downloadLayout.setVisibility(View.VISIBLE);
        Uri downloadUri = Uri.parse(sharedPreferences.getString("map_server", "http://www.download.example/quadribel/maps/")+country+".map");
        final Uri destinationUri = Uri.parse(getStorageLocation()+File.separator+country+".map");

        // Any old or unreadable file is removed first so a failed download cannot leave it looking
        // valid.
        File delFile = new File(destinationUri.getPath());
        if(delFile!=null&&delFile.exists()){
            delFile.delete();
        }
        Log.v("tester", ""+downloadUri);
        Log.v("tester", ""+destinationUri);
        DownloadRequest downloadRequest = new DownloadRequest(downloadUri)
                .setRetryPolicy(new DefaultRetryPolicy())
                .setDestinationURI(destinationUri).setPriority(DownloadRequest.Priority.IMMEDIATE)
                .setDownloadListener(new DownloadStatusListener() {
                    @Override
                    public void onDownloadComplete(int requestId) {
                        Intent intent = getIntent();
                        finish();
                        startActivity(intent);
                    }

                    @Override
                    public void onDownloadFailed(int requestId, int errorCode, String errorMessage) {
                        File delFile = new File(destinationUri.getPath());
                        if(delFile!=null&&delFile.exists()){
                            delFile.delete();
                        }
                        // restart, so that the user is asked again
                        Intent intent = getIntent();
                        finish();
                        startActivity(intent);
                    }

                    @Override
                    public void onProgress(int requestId, long totalBytes, long downloadedBytes, int progress) {
                        // Sets the bar only when the percentage changes, since progress callbacks
                        // can repeat the same value.
                        if(roundCornerProgressBar.getProgress()!=progress) {
                            roundCornerProgressBar.setProgress(progress);
                        }
                        Log.v("down", ""+progress);
                    }
                });
        ThinDownloadManager downloadManager = new ThinDownloadManager();
        downloadManager.add(downloadRequest);
    }
}
