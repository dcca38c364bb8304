/*
 * Base activity for the dashboard screens. It records a Matomo screen view on creation, supplies
 * the shared home options menu, and provides navigation helpers. Static helpers start the about,
 * locations and settings screens, or dial the saved quick call and medical command numbers,
 * opening the matching settings screen when a number is not stored. onClickFeature maps home
 * button ids to feature activities and records a Home/Click event naming the choice for every
 * click.
 */
package upmc.tdc.ems.emsnavigator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.matomo.sdk.Tracker;
import org.matomo.sdk.extra.MatomoApplication;
import org.matomo.sdk.extra.TrackHelper;

import timber.log.Timber;

import upmc.tdc.ems.util.Helpers;

public abstract class DashboardBase extends Activity
{
   /**
    * Convenience method to access analytics tracker.
    *
    * @return the active instance of {@link Tracker}
    */
   protected Tracker getTracker() {
      // Casts the application object, so the app's Application class must extend MatomoApplication
      // or this throws ClassCastException.
      return ((MatomoApplication) getApplication()).getTracker();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Uses the title the activity has when onCreate runs, which by default is its label. The
      // same string is sent as both the screen path and the title.
      String pageTitle = getTitle().toString();
      TrackHelper.track()
         .screen(pageTitle)
         .title(pageTitle)
         .with(getTracker());
   }

   /**
    * These lifecycle overrides only delegate to Activity and add no behavior.
    */
   @Override
   protected void onDestroy()
   {
      super.onDestroy();
   }

