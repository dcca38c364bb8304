/*
 * Binds drug-list rows from a cursor and shows a calculator icon only on rows whose calculator
 * column reads true.
 */
package upmc.tdc.emsnavigator;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

public class DrugIndexCursorAdapter extends SimpleCursorAdapter {
	
	private static final String LOG_TAG = "UPMC_DrugIndexCursorAdapter";
	
	public DrugIndexCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
	}	
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
        // The base adapter fills the columns mapped in the constructor before the icon is handled.
        super.bindView(view, context, cursor);
        boolean hasCalculator = false;
        try{
			String colName = DrugDbHelper.getHasCalculatorCol();
	        // If the cursor lacks the calculator column, this throws and the error is logged. The
	        // flag then stays false and the icon is hidden.
	        int index = cursor.getColumnIndexOrThrow(colName);
	        String hasCalStr = cursor.getString(index);
	        // parseBoolean gives true only for "true" in any case. Null or any other text, such as
	        // "1", gives false.
	        hasCalculator = Boolean.parseBoolean(hasCalStr);
        }
        catch (Exception e){
			String exception = "Could not get calculator flag " + e.getMessage();
			Log.e(LOG_TAG, exception);
        }
                
        ImageView calculatorImg = (ImageView) view.findViewById(R.id.cellLayout1Image1);
        if (calculatorImg != null) {
           // Both branches set visibility because a reused row could otherwise keep the icon state
           // of the drug it showed before.
           if (hasCalculator == true)
        	   calculatorImg.setVisibility(View.VISIBLE);
    	   else 
           		calculatorImg.setVisibility(View.GONE);
        }
    }
}
