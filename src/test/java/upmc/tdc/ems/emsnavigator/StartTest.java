/*
 * Checks start-up and the home screen. The launcher opens a splash that starts home exactly once
 * after a real-time delay. The copied database keeps the version it was stamped with. Home buttons
 * start their screens and log tracker events. lastHit returns the newest hit recorded by the
 * application's tracker, and SettingsTest uses it as well.
 */
package upmc.tdc.ems.emsnavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

import upmc.tdc.ems.data.DataBaseHelper;

/** The start: launcher to home, and the home screen's feature buttons. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Returns the most recent hit as a key map. It throws if nothing has been tracked yet.
     */
    static Map<String, String> lastHit() {
        Globals app = (Globals) RuntimeEnvironment.getApplication();
        java.util.List<Map<String, String>> hits = app.getTracker().getHits();
        return hits.get(hits.size() - 1);
    }

    static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void launcherSplashOpensHomeAfterTwoSeconds() throws Exception {
        // The intent comes from the package manager, so this checks which activity the manifest
        // marks as the launcher.
        Intent launch = launcherIntent();
        assertEquals(DashboardSplashScreen.class.getName(), launch.getComponent().getClassName());
        DashboardSplashScreen splash = Robolectric.buildActivity(DashboardSplashScreen.class, launch)
                .setup().get();
        Intent next = null;
        // The splash delay passes in real time, so the test sleeps and polls for up to about five
        // seconds.
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(100);
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(DashboardHome.class.getName(), next.getComponent().getClassName());
        // The splash finishes itself after starting home.
        assertTrue(splash.isFinishing());

        DashboardHome home = Robolectric.buildActivity(DashboardHome.class, next).setup().get();
        assertEquals("Home", ((TextView) home.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Home", lastHit().get("action_name"));
        Globals app = (Globals) RuntimeEnvironment.getApplication();
        // The tracker sends to a local endpoint with site id 1.
        assertEquals("http://localhost:8080/matomo/matomo.php", app.getTracker().getAPIUrl());
        assertEquals(1, app.getTracker().getSiteId());
        System.out.println("Reached " + home.getClass().getSimpleName());
    }

    @Test
    public void splashClosedOrRecreatedOpensHomeOnlyOnce() throws Exception {
        // One splash is recreated and another is finished, yet between them home must be started
        // only once.
        ActivityController<DashboardSplashScreen> rotated =
                Robolectric.buildActivity(DashboardSplashScreen.class, launcherIntent()).setup();
        rotated.recreate();
        DashboardSplashScreen left = Robolectric.buildActivity(DashboardSplashScreen.class, launcherIntent())
                .setup().get();
        left.finish();
        Application app = RuntimeEnvironment.getApplication();
        Intent next = null;
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(100);
            // Reads from the application shadow, since the start may come from any splash
            // instance.
            next = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(DashboardHome.class.getName(), next.getComponent().getClassName());
        // Waits another second; a second start of home here would mean a recreated or closed
        // splash still fired.
        Thread.sleep(1000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void copiedDatabaseKeepsTheAppVersionSoItIsNotCopiedAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The version is a static setting shared by every test, so finally restores 60 even if the
        // copy fails.
        DataBaseHelper.setVersionNumber(61);
        try {
            new DataBaseHelper(app).createDataBase();
            // Opened read-only from the files directory to read the version stamped on the copy.
            SQLiteDatabase copy = SQLiteDatabase.openDatabase(
                    new File(app.getFilesDir(), "databases/upmcstat.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
            assertEquals(61, copy.getVersion());
            copy.close();
        } finally {
            DataBaseHelper.setVersionNumber(60);
        }
    }

    @Test
    public void homeButtonOpensItsScreenAndTracksTheClick() {
        DashboardHome home = Robolectric.buildActivity(DashboardHome.class).setup().get();
        home.findViewById(R.id.home_btn_feature_drugs).performClick();
        assertEquals(DashboardDrugsIndex.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Drugs", lastHit().get("e_n"));
        // Home clicks are logged with Home as the event category and the button name as the event
        // name.
        assertEquals("Home", lastHit().get("e_c"));
    }

    @Test
    public void cameraButtonWithoutCameraShowsToastOnly() {
        DashboardHome home = Robolectric.buildActivity(DashboardHome.class).setup().get();
        home.findViewById(R.id.home_btn_feature_camera).performClick();
        // Without a camera nothing is started; the click produces only a toast and the tracker
        // event.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals("This function can only be used on a device with a Camera.",
                ShadowToast.getTextOfLatestToast());
        assertEquals("EMS Imaging", lastHit().get("e_n"));
    }
}
