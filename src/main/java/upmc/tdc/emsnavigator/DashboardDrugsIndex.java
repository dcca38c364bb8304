package upmc.tdc.emsnavigator;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.IOException;

/**
 * 
 * <li>	An index of the available drugs filterable by name and represented by a list
 * of Drug Items that can be clicked upon to generate a view of the drug's details</li>
 *
 */
public class DashboardDrugsIndex extends DashboardBase{
	
	private static final String LOG_TAG = "UPMC_DrugsIndex";

	/**
	 * Cursor behind the list; closed in onDestroy.
	 */
	private Cursor mdrugCursor;
	private ListView mDrugGroupsList;
	private EditText mFilterTextView;
	private DrugDbHelper mDBHelper;
	private Intent mDrugsIntent;
	private Intent mDrugCalculatorIntent;
	private DrugsAsyncUpdate mUpdater;
	private String mDrugsUpdateUrl;


	/* (non-Javadoc)
	 * @see upmc.tdc.emsnavigator.DashboardBase#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboarddrugsindex);
		
        setTitleFromActivityLabel(R.id.title_text);
        
        //Keep the soft keyboard hidden
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		//Get the listview
        mDrugGroupsList = (ListView) findViewById(R.id.DrugsGroupListView);
        // Intents are reused; each launch overwrites the DrugName extra.
        mDrugsIntent = new Intent(this, DashboardDrugs.class);
        mDrugCalculatorIntent = new Intent(this, DashboardDrugCalculator.class);
        
        mDrugsUpdateUrl = getResources().getString(R.string.drugs_update_url);
        
        /*The DB is initialized here and used across multiple methods.
		 */
        mDBHelper = DrugDbHelper.getDrugDbHelperInstance(this);
        try {
        	mDBHelper.createDataBase();
        	mDBHelper.openDataBase(true);
        } 
        catch (IOException e) {
    		String exception = "Could not open/create db: " + e.getMessage();
    		Log.e(LOG_TAG, exception);
    		mDBHelper = null;
    		// On failure the screen stays open with an empty list; onPause and onResume skip a
    		// null helper.
    		return;
        }
        
