/*
 * Downloads a JSON array of hospitals from a URL on a background thread and replaces the hospital
 * table with it inside one database transaction. It follows the same flow as the drug update,
 * except that each JSON field name is used directly as a column name and each row gets an "_id"
 * built from its position in the array. After a successful update, onPostExecute shows an
 * "Updated" toast and asks the hospitals page to reload its list.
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

import upmc.tdc.ems.emsnavigator.DashboardHospitals;

public class HospitalsAsyncUpdate extends AsyncTask<String, Void, Void> {
    final private Context mMainContext;
    private String mUpdateURL;
    private boolean mBusy = false;
    private boolean mStatus;
    /**
     * This is the same object as mMainContext, kept under its page type so that onPostExecute can
     * call updateList.
     */
    final private DashboardHospitals mHospitalsPage;
    private HospitalsDbHelper mDBHelper;

    public HospitalsAsyncUpdate (DashboardHospitals context, String updateURL) {
        super();
        this.mMainContext = context;
        this.mHospitalsPage = context;
        this.mUpdateURL = updateURL;
        mStatus = false;

        mDBHelper = HospitalsDbHelper.getHospitalDbHelperInstance(context);

        try {
            mDBHelper.createDataBase();
        }
        catch (IOException ioe) {
            Timber.e("Could not create db: " + ioe.getMessage());
            mDBHelper = null;
        }
    }

    @Override
    protected Void doInBackground(String... args) {
        // The URL passed to execute replaces the constructor's, so at least one argument is
        // required.
        this.mUpdateURL = args[0];

        mBusy = true;

        try {
            mStatus = updateHospitalsList();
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
            // The list is refreshed only after the database commit, so the page reads the new
            // rows.
            mHospitalsPage.updateList();
        }
    }

    private void displayMessage() { Toast.makeText(mMainContext, "Updated", Toast.LENGTH_SHORT).show(); }

    public boolean isBusy() { return mBusy; }

    private boolean updateHospitalsList() {
        // A null URL returns false without opening the database.
        if (mUpdateURL == null) return false;

        boolean status = false;
        mDBHelper.openDataBase(false);
        // The clear and the adds form one transaction, kept only when every hospital is added.
        SQLiteDatabase db = mDBHelper.getDb();
        if (db != null) db.beginTransaction();
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(mUpdateURL)
                .get()
                .build();
        // The table is cleared once, just before the first verified hospital is added; an empty
        // array leaves it untouched and still reports success.
        boolean cleared = false;

        try (Response response = client.newCall(request).execute()) {
            String responseBody = response.body().string();
            JSONArray newHospitals = new JSONArray(responseBody);
            boolean allAdded = true;

            for (int i=0; i < newHospitals.length(); i++) {
                Map<String,String> newHospital = new HashMap<>();
                JSONObject oneHospital = new JSONObject(newHospitals.getString(i));

                JSONArray keys = oneHospital.names();
                JSONArray values = oneHospital.toJSONArray(keys);

                int keysLength = keys.length();
                int valuesLength = values.length();

                if (keysLength != valuesLength) continue;

                // The id is the array index as text, so the third element gets "2". A JSON field
                // named "_id" is put later and would replace it.
                newHospital.put("_id", Integer.toString(i));

                for (int k = 0; k < keysLength; k++) {
                    if (keys.getString(k) == null || values.getString(k) == null)
                        continue;
                    String key = keys.getString(k);
                    String value = values.getString(k);
                    // Fields are not filtered here; verifyNewHospital alone decides whether the
                    // map's keys and values are acceptable.
                    newHospital.put(key, value);
                }

                // A failed check stops the loop, and the rows already added are rolled back.
                if (!mDBHelper.verifyNewHospital(newHospital)) {
                    Timber.e("New Hospital contains invalid fields");
                    allAdded = false;
                    break;
                }

                if (!cleared) {
                    mDBHelper.clearHospitals();
                    cleared = true;
                }

                // After the first failed add, the short circuit skips the remaining adds and the
                // transaction is rolled back.
                allAdded = allAdded && mDBHelper.addHospitals(newHospital);
            }

            status = allAdded;
        }
        catch (IOException e) {
            Timber.e("Could not update hospital db2: " + e.getMessage());
        }
        catch (JSONException e) {
            Timber.e("Could not update hospital db3: " + e.getMessage());
        }
        catch (Exception e) {
            Timber.e("Could not update hospital db4: " + e.getMessage());
        }

        if (db != null) {
            // Committing only on full success means a failed download or parse keeps the old
            // hospital rows.
            if (status) db.setTransactionSuccessful();
            db.endTransaction();
        }
        mDBHelper.close();

        return status;
    }
}
