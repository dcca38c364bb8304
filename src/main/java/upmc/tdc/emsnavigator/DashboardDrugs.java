package upmc.tdc.emsnavigator;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.BulletSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * 
 * <li>	Activity for viewing Drug Details.</li>
 *
 */
public class DashboardDrugs extends DashboardBase{
	
	private static final String LOG_TAG = "UPMC_Drugs";
	private DrugDbHelper mDBHelper;
	/**
	 * Maps database column names to row labels; a column gets a table row only when its name is a
	 * key here.
	 */
	private Map<String, String> mLabelNames;
	
	/**
	 * Starts as the DrugName extra, then is replaced by the name read from the drug row, which the
	 * calculator button passes on.
	 */
	private String mDrugName;
	private Intent mDrugCalculatorIntent;

	/* (non-Javadoc)
	 * @see upmc.tdc.emsnavigator.DashboardBase#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.dashboarddrugs);
        
        setTitleFromActivityLabel(R.id.title_text);
		
	    loadLabelNames();
        
        //Get parameters
    	Bundle extras = getIntent().getExtras();
        //No parameters sent
        if(extras == null){
        	Log.w(LOG_TAG, "No paramerts sent");
        	// finish() does not end onCreate; the else branches are what keep the rest from
        	// running when no extras were sent.
        	finish();
        }
        //Get parameters
        else{
            mDrugName = extras.getString("DrugName");
            
            //No drug name
            if(mDrugName == null){
            	Log.w(LOG_TAG, "No Drug Name sent");
            	finish();
            }
            //Have drug name
            else{
    	    	//Initialize DB Connection
    	        mDBHelper = DrugDbHelper.getDrugDbHelperInstance(this);
    	        try {
    	        	mDBHelper.createDataBase();
    	        	mDBHelper.openDataBase(true);
    	        } 
    	        catch (IOException e) {
    	    		String exception = "Could not create/open db: " + e.getMessage();
    	    		Log.e(LOG_TAG, exception);
    	    		mDBHelper = null;
    	    		// finish() alone would let onCreate go on with a null helper, so return right
    	    		// after it.
    	    		finish();
    	    		return;
    	        }
    	        
    	        //No DB Connection
    	        if(mDBHelper == null){
    	        	Log.w(LOG_TAG, "DB null");
    	        	finish();
    	        }
    	        //We have a DB Connection
    	        else{

    	        	//Get the drugs
                    Cursor drugCursor = mDBHelper.getDrug(mDrugName);
                    // A null or empty cursor goes to the else branch, which closes everything and
                    // finishes.
                    if(drugCursor != null && drugCursor.getCount() > 0){
                    	
                    	//Get handles to the views
                        ImageView calculatorButton = (ImageView)findViewById(R.id.calculatorButton);
                        // Hidden by default; shown only when this drug appears in the calculator
                        // list.
                        calculatorButton.setVisibility(View.GONE);

    	                //Check if there is a calculator for this drug.
                        String[] drugCalculators = DashboardDrugCalculator.getDrugsWithCalculators();
                        if(drugCalculators != null){
	                        for(String drug : drugCalculators){
	                        	
	                        	// Names are compared ignoring case, so "ABC" in the list matches
	                        	// an "abc" extra.
	                        	String lowerDrug = drug.toLowerCase();
	                        	String lowerSavedDrug = mDrugName.toLowerCase();
	                        	
	                        	//this drug has a calculator
	                        	if(lowerDrug.equals(lowerSavedDrug)){
	                        		mDrugCalculatorIntent = new Intent(this, DashboardDrugCalculator.class);
	                        		calculatorButton.setVisibility(View.VISIBLE);
	                    	        calculatorButton.setOnClickListener(new View.OnClickListener() {
	                    	        	public void onClick(View v) {
	                    	        		try{
	                    	                    // mDrugName is read at click time, so the name sent
	                    	                    // is the one loaded from the database for the title,
	                    	                    // not the raw extra.
	                    	                    mDrugCalculatorIntent.putExtra("DrugName", mDrugName);
	                    	                    startActivity(mDrugCalculatorIntent);
	                    	        		}
	                    	        		catch(Exception e){
	                    	            		String exception = "Could not start Drug Calculator Activity: " + e.getMessage();
	                    	            		Log.e(LOG_TAG, exception);
	                    	        		}
	                    	        	}
	                    	        });
	                    	        // First match wins; the listener is set only once.
	                    	        break;
	                        	}
	                        }
                        } 
                        
                        //Move the cursor
                        drugCursor.moveToFirst();
                        int numFields = drugCursor.getColumnCount();
                        
                        //Load all needed items
                        try{
                            TextView title = (TextView)findViewById(R.id.drugInfoTitle1TextView);
                            // Column 1 holds the display name; the loop below starts at 2, so
                            // columns 0 and 1 never become rows.
                            mDrugName = drugCursor.getString(1);
                            title.setText(mDrugName);
                            
                            for(int ind = 2; ind < numFields; ind++){
                            	
                            	//Don't load the hascalculator column.
                            	if(drugCursor.getColumnName(ind).equals(DrugDbHelper.getHasCalculatorCol())){
                            		// The has-calculator flag drives the button list, not a detail
                            		// row.
                            		continue;
                            	}
                            	
                        		String jsonArrayStr = drugCursor.getString(ind);
                        		boolean makeLinkable = false;
                        		
                        		//subtitle
                        		if(drugCursor.getColumnName(ind).equals("other_names")){
                        			if(jsonArrayStr != null && jsonArrayStr.length() >= 1){
                        				 TextView title2 = (TextView)findViewById(R.id.drugInfoTitle2TextView);
                        				 String headerText = makeViewable(jsonArrayStr, false);
                        				 // An empty array or unreadable JSON gives "", which
                        				 // leaves the subtitle view as the layout has it.
                        				 if (headerText.equals("") == false){
                        					 StringBuilder strBuilder = new StringBuilder("(");
                        					 strBuilder.append(headerText);
                        					 // E.g. ["A","B"] becomes "(A, B)".
                        					 strBuilder.append(")");
                        					 title2.setText(strBuilder.toString());
                        				 }
                        			}
                        			
                        		}
                        		
                        		//Rest of table
                        		else{
                            		//get the column name
                            		String labelName = drugCursor.getColumnName(ind);
                            		SpannableStringBuilder value;
                            		
                            		//Make string linkable
                            		if(labelName.contains("protocol")){
                            			value = new SpannableStringBuilder(linkText(labelName, jsonArrayStr));
                            			makeLinkable = true;
                            		}
                            		//not linkable
                            		else{
                            			
                            			//there's something here.
                            			if(jsonArrayStr != null && jsonArrayStr.length() != 0){
                            				value = makeBulletListString(jsonArrayStr);
                            			}
                            			//Nope no value here.
                            			else{
                            	       		value = new SpannableStringBuilder("N/A");
                            			}
                            		}
                            		//send the content to be added to the layout
                            		if(mLabelNames.containsKey(labelName)){
                        				// makeBulletListString gives null for an empty array or
                        				// bad JSON, and linkText gives "" in the same cases, so
                        				// both show as N/A.
                        				if(value == null || value.toString().equals("")){
                        					value = new SpannableStringBuilder("N/A");
                        				}
                        				addRow(mLabelNames.get(labelName), value, makeLinkable);
                            		}	

                        		}
                            }
                        }
                        catch(Exception e){
                			// One failing column stops the rest; rows already added stay on
                			// screen.
                			String exception = "Could not load drug info: " + e.getMessage();
                			Log.e(LOG_TAG, exception);
                        }
                        
                        //Close cursor and DB
                        if(drugCursor != null && drugCursor.isClosed() == false){
                        	drugCursor.close();
                        }
                        // The helper is closed here and never reopened by this activity; all data
                        // is already copied into views.
                        mDBHelper.close();
                    }
                    //Cursor was null or empty. Close DB and finish activity
                    else {
                        mDBHelper.close();
                        if(drugCursor != null && drugCursor.isClosed() == false){
                        	drugCursor.close();
                        }
                    	Log.w(LOG_TAG, "No Drugs found");
                    	finish();
                    }
    	        }
            }
        }
	    
	}
	
	/**
	 * Initialize the drug label names hash map.
	 */
	private void loadLabelNames(){
        // Keys must match the cursor's column names exactly; a renamed column loses its row
        // without any error.
        mLabelNames = new HashMap<String, String>();
        mLabelNames.put("indications", "Indications");
        mLabelNames.put("administration", "Administration");
        mLabelNames.put("adultDosage", "Adult Dosage");
        mLabelNames.put("pedDosage", "Pediatric Dosage");
        mLabelNames.put("therapeuticEffects", "Therapeutic Effects");
        mLabelNames.put("absContraindications", "Absolute Contraindications");
        mLabelNames.put("relContraindications", "Relative Contraindications");
        mLabelNames.put("sideEffects", "Side Effects");
        mLabelNames.put("notes", "Special Notes / Restrictions");
        mLabelNames.put("als_protocols", "PA DOH State Protocols (ALS)");
        mLabelNames.put("bls_protocols", "PA DOH State Protocols (BLS)");
	}
	
