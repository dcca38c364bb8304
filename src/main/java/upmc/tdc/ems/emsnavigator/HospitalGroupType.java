/*
 * Categories a HospitalGroup can carry; HospitalGroup starts at OTHER.
 */
package upmc.tdc.ems.emsnavigator;

public enum HospitalGroupType {
    UPMC,
    STATE,
    OTHER
}
