/*
 * Sets up what a Robolectric screen test needs: device state the app reads on start, a fresh
 * hospital database, and control over the app's background work. Work run through AsyncTask can be
 * made to run inline. Other work is awaited by draining the main looper in a polling loop, so
 * results the app posts back have run before the test asserts.
 */
package upmc.tdc.ems.emsnavigator;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import upmc.tdc.ems.data.HospitalsDbHelper;

/** What several screens' tests share: the device's state and the app's background work. */
final class TestSupport {
    private TestSupport() {
    }

    /**
     * The database helpers are process-wide singletons that keep the first test's data folder; a
     * test that changes the table starts with new ones, as a new install would.
     */
    static void newDatabaseHelpers() throws ReflectiveOperationException {
        // mDBConnection is a static field, so set(null, null) needs no instance; renaming the
        // field makes this throw NoSuchFieldException.
        Field helper = HospitalsDbHelper.class.getDeclaredField("mDBConnection");
        helper.setAccessible(true);
        helper.set(null, null);
    }

    /** Stores what a successful device registration stores. */
    static void registerDevice() {
        // commit() rather than apply() writes synchronously, so the values are in place before the
        // screen under test reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEVICE_REGISTERED_ID", "device-1")
                .putString("DEVICE_REGISTERED_EMAIL", "jo@ems.example")
                .putString("DEVICE_REGISTERED_NUMBER", "412-555-0100").commit();
    }

    /** AsyncTasks then run their background work at once, on the calling thread. */
    static void runAsyncTasksInline() {
        // Only the background part runs inline; AsyncTask still posts its result to the main
        // looper, so a test also needs idle() before checking it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Runs what the app has posted to the main thread. */
    static void idle() {
        // In paused looper mode this runs the tasks already due; tasks posted with a delay stay
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for work that the app hands to another thread and posts back to the main thread. */
    static void waitFor(BooleanSupplier done) {
        // The deadline is wall-clock time, not Robolectric's clock, because the awaited work runs
        // on a real thread.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Draining before the first check lets a result that is already posted count at once.
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // A 20 ms pause gives the other thread time, so the 10 second deadline allows
                // about 500 polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
