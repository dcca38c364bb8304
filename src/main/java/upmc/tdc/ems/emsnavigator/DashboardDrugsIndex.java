/*
 * Lists every drug from DrugDbHelper in a ListView and narrows the list as the user types. Each
 * text change runs the adapter's filter, whose FilterQueryProvider queries getAllDrugs with the
 * typed text; the resulting cursor is swapped into the adapter. Tapping a row opens DashboardDrugs
 * with that row's name, and a row's calculator button opens DashboardDrugCalculator. The helper is
 * opened in onCreate, closed in onPause and reopened in onResume, and cursors are closed in
 * onDestroy.
 */
package upmc.tdc.ems.emsnavigator;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.IOException;

import timber.log.Timber;

import upmc.tdc.ems.data.DrugDbHelper;
import upmc.tdc.ems.data.DrugsAsyncUpdate;

public class DashboardDrugsIndex extends DashboardBase {

    /**
     * Both intents are reused for every launch; each tap overwrites the "DrugName" extra before
     * starting.
     */
    private Intent mDrugsIntent, mDrugCalculatorIntent;
    private ListView mDrugGroupsList;
    private EditText mFilterTextView;
    private Cursor mDrugCursor;
    private DrugDbHelper mDBHelper;
    /**
     * Read from the drugs_update_url string resource and handed to DrugsAsyncUpdate.
     */
    private String mDrugsUpdateUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboarddrugsindex);

        setTitleFromActivityLabel(R.id.title_text);

        //keeps IME from being forced open
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mDrugGroupsList = findViewById(R.id.DrugsGroupListView);

        mDrugsIntent = new Intent(this, DashboardDrugs.class);
        mDrugCalculatorIntent = new Intent(this, DashboardDrugCalculator.class);

        mDrugsUpdateUrl = getResources().getString(R.string.drugs_update_url);

        // If the database cannot be created or opened, onCreate returns with no adapter set,
        // leaving an empty list and a search box that filters nothing.
        mDBHelper = DrugDbHelper.getDrugDbHelperInstance(this);
        try {
            mDBHelper.createDataBase();
            mDBHelper.openDataBase(true);
        } catch (IOException e) {
            Timber.e("Could not open/create db: " + e.getMessage());
            mDBHelper = null;
            return;
        }

        if(mDBHelper == null) {
            return;
        }

        if(mDrugCursor != null) {
            mDrugCursor.close();
            mDrugCursor = null;
        }

        // An empty filter string requests the full list.
        mDrugCursor = mDBHelper.getAllDrugs("");

        if (mDrugCursor == null) {
            Timber.e("DB is null");
            return;
        } else {
            String[] from = { "name" }; // database column names
            int[] to = {R.id.cellLayout1Text1}; // views to bind column values to

            try {
                DrugIndexCursorAdapter drugListAdapter = new DrugIndexCursorAdapter(this, R.layout.cell_layout_1, mDrugCursor, from, to);
                // Makes the adapter convert a row to text from the "name" column.
                drugListAdapter.setStringConversionColumn(mDrugCursor.getColumnIndexOrThrow(from[0]));
                // Called on the filter's worker thread for each filter request. A null constraint
                // is passed to getAllDrugs as null, and the returned cursor replaces the adapter's
                // current one.
                drugListAdapter.setFilterQueryProvider(new FilterQueryProvider() {
                    @Override
                    public Cursor runQuery(CharSequence constraint) {
                        String filter = null;
                        if(constraint!=null) {
                            filter = constraint.toString();
                        }

                        return mDBHelper.getAllDrugs(filter);
                    }
                });
                mDrugGroupsList.setAdapter(drugListAdapter);
                mDrugGroupsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent,
                                            View view, int position, long id) {

                        SimpleCursorAdapter drugsadapter = (SimpleCursorAdapter) parent.getAdapter();
                        // Reads from the adapter's current cursor, not mDrugCursor, because
                        // filtering replaces the cursor and positions refer to the filtered list.
                        Cursor drugcursor = drugsadapter.getCursor();
                        drugcursor.moveToPosition(position);

                        // Column 1 is read as the drug name, so every cursor getAllDrugs returns
                        // needs the name at that index.
                        String drugName = drugcursor.getString(1);
                        mDrugsIntent.putExtra("DrugName", drugName);
                        startActivity(mDrugsIntent);
                    }
                });

                mFilterTextView = findViewById(R.id.DrugsSearchEditText);
                mFilterTextView.setSingleLine(true);
                // For the search action, the keyboard is hidden and true consumes the action.
                // Other actions return false and keep their default handling.
                mFilterTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {

                        //close the IME
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            try {
                                InputMethodManager imm = (InputMethodManager)getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            } catch (Exception e) {
                                Timber.e("Could not hide keyboard: " + e.getMessage());
                            }
                            return true;
                        }

                        return false;
                    }
                });

                mFilterTextView.addTextChangedListener(new TextWatcher() {

                    // Each edit filters on the whole current text. The filter runs asynchronously
                    // and swaps in the new cursor when it finishes.
                    public void afterTextChanged(Editable s) {
                        if (s != null) {
                            try {
                                SimpleCursorAdapter adapter = (SimpleCursorAdapter) mDrugGroupsList.getAdapter();
                                if (adapter != null) {
                                    adapter.getFilter().filter(s.toString());
                                } else {
                                    Timber.w("Null apdater for filtering drug list");
                                }
                            } catch (Exception e) {
                                Timber.e("Could not get adapters to filter: " + e.getMessage());
                            }
                        } else {
                            Timber.w("After text change Editable for filtering drug list is null");
                        }
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                });
            } catch (Exception e) {
                Timber.e("Could not load drug list: " + e.getMessage());
            }
        }
    }

    //OPEN DRUG CALC VIA BUTTON ON DRUGS LIST
    public void calculatorClickHandler(View v) {
        // Expects the tapped view's parent to be a LinearLayout whose first child is the TextView
        // holding the drug name. Any other layout throws here, and that exception is only logged.
        try {
            LinearLayout parent = (LinearLayout) v.getParent();
            TextView child = (TextView) parent.getChildAt(0);
            parent.refreshDrawableState();
            String drugName = child.getText().toString();
            mDrugCalculatorIntent.putExtra("DrugName", drugName);
            startActivity(mDrugCalculatorIntent);
        } catch (Exception e) {
            Timber.e("Could not start Drug Calculator Activity: " + e.getMessage());
        }
    }

    private DrugsAsyncUpdate mUpdater;
    /**
     * Returns false when mUpdater is set. Otherwise it starts a DrugsAsyncUpdate for the
     * configured URL and returns true, even if starting threw. mUpdater is cleared right after
     * execute returns.
     */
    private boolean updateDrugsList() {
        if(mUpdater!=null) {
            return false;
        }

        try {
            mUpdater = new DrugsAsyncUpdate(DashboardDrugsIndex.this, mDrugsUpdateUrl);
            mUpdater.execute(mDrugsUpdateUrl);
            mUpdater = null;
        } catch(Exception e) {
            Timber.e("Could not start updated: " + e.getMessage());
        }

        return true;
    }

    @Override
    protected void onPause() {
        // Closing here pairs with the reopen in onResume.
        super.onPause();

        if(mDBHelper!=null) {
            mDBHelper.close();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closes the filtered cursor that the adapter holds now, if a search swapped one in.
        if(mDrugGroupsList.getAdapter() != null) {
            ((SimpleCursorAdapter) mDrugGroupsList.getAdapter()).changeCursor(null);
        }
        // Releases the cursor from onCreate, which the adapter no longer holds once a filter has
        // replaced it, so changeCursor(null) above does not reach it.
        if(mDrugCursor != null) {
            mDrugCursor.close();
            mDrugCursor = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Skipped when onCreate failed to open the database; a failure to reopen is only logged.
        if(mDBHelper!=null) {
            try {
                mDBHelper.openDataBase(true);
            } catch(Exception e) {
                Timber.e("Could not open db on resume: " + e.getMessage());
            }
        }
    }
}
