/*
 * Plain data holder for one hospital: id, display title, city, health system and state, kept as
 * public mutable fields, with an empty constructor and a full one.
 */
package upmc.tdc.ems.emsnavigator;

public class Hospital {

    public String uniqueId;
    public String title;
    public String city;
    public String system;
    public String state;


    public Hospital() {

    }

    public Hospital(String inUniqueId, String inTitle, String city, String system, String state) {
        this.uniqueId = inUniqueId;
        this.title = inTitle;
        this.city = city;
        this.system = system;
        this.state = state;
    }
}
