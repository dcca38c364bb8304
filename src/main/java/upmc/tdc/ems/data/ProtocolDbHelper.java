/*
 * Reads protocol data from one of four tables, chosen by the Protocol_Type value passed in,
 * through a single shared helper instance. getProtocolSections returns one row per section, and
 * getSectionProtocols returns the protocols within one section. Both methods return null when
 * there is no database or when the query throws; otherwise the caller receives the cursor and has
 * to close it.
 */
package upmc.tdc.ems.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import timber.log.Timber;

public class ProtocolDbHelper extends DataBaseHelper {
    /**
     * This is created on the first call to getProtocolSectionsInstance-style getter below; the
     * context from that first call is the one kept.
     */
    private static ProtocolDbHelper mDBConnection = null;

    private static final String BLS_PROTOCOLS_TABLE = "BlsProtocols";
    private static final String ALS_PROTOCOLS_TABLE = "AlsProtocols";
    private static final String AEMT_PROTOCOLS_TABLE = "AemtProtocols";
    private static final String CCT_PROTOCOLS_TABLE = "CctProtocols";
    private SQLiteDatabase myDataBase;

    public enum Protocol_Type { BLS, ALS, AEMT, CCT }

    public ProtocolDbHelper (Context context) {
        super(context);
    }

    public synchronized static ProtocolDbHelper getProtocolDbHelperInstance(Context context) {
        if (null == mDBConnection) {
            mDBConnection = new ProtocolDbHelper(context);
        }

        return mDBConnection;
    }

    public Cursor getProtocolSections(Protocol_Type type) {

        myDataBase = getDb();
        if(null == myDataBase) return null;
        // This turns write-ahead logging off on the shared connection, and it stays off for later
        // users of the same database.
        myDataBase.disableWriteAheadLogging();
        // With DISTINCT, grouping by section and ordering by section, the result holds one row per
        // section in section order. The _id and sectionName come from one row of each group.
        String [] columns = new String[] {"_id", "section", "sectionName"};
        String groupBy = "section";
        String tablename= ALS_PROTOCOLS_TABLE;
        Cursor cursor = null;

        switch (type) {
            case ALS:
                tablename = ALS_PROTOCOLS_TABLE;
                break;
            case BLS:
                tablename = BLS_PROTOCOLS_TABLE;
                break;
            case AEMT:
                tablename = AEMT_PROTOCOLS_TABLE;
                break;
            case CCT:
                tablename = CCT_PROTOCOLS_TABLE;
                break;
        }

        try {
            // The first argument true requests SELECT DISTINCT.
            cursor = myDataBase.query(
                    true,
                    tablename,
                    columns,
                    null, null, groupBy, null, groupBy, null);
        }
        catch (Exception e) {
            Timber.e("Could not get protocols groups from db: " + e.getMessage());
        }

        return cursor;
    }

    public Cursor getSectionProtocols(Protocol_Type type, String section) {
        myDataBase = getDb();
        if(null == myDataBase) return null;
        Cursor cursor = null;

        String tablename = "";
        switch (type) {
            case ALS:
                tablename = ALS_PROTOCOLS_TABLE;
                break;
            case BLS:
                tablename = BLS_PROTOCOLS_TABLE;
                break;
            case AEMT:
                tablename = AEMT_PROTOCOLS_TABLE;
                break;
            case CCT:
                tablename = CCT_PROTOCOLS_TABLE;
                break;
            default:
                tablename = ALS_PROTOCOLS_TABLE;
                break;
        }

        try {
            // The section is passed as a bound argument, so its text needs no quoting. Rows are
            // ordered by the number column.
            cursor = myDataBase.query(
                    tablename,
                    null,
                    "section = ?",
                    new String[]{section}, null, null, "number", null);
        }
        catch (Exception e) {
            Timber.e("Could not get group procotols from db: " + e.getMessage());
        }

        return cursor;
    }    
}
