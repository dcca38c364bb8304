package upmc.tdc.emsnavigator;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * 
 * <li>	Activity shown by default as the 'first' screen of the application.</li>
 *
 */
public class DashboardHome extends DashboardBase {

	/* (non-Javadoc)
	 * @see upmc.tdc.emsnavigator.DashboardBase#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboardhome);
		setTitleFromActivityLabel(R.id.title_text);
	}
	
	/* (non-Javadoc)
	 * @see upmc.tdc.emsnavigator.DashboardBase#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		//This is not needed on this page.
		MenuItem myLocationItem = menu.findItem(R.id.myLocationMenuItem);
		// onPrepareOptionsMenu runs each time the menu is shown, so the location item is hidden
		// every time on this screen.
		myLocationItem.setVisible(false);
		
		return super.onPrepareOptionsMenu(menu);
	}
}
