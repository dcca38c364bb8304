package upmc.tdc.ems.data;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import timber.log.Timber;

/**
 * Serves a prebuilt SQLite file copied from the app's assets instead of building the schema with
 * SQL, which is why onCreate does nothing.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

    /**
     * Static and reassigned by every constructor, so all helpers share the path built from the
     * most recently constructed one's context.
     */
    private static String DB_PATH = ""; // Set in constructor
    /**
     * Should become a static global static defined in BuildConfig
     * based on AppVersion
     */
    private static int mAppVersion = 1;
    private static final String DB_NAME = "upmcstat.sqlite";

    private SQLiteDatabase mDataBase;
    private final Context mContext;

    public DataBaseHelper(Context context) {
        super(context, DB_NAME, null, mAppVersion);
        this.mContext = context;

        // The file lives under getFilesDir() in a "databases" subfolder, not in the directory
        // SQLiteOpenHelper uses by default.
        DB_PATH = context.getFilesDir().getPath() + "/databases/";
    }

    /** Creates database from internal assets db source (overwrites existing one on version change). */
    public void createDataBase() throws IOException {

        // Only the file's presence is tested, not whether it is a valid database.
        boolean dbExists = checkDataBase();

        if(dbExists) {
            // If version number has been updated then...
            boolean updateDB = false;
            try {
                // Closes this helper's own connection before opening a separate read-only one to
                // read the stored version.
                if(mDataBase != null && mDataBase.isOpen()) {
                    close();
                }
                // Open a read-only connection so we can get db version #...
                SQLiteDatabase readOnlyDb = SQLiteDatabase.openDatabase(
                        DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READONLY);
                int versionNum = readOnlyDb.getVersion();
                readOnlyDb.close();

                // Only a strictly higher app version triggers a recopy. Equal or lower stored
                // versions keep the existing file.
                updateDB = (mAppVersion > versionNum);

                if(updateDB) {
                    // For consistency with app version.
                    onUpgrade(readOnlyDb, versionNum, mAppVersion);
                }

            } catch (Exception e) {
                Timber.e("Unable to upgrade db: " + e.getMessage());
            }

            // If any step above throws before updateDB is set, the existing file is kept.
            // Otherwise an upgrade forces a fresh copy below.
            dbExists = !updateDB;
        }

        // After copying, the stored version is set so the next launch compares equal and skips the
        // copy. For example, app version 2 and stored version 1 gives a recopy, then a stored
        // version of 2.
        if(!dbExists) {
            try {

                copyDataBase();

                // Add db version number to the copied file.
                SQLiteDatabase copied = SQLiteDatabase.openDatabase(
                        DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
                copied.setVersion(mAppVersion);
                copied.close();

            } catch (IOException e) {
                Timber.e("Could not create db: " + e.getMessage());
                throw new Error("Error getting readable db and copying it");
            }
        }
        // If db already exists do nothing.
    }

    /** Check if the database already exists to avoid re-copying the file each time you
     * open the application.
     * @return true if it exists, false if it doesn't.
     */
    // todo: verify database file integrity
    private boolean checkDataBase(){
        boolean exists;
        try {
            File dbFile = new File(DB_PATH + DB_NAME);
            exists = dbFile.exists();
        }
        catch (Exception e) {
            // Database doesn't exist (yet).
            exists = false;
        }

        return exists;
    }

    /** Copies your database from your local assets-folder to the just created empty database in the
     * system folder, from where it can be accessed and handled.
     * This is done by transferring byte stream.
     */
    private void copyDataBase() throws IOException {
        InputStream myInput = null;
        OutputStream myOutput = null;
        try {
            // Open your local db as the input stream.
            myInput = mContext.getAssets().open(DB_NAME);

            // Path to the just created empty db.
            String outFileName = DB_PATH + DB_NAME;

            // Ensure output directory exists.
            File destFolder = new File(DB_PATH);
            // mkdir creates only one level. That is enough because getFilesDir() returns an
            // existing directory.
            if(!destFolder.exists()) {
                destFolder.mkdir();
            }

            // Open the empty db as the output stream.
            myOutput = new FileOutputStream(outFileName);

            // Transfer bytes from the input file to the output file.
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop.
            while ((length = myInput.read(buffer))>0){
                myOutput.write(buffer, 0, length);
            }

            // Close the streams.
            myOutput.flush();
            myOutput.close();
            myInput.close();

        }
        catch(Exception e) {
            // A failed copy leaves no partial file, and createDataBase is told.
            Timber.e("Could not copy db: " + e.getMessage());
            try {
                if (myOutput != null) myOutput.close();
                if (myInput != null) myInput.close();
            } catch (IOException closeEx) {
                // The copy failure below is what the caller is told.
            }
            new File(DB_PATH + DB_NAME).delete();
            throw new IOException("Could not copy db: " + e.getMessage());
        }
    }

    /**
     * Does nothing if a connection is already open, so the mode of the first successful open wins
     * until close(). On failure getDb() returns null.
     */
    public void openDataBase(boolean readOnly) throws SQLException {

        // Check if already connected.
        if(mDataBase != null && mDataBase.isOpen()) {
            return;
        }

        // Open the database.
        String myPath = DB_PATH + DB_NAME;
        try {
            if (readOnly) {
                mDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
            } else {
                mDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
            }
        } catch (Exception e) {
            Timber.e("Could not open db: " + e.getMessage());
            mDataBase = null;
        }
    }

    /**
     * May be null if openDataBase was never called or failed.
     */
    protected SQLiteDatabase getDb() {
        return mDataBase;
    }

    /**
     * Version onUpgrade will DELETE old database, and create new one.
     * If don't want the onUpgrade behavior, you'll have to implement a
     * way to change the db version in createDatabase first.
     */
    public static void setVersionNumber(int newVersion){
        // Takes effect for helpers constructed afterwards and for later createDataBase
        // comparisons.
        mAppVersion = newVersion;
    }

    @Override
    public synchronized void close() {
        try{
            if(mDataBase != null) {
                mDataBase.close();
            }
            super.close();
        } catch (Exception e) {
            Timber.e("Could not close db: " + e.getMessage());
        }
    }

    // Add your public helper methods to access and get content from the database.
    // You could return cursors by doing "return myDataBase.query(....)" so it'd be easy
    // to you to create adapters for your views.

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Default behavior is to create and fail if database exists.  For our purposes,
        // we want to copy db from resources if none exists in app's db directory.
    }

    /**
     * The db argument is not used. Only a higher newVersion deletes the copied file.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(newVersion > oldVersion) {
            try {
                // Overwrite existing database.
                SQLiteDatabase.deleteDatabase(new File(DB_PATH + DB_NAME));
            } catch (Exception e) {
                Timber.e("Could not delete db on upgrade: " + e.getMessage());
            }
        }
    }
}