	/**
	 * Make the protocols linkable
	 * 
	 * @param labelText
	 * 			The type of protocol the text is
	 * @param jsonArrayStr
	 * 			The list of protocols
	 * @return
	 * 			A string containing a transformed linkable protocol list link.
	 */
	private String linkText(String labelText, String jsonArrayStr){
		// Returns "" for an empty array or any failure, which the caller shows as N/A.
		String results = "";
		try {
			JSONArray valArray = new JSONArray(jsonArrayStr);
			
			int count = valArray.length();
			
			//There are no protocols, return an empty string
			if(count == 0){
				return results;
			}
			//See what kind of protocols we have to choose a prePattern accordingly
			Linkifier.LINK_TYPES type;
			if(labelText.equals("als_protocols")){
				type = Linkifier.LINK_TYPES.ALSPROTOCOL; 
			}
			else{
				type = Linkifier.LINK_TYPES.BLSPROTOCOL; 
			}

			//add the first link
			StringBuilder resultsBuilder = new StringBuilder(Linkifier.createPattern(type, valArray.getString(0)));
			
			//add the subsequent links
			for(int i = 1; i < count; i++ ){
				// One pattern per line, e.g. two protocols give pattern(a) + "\n" + pattern(b).
				resultsBuilder.append("\n");
				resultsBuilder.append(Linkifier.createPattern(type, valArray.getString(i)));
			}
			
			results = resultsBuilder.toString();
		} catch (Exception e) {
			String exception = "Could not link text: " + e.getMessage();
			Log.e(LOG_TAG, exception);
			return "";
		}
		return results;
	}
	
