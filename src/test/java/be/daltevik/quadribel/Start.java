/*
 * Renders the app once outside the normal checks. It grants the location permissions, launches
 * MapsActivity from its launcher intent and advances the main looper's clock. It then draws the
 * window, with any dialog still showing centred over it, onto one bitmap that is written as a PNG.
 * texts() walks the dialog's view tree depth first and prints every TextView's text in order.
 */
package be.daltevik.quadribel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import be.daltevik.quadribel.activity.MapsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's host here: starts MapsActivity as the launcher does, with the permissions a user
 * grants, lets it run for 11 s, prints its title and any dialog shown, and saves the screen to
 * target/screen.png. Not part of the test run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // The permissions are granted before the launch, so permission checks made while the
        // activity is created already succeed.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class, launch).setup().get();
        // idleFor moves the paused main looper's clock forward and runs every task posted or
        // delayed to fall due within those 11 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));

        System.out.println("Title: " + activity.getTitle() + " - " + activity.getSupportActionBar().getSubtitle());
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the size of the laid-out decor view; a width or height of 0 would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // The latest dialog can be null or already dismissed, and in either case only the activity
        // is drawn.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            System.out.println("Dialog:" + texts(dialogView));
            // Centres the dialog on the screen: a 280-pixel-wide dialog on a 320-pixel-wide screen
            // is drawn 20 pixels in from the left.
            canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        // FileOutputStream does not create the target directory and throws if it is missing.
        try (FileOutputStream out = new FileOutputStream(new File("target", "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * A TextView, including subclasses such as Button, gives its own text in brackets and is not
     * searched further. A ViewGroup joins its children's results in order, and any other view
     * gives an empty string.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return " [" + ((TextView) view).getText() + "]";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
