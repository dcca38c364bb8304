package upmc.tdc.ems.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import upmc.tdc.ems.emsnavigator.Hospital;
import upmc.tdc.ems.emsnavigator.HospitalGroup;
import upmc.tdc.ems.emsnavigator.HospitalGroupType;

/**
 * Helper for the Hospitals table. Every method fetches the database from getDb() on each call and
 * reports failure with null or false instead of throwing.
 */
public class HospitalsDbHelper extends DataBaseHelper{

	private SQLiteDatabase myDataBase;
	
	private final static String HOSPITALS_TABLE = "Hospitals";
	private final static String SYSTEM_COL = "system";
	private final static String CITY_COL = "city";
	
	private static final String LOG_TAG = "UPMC_HospitalDbHelper";
	
	private static HospitalsDbHelper mDBConnection;
		
	/**
	 * Constructor creates the helper via super() and loads the hospital columns.
	 * @param context Application context for resources
	 */	
	public HospitalsDbHelper(Context context) 
	{
		super(context);
		
	    // verifyNewHospital reads this map without a null check, so it has to be filled here in
	    // the constructor.
	    loadColumnsMap();
	}
	
	/**
	 * Lazily creates the one shared helper. It is synchronized so two first callers cannot both
	 * construct one. After the first call the context argument is ignored.
	 */
	public static synchronized HospitalsDbHelper getHospitalDbHelperInstance(Context context) {
		if (mDBConnection == null) {
			mDBConnection = new HospitalsDbHelper(context);
		}
	    return mDBConnection;
	}
    
    /*
     * Clears hospitals table
     */
    public boolean clearHospitals()
    {    	
        boolean result = false;     	
    	myDataBase = this.getDb();
        if(myDataBase == null) {
        	Log.w(LOG_TAG, "DB is null");
        }
		else {
	    	try {
	    		// A null where clause deletes every row in the table.
	    		myDataBase.delete(HOSPITALS_TABLE, null, null);
	    		result = true;
	    	} catch(Exception e) {
	    		Log.e(LOG_TAG, "Could not clear Hospital db: " + e.getMessage());
	    	}
	    }
		return result;
    }
    
    /**
     * Add hospitals values to hospitals table
     * @param insertMapVals Map containing key/value pairs relevent to the table
     * @return true if value is added, false if not
     */
    public boolean addHospitals(Map<String,String> insertMapVals)
    {    	
    	// Returns true only when the insert adds a row. A null database gives false.
    	myDataBase = this.getDb();
		if(myDataBase != null) {
			ContentValues values = new ContentValues();
			for (Map.Entry<String, String> entry : insertMapVals.entrySet()) {
				// Map keys are used as column names exactly as given. verifyNewHospital can check
				// them against the known columns first.
				values.put(entry.getKey(), entry.getValue());
			}
			try {
				return myDataBase.insert(HOSPITALS_TABLE, null,values) != -1;
			} 
			catch (Exception e) {
				Log.e(LOG_TAG, "Could not insert hospitals values into db: " + e.getMessage());
			    return false;
			}
		}
	    Log.w(LOG_TAG, "DB is null");
	    return false;
    }
    
    /**
     * Get cursor with hospitals.  Note hospitals ordered by title.
     * @return Cursor containing hospitals 
     */
    public Cursor getHospitals()
    {
    	Cursor c = null;
    	myDataBase = this.getDb();
    	
    	if(myDataBase == null) {
        	Log.w(LOG_TAG, "DB is null");
        }
		else {
			final String[] columns = new String[] {BaseColumns._ID, "title", CITY_COL, SYSTEM_COL};
			try {
				// Distinct rows of id, title, city and system, sorted by title. The result is null
				// when the database is missing or the query fails.
				c = myDataBase.query(true,
							HOSPITALS_TABLE, 
							columns, 
							null, 
							null, 
							null, 
							null,
							"title",
							null);
			} 
			catch (Exception e) {
				Log.e(LOG_TAG, "Could not get hospitals from db: " + e.getMessage());
			}
		}
        return c;
    }
    
    /*
     * Get cursor with hospital details for a specific one 
     */
    public Cursor getHospital(String hospitalName)
    {
    	Cursor c = null;
    	myDataBase = this.getDb();
    	
    	if(myDataBase == null) {
        	Log.w(LOG_TAG, "DB is null");
        }
		else {
			// Both the title and the argument are lowered, so the match ignores case. Doubling a
			// quote keeps it inside the SQL literal, e.g. "St. Mary's" becomes st. mary''s.
			try {
				// Some hospital have ' in the name, escape these
				final String lowerHospitalName = hospitalName.toLowerCase().replace("'", "''");
				
				// Get the cursor from the hospital db
				c = myDataBase.query(true, HOSPITALS_TABLE, null,
						"LOWER(title) = '" + lowerHospitalName + "'" , null, null, null, null, null);
			}
			catch (Exception e) {
				Log.e(LOG_TAG, "Could not get hospital info: " + e.getMessage());
			}
		}
		return c;
    }
    
