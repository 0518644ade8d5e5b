/*
 * Launches MapsActivity from the package's own launcher intent under Robolectric and checks the
 * title and action-bar subtitle it shows, closing the Sugar ORM context after the test.
 */
package be.daltevik.quadribel;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import be.daltevik.quadribel.activity.MapsActivity;

import com.orm.SugarContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    @After
    public void tearDown() {
        // Runs after the test whether it passed or failed, so a Sugar context the activity's setup
        // may have opened is not carried into the next test.
        SugarContext.terminate();
    }

    @Test
    public void startsFromTheLauncherWithTheLiveTitle() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("be.daltevik.quadribel");
        // setup() takes the activity through create, start and resume, so the action bar and its
        // subtitle exist before they are read.
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class, launch).setup().get();
        assertEquals("Quadribel", activity.getTitle().toString());
        assertEquals("Live map", activity.getSupportActionBar().getSubtitle().toString());
    }
}
