/*
 * Shows an array of strings as a list, with ArrayAdapter inflating contact_entry per row and
 * writing each string into that row's contactEntryText view.
 */
package upmc.tdc.ems.emsnavigator;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Rows of the settings list: each entry's label in a contact_entry row.
 */
public class SettingsArrayAdapter extends ArrayAdapter<String> {

    public SettingsArrayAdapter(Context context, String[] values) {
        super(context, R.layout.contact_entry, R.id.contactEntryText, values);
    }
}