	/**
     * Re-format the text so that it is easily viewable.
     * 
     * @param jsonArrayStr
     * 			The list of items in a json format
     * @param newline
     * 			Whether or not a newline should separate the list items or not.
     * @return
     * 			A String containing text fit to be viewed.
     */
    private String makeViewable(String jsonArrayStr, boolean newline){
    	// E.g. ["A","B","C"] gives "A, B, C" with newline false, or "A\nB\nC" with true; "" on
    	// empty or bad input.
    	String results = "";
    	try {
			JSONArray valArray = new JSONArray(jsonArrayStr);
			
			int count = valArray.length();
			//There are no items in the list. return an empty string
			if(count == 0){
				return results;
			}
			
			StringBuilder resultsBuilder = new StringBuilder(valArray.getString(0));
			for(int i = 1; i < count; i++){
				//should a newline be appended
				if(newline){
					resultsBuilder.append("\n");
				}
				//nope, not needed
				else{
					resultsBuilder.append(", ");
				}
				resultsBuilder.append(valArray.getString(i));
			}
			results = resultsBuilder.toString();
		} 
    	catch (Exception e) {
			String exception = "Could not format text: " + e.getMessage();
			Log.e(LOG_TAG, exception);
			return "";
		}
    	return results;
    }

    /**
     * Make a bulleted list out of the items of a json array.
     * 
     * @param jsonArrayStr
     * 			The list of items in a json format
     * @return
     * 			The bulleted text, or null if there are no items or they could not be read.
     */
    private SpannableStringBuilder makeBulletListString(String jsonArrayStr){
    	SpannableStringBuilder strBuilder = null; 
    	try {
    		JSONArray valArray = new JSONArray(jsonArrayStr);
			
			int count = valArray.length();
			//No Items in the list. return null
			if(count == 0){
				// Returns null here and on failure; callers must handle it.
				return strBuilder;
			}
			//1 item in the list, no bullets needed.
			else if(count == 1){
				// A single item is shown as plain text, with no bullet span.
				strBuilder = new SpannableStringBuilder(valArray.getString(0));
				return strBuilder;
			}
			
			String newline = "\n";
			
			//Init the string as the first bullet
    		String bulletStr = " " + valArray.getString(0) + newline;
		    int start = 0;
		    // end is the index of the trailing newline, so the span covers the leading space and
		    // the item but not the line break: " ab\n" gets [0, 3).
		    int end = bulletStr.length()-1;
		    strBuilder = new SpannableStringBuilder(bulletStr);
		    strBuilder.setSpan(new BulletSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			String bulletStr2;
			//add the rest of the bullets.
			for(int i = 1; i < count; i++ ){
				
				//The last bullet does not need a newline added to it's end
				if(i == (count - 1)){
					// Leaving off the final newline avoids a blank line under the list.
					bulletStr2 = " " + valArray.getString(i);
				}
				else{
					bulletStr2 = " " + valArray.getString(i) + newline;
				}
			    // start skips past the previous newline; for items "ab","cd","ef" the second span
			    // is [4, 7).
			    start = end+1;
			    end = start + (bulletStr2.length()-1);
			    // append the needed text
				strBuilder.append(bulletStr2);
				//apply the BulletSpan object to it
				strBuilder.setSpan(new BulletSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
			}
		} catch (Exception e) {
			String exception = "Could not make bullets: " + e.getMessage();
			Log.e(LOG_TAG, exception);
			strBuilder = null;
		}
    	
    	return strBuilder;
    }
	
    /**
     * 
     * @param label
     * 			This row's label
     * @param content
     * 			This row's content
     * @param makeLinkable
     * 			Whether or not to turn the content into linkified text
     */
    private void addRow(String label, SpannableStringBuilder content, boolean makeLinkable){

    	// Each entry adds two table rows: a bold label row and an indented content row beneath it.
    	TableLayout table = (TableLayout)findViewById(R.id.drugInfoTableLayout);
        
        //Add a label to this row.
        TableRow tableRow1 = new TableRow(this);
        tableRow1.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        tableRow1.setPadding(0, 6, 0, 6);
        
        TextView text1 = new TextView(this);
        text1.setText(label);
        text1.setTextSize(16);
        text1.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        text1.setTypeface(Typeface.DEFAULT_BOLD);
        tableRow1.addView(text1);

        table.addView(tableRow1,new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
        
        //Add the content to this row.
        TableRow tableRow2 = new TableRow(this);
        tableRow2.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        tableRow2.setPadding(0, 6, 0, 6);
        
        TextView text2 = new TextView(this);
        text2.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		// Left padding indents the content under its label.
		text2.setPadding(26, 0, 0, 0);
        text2.setTextSize(16);
        text2.setSingleLine(false);
        
		//Content is linkifiable, and should be made into a link
        if(makeLinkable){
	        Linkifier linkText = new Linkifier(this);
	        // Content built by linkText goes through Linkifier before display.
	        SpannableStringBuilder spanText = linkText.linkify(content);
		    text2.setText(spanText);
		    
		    // Set the default text movement method so the links can be clicked
		    MovementMethod m = text2.getMovementMethod();
		    // Clickable spans only react to taps when the TextView uses LinkMovementMethod.
		    if ((m == null) || !(m instanceof LinkMovementMethod)) {
		    	text2.setMovementMethod(LinkMovementMethod.getInstance());
		    }
	
		    //Override the text color
	    	text2.setTextColor(Color.BLACK);
        }
        //Content is not a link
        else{
        	text2.setText(content);
        }

        tableRow2.addView(text2);
        
        table.addView(tableRow2,new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
        
        // Lets the single column shrink so long content wraps instead of running past the screen
        // edge.
        table.setColumnShrinkable(0, true);
    }
}
