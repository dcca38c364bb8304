/*
 * Shows hospitals from a local database as an expandable list grouped by category, with a search
 * field that filters it; tapping a hospital opens the details screen with that hospital's id.
 * onCreate first resolves the update URL from shared preferences, then loads grouped hospitals
 * through the database helper, then builds the list and its listeners. The options menu starts a
 * HospitalsAsyncUpdate download with that URL and is disabled while one is busy, while updateList
 * reopens the database and rebuilds the list. The database is closed in onPause and reopened in
 * onResume whenever the helper is set.
 */
package upmc.tdc.ems.emsnavigator;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

import timber.log.Timber;

import upmc.tdc.ems.data.HospitalsAsyncUpdate;
import upmc.tdc.ems.data.HospitalsDbHelper;

public class DashboardHospitals extends DashboardBase {

    /**
     * Preference key under which the update URL is persisted.
     */
    private static final String HOSPITALS_UPDATE_URL = "HOSPITALS_UPDATE_URL";
    HospitalsDbHelper mHospitalsDBHelper;
    /**
     * URL actually used for updates, read from preferences; mHospitalsUpdateUrl below is the
     * resource default that seeds it.
     */
    private String mUpdateURL;
    private String mHospitalsUpdateUrl;
    private HospitalsAsyncUpdate mUpdater;
    private HospitalListAdapter mHospitalsAdapter;

    private ExpandableListView mHospitalsListView;
    private EditText mFilterTextView;

    /**
     * One intent is reused for every tap; its HospitalId extra is overwritten on each click before
     * starting.
     */
    private Intent mHospitalIntent;
    private List<HospitalGroup> groupList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dashboardhospitals);

        this.setTitleFromActivityLabel(R.id.title_text);
        // Keeps the keyboard hidden on entry so the search field does not open it by itself.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mHospitalsUpdateUrl = getResources().getString(R.string.hospitals_update_url);
        mHospitalIntent = new Intent(this, DashboardHospitalDetails.class);

        // Must run after mHospitalsUpdateUrl is assigned, since that value is the fallback stored
        // on first run.
        getHospitalsUpdateURL();

        loadHospitals();
        // setupListView reads groupList, so loadHospitals has to run before it.
        setupListView();
    }

    private void getHospitalsUpdateURL(){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // mUpdateURL is still null on the first call, so a missing key yields null here.
        mUpdateURL = sharedPreferences.getString(HOSPITALS_UPDATE_URL, mUpdateURL);

        // On first run the resource default is written to preferences so later launches read it
        // back; apply saves in the background.
        if (mUpdateURL == null) {

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(HOSPITALS_UPDATE_URL, mHospitalsUpdateUrl);
            mUpdateURL = mHospitalsUpdateUrl;
            editor.apply();
        }
    }

    private void loadHospitals() {
        // Obtained through the helper's shared-instance accessor rather than constructed here.
        mHospitalsDBHelper = HospitalsDbHelper.getHospitalDbHelperInstance(this);

        try {
            // The database is created before it is opened with the true flag; any IOException from
            // either step aborts loading.
            mHospitalsDBHelper.createDataBase();
            mHospitalsDBHelper.openDataBase(true);
        } catch (IOException e) {
            Timber.e("Could not create/open hospitals db: " + e.getMessage());
            // Clearing the helper makes onPause and onResume skip close and reopen; groupList
            // keeps whatever it held before.
            mHospitalsDBHelper = null;
            return;
        }
        groupList = mHospitalsDBHelper.getGroupedHospitals();
    }

    private void setupListView(){
        try {
            // Rebuilt on each call, so a reload through updateList shows fresh groups from
            // groupList.
            mHospitalsAdapter = new HospitalListAdapter(this, groupList);

            mHospitalsListView = findViewById(R.id.hospitalsIndexListView);
            mHospitalsListView.setAdapter(mHospitalsAdapter);

            mFilterTextView = findViewById(R.id.hospitalSearchEditText);
            mFilterTextView.setSingleLine(true);
            mFilterTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    // Filters on the whole current text, then opens every group so matching
                    // hospitals are visible without extra taps.
                    mHospitalsAdapter.filterData(mFilterTextView.getText().toString());
                    expandAll();
                }
            });
            mFilterTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the search key is handled: it hides the keyboard and returns true to
                    // consume the action, while other actions return false and keep default
                    // handling.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        try {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        } catch (Exception ex) {
                            Timber.e("Could not hide keyboard: " + ex.getMessage());
                        }
                        return true;
                    }
                    return false;
                }
            });
        } catch (Exception ex) {
            Timber.e("Could not load hospital index: " + ex.getMessage());
        }

        // Initially only the first group is opened, and only when the adapter has at least one
        // group.
        if (mHospitalsAdapter.getGroupCount() > 0){
            mHospitalsListView.expandGroup(0);
        }

        mHospitalsListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                try {
                    // The child is cast to Hospital and its uniqueId is passed as the HospitalId
                    // extra.
                    Hospital child = (Hospital) mHospitalsAdapter.getChild(groupPosition, childPosition);

                    if (child != null) {
                        mHospitalIntent.putExtra("HospitalId", child.uniqueId);
                        startActivity(mHospitalIntent);
                    }
                } catch (Exception ex) {
                    Timber.e("Could not start Hospital Detail Activity: " + ex.getMessage());
                }
                // Every child click is reported as handled, even when opening the details fails.
                return true;
            }
        });
    }

    private void expandAll(){
        // Uses the adapter's group count at call time, so after filtering it covers the groups
        // currently shown.
        int count = mHospitalsAdapter.getGroupCount();
        for (int i = 0; i < count; i++){
            mHospitalsListView.expandGroup(i);
        }
    }

    private boolean updateHospitalList() {
        boolean updateStarted = false;

        // A new updater is created only when none exists or the previous one is no longer busy;
        // otherwise the method returns false.
        if ((mUpdater == null) || !mUpdater.isBusy()) {
            try {
                mUpdater = new HospitalsAsyncUpdate(this, mUpdateURL);
                mUpdater.execute(mUpdateURL);
            } catch (Exception ex) {
                Timber.e("Could not start update thread:" + ex.getMessage());
            }
            updateStarted = true;
        }

        return updateStarted;
    }

    /** reloads the current content of the db into our list */
    public void updateList(){
        try {
            // The database is reopened with the false flag before reloading, then groups and the
            // list are rebuilt as in onCreate.
            mHospitalsDBHelper.openDataBase(false);
            loadHospitals();
            setupListView();
        } catch (Exception exception) {
            Timber.e("Could not update list: " + exception.getMessage());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mHospitalsDBHelper != null) {
            // Releases the database while paused; onResume reopens it.
            mHospitalsDBHelper.close();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mHospitalsDBHelper != null) {
            try {
                mHospitalsDBHelper.openDataBase(false);
            } catch (Exception exception) {
                Timber.e("Could not open db on resume: " + exception.getMessage());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.hospitalsmenu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // While an update runs, the update menu item is disabled so a second download cannot be
        // requested.
        boolean updating = ((mUpdater != null) && (mUpdater.isBusy()));

        menu.findItem(R.id.hospitalsUpdateCategoriesMenuItem).setEnabled(!updating);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.hospitalsUpdateCategoriesMenuItem) {
            // The boolean result is ignored and the item is always consumed.
            updateHospitalList();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
