/*
 * Checks how the map activity handles its offline map file. A valid belgium.map is rendered
 * without any dialog, while an unreadable or missing one brings a dialog whose confirmation
 * downloads the file from a local HTTP server and restarts the activity. serve sets up the server
 * and the map_server preference, and download confirms the dialog and waits for the restart.
 */
package be.daltevik.quadribel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import be.daltevik.quadribel.activity.MapsActivity;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.robolectric.shadows.ShadowDialog;

public class MapDownloadTest extends AppTest {

    /**
     * Reads the belgium.map test resource into memory; it serves as the valid local file and as
     * the server's response body.
     */
    private static byte[] map() throws Exception {
        try (InputStream in = MapDownloadTest.class.getResourceAsStream("/belgium.map")) {
            return in.readAllBytes();
        }
    }

    /**
     * Serves belgium.map with the handler and points the map_server preference at it.
     */
    private static HttpServer serve(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port on the loopback address, which is read back for
        // the preference below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/maps/belgium.map", handler);
        server.start();
        // With the trailing slash, this prefix plus belgium.map equals the context path served
        // above.
        preference("map_server", "http://127.0.0.1:" + server.getAddress().getPort() + "/maps/");
        return server;
    }

    /**
     * Clicks the dialog's OK and waits up to 5 s for the download to end in a restart.
     */
    private static void download(MapsActivity activity, String message) throws InterruptedException {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Up to 100 rounds of 50 ms, about 5 s, running main-looper tasks each time so the
        // download's result can finish the activity.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(activity.isFinishing());
        Intent restart;
        // Skips started intents that name no component until one that names an activity class
        // turns up.
        do {
            restart = shadowOf(activity).getNextStartedActivity();
        } while (restart.getComponent() == null);
        assertEquals(MapsActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void aValidMapIsRenderedWithoutAsking() throws Exception {
        Files.write(new File(app().getFilesDir(), "belgium.map").toPath(), map());
        storeLocation(50.85, 4.35);
        bindService();
        MapsActivity activity = start(new Intent());
        assertEquals(1, layers(activity, TileRendererLayer.class).size());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aRejectedMapIsDownloadedAgainAndTheMapRestarts() throws Exception {
        byte[] map = map();
        HttpServer server = serve(exchange -> {
            // The full length is sent up front, and the body is the valid map.
            exchange.sendResponseHeaders(200, map.length);
            exchange.getResponseBody().write(map);
            exchange.close();
        });
        try {
            File file = new File(app().getFilesDir(), "belgium.map");
            // A file that can't be read as a map, so the activity offers a new download.
            Files.write(file.toPath(), "not a map".getBytes());
            storeLocation(50.85, 4.35);
            bindService();
            download(start(new Intent()), app().getString(R.string.dialog_map_error));
            // The unreadable file has been replaced byte for byte by the served map.
            assertArrayEquals(map, Files.readAllBytes(file.toPath()));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void aFailedDownloadRestartsTheMapToAskAgain() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = serve(exchange -> {
            requests.incrementAndGet();
            // A length of -1 sends no body, so the download fails.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        try {
            storeLocation(50.85, 4.35);
            bindService();
            download(start(new Intent()), app().getString(R.string.dialog_start_download));
            assertEquals(1, requests.get());
            // The failed download leaves no map file behind.
            assertFalse(new File(app().getFilesDir(), "belgium.map").exists());
        } finally {
            server.stop(0);
        }
    }
}
