/*
 * Application subclass that holds the chosen destination hospital name in memory for the process
 * and builds the Matomo tracker configuration from resources.
 */
package upmc.tdc.ems.emsnavigator;

import org.matomo.sdk.TrackerBuilder;
import org.matomo.sdk.extra.MatomoApplication;

public class Globals extends MatomoApplication {

    /**
     * Starts as a prompt string until setSelectedHospital is called, and is held only in this
     * field.
     */
    private String selectedHospital = "Select Patient Destination Hospital";

    public String getSelectedHospital() {
        return selectedHospital;
    }

    public void setSelectedHospital(String selectedHospital) {
        this.selectedHospital = selectedHospital;
    }

    @Override
    public TrackerBuilder onCreateTrackerConfig() {
        String matomoUrl = getResources().getString(R.string.matomo_url);
        int siteId = getResources().getInteger(R.integer.matomo_site_id);

        // The tracker endpoint is the matomo_url resource with "/matomo.php" appended, so that
        // resource is expected to hold only the base address.
        return TrackerBuilder.createDefault(matomoUrl + "/matomo.php", siteId);
    }
}
