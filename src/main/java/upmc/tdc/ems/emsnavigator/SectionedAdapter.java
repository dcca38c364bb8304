/*
 * Joins several child adapters into one flat list, with a header row before each section's rows.
 * Sections keep insertion order in a linked map, and the header titles sit in a parallel array
 * adapter in the same order, so the nth header matches the nth section. Each position lookup walks
 * the sections, subtracting each section's count plus one for its header until the position falls
 * inside one.
 */
package upmc.tdc.ems.emsnavigator;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

public class SectionedAdapter extends BaseAdapter {

    /**
     * Registered on every added section, so a change in any child adapter is passed on as a change
     * notice from this adapter.
     */
    class MyDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            dataChanged();
        }

        @Override
        public void onInvalidated() {
            dataInvalidate();
        }
    }

    public final Map<String, Adapter> sections = new LinkedHashMap<>();
    public final ArrayAdapter<String> headers;
    private final DataSetObserver mObserver;

    public final static int TYPE_SECTION_HEADER = 0;

    public SectionedAdapter(Context context) {
        headers = new ArrayAdapter<>(context, R.layout.list_header);
        mObserver = new MyDataSetObserver();
    }

    public void addSection(String section, Adapter adapter) {
        headers.add(section);
        adapter.registerDataSetObserver(mObserver);
        sections.put(section, adapter);
    }

    public Adapter getSection(String section) {
        return sections.get(section);
    }

    public Object getItem(int position) {
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            // Example: with sections A (2 rows) and B (3 rows), position 4 skips A's span of 3,
            // becomes 1 in B, and returns B's item 0; position 0 returns the name A itself.
            int size = adapter.getCount() + 1;

            if (position == 0) return section;
            if (position < size) return adapter.getItem(position - 1);

            // otherwise jump into next section
            position -= size;
        }
        return null;
    }

    public int getCount() {
        // total together all sections, plus one for each section header
        int total = 0;
        for (Adapter adapter : this.sections.values())
            total += adapter.getCount() + 1;
        return total;
    }

    @Override
    public int getViewTypeCount() {
        // assume that headers count as one, then total all sections
        int total = 1;
        for (Adapter adapter : this.sections.values())
            total += adapter.getViewTypeCount();
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is reserved for headers, so each section's types are offset past those of earlier
        // sections; if the first section reports 2 types, the second section's types start at 3.
        int type = 1;
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0) return TYPE_SECTION_HEADER;
            if (position < size) return type + adapter.getItemViewType(position - 1);

            // otherwise jump into next section
            position -= size;
            type += adapter.getViewTypeCount();
        }
        // Positions past the end give -1 here, and getItem and getView give null in the same case.
        return -1;
    }

    public boolean areAllItemsSelectable() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows are not clickable because they report type 0.
        return (getItemViewType(position) != TYPE_SECTION_HEADER);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int sectionnum = 0;
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            // sectionnum counts the sections passed, which is also this section's header index.
            if (position == 0) return headers.getView(sectionnum, convertView, parent);
            if (position < size) return adapter.getView(position - 1, convertView, parent);

            // otherwise jump into next section
            position -= size;
            sectionnum++;
        }
        return null;
    }

    private void dataChanged() {
        notifyDataSetChanged();
    }

    private void dataInvalidate() {
        notifyDataSetInvalidated();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
