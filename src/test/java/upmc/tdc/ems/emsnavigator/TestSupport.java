package upmc.tdc.ems.emsnavigator;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.function.BooleanSupplier;

/** Waits for work that the app hands to another thread and posts back to the main thread. */
final class TestSupport {
    private TestSupport() {
    }

    /**
     * The database helpers are process-wide singletons that keep the first test's data folder; a
     * test that changes the table starts with new ones, as a new install would.
     */
    static void newDatabaseHelpers() throws ReflectiveOperationException {
        java.lang.reflect.Field helper = upmc.tdc.ems.data.HospitalsDbHelper.class.getDeclaredField("mDBConnection");
        helper.setAccessible(true);
        helper.set(null, null);
    }

    /** AsyncTasks then run their background work at once, on the calling thread. */
    static void runAsyncTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Runs what the app has posted to the main thread. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
