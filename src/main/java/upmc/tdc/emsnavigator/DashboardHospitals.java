/*
 * Shows hospitals from a local database in a list and opens a detail screen for the tapped row,
 * passing the hospital name along. onCreate prepares the database, resolves the update URL from
 * preferences, then fills the list through updateList. updateList opens the database, rebuilds the
 * cursor and adapter in initHospitals, and closes the helper afterwards. A menu item starts a
 * background HospitalsAsyncUpdate against the stored URL. That item is disabled while the current
 * updater reports busy, and the cursor is closed when the activity is destroyed.
 */
package upmc.tdc.emsnavigator;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import java.io.IOException;

/***
 * This activity provides a list for the hospitals. 
 *
 */
public class DashboardHospitals extends DashboardBase {
	private static final String LOG_TAG = "UPMC_Hospital";
    final private static String HOSPITALS_UPDATE_URL = "HOSPITALS_UPDATE_URL";

    private Cursor mHospitalsCursor;
    private HospitalsDbHelper mDBHelper;
    private ListView mHospitalList;
    private Intent mHospitalDetailIntent;
    private HospitalsAsyncUpdate mUpdater;
    private String mHospitalsUpdateUrl;
    private String mUpdateURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dashboardhospitals);
        setTitleFromActivityLabel (R.id.title_text);

        mHospitalsUpdateUrl = this.getResources().getString(R.string.hospitals_update_url);
        
        // setup database
        mDBHelper = HospitalsDbHelper.getHospitalDbHelperInstance(this);
        try {
            mDBHelper.createDataBase();
        } catch (IOException e) {
            String exception = "Could not create database: " + e.getMessage();
            Log.e(LOG_TAG, exception);
        }

        // create the intent for the list item activity
        mHospitalDetailIntent = new Intent(this, DashboardHospitalDetails.class);
        
        getHospitalsUpdateURL();
        this.updateList();
    }

    /**
     * Read the hospitals update url from the preferences store,
     * storing the default from the resources if none is set.
     */
    private void getHospitalsUpdateURL(){
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // mUpdateURL is still null on the call from onCreate, so a null result means no URL has
        // been stored yet.
        mUpdateURL = settings.getString(HOSPITALS_UPDATE_URL, mUpdateURL);
        // On first run the resource URL is saved and used, so later reads find a stored value.
        if (mUpdateURL == null) {
        	SharedPreferences.Editor editor = settings.edit();
            editor.putString(HOSPITALS_UPDATE_URL, mHospitalsUpdateUrl);
            mUpdateURL = mHospitalsUpdateUrl;
            editor.commit();
        }
    }

    /**
     * Initialize the hospitals and put them in the listView.
     * @return true if everything went fine.
     */
    private boolean initHospitals()
    {
    	// setup the cursor adapter for the hospitals
    	try {
    		mHospitalList = (ListView) findViewById(R.id.hospitalsListView);
    		// updateList may run more than once, so the previous cursor is closed before it is
    		// replaced.
    		if (mHospitalsCursor != null) {
    			mHospitalsCursor.close();
    			mHospitalsCursor = null;
    		}
    		mHospitalsCursor = mDBHelper.getHospitals();
    		// Only a missing cursor yields false, and the list then gets no new adapter.
    		if (mHospitalsCursor == null) {
    			return false;
    		}
    		String[] from = new String[]{"title", "city", "system"};
    		int[] to = new int[]{R.id.cellLayout2TextView01, R.id.cellLayout2TextView02};

    		SimpleCursorAdapter hospitals = 
    				new HospitalCursorAdapter(
    						this, R.layout.cell_layout_2, mHospitalsCursor, from, to);
    		mHospitalList.setAdapter(hospitals);
    		mHospitalList.setOnItemClickListener(
    				new AdapterView.OnItemClickListener() { 
    					public void onItemClick(AdapterView<?> parent, View view,
    							int position, long id) { 
				            // Start the Hospital Detail Activity
    						try {
    							// The cursor is taken from the adapter at click time, so it is
    							// whichever cursor the list is currently bound to.
    							SimpleCursorAdapter adapter  = (SimpleCursorAdapter) parent.getAdapter();
    							Cursor cursor = adapter.getCursor();
    							cursor.moveToPosition(position);
    				            // column 1 holds the hospital name
    							String hospitalName = cursor.getString(1);
    							// The same intent is reused for every click, and putExtra
    							// overwrites the previous HospitalName value.
    							mHospitalDetailIntent.putExtra("HospitalName", hospitalName);
    							startActivity(mHospitalDetailIntent);
    						} catch (Exception e) {
    				            String exception = "Could not start Hospital Detail Activity: " + e.getMessage();
    				            Log.e(LOG_TAG, exception);
    						}
    					}
    				});
    	} catch (Exception e) {
            String exception = "Could not init Hospital List:" + e.getMessage();
            Log.e(LOG_TAG, exception);
    	}
    	// An exception is logged and swallowed above, so this returns true even when the list
    	// setup failed part way.
    	return true;
    }
    /**
     * 
     * updateHospitalList() starts the asynchronous hospitals update process.
     * The caller is notified that the update did not start if the thread is still busy.
     * 
     * @return true only if the update got started.
     */
	private boolean updateHospitalList(){
		boolean started = false;
		
    	// A new update starts only when no updater exists or the last one reports it is not busy.
    	// Otherwise this returns false.
    	if (mUpdater == null ||  mUpdater.isBusy() == false){
			if (mUpdater != null){
	    		mUpdater = null;
    		}
	    	
			try {
				// A fresh updater object is built for each run rather than re-executing the old
				// one.
				mUpdater = new HospitalsAsyncUpdate(this, mUpdateURL);
				mUpdater.execute(mUpdateURL);
			} catch (Exception e) {
	            String exception = "Could not start update thread:" + e.getMessage();
	            Log.e(LOG_TAG, exception);
	    	}
	    	// This is set whenever the busy check passed, including when construction or execute
	    	// threw and was logged.
	    	started = true;
		}
		return started;
    }
	
    /**
     * Update the list of hospitals.
     * 
     */
	public void updateList(){
		try {
			// Failures while opening or listing are only logged, and the finally block closes the
			// helper in every case.
			mDBHelper.openDataBase(true);
			initHospitals();
     	} catch (Exception e) {
            String exception = "Could not update list: " + e.getMessage();
            Log.e(LOG_TAG, exception);
     	} finally {
     		mDBHelper.close();
     	}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
        // Releases the cursor that initHospitals left open for the adapter.
        if (mHospitalsCursor != null) {
            mHospitalsCursor.close();
            mHospitalsCursor = null;
        }
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.hospitalsmenu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean enableUpdater = true;
		
    	// onPrepareOptionsMenu runs before the menu is shown, so the item reflects whether the
    	// updater is busy at that moment.
    	if ((mUpdater != null) && mUpdater.isBusy()){
    		enableUpdater = false;
    	}
    	
		MenuItem item = menu.findItem(R.id.hospitalsUpdateCategoriesMenuItem);
		item.setEnabled(enableUpdater);
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ok;
		switch(item.getItemId()) {
		case R.id.hospitalsUpdateCategoriesMenuItem:
			// The started flag is ignored, and the selection counts as handled either way.
			updateHospitalList();
			ok = true;
			break;
		default:
			ok = super.onOptionsItemSelected(item);
		}
		return ok;
	}
}