    	if(mDBHelper != null){
    		
            if(mdrugCursor != null){
            	mdrugCursor.close();
            	mdrugCursor = null;
            }
        	mdrugCursor = mDBHelper.getAllDrugs("");

            if(mdrugCursor == null){
        		Log.e(LOG_TAG, "DB is null");
                
            }
            else{
            	//The columns we want to bind
                String[] fields = new String[] {"name"};
                
                try{
                    DrugIndexCursorAdapter groupCursorAdapter = 
    	            		new DrugIndexCursorAdapter(this,
    	                        R.layout.cell_layout_1,
    	                        mdrugCursor,
    	                        fields,
    	                        new int[] {R.id.cellLayout1Text1});
    	            // Makes the adapter turn a row into its name column when it converts a cursor
    	            // to text.
    	            groupCursorAdapter.setStringConversionColumn(mdrugCursor.getColumnIndexOrThrow(fields[0]));
    
    	            // Set the FilterQueryProvider, to run queries for choices that match the text in a search box
    	            groupCursorAdapter.setFilterQueryProvider(new FilterQueryProvider() {
    	                  // Runs on the filter's worker thread for each new filter text; a null
    	                  // constraint is passed on as null.
    	                  public Cursor runQuery(CharSequence constraint) {
    	                	String nameConstraint = null; 
    	                    if (constraint != null) {
    	                    	nameConstraint = constraint.toString();
    	                    }
    	                    return mDBHelper.getAllDrugs(nameConstraint);
    	                  }
    	                });
    	             
    	            //display all of the drug names
                    mDrugGroupsList.setAdapter(groupCursorAdapter);
                    //when a drug name is clicked on, open up a activity with more detail
                    mDrugGroupsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {	
                    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			                // The adapter's current cursor is the filtered one, so position
			                // matches the visible row.
			                SimpleCursorAdapter newAdapter = (SimpleCursorAdapter)parent.getAdapter();
				            Cursor cursor = newAdapter.getCursor();
				            cursor.moveToPosition(position);
				            // Column 1 holds the drug name that DashboardDrugs looks up.
				            String drugName = cursor.getString(1);
			                mDrugsIntent.putExtra("DrugName", drugName);
			                startActivity(mDrugsIntent);
                    	}
                    });
    
                    //Start the Edit Text that will be used to filter the drugs
            		mFilterTextView = (EditText)DashboardDrugsIndex.this.findViewById(R.id.DrugsSearchEditText);
            		//Keep the filter text on a single line
            		mFilterTextView.setSingleLine(true);
            		
            		//call a filter when text is seen to change in the EditText
                    mFilterTextView.addTextChangedListener(new TextWatcher() {
            			public void onTextChanged(CharSequence s, int start, int before, int count) {
            				
            			}
            			
            			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            			}
            			
            			public void afterTextChanged(Editable s) {
                            SimpleCursorAdapter filterAdapter = (SimpleCursorAdapter)mDrugGroupsList.getAdapter();
                            // Every text change re-queries the database through the
                            // FilterQueryProvider.
                            filterAdapter.getFilter().filter(s.toString());
            			}
            		}); 
                }
                catch(Exception e){
                	String exception = "Could not load drug list: " + e.getMessage();
                	Log.e(LOG_TAG, exception);
                }
            }
        }
    }
	/**
     * Handle a click of the Calculator button.
     * @param v
     * 			Handle to the View that was clicked
     */
	public void calculatorClickHandler(View v){
        // Expects the button's parent to be a LinearLayout whose first child holds the drug name;
        // any other layout fails the casts and is only logged.
        try{
        	//Get the handle to the row
            LinearLayout vwParentRow = (LinearLayout)v.getParent();
            //Get the handle to the text view within the row
            TextView textChild = (TextView)vwParentRow.getChildAt(0);
            vwParentRow.refreshDrawableState();
            String drugName = textChild.getText().toString();
            
            mDrugCalculatorIntent.putExtra("DrugName", drugName);
            startActivity(mDrugCalculatorIntent);
        }
        catch(Exception e){
    		String exception = "Could not start Drug Calculator Activity: " + e.getMessage();
    		Log.e(LOG_TAG, exception);
        }
	}
	
	/**
	 * Starts the async update of the locally saved drugs db
	 */
	private Boolean updateDrugsList(){
		//If it is already running, don't start it again
		if(mUpdater != null){
			// Returns false only when mUpdater is still set.
			return false;
		}
		try{
			//create a async task and start it
			mUpdater = new DrugsAsyncUpdate(this, mDrugsUpdateUrl);
			mUpdater.execute(mDrugsUpdateUrl);
			
			//clear the reference once the task is started
			mUpdater = null;
		}
		catch(Exception e){
			String exception = "Could not start updated: " + e.getMessage();
			Log.e(LOG_TAG, exception);
		}
		return true;
	}
	
	/* (non-Javadoc)
	 * @see upmc.tdc.emsnavigator.DashboardBase#onPause()
	 */
	@Override
	protected void onPause(){
		super.onPause();
		//close DB when the activity is paused
		if(mDBHelper != null){
			// Closed while paused and reopened in onResume; the list cursor stays open until
			// onDestroy.
			mDBHelper.close();
		}
	}
	
	/* (non-Javadoc)
	 * @see upmc.tdc.emsnavigator.DashboardBase#onDestroy()
	 */
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Closes the filtered cursor that the adapter holds now, if a search swapped one in.
		if(mDrugGroupsList.getAdapter() != null){
			((SimpleCursorAdapter)mDrugGroupsList.getAdapter()).changeCursor(null);
		}
		if(mdrugCursor != null){
        	mdrugCursor.close();
        	mdrugCursor = null;
        }
	}
	
	/* (non-Javadoc)
	 * @see upmc.tdc.emsnavigator.DashboardBase#onResume()
	 */
	@Override
	protected void onResume(){
		super.onResume();
		//reopen DB
		if(mDBHelper != null){
			try {
				mDBHelper.openDataBase(true);
			} catch (Exception e) {
				String exception = "Could not open db on resume: " + e.getMessage();
	    		Log.e(LOG_TAG, exception);
			}
		}
	}

}
