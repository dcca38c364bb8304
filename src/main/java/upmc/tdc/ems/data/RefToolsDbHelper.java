/*
 * Looks up reference tools in one table through a single shared helper. Three listing methods
 * return distinct rows of the adult, ped or calc type, ordered by name, and getRefTool finds tools
 * by name without regard to case. Each method logs a warning and returns null when the database is
 * missing, and returns null after logging when the query throws. A returned cursor belongs to the
 * caller.
 */
package upmc.tdc.ems.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import timber.log.Timber;

public class RefToolsDbHelper extends DataBaseHelper {
    /**
     * The first context passed to the getter is the one this instance keeps.
     */
    private static RefToolsDbHelper mDBConnection = null;

    private static final String REF_TOOL_TABLE = "RefTools";
    private SQLiteDatabase myDataBase;

    public RefToolsDbHelper (Context context) {
        super(context);
    }

    public synchronized static RefToolsDbHelper getRefToolsDbHelperInstance(Context context)  {

        if (null == mDBConnection) {
            mDBConnection = new RefToolsDbHelper(context);
        }

        return mDBConnection;
    }

    public Cursor getAdultRefTools() {

        myDataBase = getDb();
        if(null == myDataBase) {
            Timber.w("DB is null");
            return null;
        }

        Cursor cursor = null;

        try {
            // The type value is bound as an argument. DISTINCT over all columns only removes rows
            // that are identical in every column.
            cursor = myDataBase.query(
                    true,
                    REF_TOOL_TABLE,
                    null,
                    "type=?", new String[]{"adult"}, null, null, "name", null);
        }
        catch (Exception e) {
            Timber.e("Could not get ref tool names from db: " + e.getMessage());
        }

        return cursor;
    }

    public Cursor getPedRefTools() {
        myDataBase = getDb();
        if(null == myDataBase) {
            Timber.w("DB is null");
            return null;
        }

        Cursor cursor = null;

        try {
            // This is the same query as the adult list, with the type value "ped".
            cursor = myDataBase.query(
                    true,
                    REF_TOOL_TABLE,
                    null,
                    "type=?", new String[] {"ped"}, null, null, "name", null);
        }
        catch (Exception e) {
            Timber.e("Could not get ref tool names from db: " + e.getMessage());
        }

        return cursor;
    }

    public Cursor getCalcRefTools() {
        myDataBase = getDb();
        if(null == myDataBase) {
            Timber.w("DB is null");
            return null;
        }

        Cursor cursor = null;

        try {
            // This is the same query as the adult list, with the type value "calc".
            cursor = myDataBase.query(
                    true,
                    REF_TOOL_TABLE,
                    null,
                    "type=?", new String[]{"calc"}, null, null, "name", null);
        }
        catch (Exception e) {
            Timber.e("Could not get ref tool names from db: " + e.getMessage());
        }

        return cursor;
    }

    /**
     * This can return more than one row when stored names differ only in case. A null name throws
     * inside the try, so the method returns null.
     */
    public Cursor getRefTool(String name) {

        myDataBase = getDb();
        if(null == myDataBase) {
            Timber.w("DB is null");
            return null;
        }

        Cursor cursor = null;

        try {
            // SQLite's LOWER on both sides makes the match ignore case the same way on every
            // device. Single quotes are doubled to fit inside the quoted literal, e.g. "Rule of
            // 9's" becomes 'Rule of 9''s'.
            name = name.replace("'", "''");
            cursor = myDataBase.query(REF_TOOL_TABLE, null, "LOWER(name) = LOWER('" + name + "')", null, null, null, null, null);
        } catch (Exception e) {
            Timber.e("Could not get ref tool details from db: " + e.getMessage());
        }

        return cursor;
    }
}
