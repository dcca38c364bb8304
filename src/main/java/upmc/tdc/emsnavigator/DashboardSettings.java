/*
 * Lists the settings screens the user can open and starts the chosen one when its row is tapped.
 * onCreate reads the stored device-registration id first: the "Register Device" row and its intent
 * exist only while no non-empty id is saved in the default shared preferences. The click listener
 * matches the tapped row's text against the name constants to pick an intent. The options menu
 * hides its settings item on this screen.
 */
package upmc.tdc.emsnavigator;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class DashboardSettings extends DashboardBase {
	private static final String LOG_TAG = "UPMC_Settings";

	public static final String MEDICAL_COMMAND = "Medical Command";
	public static final String QUICK_CALL = "Quick Call";
	public static final String REGISTER_DEVICE = "Register Device";
	public static final String UPMCSTAT_PREF = "UPMCSTAT_PREF";

	private Intent mQuickCallIntent;
	private Intent mMedicalCommandIntent;
	private Intent mRegisterDeviceIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboardsettings);
		setTitleFromActivityLabel(R.id.title_text);

		mQuickCallIntent = new Intent(this, DashboardSettingsQc.class);
		mMedicalCommandIntent = new Intent(this, DashboardSettingsMc.class);

		String[] values;
		// The register row and its intent are created in the same branch, so mRegisterDeviceIntent
		// is null only when that row is absent and can never be tapped.
		if (deviceRegistered() == false) {
			mRegisterDeviceIntent = new Intent(this, DashboardSettingsRd.class);
			values = new String[] { MEDICAL_COMMAND, QUICK_CALL,
					REGISTER_DEVICE };
		} else {
			values = new String[] { MEDICAL_COMMAND, QUICK_CALL };
		}

		// grab the list and go to chosen settings activity
		ListView settingsListView = (ListView) findViewById(R.id.settingsListView);
		settingsListView
				.setAdapter(new SettingsArrayAdapter(this, values));
		settingsListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						try {
							SettingsArrayAdapter newAdapter = (SettingsArrayAdapter) parent
									.getAdapter();
							String name = newAdapter.getItem(position)
									.toString();
							// Matching uses startsWith on the row text, so each row's text must
							// begin with one of the constants; for example "Quick Call" selects
							// mQuickCallIntent.
							if (name.startsWith(MEDICAL_COMMAND)) {
								startActivity(mMedicalCommandIntent);
							} else {
								if (name.startsWith(QUICK_CALL)) {
									startActivity(mQuickCallIntent);
								} else {
									if(name.startsWith(REGISTER_DEVICE)) {
										startActivity(mRegisterDeviceIntent);
									}									
								}
							}
						} catch (Exception ex) {
							String exception = "Error while starting new activity: "
									+ ex.getMessage();
							Log.e(LOG_TAG, exception);
						}
					}
				});
	}

	// helper method to check if the device is registered
	private boolean deviceRegistered() {
		boolean status = false;
		try {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(this);
			String preferenceId = getResources().getString(
					R.string.device_regestered_id);
			String deviceId = null;
			// A missing key returns the null default; an empty string also counts as unregistered,
			// and any exception leaves status false, which shows the register row.
			deviceId = settings.getString(preferenceId, deviceId);
			if (deviceId != null && deviceId.length() > 0) {
				status = true;
			}
		} catch (Exception e) {
			String exception = "Error while retrieving regisered id: "
					+ e.getMessage();
			Log.e(LOG_TAG, exception);
		}
		return status;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The inflated menu must contain settingsMenuItem, because setVisible is called without a
		// null check.
		MenuItem menuItem = (MenuItem) menu.findItem(R.id.settingsMenuItem);
		menuItem.setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}
}
