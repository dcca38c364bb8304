/*
 * Shows the about screen and makes its two images into links. Tapping either image sends an
 * ACTION_VIEW intent for that image's site, which a browser normally handles; if the intent cannot
 * start, the failure is only logged. The options menu comes from DashboardBase, and this screen
 * hides its about item.
 */
package upmc.tdc.emsnavigator;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

public class DashboardAbout extends DashboardBase {
    // Globals
    private static final String LOG_TAG = "MEDCTR_ABOUT";
    private static final String UPMC_URL = "http://www.medctr.example";
    private static final String TDC_URL = "http://www.techctr.example";

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Parent handling
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboardabout);
        // Must come after setContentView, because the title view is looked up in the layout that
        // call inflates.
        setTitleFromActivityLabel(R.id.title_text);

        // Setup method local data
        ImageView imgView1 = (ImageView)findViewById(R.id.imageView1);
        ImageView imgView2 = (ImageView)findViewById(R.id.imageView2);

        // Linkify image view 1
        imgView1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Any exception, such as ActivityNotFoundException when no app handles the
                    // URL, is caught and logged, so the tap does nothing instead of ending the
                    // screen.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(UPMC_URL)));
                } catch (Exception e) {
                    String exception = "Could not start extrernal browser for MEDCTR site: "
                            + e.getMessage();
                    Log.e(LOG_TAG, exception);
                }
            }
        });

        // Linkify image view 2
        imgView2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TDC_URL)));
                } catch (Exception e) {
                    String exception = "Could not start extrernal browser for TECHCTR site: "
                            + e.getMessage();
                    Log.e(LOG_TAG, exception);
                }
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each showing of the menu, after DashboardBase has inflated homemenu, so the
        // item exists; hiding it stops onClickAbout from stacking another about screen.
        MenuItem item = menu.findItem(R.id.aboutMenuItem);
        item.setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }
}
