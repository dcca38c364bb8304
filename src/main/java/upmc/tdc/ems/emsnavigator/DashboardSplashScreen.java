package upmc.tdc.ems.emsnavigator;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;

import timber.log.Timber;

import upmc.tdc.ems.data.DataBaseHelper;

public class DashboardSplashScreen extends DashboardBase {
    protected volatile boolean mActive = true;
    protected int mSplashTime = 2000; // time to display the splash screen, in ms
    Context mBaseContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboardsplashscreen);

        // Pass the app version code to the database helper
        try {
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            DataBaseHelper.setVersionNumber(versionCode);
        } catch (Exception ex) {
            Timber.e("Could not get app version number: " + ex.getMessage());
        }

        mBaseContext = this;

        // thread for displaying the SplashScreen
        Thread splashThread = new Thread() {
            @Override
            public void run() {
                try {
                    int waited = 0;
                    // Waits in 100 ms steps for up to mSplashTime. A touch clears mActive, which
                    // ends the wait within about 100 ms, and waited only grows while active.
                    while(mActive && (waited < mSplashTime)) {
                        sleep(100);
                        if(mActive) {
                            waited += 100;
                        }
                    }
                }
                catch(InterruptedException e) {
                    // do nothing
                }
                finally {
                    // Runs on the splash thread however the wait ends, whether by timeout, touch
                    // or interrupt. A splash closed or recreated meanwhile opens nothing.
                    if (!isFinishing() && !isDestroyed()) {
                        finish();
                        goHome(mBaseContext);
                    }
                    mActive = false;
                }
            }
        };
        splashThread.start();

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mActive = false;
        }
        // Every touch is consumed; only ACTION_DOWN ends the wait.
        return true;
    }
}
