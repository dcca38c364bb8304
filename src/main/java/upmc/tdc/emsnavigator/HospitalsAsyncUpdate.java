package upmc.tdc.emsnavigator;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads a JSON array of hospitals, replaces the hospitals table, and refreshes the calling
 * page only on full success.
 */
public class HospitalsAsyncUpdate extends AsyncTask<String, Void, Void>{

	private static final String LOG_TAG = "UPMC_HospitalsAsyncUpdate";

	private Context mMainContext;
	private DashboardHospitals mHospitalspage;
	private String mUpdateURL;
	private boolean mBusy = false;
	private HospitalsDbHelper mDBHelper;
	private boolean mStatus;
	
	public HospitalsAsyncUpdate(DashboardHospitals caller, String updateURL){
		
		mMainContext = caller;
		mHospitalspage = caller;
		mUpdateURL = updateURL;
		mStatus = false;
		
		//open db helper
		mDBHelper = HospitalsDbHelper.getHospitalDbHelperInstance(mMainContext);
		try {
			mDBHelper.createDataBase();
		} catch (IOException e) {
			String exception = "Could not create db: " + e.getMessage();
			Log.e(LOG_TAG, exception);
			mDBHelper = null;
		}

	}
	
	@Override
	protected Void doInBackground(String... urls) {
		
		// The URL passed to execute() replaces the one given to the constructor.
		mUpdateURL = urls[0];
		mBusy = true;
		try{
			mStatus = updateHospitalsList();
		}
		catch(Exception e){
			String exception = "Could not start background process: " + e.getMessage();
			Log.e(LOG_TAG, exception);
		}
		// Reached even after a failure, since updateHospitalsList's exceptions are caught above.
		mBusy = false;
		return null;
	}
	
	@Override
	protected void onPostExecute(Void arg) {
		// onPostExecute runs on the UI thread, so the list can be refreshed here.
		if (mStatus == true){
			displayMessage();
			mHospitalspage.updateList();
		}
    }
	
	private void displayMessage() {
		Toast.makeText(mMainContext, "Updated", Toast.LENGTH_SHORT).show();
	}

	public boolean isBusy(){
		return mBusy;
	}
	
	private Boolean updateHospitalsList() {

		boolean status = false;
				
		if (mUpdateURL == null){
			return status;
		}
		
		// open db connection for writing to 
		mDBHelper.openDataBase(false);
		// The clear and the adds form one transaction, kept only when every hospital is added.
		SQLiteDatabase db = mDBHelper.getDb();
		if (db != null) db.beginTransaction();
		
		// perform a HTTP get on the URL of the string file
		HttpGet httpget = new HttpGet(mUpdateURL);
		InputStream instream = null;
        try {
			
        	// make the actual call to download the data
			DefaultHttpClient httpclient = CustomHttpClientCreator.getClient();
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
        		instream = entity.getContent();       		
        		String result = convertStreamToString(instream);
        		JSONArray valArray = new JSONArray(result);

        		//we're assuming that if read fails halfway through, this is an all or nothing expression
        		boolean addStatus = true;
        		boolean clearedDb = false;
        		// The table is cleared just before the first valid hospital is stored. A failed
        		// download or an empty array leaves the old rows.
        		for (int i = 0; i < valArray.length(); i++) {
        			
        			Map<String, String> newHospitalsMap = new HashMap<String, String>();
        			
        			// parse each hospital into a map
        			JSONObject json = new JSONObject(valArray.getString(i));
            		JSONArray nameArray = json.names();
            		JSONArray values = json.toJSONArray(nameArray);
            		int nameLength = nameArray.length();
            		int valLength =  values.length();
            		
            		// make sure that we have a value for each name
            		if (nameLength == valLength) {
            			
            			//add keys and values to list
            			for (int j = 0; j < nameLength; j++) {
            				// Raw JSON names are used as column keys with no mapping, so
            				// verifyNewHospital alone decides which feeds are accepted.
            				if ((nameArray.getString(j) != null) && (values.getString(j) != null))
            					newHospitalsMap.put(nameArray.getString(j), values.getString(j));
            			}
                    	
                    	//make sure this map is 'valid' based on what we expect to find
                    	if (mDBHelper.verifyNewHospital(newHospitalsMap)){

                    		// clear db table
                    		if (clearedDb == false) {
                    			mDBHelper.clearHospitals();
                    			clearedDb = true;
                    		}
                    		
                        	// add everything so far to table
                        	if ((addStatus == true) && (mDBHelper.addHospitals(newHospitalsMap))){
                        		addStatus = true;
                        	} else {
                        		addStatus = false;
                        	}
                    	} else {
                    		// Stops at the first hospital with unexpected fields and reports
                    		// failure. Rows already added in this run are rolled back.
                    		Log.e(LOG_TAG, "New Hospital contains invalid fields");
                    		addStatus = false;
                    		break;
                    	}
            		}
        		}
        		// True only if every insert succeeded. An empty array gives true without clearing.
        		status = addStatus;
        	}
        	
        	if (instream != null) {
        		instream.close();
    		}
		} catch (ClientProtocolException e1) {
			String exception = "Could not update hospital db1: " + e1.getMessage();
			Log.e(LOG_TAG, exception);
		} catch (IOException e2) {
			String exception = "Could not update hospital db2: " + e2.getMessage();
			Log.e(LOG_TAG, exception);
		} catch (JSONException e3) {
			String exception = "Could not update hospital db3: " + e3.getMessage();
			Log.e(LOG_TAG, exception);
		} catch (Exception e3) {
			String exception = "Could not update hospital db4: " + e3.getMessage();
			Log.e(LOG_TAG, exception);
		} 

		if (db != null) {
			if (status) db.setTransactionSuccessful();
			db.endTransaction();
		}
		//close db connection
		mDBHelper.close();

		return status;
	}
	
    /**
     * Decodes with the platform default charset and appends "\n" after every line. A read error
     * returns whatever was read so far.
     */
    private static String convertStreamToString(InputStream is) {
        /*
         * To convert the InputStream to String we use the
         * BufferedReader.readLine() method. We iterate until the BufferedReader
         * return null which means there's no more data to read. Each line will
         * appended to a StringBuilder and returned as String.
         */
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
			String exception = "Could not convert stream: " + e.getMessage();
			Log.e(LOG_TAG, exception);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
    			String exception = "Could not close stream: " + e.getMessage();
    			Log.e(LOG_TAG, exception);
            }
        }
        return sb.toString();
    }
}
