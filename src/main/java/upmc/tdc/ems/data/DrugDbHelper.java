/*
 * Reads and rewrites the Drugs table of the bundled database through one shared instance. Callers
 * get that instance from getDrugDbHelperInstance. Each query method takes its connection from
 * getDb, so openDataBase must have run on the instance first; otherwise the method logs a warning
 * and returns null or false. mJsonToDbMap pairs JSON field names with column names, and
 * verifyNewDrug checks a row's keys against those column names before addDrugs inserts it.
 */
package upmc.tdc.ems.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class DrugDbHelper extends DataBaseHelper {

    private static final String DRUGS_TABLE = "Drugs";

    private static final String OTHER_NAME_COLUMN = "other_names";
    private static final String CALCULATOR_COLUMN = "hasCalculator";

    /**
     * Reassigned from getDb at the start of every method, so it follows whichever connection the
     * base class currently holds.
     */
    private SQLiteDatabase myDataBase;

    private Map<String, String> mJsonToDbMap;

    /**
     * Created on the first call only; later calls return it whatever context they pass, so the
     * first context is the one kept.
     */
    private static DrugDbHelper mDBConnection;

    private DrugDbHelper(Context context) {
        super(context);

        fillJsonToDbMap();
    }

    public static synchronized DrugDbHelper getDrugDbHelperInstance(Context c) {
        if(mDBConnection == null) {
            mDBConnection = new DrugDbHelper(c);
        }
        return mDBConnection;
    }

    /**
     * Keys are JSON field names and values are table columns; most pairs are identical, but for
     * example adult_dosage maps to adultDosage.
     */
    private void fillJsonToDbMap() {
        mJsonToDbMap = new HashMap<>();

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
        mJsonToDbMap.put("aemt_protocols", "aemt_protocols");

        // Used for Search.
        mJsonToDbMap.put("other_names", "other_names");

        // Used for resource(JSON file) verification only.
        mJsonToDbMap.put("hasCalculator", "hasCalculator");
    }

    public Map<String, String> getJsonToDbMap() {
        return mJsonToDbMap;
    }

    /**
     * Matches the text anywhere in name or other_names, not only at the start: "epi" becomes
     * "%epi%" and finds Epinephrine, since SQLite's LIKE ignores ASCII case. Rows are distinct and
     * ordered by name, and a null or empty argument returns every row. Returns null if there is no
     * connection or the query fails.
     */
    public Cursor getAllDrugs(String prefix) {
        myDataBase = getDb();
        if(myDataBase == null) {
            Timber.w("Null db");
            return null;
        }

        // Specify columns.
        String[] columns = { "_id", "name", CALCULATOR_COLUMN };

        Cursor c = null;
        try {

            if(prefix != null && prefix.length() != 0) {
                prefix = "%" + prefix + "%";

                c = myDataBase.query(true, DRUGS_TABLE,
                        columns,
                        "name like ? OR " + OTHER_NAME_COLUMN + " like ? ",
                        new String[] { prefix, prefix },
                        null, null, "name", null);

            } else {
                c = myDataBase.query(true, DRUGS_TABLE,
                        columns,
                        null, null, null, null, "name", null);
            }

        } catch(Exception e) {
            Timber.e("Could not get drug names from db: " + e.getMessage());
        }

        return c;
    }

    public Cursor getDrug(String drugName) {

        myDataBase = getDb();
        if(myDataBase == null) {
            Timber.w("Null db");
            return null;
        }

        Cursor c;
        try {
            // A null column list returns every column, and applying LOWER to both sides makes the
            // exact-name match case-insensitive, so "aspirin" finds "Aspirin".
            c = myDataBase.query(true, DRUGS_TABLE,
                    null,
                    "LOWER(name) = LOWER(?)",
                    new String[] { drugName },
                    null, null, null, null);

        } catch(Exception e) {
            Timber.e("Could get drug info from db: " + e.getMessage());
            c = null;
        }

        return c;
    }

    public boolean clearDrugs() {
        myDataBase = getDb();
        if(myDataBase == null) {
            Timber.w("Null db");
            return false;
        }

        try {
            // A null where clause removes every row but leaves the table in place.
            myDataBase.delete(DRUGS_TABLE, null, null);

        } catch(Exception e) {
            Timber.e("Could not clear drug db: " + e.getMessage());
            return false;
        }
        return true;
    }

    public boolean addDrugs(Map<String,String> drugInfo) {
        myDataBase = getDb();
        if(myDataBase == null) {
            Timber.w("Null db");
            return false;
        }

        // Keys are copied unchanged, so they must already be column names such as adultDosage
        // rather than the JSON names; verifyNewDrug checks this.
        ContentValues values = new ContentValues();
        for(Map.Entry<String, String> entry : drugInfo.entrySet()) {
            values.put(entry.getKey(), entry.getValue());
        }

        try {
            // insert reports a rejected row by returning -1 instead of throwing, so both this
            // check and the catch block lead to false.
            if (myDataBase.insert(DRUGS_TABLE, null, values) == -1) return false;

        } catch(Exception e) {
            Timber.e("Could not add drugs to db: " + e.getMessage());
            return false;
        }
        return true;
    }

    // Confirm that all keys are expected.
    public boolean verifyNewDrug(Map<String, String> drugInfo) {
        for(Map.Entry<String, String> entry : drugInfo.entrySet()) {
            // Each key is checked against the map's values, which are the column names; an empty
            // map returns true because the loop never runs.
            if(!mJsonToDbMap.containsValue(entry.getKey())) {
                return false;
            }
        }
        return true;
    }

    public static String getHasCalculatorCol() {
        return CALCULATOR_COLUMN;
    }

    public static String getOtherNamesCol() {
        return OTHER_NAME_COLUMN;
    }
}
