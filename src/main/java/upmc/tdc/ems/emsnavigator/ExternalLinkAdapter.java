/*
 * Fills each list row from a layout resource with one string from the array and shows an
 * external-link icon beside it. The constructor keeps the context, layout id and array so getView
 * can inflate a row for a position and index the array directly. On any failure getView logs the
 * error and returns null.
 */
package upmc.tdc.ems.emsnavigator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import timber.log.Timber;

/**
 * A simple ArrayAdapter that can hold a string but displays a link icon with that string.
 */
public class ExternalLinkAdapter extends ArrayAdapter<String> {

    private final String[] mObjects;
    private final Context mContext;
    private final int mTextViewResourceId;

    public ExternalLinkAdapter(Context context, int resource, String[] objects) {
        super(context, resource, objects);
        mContext = context;
        mTextViewResourceId = resource;
        mObjects = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View result = null;

        try {
            // A new row is inflated on every call and convertView is not reused. The layout must
            // contain both cellLayout1Text1 and cellLayout1Image1, because a missing id gives a
            // null view and the catch takes over.
            result = inflater.inflate(mTextViewResourceId, null);
            TextView textView = result.findViewById(R.id.cellLayout1Text1);
            textView.setText(mObjects[position]);
            ImageView icon = result.findViewById(R.id.cellLayout1Image1);
            icon.setVisibility(View.VISIBLE);
            icon.setClickable(false); // make sure the list item gets the click event
            icon.setImageResource(R.drawable.ic_external);

        } catch (Exception e) {
            Timber.e("Could not create external link view: " + e.getMessage());
        }

        return result;
    }
}
