package upmc.tdc.emsnavigator;

import android.database.Cursor;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * 
 * <li>	Activity used to show Hospital Details to the user.</li>
 *
 */
public class DashboardHospitalDetails extends DashboardBase{

	private static final String LOG_TAG = "UPMC_HospitalDetails";

	private HospitalsDbHelper mDBHelper;
	private String mHospitalName;

	/* (non-Javadoc)
	 * @see upmc.tdc.emsnavigator.DashboardBase#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboardhospitaldetails);
		
		setTitleFromActivityLabel(R.id.title_text);
		
        //Get the parameters to this Activity
    	Bundle extras = getIntent().getExtras();
        if(extras == null){
        	//No parameters were sent
        	Log.w(LOG_TAG, "No Parameters Sent");
        	// finish() does not end onCreate; the else branch keeps the lookup from running.
        	finish();
        }
        else{
	        mHospitalName = extras.getString("HospitalName");
	        
	        //No Hospital parameter was sent
	        if(mHospitalName == null){
	        	Log.w(LOG_TAG, "No Hospital Name Sent");
	        	finish();
	        }
	        else{
        		//Get the DB Helper
                mDBHelper = HospitalsDbHelper.getHospitalDbHelperInstance(this);
        		//Init Hospital Details using passed in parameters
                initHospitalDetails();
	        }
        }
	}
	
	/**
	 * Load the details of the hospital from the db into the views.
	 */
	private void initHospitalDetails(){
		try {
			mDBHelper.createDataBase();
			mDBHelper.openDataBase(true);
		} catch (IOException e) {
			String exception = "Could not create/open db: " + e.getMessage();
    		Log.e(LOG_TAG, exception);
    		// On failure the activity stays open with the layout's default views.
    		return;
		} 
        Cursor hospitalCursor = mDBHelper.getHospital(mHospitalName);
        // No match closes the cursor and database before finishing.
        if(hospitalCursor == null || hospitalCursor.getCount() <= 0){
        	Log.w(LOG_TAG, "No Hospitals found");
        	if(hospitalCursor != null){
        		hospitalCursor.close();
        	}
        	mDBHelper.close();
        	finish();
        }
        else{
	        try{
		        //Get the values from the Hospitals db
		        hospitalCursor.moveToFirst();
		        // Columns 1 to 7 are read by fixed position: name, number, address, city, zip,
		        // county, website; column 0 is not shown.
		        String hospitalName = hospitalCursor.getString(1);
		        String hospitalNumber = hospitalCursor.getString(2);
		        String hospitalAddr = hospitalCursor.getString(3);
		        String hospitalCity = hospitalCursor.getString(4);
		        String hospitalZip = hospitalCursor.getString(5);
		        String hospitalCounty = hospitalCursor.getString(6);
		        String hospitalWebsite = hospitalCursor.getString(7);
		        
		        //Set the Hospital Name
		        TextView textView1 = (TextView)findViewById(R.id.hospitalDetailsTextView1);
		        if(verifyString(hospitalName, textView1)){
		        	textView1.setText(hospitalName);
		        }
		        
		        //Set the address. It is only shown when address, city and zip are all present.
		        TextView textView2 = (TextView)findViewById(R.id.hospitalDetailsTextView2);
		        // Only null hides the address; an empty string still builds a line.
		        if(hospitalAddr == null || hospitalCity == null || hospitalZip == null){
		        	textView2.setVisibility(View.GONE);
		        }
		        else{
		            StringBuilder addrBuilder = new StringBuilder(hospitalAddr);
		            addrBuilder.append("\n");
		            addrBuilder.append(hospitalCity);
		            // The state is fixed, giving "addr\ncity, PA zip".
		            addrBuilder.append(", PA ");
		            addrBuilder.append(hospitalZip);
		            String completeAddress = addrBuilder.toString();
		            textView2.setText(completeAddress);
		            //convert the address into a map link
					Linkify.addLinks(textView2, Linkify.MAP_ADDRESSES);
					textView2.setVisibility(TextView.VISIBLE);
		        }
		        
		        //Set the County. Append with "County"
		        TextView textView3 = (TextView)findViewById(R.id.hospitalDetailsTextView3);
		        if(verifyString(hospitalCounty, textView3)){
		        	StringBuilder countyBuilder = new StringBuilder(hospitalCounty);
		        	// E.g. "X" is shown as "X County".
		        	countyBuilder.append(" County");
		        	textView3.setText(countyBuilder.toString());
		        }
		
		        //Set the phone number as a link
		        TextView textView4 = (TextView)findViewById(R.id.hospitalDetailsTextView4);
		        // The phone header and divider are shown or hidden together with the number.
		        if(verifyString(hospitalNumber, textView4)){
		        	textView4.setText(hospitalNumber);
		        	//Convert the phone number into a phone link
		        	Linkify.addLinks(textView4, Linkify.PHONE_NUMBERS);
		        	((TextView)findViewById(R.id.hospitalDetailsHeaderTextView1)).setVisibility(View.VISIBLE);
		        	(findViewById(R.id.divider1)).setVisibility(View.VISIBLE);
		        }
		        else{
		        	((TextView)findViewById(R.id.hospitalDetailsHeaderTextView1)).setVisibility(View.GONE);
		        	(findViewById(R.id.divider1)).setVisibility(View.GONE);
		        }
		        
		        //Set the website as a link
		        TextView textView5 = (TextView)findViewById(R.id.hospitalDetailsTextView5);
		        if(verifyString(hospitalWebsite, textView5)){
		        	textView5.setText(hospitalWebsite);
		        	//Make the text into a link
		        	Linkify.addLinks(textView5, Linkify.WEB_URLS);
		        	((TextView)findViewById(R.id.hospitalDetailsHeaderTextView2)).setVisibility(View.VISIBLE);
		        	(findViewById(R.id.divider2)).setVisibility(View.VISIBLE);
		        }
		        else{
		        	((TextView)findViewById(R.id.hospitalDetailsHeaderTextView2)).setVisibility(View.GONE);
		        	(findViewById(R.id.divider2)).setVisibility(View.GONE);
		        }
	        }
	        catch(Exception e){
	        	String exception = "Could not load hospital details: " + e.getMessage();
	        	Log.e(LOG_TAG, exception);
	        }
	        //Close cursor and DB
	        hospitalCursor.close();
	        // Reached even after a failed load, since the catch above logs without rethrowing.
	        if(mDBHelper != null){mDBHelper.close();}
        }
	}
	
	/**
	 * Verify the passed in string and textview
	 * 
	 * @param textStr
	 * 			The string to be tested for null or length
	 * @param view
	 * 			The view to be set visible/hidden
	 * @return
	 * 			Returns true if the string is not null/length, false otherwise
	 */
	private boolean verifyString(String textStr, TextView view){
		// Empty counts as missing; the view's visibility is set as a side effect either way.
		if(textStr != null && textStr.length() > 0){
			view.setVisibility(TextView.VISIBLE);
			return true;
		}
		else{
			view.setVisibility(TextView.GONE);
			return false;
		}
	}
}
