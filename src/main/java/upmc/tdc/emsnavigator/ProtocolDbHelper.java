/*
 * Reads BLS and ALS protocol data from two tables in the shared database helper.
 * getProtocolSections lists the sections, and getSectionProtocols lists the protocols of one
 * section. Each query fetches the database again from getDb and returns a Cursor, or null if the
 * database is null or the query throws.
 */
package upmc.tdc.emsnavigator;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

public class ProtocolDbHelper extends DataBaseHelper{

	private SQLiteDatabase myDataBase;
	
	private final static String ALS_PROTOCOLS_TABLE = "AlsProtocols";
	private final static String BLS_PROTOCOLS_TABLE = "BlsProtocols";
	
	private static final String LOG_TAG = "UPMC_ProtocolDBHelper";
	
	private static ProtocolDbHelper mDBConnection;
		
	/**
	 * Constructor creates the helper via super().
	 * @param context Application context for resources
	 */	
	public ProtocolDbHelper(Context context) 
	{
		super(context);

	}
	
	/**
	 * One instance is kept for the process, so the context of the first call is used and later
	 * contexts are ignored.
	 */
	public static synchronized ProtocolDbHelper getProtocolDbHelperInstance(Context context) {
		if (mDBConnection == null) {
			mDBConnection = new ProtocolDbHelper(context);
		}
	    return mDBConnection;
	}
	
	public enum Protocol_Type {
		BLS,
		ALS,
	}
    
    /**
     * Get cursor with section titles 
     * @return Cursor containing all section values
     */
    public Cursor getProtocolSections(Protocol_Type type)
    {
    	Cursor c = null;
    	myDataBase = this.getDb();
    	
    	if(myDataBase != null) {
			final String[] columns = new String[] {BaseColumns._ID, "section", "sectionName"};
			String protocolTable;
			// Any type other than BLS, including null, reads the ALS table.
			if(type == Protocol_Type.BLS)
				protocolTable = BLS_PROTOCOLS_TABLE;
			else
				protocolTable = ALS_PROTOCOLS_TABLE;
			
			try {
				// Distinct rows are grouped by section and sorted by section, so each section
				// appears once. _id and sectionName come from whichever row SQLite picks for the
				// group.
				c = myDataBase.query(true,
							protocolTable, 
							columns, 
							null, 
							null, 
							"section", 
							null,
							"section",
							null);
			} 
			catch (Exception e) {
				Log.e(LOG_TAG, "Could not get protocols groups from db: " + e.getMessage());
			}
		}
		
        return c;
    }
    
    /*
     * Get cursor with protocols for a specific section in db
     */
    public Cursor getSectionProtocols(Protocol_Type type, String sectionNum)
    {
    	Cursor c = null;
    	myDataBase = this.getDb();
    	
    	if(myDataBase != null) {
			String protocolTable;
			if(type == Protocol_Type.BLS)
				protocolTable = BLS_PROTOCOLS_TABLE;
			else
				protocolTable = ALS_PROTOCOLS_TABLE;
			
			try {
				// sectionNum goes into the selection text as written rather than being bound as an
				// argument, and rows come back ordered by number.
				c = myDataBase.query(protocolTable, 
						null, 
						"section = " + sectionNum,
						null, 
						null, 
						null, 
						"number", 
						null);
			} 
			catch (Exception e) {
				Log.e(LOG_TAG, "Could not get group procotols from db: " + e.getMessage());
			}
		}
		return c;
    }  
}
