/*
 * Binds hospital rows from a database cursor. The base class first maps the from columns to the to
 * views, then bindView overwrites the second text view with the city followed by ", PA". It shows
 * the image only when the system column equals "upmc", ignoring case. Column names come from
 * HospitalsDbHelper, and each failed read is logged, not thrown.
 */
package upmc.tdc.ems.emsnavigator;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import timber.log.Timber;

import upmc.tdc.ems.data.HospitalsDbHelper;

public class HospitalCursorAdapter extends SimpleCursorAdapter {

    public HospitalCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);

        try {
            int colIndex = cursor.getColumnIndexOrThrow(HospitalsDbHelper.getCityCol());
            // A null city makes the StringBuilder constructor throw, which the catch logs, and the
            // text stays as the base class bound it. For example, "Erie" becomes "Erie, PA".
            StringBuilder cityState = new StringBuilder(cursor.getString(colIndex));
            cityState.append(", PA");
            ((TextView) view.findViewById(R.id.cellLayout2TextView02)).setText(cityState.toString());
        } catch (Exception e) {
            Timber.e("Could not get city field from db " + e.getMessage());
        }

        String system = null;
        try {
            int sysIdx = cursor.getColumnIndexOrThrow(HospitalsDbHelper.getSystemCol());
            system = cursor.getString(sysIdx);
        } catch (Exception e) {
            Timber.e("Could not get hospital icon flag " + e.getMessage());
        }

        ImageView imageView = view.findViewById(R.id.cellLayout2ImageView1);
        // When the system column is missing or null, the icon's visibility is left as it already
        // was on this view.
        if (imageView != null && system != null) {
            if (system.equalsIgnoreCase("upmc"))
                imageView.setVisibility(View.VISIBLE);
            else
                imageView.setVisibility(View.GONE);
        }
    }
}
