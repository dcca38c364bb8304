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
 * Downloads a JSON array of drugs and replaces the Drugs table with it, showing a toast only when
 * every row was stored.
 */
public class DrugsAsyncUpdate extends AsyncTask<String, Void, Void>{

	private static final String LOG_TAG = "UPMC_DrugsAsyncUpdate";

	private Context mMainContext;
	private String mUpdateURL;
	private boolean mBusy = false;
	private DrugDbHelper mDBHelper;
	private boolean mStatus;
	private Map<String, String> mJsonToDbMap;
	
	private HashMap<String, Integer> mDrugCalculatorMap;
	
	public DrugsAsyncUpdate(DashboardDrugsIndex caller, String updateURL){
		
		mMainContext = caller;
		mUpdateURL = updateURL;
		mStatus = false;
		
		//open db helper
		mDBHelper = DrugDbHelper.getDrugDbHelperInstance(mMainContext);
		try {
			mDBHelper.createDataBase();
		} catch (IOException e) {
			String exception = "Could not create db: " + e.getMessage();
			Log.e(LOG_TAG, exception);
			mDBHelper = null;
		}

		loadJsonToDbMap();
		loadCalculatorMap();
	}

	private void loadJsonToDbMap() {
		mJsonToDbMap = mDBHelper.getJsonToMap();
	}
		
	@Override
	protected Void doInBackground(String... urls) {
		
		// The URL passed to execute() replaces the one given to the constructor.
		mUpdateURL = urls[0];
		mBusy = true;

		try{
			mStatus = updateDrugList();
		}
		catch(Exception e){
			String exception = "Could not start background process: " + e.getMessage();
			Log.e(LOG_TAG, exception);
		}
		// Reached even after a failure, since updateDrugList's exceptions are caught above.
		mBusy = false;
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void arg) {
		if (mStatus == true){
			displayMessage();
		}
    }
	
	private void displayMessage() {
		Toast.makeText(mMainContext, "Updated", Toast.LENGTH_SHORT).show();
	}

	public boolean isBusy(){
		return mBusy;
	}

	private void loadCalculatorMap() {
		
		String[] drugCalculators = DashboardDrugCalculator.getDrugsWithCalculators();
		mDrugCalculatorMap = new HashMap<String, Integer>();

		for (String calculator : drugCalculators) { 
			// Only the keys matter. They are compared exactly, case included, with the first name
			// in each drug's name array.
			mDrugCalculatorMap.put(calculator, 1);
		}
	}

	private Boolean updateDrugList() {

		boolean status = false;
				
		if (mUpdateURL == null){
			return status;
		}
		
		// open db connection for writing to 
		mDBHelper.openDataBase(false);
		// The clear and the adds form one transaction, kept only when every drug is added.
		SQLiteDatabase db = mDBHelper.getDb();
		if (db != null) db.beginTransaction();
		
		// perform a HTTP get on the URL of the string file
		HttpGet httpget = new HttpGet(mUpdateURL);
		InputStream instream = null;
        try {
        		        	
        	// make the actual call to download the data
        	DefaultHttpClient httpclient = CustomHttpClientCreator.getClient();
        	HttpResponse response = httpclient.execute(httpget);
			
        	//get result and contents
        	HttpEntity entity = response.getEntity();
        	if (entity != null) {
        		instream = entity.getContent();       		
        		String result = convertStreamToString(instream);
        		JSONArray valArray = new JSONArray(result);

        		//we're assuming that if read fails halfway through, this is an all or nothing expression
        		boolean addStatus = true;
        		boolean clearedDb = false;
        		// The table is cleared just before the first drug is stored. A failed download, a
        		// parse error, or an empty array therefore leaves the old rows. A failure later on
        		// leaves a partly rebuilt table.
        		for (int i = 0; i < valArray.length(); i++) {
        			
        			Map<String, String> newDrugsMap = new HashMap<String, String>();
        			
        			// parse each drug into a map
        			JSONObject json = new JSONObject(valArray.getString(i));
            		JSONArray nameArray = json.names();
            		JSONArray values = json.toJSONArray(nameArray);
            		int nameLength = nameArray.length();
            		int valLength =  values.length();
            		
            		// make sure that we have a vlaue for each name
            		if (nameLength == valLength) {
            			String drugName = "";
            			
            			//add keys and values to list
            			String colName, colValue;
            			for (int j = 0; j < nameLength; j++) {
            				if ((nameArray.getString(j) != null) && (values.getString(j) != null)) {
            					colName = nameArray.getString(j);
            					//also check that the key as a db counterpart first
            					if (mJsonToDbMap.containsKey(colName)){
            						colValue = values.getString(j);
            						// "name" holds a JSON array as text. ["A","B","C"] stores name
            						// "A" and other_names ["B","C"]. A single name gives "[]". An
            						// empty array throws JSONException and ends the whole update.
            						if (colName.equals("name")){
            							// drug names are actually a string of drug names
            							JSONArray names = new JSONArray(colValue);
            							// first is the real name
            							colValue = names.getString(0);
            							// the remaining names are stored as other names
            							JSONArray otherNames = new JSONArray();
            							for (int k = 1; k < names.length(); k++) {
            								otherNames.put(names.getString(k));
            							}
            							
            							drugName = colValue;
            							newDrugsMap.put(DrugDbHelper.getOtherNamesCol(), otherNames.toString());
            						}
            						newDrugsMap.put(mJsonToDbMap.get(colName), colValue);
            					}
            				}
            			}
            			
            			// do we have a client calculator for this drug?
            			if (mDrugCalculatorMap.containsKey(drugName) == true) {
            				newDrugsMap.put(DrugDbHelper.getHasCalculatorCol(), "true");
            			} 
                    	
                    	//make sure this map is 'valid' based on what we expect to find
                    	if (mDBHelper.verifyNewDrug(newDrugsMap)){

                    		// clear db table
                    		if (clearedDb == false) {
                    			mDBHelper.clearDrugs();
                    			clearedDb = true;
                    		}
                    		
                        	// add everything so far to table
                        	if ((addStatus == true) && (mDBHelper.addDrugs(newDrugsMap))){
                        		addStatus = true;
                        	} else {
                        		addStatus = false;
                        	}
                    	} else {
                    		Log.e(LOG_TAG, "New Drug contains invalid fields");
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
			String exception = "Could not update drug db1: " + e1.getMessage();
			Log.e(LOG_TAG, exception);
		} catch (IOException e2) {
			String exception = "Could not update drug db2: " + e2.getMessage();
			Log.e(LOG_TAG, exception);
		} catch (JSONException e3) {
			String exception = "Could not update drug db3: " + e3.getMessage();
			Log.e(LOG_TAG, exception);
		} catch (Exception e3) {
			String exception = "Could not update drug db4: " + e3.getMessage();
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
     * Decodes with the platform default charset and appends "\n" after every line, the last one
     * included. A read error returns whatever was read so far.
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
