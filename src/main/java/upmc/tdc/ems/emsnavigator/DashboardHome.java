/*
 * Home dashboard: it shows the dashboardhome layout with its activity-label title and hides the
 * my-location item each time the options menu is prepared.
 */
package upmc.tdc.ems.emsnavigator;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public class DashboardHome extends DashboardBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboardhome);
        setTitleFromActivityLabel(R.id.title_text);
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// hide the my-location menu option on the home screen
		MenuItem menuItem = menu.findItem(R.id.myLocationMenuItem);
		menuItem.setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}
    
}
