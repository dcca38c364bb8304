/*
 * Downloads a JSON array of drugs from a URL on a background thread and replaces the drug table
 * with it. The constructor gets the shared drug helper, creates the database, and loads two
 * lookups: the JSON-field-to-column map and the set of drug names that have calculators.
 * doInBackground takes the URL from its first argument and runs updateDrugList, which opens the
 * database, starts a transaction, converts each JSON object into a column-to-value map, verifies
 * it, clears the old rows once and adds the new ones. onPostExecute shows a short "Updated" toast
 * on the UI thread only when that whole update succeeded.
 */
package upmc.tdc.ems.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import upmc.tdc.ems.emsnavigator.DashboardDrugCalculator;
import upmc.tdc.ems.emsnavigator.DashboardDrugsIndex;

/**
 * The single String argument to execute is the update URL; no progress or result values are
 * published.
 */
public class DrugsAsyncUpdate extends AsyncTask<String, Void, Void> {
    final private Context mMainContext;
    private DrugDbHelper mDBHelper;
    private String mUpdateURL;
    /**
     * True only while doInBackground is running; isBusy lets callers avoid starting a second
     * update.
     */
    private boolean mBusy = false;
    /**
     * Keys are JSON field names and values are drug table column names; fields whose name is not a
     * key are dropped.
     */
    private Map<String,String> mJsonToDbMap;
    /**
     * Used as a set: only containsKey is consulted, and the stored 1 is never read.
     */
    private HashMap<String, Integer> mDrugCalculatorMap;
    /**
     * Written on the background thread and read afterwards in onPostExecute.
     */
    private boolean mStatus;

    public DrugsAsyncUpdate (DashboardDrugsIndex context, String updateURL) {
        super();
        this.mMainContext = context;
        this.mUpdateURL = updateURL;
        mStatus = false;

        mDBHelper = DrugDbHelper.getDrugDbHelperInstance(context);

        try {
            mDBHelper.createDataBase();
        }
        catch (IOException ioe) {
            Timber.e("Could not create db: " + ioe.getMessage());
            mDBHelper = null;
        }

        loadJsonToDbMap();
        loadCalculatorMap();
    }

    private void loadJsonToDbMap() {
        mJsonToDbMap = mDBHelper.getJsonToDbMap();
    }

    @Override
    protected Void doInBackground(String... args) {
        // The URL passed to execute replaces the one given to the constructor, so execute needs at
        // least one argument.
        this.mUpdateURL = args[0];

        mBusy = true;

        // An exception escaping the update leaves mStatus at its earlier value, false unless a
        // previous run succeeded.
        try {
            mStatus = updateDrugList();
        }
        catch (Exception e) {
            Timber.e("Could not start background process: " + e.getMessage());
        }

        mBusy = false;

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (mStatus) {
            displayMessage();
        }
    }

    private void displayMessage() {
        Toast.makeText(mMainContext, "Updated", Toast.LENGTH_SHORT).show();
    }

    public boolean isBusy() { return mBusy; }

    private void loadCalculatorMap() {
        String [] drugNamesWithCalculators = DashboardDrugCalculator.getDrugsWithCalculators();
        mDrugCalculatorMap = new HashMap<>();

        for (String name: drugNamesWithCalculators)
            mDrugCalculatorMap.put(name, 1);
    }

    private boolean updateDrugList() {
        // A null URL returns false before the database is opened or a transaction begun.
        if (mUpdateURL == null) return false;

        boolean status = false;
        mDBHelper.openDataBase(false);
        // The clear and the adds form one transaction, kept only when every drug is added.
        SQLiteDatabase db = mDBHelper.getDb();
        if (db != null) db.beginTransaction();
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                                .url(mUpdateURL)
                                .get()
                                .build();
        // Tracks whether the old rows are gone, so the clear runs once, just before the first
        // verified drug is added. An empty JSON array adds nothing, leaves the table untouched and
        // still returns true.
        boolean cleared = false;

        try (Response response = client.newCall(request).execute()) {
            String responseBody = response.body().string();
            // The body is parsed whatever the HTTP status; a body that is not a JSON array throws
            // JSONException and the result stays false.
            JSONArray newDrugs = new JSONArray(responseBody);
            boolean allAdded = true;

            for (int i=0; i < newDrugs.length(); i++) {
                Map<String,String> newDrug = new HashMap<>();
                JSONObject oneDrug = new JSONObject(newDrugs.getString(i));

                JSONArray keys = oneDrug.names();
                // toJSONArray returns the values in the same order as keys, so index k pairs a
                // field name with its value.
                JSONArray values = oneDrug.toJSONArray(keys);

                int keysLength = keys.length();
                int valuesLength = values.length();

                // An object whose names and values do not line up is skipped and does not count as
                // a failure.
                if (keysLength != valuesLength) continue;

                String drugName = "";

                for (int k = 0; k < keysLength; k++) {
                    if (keys.getString(k) == null || values.getString(k) == null)
                        continue;

                    String key = keys.getString(k);

                    if (!mJsonToDbMap.containsKey(key))
                        continue; // ignore fields without a db column

                    String value = values.getString(k);

                    // The name field holds a JSON array: the first entry is the main name and the
                    // rest go to the other-names column. For example ["Epinephrine","Adrenaline"]
                    // stores "Epinephrine" as the name and ["Adrenaline"] as other names.
                    if (key.equals("name")) {
                        JSONArray rawNames = new JSONArray(value);
                        value = rawNames.getString(0);
                        JSONArray otherNames = new JSONArray();

                        for(int l = 1; l < rawNames.length(); l++)
                            otherNames.put(rawNames.getString(l));

                        newDrug.put(DrugDbHelper.getOtherNamesCol(), otherNames.toString());
                        drugName = value;
                    }

                    newDrug.put(mJsonToDbMap.get(key), value);
                }

                // The calculator flag is set only when the main name exactly matches one of the
                // calculator drug names.
                if (mDrugCalculatorMap.containsKey(drugName))
                    newDrug.put(DrugDbHelper.getHasCalculatorCol(), "true");

                // The first drug that fails verification stops the loop and makes the result
                // false, which rolls back the rows added before it.
                if (!mDBHelper.verifyNewDrug(newDrug)) {
                    Timber.e("New Drug contains invalid fields");
                    allAdded = false;
                    break;
                }

                if (!cleared) {
                    mDBHelper.clearDrugs();
                    cleared = true;
                }

                // Once one add fails, the short circuit skips addDrugs for the remaining drugs,
                // and the false result rolls back everything.
                allAdded = allAdded && mDBHelper.addDrugs(newDrug);
            }

            status = allAdded;
        }
        catch (IOException e) {
            Timber.e("Could not update drug db2: " + e.getMessage());
        }
        catch (JSONException e) {
            Timber.e("Could not update drug db3: " + e.getMessage());
        }
        catch (Exception e) {
            Timber.e("Could not update drug db4: " + e.getMessage());
        }

        // Every exception is caught above, so the transaction always ends and the close runs.
        if (db != null) {
            // Without setTransactionSuccessful, endTransaction rolls back, which restores the
            // previously cleared rows.
            if (status) db.setTransactionSuccessful();
            db.endTransaction();
        }
        mDBHelper.close();

        return status;
    }
}
