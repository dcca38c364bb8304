/*
 * Turns the camera hospital names from string resources into row maps for the item chooser,
 * marking each row unchecked and disabling the names listed in a second resource array.
 */
package upmc.tdc.ems.util;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

import upmc.tdc.ems.emsnavigator.ItemChooserActivity;
import upmc.tdc.ems.emsnavigator.R;

public class CameraHospitalLoader {

	public static ArrayList<Map<String, String>> getCameraHospitals(Context context) {
		ArrayList<Map<String, String>> list = new ArrayList<>();
		try {
			Resources resources = context.getResources();
			// With no resources the caller gets an empty list rather than null.
			if( resources == null ) {
				return list;
			}
			String[] hospitals = resources.getStringArray(R.array.camera_hospital_names);
			String[] disabledHospitals = resources.getStringArray(R.array.camera_disabled_hospital_names);
			// A set gives constant-time lookups while scanning the names; duplicate names in the
			// main array still yield one row per entry.
			Set<String> disabledSet = new HashSet<>(Arrays.asList(disabledHospitals));

            for( String hospital : hospitals ) {
                Map<String, String> map = new HashMap<>();
                map.put(ItemChooserActivity.FIELD_1, hospital);
                map.put(ItemChooserActivity.FIELD_ID, hospital);
                map.put(ItemChooserActivity.FIELD_CHECKED, "false");
                if (disabledSet.contains(hospital)) {
                    map.put(ItemChooserActivity.FIELD_ENABLED, "false");
                } else {
                    map.put(ItemChooserActivity.FIELD_ENABLED, "true");
                }
                list.add(map);
            }
		} catch (Exception e) {
			// Failures are only logged; rows added before the failure are still returned.
			Timber.e("Error in getCameraHospitals: %s", e.getMessage());
		}
		return list;
	}
}
