/*
 * Binds grouped map data through the stock SimpleExpandableListAdapter and then adjusts each child
 * row, showing the row's image view for children of the first group and hiding it for every other
 * group.
 */
package upmc.tdc.ems.emsnavigator;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;

import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class RefToolsCalculatorAdapter extends SimpleExpandableListAdapter {

	public RefToolsCalculatorAdapter(Context context,
			List<? extends Map<String, ?>> groupData, int groupLayout,
			String[] groupFrom, int[] groupTo,
			List<? extends List<? extends Map<String, ?>>> childData,
			int childLayout, String[] childFrom, int[] childTo) {
		super(context, groupData, groupLayout, groupFrom, groupTo, childData, childLayout,
				childFrom, childTo);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View v = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
		try {
			ImageView calculatorImage = v.findViewById(R.id.expandable_list_item2_image1);
			if (calculatorImage != null) {
				// Visibility is set in both directions because a recycled row can keep its earlier
				// state; a row reused from group 0 for group 2 would otherwise still show the
				// image.
				calculatorImage.setVisibility((groupPosition == 0) ? View.VISIBLE : View.GONE);
			}
		}
		catch (Exception e) {
			Timber.e("Could not show calculator: " + e.getMessage());
		}
		return v;
	}

}
