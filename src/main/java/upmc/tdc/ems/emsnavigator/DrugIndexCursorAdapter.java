/*
 * Binds drug-list rows from a cursor. On top of the column-to-view mapping done by
 * SimpleCursorAdapter, it shows or hides each row's calculator icon based on the drug's
 * has-calculator column.
 */
package upmc.tdc.ems.emsnavigator;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import timber.log.Timber;

import upmc.tdc.ems.data.DrugDbHelper;

public class DrugIndexCursorAdapter extends SimpleCursorAdapter {

    public DrugIndexCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);

        // Show the calculator icon only for drugs that have a calculator
        boolean hasCalculator = false;
        try {
            int calculatorColumn = cursor.getColumnIndexOrThrow(DrugDbHelper.getHasCalculatorCol());
            // Boolean.parseBoolean yields true only for "true" in any case, so "1", "yes" and a
            // null value give false. A missing column makes getColumnIndexOrThrow throw, and the
            // catch then leaves the flag false.
            hasCalculator = Boolean.parseBoolean(cursor.getString(calculatorColumn));
        }
        catch(Exception ex){
            Timber.e("Could not get calculator flag "+ ex.getMessage());
        }

        ImageView image = view.findViewById(R.id.cellLayout1Image1);
        if (image != null) {
            // Visibility is set on every bind in both directions because row views are reused.
            // GONE also removes the icon's space from the layout.
            image.setVisibility(hasCalculator ? View.VISIBLE : View.GONE);
        }
    }
}
