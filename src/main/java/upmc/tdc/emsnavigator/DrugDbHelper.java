/*
 * Keeps one shared helper over the Drugs table, used to list and look up drugs and to replace the
 * table's rows. Reads return a Cursor or null, and writes return a boolean. Failures are logged
 * rather than thrown. Each method fetches the database from the base class through getDb before it
 * runs. The JSON-to-column map built at construction sets which column names verifyNewDrug
 * accepts.
 */
package upmc.tdc.emsnavigator;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DrugDbHelper extends DataBaseHelper {
	
	private static final String DRUGS_TABLE = "Drugs";
	private static final String LOG_TAG = "UPMC_DrugDBHelper";
	private static final String CALCULATOR_COLOUMN = "hasCalculator";
	private static final String OTHER_NAME_COLOUMN = "other_names";
	//SQLite database object
	private SQLiteDatabase myDataBase;

	// hash map maping json fields to db fields
	private Map<String, String> mJsonToDbMap;
	
	/**
	 * Created by the first call to getDrugDbHelperInstance and reused afterwards, so the Context
	 * passed to any later call is ignored.
	 */
	private static DrugDbHelper mDBConnection;

	private DrugDbHelper(Context context){
		super(context);
		//load json to db hash map
		fillJsonToDbMap();
	}

	/**
	 * Synchronized so that two threads calling at the same time cannot each build their own
	 * helper.
	 */
	public static synchronized DrugDbHelper getDrugDbHelperInstance(Context context) {
	    if (mDBConnection == null) {
	    	mDBConnection = new DrugDbHelper(context);
	    }
	    
	    return mDBConnection;
	}
	
	
	/**
	 * Keys are JSON field names and values are Drugs column names, so adult_dosage becomes
	 * adultDosage. The other-names and calculator columns map to themselves, so rows built with
	 * those column names pass verifyNewDrug.
	 */
	private void fillJsonToDbMap() {
		
		mJsonToDbMap = new HashMap<String, String>();
		
		mJsonToDbMap.put("name", "name");
		mJsonToDbMap.put("indications", "indications");
		mJsonToDbMap.put("administration", "administration");
		mJsonToDbMap.put("adult_dosage", "adultDosage");
		mJsonToDbMap.put("ped_dosage", "pedDosage");
		mJsonToDbMap.put("therapeutic_effects", "therapeuticEffects");
		mJsonToDbMap.put("absolute_contraindications", "absContraindications");
		mJsonToDbMap.put("relative_contraindications", "relContraindications");
		mJsonToDbMap.put("side_effects", "sideEffects");
		mJsonToDbMap.put("notes", "notes");
		mJsonToDbMap.put("als_protocols", "als_protocols");
		mJsonToDbMap.put("bls_protocols", "bls_protocols");
		mJsonToDbMap.put(getOtherNamesCol(), getOtherNamesCol());
		mJsonToDbMap.put(getHasCalculatorCol(), getHasCalculatorCol());
	}
	
	public Map<String, String> getJsonToMap() {
		return mJsonToDbMap;
	}
	
	public  Cursor getAllDrugs(String constraint) {
		
		Cursor cursor = null;
		
		//open db connection only when needed
		myDataBase = getDb();
		
		if (myDataBase == null) {
			Log.w(LOG_TAG, "Null db");
		} else {
			
			// Only the id, name and calculator flag are read. SimpleCursorAdapter needs the _id
			// column to bind rows.
			String[] drugColumns = { "_id", "name", getHasCalculatorCol() };
			
			try {
				// A null or empty constraint lists every distinct drug, ordered by name.
				if ((constraint == null) || (constraint.length() == 0)){
					cursor = myDataBase.query
							(true, DRUGS_TABLE, drugColumns, null, null, null, null, "name", null);		
				} else {
					// Wraps the text for a substring match, and the same pattern is bound to both
					// placeholders so it matches on either the name or the other-names column. For
					// example, "mor" becomes "%mor%". SQLite's LIKE ignores ASCII case by default.
					constraint = "%" + constraint.toString() + "%";
					cursor = myDataBase.query(true, DRUGS_TABLE, drugColumns,
							"name like ? OR " + getOtherNamesCol() + " like ? ", new String[]{constraint, constraint}, 
							null, null, "name", null);
				}
			}
			catch(Exception e){
				String exception = "Could not get drug names from db: " + e.getMessage();
				Log.e(LOG_TAG, exception);
			}
		}
		
		// Null when the database is unavailable or the query threw, so callers must check before
		// use.
		return cursor;
	}

	public  Cursor getDrug(String name) {
		
		Cursor cursor = null;
		
		//open db connection only when needed
		myDataBase = getDb();
		
		if (myDataBase == null) {
			Log.w(LOG_TAG, "Null db");
		} else {
			
			try{
				// SQLite's LOWER on both sides makes the lookup case-insensitive the same way on
				// every device. A null name throws here, is logged, and yields a null cursor.
				cursor = myDataBase.query(
						true, DRUGS_TABLE, null, "LOWER(name) = LOWER(?)", new String[]{name}, null, null, null, null);
			}
			catch(Exception e){
				String exception = "Could get drug info from db: " + e.getMessage();
				Log.e(LOG_TAG, exception);
			}
		}
		
		return cursor;

	}
	
	public  boolean clearDrugs() {
		
		boolean ret = false;
		
		//open db connection only when needed
		myDataBase = getDb();
		
		if (myDataBase == null) {
			Log.w(LOG_TAG, "Null db");
		} else {
			
			try{
				// A null where clause deletes every row, and true means the delete ran even if the
				// table was already empty.
				myDataBase.delete(DRUGS_TABLE, null, null);
				ret = true;
			}
			catch(Exception e){
				String exception = "Could not clear drug db: " + e.getMessage();
				Log.e(LOG_TAG, exception);
			}
		}
		
		return ret;
	}

	/**
	 * Each key must already be a Drugs column name, not a JSON field name, and each value is
	 * stored as text.
	 */
	public  boolean addDrugs(Map<String, String> insertMapVals) {
		
		boolean ret = false;
		
		//open db connection only when needed
		myDataBase = getDb();
		
		if (myDataBase == null) {
			Log.w(LOG_TAG, "Null db");
		} else{
			
			ContentValues values = new ContentValues();
			Set insertSetVals = insertMapVals.entrySet();
			Iterator i = insertSetVals.iterator();
			while(i.hasNext()){
				Map.Entry me = (Map.Entry)i.next();
				values.put((String)me.getKey(), (String)me.getValue());
			}
			
			try{
				// insert returns the new row id, or -1 when SQLite rejects the row, so -1 becomes
				// false and other failures are caught and logged.
				ret = myDataBase.insert(DRUGS_TABLE, null, values) != -1;
			}
			catch (Exception e){
				String exception = "Could not add drugs to db: " + e.getMessage();
				Log.e(LOG_TAG, exception);
			}
		}
		
		return ret;
	}
	
	public static String getHasCalculatorCol() {
		return CALCULATOR_COLOUMN;
	}
	
	public static String getOtherNamesCol() {
		return OTHER_NAME_COLOUMN;
	}
	
	/**
	 * Checks each key against the column-name side of mJsonToDbMap, so adultDosage passes but
	 * adult_dosage fails. It stops at the first unknown key, and an empty map passes.
	 */
	public boolean verifyNewDrug(Map<String, String> newDrugsMap) {
		// verify the keys in the new drug map, make sure that they 
		//match appropriately		
		boolean ret = true;
		
		Set insertSetVals = newDrugsMap.entrySet();
		Iterator i = insertSetVals.iterator();
		while(i.hasNext()){
			Map.Entry me = (Map.Entry)i.next();
			if (mJsonToDbMap.containsValue(me.getKey()) == false){
				ret = false;
				break;
			}
		}
		
		return ret;
	}
}
