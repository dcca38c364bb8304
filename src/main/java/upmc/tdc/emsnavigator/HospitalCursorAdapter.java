/*
 * Binds hospital rows from a cursor, using the city followed by ", PA" as the subtitle. It shows
 * an icon only for rows with one fixed system value, compared in lower case. The two extra fields
 * are read in separate try blocks, so a failure on one is logged and does not stop the other.
 */
package upmc.tdc.emsnavigator;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class HospitalCursorAdapter extends SimpleCursorAdapter {
	
	private static final String LOG_TAG = "UPMC_DrugHospitalAdapter";
	
	public HospitalCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
	}	
	
	@Override
	public void bindView(final View view, Context context, final Cursor cursor) {
        super.bindView(view, context, cursor);

        try {
			String colName = HospitalsDbHelper.getCityCol();
	        int index = cursor.getColumnIndexOrThrow(colName);
	        
	        // For example, a city of Erie becomes "Erie, PA". A null city makes the StringBuilder
	        // constructor throw, which is logged, and the subtitle is left as it was.
	        StringBuilder displayStr = new StringBuilder(cursor.getString(index));
	        displayStr.append(", PA");
			TextView hospitalSubtitle = (TextView)view.findViewById(R.id.cellLayout2TextView02);
			hospitalSubtitle.setText(displayStr.toString());
        }
        catch (Exception e) {
			String exception = "Could not get city field from db " + e.getMessage();
			Log.e(LOG_TAG, exception);
        }
        
        // get icon flag
        String iconStr = null;
        try{
			String colName = HospitalsDbHelper.getSystemCol();
	        int index = cursor.getColumnIndexOrThrow(colName);
	        // If the system column is missing, iconStr stays null.
	        iconStr = cursor.getString(index);
        }
        catch (Exception e){
			String exception = "Could not get hospital icon flag " + e.getMessage();
			Log.e(LOG_TAG, exception);
        }
                
        ImageView hospitalImg = (ImageView) view.findViewById(R.id.cellLayout2ImageView1);
        // With a null system value, the icon keeps whatever visibility the reused row already had.
        if ((hospitalImg != null) && (iconStr != null)) {
           	// Lower-casing first means any capitalisation of the stored value matches.
           	if (iconStr.toLowerCase().equals("upmc"))
        	   hospitalImg.setVisibility(View.VISIBLE);
    	   else 
           		hospitalImg.setVisibility(View.GONE);
        }
    }
}