   @Override
   protected void onPause()
   {
      super.onPause();
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   protected void onStart()
   {
      super.onStart();
   }

   @Override
   protected void onStop()
   {
      super.onStop();
   }

   /**
    * Failures, such as no activity being able to view the URL, are logged rather than thrown.
    */
   protected void openLinksInBrowser(String url)
   {
      try
      {
         final Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
         startActivity(viewIntent);
      }
      catch (Exception ex)
      {
         Timber.e("Could not start extrernal browser: " + ex.getMessage());
      }
   }

   public void onClickHome(View v)
   {
      goHome(this);
   }

   public void onClickAbout(View v)
   {
      // Forwards to the static overload, with this activity as the context.
      onClickAbout(this);
   }

   public static void onClickAbout(Context context)
   {
      context.startActivity(new Intent(context, DashboardAbout.class));
   }

   public static void onClickLocation(Context context)
   {
      context.startActivity(new Intent(context, DashboardLocations.class));
   }

   public static void onClickQuickCall(Context context)
   {
      dialQuickCall(context);
   }

   public static void onClickMedicalCommand(Context context)
   {
      dialMedicalCommand(context);
   }

   public static void onClickSettings(Context context)
   {
      context.startActivity(new Intent(context, DashboardSettings.class));
   }

   /**
    * Opens the feature for the clicked home button and tracks the click.
    * @param v the clicked button
    */
   public void onClickFeature(View v)
   {
      // Each recognized id starts its activity from the application context and sets the event
      // name. The event is sent after the chain for every click, including ids that are not
      // recognized.
      Intent i;
      String activityName;
      int clickedId = v.getId();
      Tracker tracker = getTracker();

      if (clickedId == R.id.home_btn_feature_protocols)
      {
         i = new Intent(getApplicationContext(), DashboardProtocolsIndex.class);
         startActivity(i);
         activityName = "Protocols";
      }
      else if (clickedId == R.id.home_btn_feature_drugs)
      {
         i = new Intent(getApplicationContext(), DashboardDrugsIndex.class);
         startActivity(i);
         activityName = "Drugs";
      }
      else if (clickedId == R.id.home_btn_feature_location)
      {
         i = new Intent(getApplicationContext(), DashboardLocations.class);
         startActivity(i);
         activityName = "Send STAT";
      }
      else if (clickedId == R.id.home_btn_feature_hospitals)
      {
         i = new Intent(getApplicationContext(), DashboardHospitals.class);
         startActivity(i);
         activityName = "Hospitals";
      }
      else if (clickedId == R.id.home_btn_feature_tools)
      {
         i = new Intent(getApplicationContext(), DashboardRefToolsIndex.class);
         startActivity(i);
         activityName = "Tools";
      }
      else if (clickedId == R.id.home_btn_feature_camera)
      {
         // The camera feature needs camera hardware; without it a toast is shown instead. The
         // event is still named EMS Imaging in both cases.
         if(DashboardCamera.checkCameraHardware(this))
         {
            i = new Intent(getApplicationContext(), DashboardCamera.class);
            startActivity(i);
         }
         else
         {
            Toast.makeText(this, "This function can only be used on a device with a Camera.", Toast.LENGTH_LONG).show();
         }
         activityName = "EMS Imaging";
      }
      else
      {
         activityName = "Unrecognized Button";
      }

      TrackHelper.track()
         .event("Home", "Click")
         .name(activityName)
         .with(tracker);
   }

   /**
    * ACTION_DIAL opens the dialer with the number filled in; it does not place the call. A missing
    * or empty QUICK_CALL preference opens DashboardSettingsQc instead, so the user can set the
    * number.
    */
   public static void dialQuickCall(Context context)
   {
      try
      {
         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
         String qcNumber = prefs.getString("QUICK_CALL", null);

         if (!Helpers.isNullOrEmpty(qcNumber))
         {
            final Intent dialIt = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + qcNumber));
            context.startActivity(dialIt);
         }
         else
         {
            context.startActivity(new Intent(context, DashboardSettingsQc.class));
         }
      }
      catch (Exception ex)
      {
         Timber.e("Could not dial quick call: " + ex.getMessage());
      }
   }

   /**
    * Follows the same flow as dialQuickCall, but uses the MEDICAL_COMMAND preference and
    * DashboardSettingsMc.
    */
   public static void dialMedicalCommand(Context context)
   {
      try
      {
         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
         String mcNumber = prefs.getString("MEDICAL_COMMAND", null);

         if (!Helpers.isNullOrEmpty(mcNumber))
         {
            final Intent dialIt = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + mcNumber));
            context.startActivity(dialIt);
         }
         else
         {
            context.startActivity(new Intent(context, DashboardSettingsMc.class));
         }
      }
      catch (Exception ex)
      {
         Timber.e("Could not dial medicial command: " + ex.getMessage());
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.homemenu, menu);
      // Returning true makes the inflated menu display.
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      int menuId = item.getItemId();

      // Each handled item returns true to mark the selection consumed; other ids go to Activity.
      if (menuId == R.id.aboutMenuItem)
      {
         onClickAbout(this);
         return true;
      }
      else if (menuId == R.id.myLocationMenuItem)
      {
         onClickLocation(this);
         return true;
      }
      else if (menuId == R.id.quickCallMenuItem)
      {
         onClickQuickCall(this);
         return true;
      }
      else if (menuId == R.id.medicalCommandMenuItem)
      {
         onClickMedicalCommand(this);
         return true;
      }
      else if (menuId == R.id.settingsMenuItem)
      {
         onClickSettings(this);
         return true;
      }
      else
      {
         return super.onOptionsItemSelected(item);
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      return super.onPrepareOptionsMenu(menu);
   }

   public void goHome(Context context)
   {
      final Intent intent = new Intent(context, DashboardHome.class);
      // CLEAR_TOP finishes the activities above an existing DashboardHome in the task instead of
      // stacking a new home screen on top.
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      context.startActivity(intent);
   }

   public void setTitleFromActivityLabel(int textViewId)
   {
      TextView tv = findViewById(textViewId);
      // A missing view id is ignored, so layouts without a title view still work.
      if (tv != null) tv.setText(getTitle());
   }

   public void setTitle(int textViewId, String title)
   {
      TextView tv = findViewById(textViewId);
      if (tv != null) tv.setText(title);
   }
}
