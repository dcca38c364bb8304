package upmc.tdc.emsnavigator;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Uses a prebuilt upmcstat.sqlite from assets, copied into the app's databases folder on first run
 * and opened directly by path.
 */
public class DataBaseHelper extends SQLiteOpenHelper {
 
    // Constants
    private static final String LOG_TAG =  "UPMC_DatabaseHelpler";

	//The Android's default system path of your application database.
    private static String DB_PATH = "";
 
    // Name of the db file.
    private static String DB_NAME = "upmcstat.sqlite";
 
    // App version     
    private static int mAppVersion = 1;
    
    // The Android SQLiteDatabase object.
    private SQLiteDatabase mDataBase; 
 
    // Application context
    private final Context mContext;
 
    /**
     * Constructor
     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
     * @param context
     */
    public DataBaseHelper(Context context) {
    	super(context, DB_NAME, null, mAppVersion);
        this.mContext = context;
        // DB_PATH is static and is set only here, so a helper must be constructed before the file
        // is checked, copied or opened.
        DataBaseHelper.DB_PATH = "/data/data/" +
        		context.getApplicationContext().getPackageName() +
        		"/databases/";
 
    }
 
    /**
 	* Create empty database and fill with data from internal database file.
 	*/
    public void createDataBase() throws IOException{
 
    	// Setup flags
    	boolean appNew = !checkDataBase();
        if (appNew) {
        	try {
        		// Lets SQLiteOpenHelper create the databases folder and an empty file, so the
        		// FileOutputStream below can open the path; the copy then overwrites that file.
        		getReadableDatabase();
        		copyDataBase();
        	}
        	catch (IOException ioEx) {
        		Log.e(LOG_TAG, "Could not create db: " + ioEx.getMessage());
                throw new Error("Error getting readable db and copying it");
        	}
        }
    }
 
    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase() { 
        boolean status = false;   
        try{
        	File dbFile = new File(DB_PATH + DB_NAME);
            // Only existence is tested. A failed copy deletes its file, so the next run copies
            // again.
            status = dbFile.exists();
        }
        catch(Exception ex){
        	status = false;
        }
        return status;
    }
 
    /** 
	* Copies your database from your local assets-folder to the just created empty database in the
	* system folder, from where it can be accessed and handled.
	* This is done by transfering bytestream.
	* */
    private void copyDataBase() throws IOException{
    	
  	  InputStream myInput = null;
  	  OutputStream myOutput = null;
  	  try {
      	//Open your local db as the input stream
      	myInput = this.mContext.getAssets().open(DB_NAME);

      	// Path to the just created empty db
      	String outFileName = DB_PATH + DB_NAME;

      	//Open the empty db as the output stream
      	myOutput = new FileOutputStream(outFileName);

      	//transfer bytes from the input file to the output file
      	byte[] buffer = new byte[1024];
      	int length;
      	// Copies in 1 KB chunks until read returns -1 at end of stream.
      	while ((length = myInput.read(buffer))>0){
      		myOutput.write(buffer, 0, length);
      	}

      	//Close the streams
      	myOutput.flush();
      	myOutput.close();
      	myInput.close();
  	  }
  	  catch (Exception ex) {
  		final String exception = "Could not copy db: " + ex.getMessage();
      	Log.e(LOG_TAG, exception);
      	// No partial file may stay behind, since checkDataBase would take it for a database.
      	try {
      		if (myOutput != null) myOutput.close();
      		if (myInput != null) myInput.close();
      	}
      	catch (IOException closeEx) {
      		// The copy failure below is what the caller is told.
      	}
      	new File(DB_PATH + DB_NAME).delete();
      	throw new IOException(exception);
  	  }
    }
 
    /**
     * Does nothing if a database is already open, even if it was opened in the other mode. If
     * opening fails, getDb returns null.
     */
    public void openDataBase(boolean readOnly) throws SQLException {
    	
    	// Open the database if it is not already open
    	if (mDataBase == null || !mDataBase.isOpen()) {
    		String myPath = DB_PATH + DB_NAME;
    		try {
    			if (readOnly) {
    				mDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
    			}
    			else {
    				mDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
    			}
    		}
    		catch (Exception ex) {
    			Log.e(LOG_TAG, "Could not open db: " + ex.getMessage());
    			mDataBase = null;
    		}
    	}    	
    }
 
    protected SQLiteDatabase getDb() {
    	return this.mDataBase;
    }
    
    /**
     * Static, so the new value applies only to helpers constructed afterwards.
     */
    public static void setVersionNumber(int newVersion) {
    	mAppVersion = newVersion;
    }

	@Override
	public synchronized void close() {
	    try {
	    	// Closes the directly opened database as well as any connection the helper opened.
	    	if (mDataBase != null) {
	    		mDataBase.close();
	    	}
	        super.close();
	    } 
	    catch(Exception ex) {
			Log.e(LOG_TAG, "Could not close db: " + ex.getMessage());
	    }
	}
 
	/**
	 * The schema comes from the copied asset file, so nothing is created here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Do nothing here
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Deleting the file on a version increase makes checkDataBase return false, so the next
		// createDataBase copies the asset again.
		if (newVersion > oldVersion) {
			try {
				mContext.deleteDatabase(DB_NAME);
		    } 
	        catch(Exception ex) {
	        	Log.e(LOG_TAG, "Could not delete db on upgrade: " + ex.getMessage());
	        }
		}
	}
}
