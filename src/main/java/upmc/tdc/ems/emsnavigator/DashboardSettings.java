/*
 * Shows the settings menu as a list of entries and opens a separate screen for the one tapped. The
 * Register Device entry and its intent are added only while deviceRegistered finds no stored
 * registration id, and taps are matched to screens by the text of the entry. The settings item in
 * the options menu is hidden on this screen.
 */
package upmc.tdc.ems.emsnavigator;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import org.matomo.sdk.Tracker;
import org.matomo.sdk.extra.TrackHelper;

import timber.log.Timber;

import upmc.tdc.ems.util.Helpers;

public class DashboardSettings extends DashboardBase {

    /**
     * These labels are both the list text and the values the click listener compares against.
     */
    public final static String QUICK_CALL     = "Quick Call";
    public final static String MEDICAL_COMMAND = "Medical Command";
    public final static String REGISTER_DEVICE = "Register Device";
    public final static String UPMCSTAT_PREF = "UPMCSTAT_PREF";

    private Intent mQuickCallIntent;
    private Intent mMedicalCommandIntent;
    private Intent mRegisterDeviceIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboardsettings);

        this.setTitleFromActivityLabel (R.id.title_text);

        mQuickCallIntent = new Intent(this, DashboardSettingsQc.class);
        mMedicalCommandIntent = new Intent(this, DashboardSettingsMc.class);

        String [] settingArray;
        // Registration is offered only when no id is stored, so mRegisterDeviceIntent stays null
        // on a registered device, where no Register Device entry exists to use it.
        if (!deviceRegistered()) {
            mRegisterDeviceIntent = new Intent(this, DashboardSettingsRd.class);
            settingArray = new String [] {
                    MEDICAL_COMMAND,
                    QUICK_CALL,
                    REGISTER_DEVICE
            };
        } else {
            settingArray = new String [] {
                    MEDICAL_COMMAND,
                    QUICK_CALL
            };
        }

        final ListView settingsList = findViewById(R.id.settingsListView);
        settingsList.setAdapter(new SettingsArrayAdapter(this, settingArray));
        settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {
                    SettingsArrayAdapter adapter = (SettingsArrayAdapter)parent.getAdapter();
                    String sFeature = adapter.getItem(position);

                    // Entries are matched by their leading text, so the order of settingArray does
                    // not affect which screen opens.
                    if (sFeature.startsWith(MEDICAL_COMMAND)) {

                        startActivity(mMedicalCommandIntent);
                    } else if (sFeature.startsWith(QUICK_CALL)) {

                        startActivity(mQuickCallIntent);
                    } else if (sFeature.startsWith(REGISTER_DEVICE)) {

                        // Taps on Register Device are also reported as a Settings/Click event to
                        // the analytics tracker before the screen opens.
                        Tracker configuredTracker = getTracker();

                        TrackHelper.track().event("Settings", "Click")
                                .name(REGISTER_DEVICE)
                                .with(configuredTracker);

                        startActivity(mRegisterDeviceIntent);
                    }
                } catch (Exception e) {
                    Timber.e("Error while starting new activity: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Reads the registration id from default shared preferences under a key held in string
     * resources; a missing or empty id, or any exception while reading, counts as not registered.
     */
    private boolean deviceRegistered() {

        boolean registered = false;
        try {
            String registeredId = PreferenceManager.getDefaultSharedPreferences(this).getString(
                    getResources().getString(R.string.device_regestered_id), null);
            if (!Helpers.isNullOrEmpty(registeredId)) {
                // device is registered, no need to offer registration
                registered = true;
            }

        } catch (Exception e) {
            Timber.e("Error while retrieving regisered id: " + e.getMessage());
        }

        return registered;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The settings menu item is hidden because this screen is already the settings screen.
        menu.findItem(R.id.settingsMenuItem).setVisible(false);

        return super.onPrepareOptionsMenu(menu);
    }
}
