/*
 * Shows a splash layout and records the installed versionCode as the static version DataBaseHelper
 * passes to SQLiteOpenHelper. A background thread then waits up to mSplashTime before finishing
 * and calling goHome. A touch-down clears mActive and ends the wait early.
 */
package upmc.tdc.emsnavigator;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

public class DashboardSplashScreen extends DashboardBase {

    // Constants
    private static final String LOG_TAG =  "UPMC_DatabaseSplash";
	
	// Members
	protected volatile boolean mActive = true;
	/**
	 * Milliseconds to wait, counted in 100 ms steps.
	 */
	protected int mSplashTime = 2000;
	Context mBaseContext;
	
	// Handle activity creation
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Super
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.dashboardsplashscreen);

	    // Set member variables
        try {
        	final PackageInfo manager = getPackageManager().
            getPackageInfo(getPackageName(), 0);
        	// If the lookup fails, the previous version number stays.
        	DataBaseHelper.setVersionNumber(manager.versionCode);
        } 
        catch (Exception ex) { 
        	Log.e(LOG_TAG, "Could not get app version number: " + ex.getMessage());
        } 
        
        // Set base context
        mBaseContext = this;
        
	    // Start splash screen timer
	    Thread splashThread = new Thread() {
	        @Override
	        public void run() {
	            try {
	                int waited = 0;
	                // mActive is volatile because the UI thread clears it on touch while this
	                // thread reads it.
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
	                // The finally block runs after timeout, touch or interrupt, so every path
	                // closes the screen and goes home.
	                finish();
	                goHome(mBaseContext);
	                mActive = false;
	            }
	        }
	    };

	    // Start splash screen
	    splashThread.start();	    
	}
	
	// Handle activity touch
	@Override
    public boolean onTouchEvent(MotionEvent evt) {
        if(evt.getAction() == MotionEvent.ACTION_DOWN) {
            mActive = false;
        }
        return true;
    }

}
