/*
 * A named list of hospitals whose group type defaults to OTHER. The list may start null and is
 * created on first addHospital, which ignores null hospitals. getHospitals returns the stored list
 * itself, so callers read and change the same list.
 */
package upmc.tdc.ems.emsnavigator;

import java.util.ArrayList;
import java.util.List;

public class HospitalGroup {

    public HospitalGroupType groupType = HospitalGroupType.OTHER;
    public String groupName;
    private List<Hospital> hospitals;

    public HospitalGroup(String groupName, List<Hospital> hospitals) {
        this.groupName = groupName;
        this.hospitals = hospitals;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void addHospital(Hospital hospital) {
        if (hospitals == null)
            hospitals = new ArrayList<>();
        if (hospital != null)
            hospitals.add(hospital);
    }

    public List<Hospital> getHospitals() {
        return hospitals;
    }
    public void setHospitals(List<Hospital> hospitals) {
        this.hospitals = hospitals;
    }
}
