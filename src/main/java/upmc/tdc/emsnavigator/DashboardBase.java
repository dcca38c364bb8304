/*
 * Gives the dashboard screens one shared base activity: the options menu, title helpers and
 * navigation between screens. Menu selections and click handlers call static helpers that take a
 * Context, so code without an instance of this class can reuse them. The two dial helpers read a
 * phone number from the default shared preferences. If a number is stored, they open the dialer
 * with it; if not, they open a settings screen instead. Subclasses must call setContentView before
 * the title helpers, because those helpers look up a view in the current layout.
 */
package upmc.tdc.emsnavigator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public abstract class DashboardBase extends Activity
{
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Parent handling
        super.onCreate(savedInstanceState);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */

    protected void onDestroy()
    {
        // Parent handling
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */

    protected void onPause()
    {
        // Parent handling
        super.onPause();

        // We could release any locks etc if needed
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onRestart()
     */

    protected void onRestart()
    {
        // Parent handling
        super.onRestart();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */

    protected void onResume()
    {
        // Parent handling
        super.onResume();

        // We could reacquire locks etc if needed
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStart()
     */

    protected void onStart()
    {
        // Parent handling
        super.onStart();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStop()
     */

    protected void onStop()
    {
        // Parent handling
        super.onStop();
    }

    /**
     * Opens the EMS class listing in an external browser
     */

    protected void openLinksInBrowser() {
        try {
            // Opens one fixed page with ACTION_VIEW; any failure to start it, such as no app
            // handling the URL, is logged rather than thrown.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("http://ems-classes.example/Classes.htm")));
        } catch (Exception e) {
            String exception = "Could not start extrernal browser: "
                    + e.getMessage();
            Log.e("MEDCTR_Dashboard", exception);
        }
    }

    //--
    // On home button click
    // @param v View (ImageView)
    //-

    public void onClickHome(View v)
    {
        goHome(this);
    }

    //--
    // On about button click
    // @param v View (Button)
    //-

    public void onClickAbout(View v)
    {
        // Hands off to the static overload, so the button and the menu's about item start the
        // screen the same way.
        onClickAbout(this);
    }

    //--
    // Opens the about page
    // @param context Context to start from
    //-

    public static void onClickAbout(Context context)
    {
        // Passes no flags, so each call puts a new DashboardAbout on top of the caller, even when
        // one is already open.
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
    //--
    // On feature click
    // @param v View (ImageView)
    //-

    public void onClickFeature(View v)
    {
        // Only the four feature ids listed here do anything; a click from any other view falls
        // through the switch and is ignored.
        switch (v.getId()) {
            case R.id.home_btn_feature_protocols:
                // Open protocols page
                startActivity(new Intent(getApplicationContext(), DashboardProtocolsIndex.class));
                break;
            case R.id.home_btn_feature_drugs:
                // Open drugs page
                startActivity(new Intent(getApplicationContext(), DashboardDrugsIndex.class));
                break;
            case R.id.home_btn_feature_hospitals:
                // Open hospitals page
                startActivity(new Intent(getApplicationContext(), DashboardHospitals.class));
                break;
            case R.id.home_btn_feature_location:
                startActivity(new Intent(getApplicationContext(), DashboardLocations.class));
                break;
        }
    }

    public static void dialQuickCall(Context context)
    {
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            String phoneNum = null;
            // The default is null, so a missing key and a stored empty string both count as no
            // number in the check below.
            phoneNum = settings.getString("QUICK_CALL", phoneNum);
            if ((phoneNum != null) && (phoneNum.length() > 0)) {
                // ACTION_DIAL only opens the dialer with "tel:" plus the stored text filled in;
                // the user still has to place the call.
                context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNum)));
            } else {
                // With no number stored, DashboardSettingsQc opens instead of the dialer.
                context.startActivity(new Intent(context, DashboardSettingsQc.class));
            }
        } catch (Exception e) {
            String exception = "Could not dial quick call: " + e.getMessage();
            // Failures go to the log at warning level, and the method then returns with nothing
            // shown.
            Log.w("MEDCTR_Dashboard", exception);
        }
    }

    public static void dialMedicalCommand(Context context)
    {
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            String phoneNum = null;
            // Works like dialQuickCall, but reads the MEDICAL_COMMAND key and falls back to
            // DashboardSettingsMc.
            phoneNum = settings.getString("MEDICAL_COMMAND", phoneNum);
            if ((phoneNum != null) && (phoneNum.length() > 0)) {
                context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNum)));
            } else {
                context.startActivity(new Intent(context, DashboardSettingsMc.class));
            }
        } catch (Exception e) {
            String exception = "Could not dial medicial command: " + e.getMessage();
            Log.w("MEDCTR_Dashboard", exception);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.homemenu, menu);
        // Returning true lets the inflated homemenu be shown.
        return true;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the five menu ids handled here, which tells Android the selection was
        // consumed.
        boolean retval = true;
        switch (item.getItemId()) {
            case R.id.medicalCommandMenuItem:
                onClickMedicalCommand(this);
                break;
            case R.id.quickCallMenuItem:
                onClickQuickCall(this);
                break;
            case R.id.myLocationMenuItem:
                onClickLocation(this);
                break;
            case R.id.settingsMenuItem:
                onClickSettings(this);
                break;
            case R.id.aboutMenuItem:
                onClickAbout(this);
                break;
            default:
                // Any other id goes to Activity's default handling, and its return value is passed
                // back.
                retval = super.onOptionsItemSelected(item);
                break;
        }
        return retval;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Subclasses such as DashboardAbout override this to change items, then call it through
        // super.
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Opens the home (dashboard) activity on the stack
     * @param context Activity exiting from
     */

    public void goHome(Context context)
    {
        final Intent intent = new Intent(context, DashboardHome.class);
        // CLEAR_TOP makes Android finish any activities above an existing DashboardHome in the
        // task and show it, instead of stacking a new home screen on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public void setTitleFromActivityLabel(int textViewId) {
        // Returns null if the current layout has no view with this id; the title is then silently
        // skipped.
        TextView tv = (TextView)findViewById (textViewId);
        if (tv != null)
            tv.setText(getTitle ());
    }

    public void setTitle(int textViewId, String label) {
        // Same lookup as setTitleFromActivityLabel, but shows the given label instead of the
        // activity's title.
        TextView tv = (TextView)findViewById (textViewId);
        if (tv != null)
            tv.setText(label);
    }
}
