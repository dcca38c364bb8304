/*
 * Feeds an ExpandableListView, with hospital groups as headers and hospitals as children. The
 * constructor copies the input into groupList, which the view shows, and into originalList, which
 * keeps the full set. filterData rebuilds groupList from originalList with a case-insensitive
 * title match, then tells the view to refresh. Child rows show the title, a "city, state" line,
 * and an icon for hospitals whose system is "upmc".
 */
package upmc.tdc.ems.emsnavigator;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

import upmc.tdc.ems.util.Helpers;

/**
 * Custom ExpandableListAdapter for displaying hospitals.
 */
public class HospitalListAdapter extends BaseExpandableListAdapter {

    private final Context context;
    /**
     * Visible groups, refilled in place by filterData, possibly with new HospitalGroup objects
     * that hold only the matching hospitals.
     */
    private final ArrayList<HospitalGroup> groupList;
    /**
     * Unfiltered groups, only read after construction, so an empty query restores every group.
     */
    private final ArrayList<HospitalGroup> originalList;
    private final String[] sections;

    public HospitalListAdapter(Context context, List<HospitalGroup> groupList) {
        this.context = context;
        this.groupList = new ArrayList<>();
        this.groupList.addAll(groupList);
        this.originalList = new ArrayList<>();
        this.originalList.addAll(groupList);
        this.sections = new String[groupList.size()];
        // Every group name must be non-null and non-empty, because substring(0,1) throws
        // otherwise. A name "Allegheny" yields "A".
        for(int i=0; i<groupList.size(); i++)
            this.sections[i] = groupList.get(i).groupName.substring(0,1);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groupList.get(groupPosition).getHospitals().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are positions within their group, so the same id repeats across groups.
        return childPosition;
    }


    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Hospital hospital = (Hospital) getChild(groupPosition, childPosition);

        // A recycled row is reused when given. Every field below is set on each call, so no
        // earlier hospital's data remains.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.cell_layout_2, null);
        }

        TextView title = convertView.findViewById(R.id.cellLayout2TextView01);
        TextView cityState = convertView.findViewById(R.id.cellLayout2TextView02);
        title.setText(hospital.title.trim());
        // Builds "city, state" and skips empty parts: city "Erie" and state "PA" give "Erie, PA",
        // a state alone gives "PA", and neither gives an empty line.
        StringBuilder finalCityState = new StringBuilder();
        if (!Helpers.isNullOrEmpty(hospital.city))
            finalCityState.append(hospital.city);
        if (!Helpers.isNullOrEmpty(hospital.state)) {
            if (finalCityState.length() > 0)
                finalCityState.append(", ");
            finalCityState.append(hospital.state);
        }
        cityState.setText(finalCityState.toString().trim());

        ImageView upmcIcon = convertView.findViewById(R.id.cellLayout2ImageView1);
        // INVISIBLE keeps the icon's space in the layout, unlike GONE, which HospitalCursorAdapter
        // uses.
        if (hospital.system != null && hospital.system.equalsIgnoreCase("upmc"))
            upmcIcon.setVisibility(View.VISIBLE);
        else
            upmcIcon.setVisibility(View.INVISIBLE);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Throws if a group's hospital list is null; groups built by filterData always have one.
        return this.groupList.get(groupPosition).getHospitals().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupList.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public int getGroupCount() {
        return this.groupList.size();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        HospitalGroup group = (HospitalGroup) getGroup(groupPosition);
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.list_group_header, null);
        }

        TextView groupTitle = convertView.findViewById(R.id.list_group_header_title);
        groupTitle.setText(group.getGroupName().trim());

        return convertView;
    }

    // Filters the groups by hospital title
    public void filterData(String query) {
        // Lowercases with the default locale, the same way titles are lowercased below, so "mer"
        // matches "Mercy Hospital". A null query throws here.
        query = query.toLowerCase(Locale.getDefault());
        Timber.v(String.valueOf(groupList.size()));
        groupList.clear();
        if (query.length() == 0) {
            groupList.addAll(originalList);
        } else {
            for (HospitalGroup group : originalList) {
                List<Hospital> hospitals = group.getHospitals();
                List<Hospital> newHospitals = new ArrayList<>();
                for (Hospital hospital : hospitals) {
                    if (hospital.title.toLowerCase(Locale.getDefault()).contains(query)) {
                        newHospitals.add(hospital);
                    }
                }
                // Groups with no matching hospital are dropped. A kept group is a new
                // HospitalGroup with only its name copied, so its groupType is OTHER again.
                if (newHospitals.size() > 0) {
                    HospitalGroup newGroup = new HospitalGroup(group.getGroupName(), newHospitals);
                    groupList.add(newGroup);
                }
            }
        }
        Timber.v(String.valueOf(groupList.size()));
        notifyDataSetChanged();
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, which filtering moves to other groups and children.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
