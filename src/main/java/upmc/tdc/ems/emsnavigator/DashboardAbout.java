/*
 * Shows the about screen, whose two images open external websites through VIEW intents. It also
 * hides the About entry from the shared options menu, since this screen is already showing.
 */
package upmc.tdc.ems.emsnavigator;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import timber.log.Timber;

public class DashboardAbout extends DashboardBase
{
   // Links
   private static final String TDC_URL = "http://www.exampletech.example";
   private static final String UPMC_URL = "http://www.examplehealth.example";

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.dashboardabout);

      // Title
      setTitleFromActivityLabel(R.id.title_text);

      // imageView1 opens UPMC_URL and imageView2 opens TDC_URL. Both views must exist in the
      // dashboardabout layout, because setOnClickListener is called on them without a null check.
      final ImageView upmcLink = findViewById(R.id.imageView1);

      final ImageView tdcLink = findViewById(R.id.imageView2);

      // Open health site link
      upmcLink.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // If no activity can handle the VIEW intent, startActivity throws. The error is logged
            // and the tap does nothing.
            try
            {
               final Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(UPMC_URL));
               startActivity(viewIntent);
            }
            catch (Exception ex)
            {
               Timber.e("Could not start extrernal browser for Example Health site: " + ex.getMessage());
            }
         }
      });

      // Open tech site link
      tdcLink.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            try
            {
               final Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(TDC_URL));
               startActivity(viewIntent);
            }
            catch (Exception ex)
            {
               Timber.e("Could not start extrernal browser for Example Tech site: " + ex.getMessage());
            }
         }
      });
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // The item comes from homemenu, which DashboardBase.onCreateOptionsMenu inflates. Hiding it
      // keeps the About entry from reopening this same screen.
      MenuItem item = menu.findItem(R.id.aboutMenuItem);
      item.setVisible(false);
      return super.onPrepareOptionsMenu(menu);
   }
}