    /**
     * All columns of the hospital whose _id is the given id.
     */
    public Cursor getHospitalByPrimaryKey(String id)
    {
    	Cursor c = null;
    	myDataBase = this.getDb();

    	if(myDataBase == null) {
        	Log.w(LOG_TAG, "DB is null");
        }
		else {
			try {
				c = myDataBase.query(HOSPITALS_TABLE, null, BaseColumns._ID + " = ?",
						new String[] {id}, null, null, null);
			}
			catch (Exception e) {
				Log.e(LOG_TAG, "Could not get hospital info: " + e.getMessage());
			}
		}
		return c;
    }

    /**
     * Every hospital, grouped for the expandable list: the UPMC system first, then one group per
     * state in state order, then those without a state under "Other". Titles are sorted in each.
     */
    public List<HospitalGroup> getGroupedHospitals()
    {
    	List<HospitalGroup> groups = new ArrayList<HospitalGroup>();
    	myDataBase = this.getDb();

    	if(myDataBase == null) {
        	Log.w(LOG_TAG, "DB is null");
        	return groups;
        }
		HospitalGroup upmc = new HospitalGroup("UPMC", null);
		upmc.groupType = HospitalGroupType.UPMC;
		TreeMap<String, HospitalGroup> states = new TreeMap<String, HospitalGroup>();
		HospitalGroup other = new HospitalGroup("Other", null);
		Cursor c = null;
		try {
			c = myDataBase.query(HOSPITALS_TABLE,
					new String[] {BaseColumns._ID, "title", CITY_COL, SYSTEM_COL, "state"},
					null, null, null, null, "title");
			while (c.moveToNext()) {
				Hospital hospital = new Hospital(c.getString(0), c.getString(1), c.getString(2),
						c.getString(3), c.getString(4));
				if ("UPMC".equalsIgnoreCase(hospital.system)) {
					upmc.addHospital(hospital);
				} else if (hospital.state == null || hospital.state.isEmpty()) {
					other.addHospital(hospital);
				} else {
					if (!states.containsKey(hospital.state)) {
						HospitalGroup group = new HospitalGroup(hospital.state, null);
						group.groupType = HospitalGroupType.STATE;
						states.put(hospital.state, group);
					}
					states.get(hospital.state).addHospital(hospital);
				}
			}
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "Could not get hospitals from db: " + e.getMessage());
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		if (upmc.getHospitals() != null) {
			groups.add(upmc);
		}
		groups.addAll(states.values());
		if (other.getHospitals() != null) {
			groups.add(other);
		}
		return groups;
    }

    /**
     * Lets callers look up the city and system columns by name in cursors from getHospitals.
     */
    public static String getCityCol() {
		return CITY_COL;
	}
	
	public static String getSystemCol() {
		return SYSTEM_COL;
	}
    
    //Hospital fields
    Map<String,String> mHospitalColumnsMap;
       
    /**
     * True only when every key is a known hospital column, so an empty map passes. The loop stops
     * at the first unknown key.
     */
    public boolean verifyNewHospital(Map<String,String> newHospitalMap) {
    	boolean verified = true;

		for (Map.Entry<String, String> entry : newHospitalMap.entrySet()) {
			String columnName = entry.getKey();
			if(!mHospitalColumnsMap.containsKey(columnName)) {
				verified = false;
				break;
			}
		}
	
    	return verified;
    }
    
    /**
     * Keys and values are the same; only the keys are consulted.
     */
    private void loadColumnsMap() {
    	mHospitalColumnsMap = new HashMap<String,String>();
    	mHospitalColumnsMap.put(BaseColumns._ID,BaseColumns._ID);
    	mHospitalColumnsMap.put("state","state");
    	mHospitalColumnsMap.put("title","title");
    	mHospitalColumnsMap.put("phone","phone");
    	mHospitalColumnsMap.put("address","address");
    	mHospitalColumnsMap.put(CITY_COL,CITY_COL);
    	mHospitalColumnsMap.put("zip","zip");
    	mHospitalColumnsMap.put("county","county");
    	mHospitalColumnsMap.put("url","url");
    	mHospitalColumnsMap.put(SYSTEM_COL,SYSTEM_COL);
    }
}
