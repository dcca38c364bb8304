package upmc.tdc.emsnavigator;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Helper for the RefTools table. A missing database or a failed query gives a null cursor.
 */
public class RefToolsDbHelper extends DataBaseHelper{

	private SQLiteDatabase myDataBase;
	
	private final static String REF_TOOL_TABLE = "RefTools";
	
	private static final String LOG_TAG = "UPMC_RefToolDbHelper";
	
	private static RefToolsDbHelper mDBConnection;
		
	/**
	 * Constructor creates the helper via super().
	 * @param context Application context for resources
	 */	
	public RefToolsDbHelper(Context context) 
	{
		super(context);
	}
	
	/**
	 * One shared instance. Later calls ignore their context.
	 */
	public static synchronized RefToolsDbHelper getRefToolsDbHelperInstance(Context context) {
		if (mDBConnection == null) {
			mDBConnection = new RefToolsDbHelper(context);
		}
	    return mDBConnection;
	}
	
	/**
     * Get cursor with ref tools ordered by name
     * @return Cursor containing all ref tool names
     */
    public Cursor getRefTools()
    {
    	Cursor c = null;
    	myDataBase = this.getDb();
    	
    	if(myDataBase == null) {
        	Log.w(LOG_TAG, "DB is null");
        }
		else {
			try {
				// All columns, distinct rows, ordered by name.
				c = myDataBase.query(true,
							REF_TOOL_TABLE, 
							null, 
							null, 
							null, 
							null, 
							null,
							"name",
							null);
			} 
			catch (Exception e) {
				Log.e(LOG_TAG, "Could not get ref tool names from db: " + e.getMessage());
			}
		}
        return c;
    }
    
    public Cursor getRefTool(String refTool)
    {
    	Cursor c = null;
    	myDataBase = this.getDb();
    	
    	if(myDataBase == null) {
        	Log.w(LOG_TAG, "DB is null");
        }
		else {
			try {
				// SQLite lowers both sides, so the match ignores case. Doubling a quote keeps it
				// inside the SQL literal, e.g. O'Brien becomes O''Brien.
				final String quotedRefTool = refTool.replace("'", "''");	
				
				c = myDataBase.query(REF_TOOL_TABLE, 
						null, 
						"LOWER(name) = LOWER('" + quotedRefTool + "')",
						null, 
						null, 
						null, 
						null, 
						null);
			}
			catch (Exception e) {
				Log.e(LOG_TAG, "Could not get ref tool details from db: " + e.getMessage());
			}
		}
		return c;
    }

}
