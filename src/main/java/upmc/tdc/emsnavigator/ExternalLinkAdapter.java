/*
 * Shows link titles from a string array, with each row inflated from the given layout. The row's
 * text is set to the title and a fixed external-link icon is shown.
 */
package upmc.tdc.emsnavigator;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ExternalLinkAdapter extends ArrayAdapter<String>
{
	private static final String LOG_TAG = "UPMC_ExternalLinkAdapter";
	private Context mContext;
	private int mTextViewResourceId;
	/**
	 * The array is also given to the base adapter, and getView reads titles from it by position.
	 */
	private String[] mObjects;
	
	public ExternalLinkAdapter(Context context, int textViewResourceId,
			String[] objects)
	{
		super(context, textViewResourceId, objects);
		
		mContext = context;
		mTextViewResourceId = textViewResourceId;
		mObjects = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View row = null;
		LayoutInflater inflater = LayoutInflater.from(mContext);
		inflater.inflate(mTextViewResourceId, null);
		
		try {
			inflater = LayoutInflater.from(mContext);
			row = inflater.inflate(mTextViewResourceId, null);
			
			
			// modify title
			TextView label = (TextView) row.findViewById(R.id.cellLayout1Text1);
			label.setText(mObjects[position]);
			
            ImageView icon = (ImageView) row.findViewById(R.id.cellLayout1Image1);
			// The icon is visible and not clickable, so a tap on it is handled as a tap on the
			// row.
			icon.setVisibility(View.VISIBLE);
			icon.setClickable(false);
			icon.setImageResource(R.drawable.ic_external);
		} 
		catch (Exception e) {
			String exception = "Could not create external link view: " + e.getMessage();
			Log.e(LOG_TAG, exception);
		}
		
		// Null if inflation failed. If the layout lacks either id, the call throws and is logged,
		// and the partly set row is still returned.
		return row;
	}
}
