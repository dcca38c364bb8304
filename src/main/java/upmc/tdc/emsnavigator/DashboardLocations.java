package upmc.tdc.emsnavigator;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class DashboardLocations extends MapActivity {
	private static final String LOG_TAG = "Navigator_MyLocation";
	/**
	 * Static, so the tracking choice is shared by all instances and outlives a recreated activity.
	 */
	private static boolean mTrackUser = false;
	/**
	 * Sentinel far outside any valid latitude or longitude, so it cannot collide with a real fix.
	 */
	private static float NOT_SET = -9999.99f;

	private static final String SUCCESS = "Success";
	private static final String FAILURE = "Error";
	private static final String SEND_COORDINATES = "Send Coordinates";
	private static final String REGISTER_DEVICE = "Register Device";

	private LocationManager mlocationManager;
	private LocationListener mLocationListener;
	private MyLocationOverlay mMyLocOverlay;
	private MapController mMapController;
	private MapView mMapView;
	private Location mLastLocationFix;
	private PointF mLastLocation;
	private Intent mRegisterDeviceIntent;
	private String mSendCoordinatesUrl;
	private String mServerUsername;
	private String mServerPassword;
	private ProgressDialog mProgress;
	private boolean mDeviceRegistered;
	private String mEmail;
	private String mNumber;
	private String mDeviceId;
	private AsyncTask<?, ?, ?> mTask;

	// Formatted values shown on screen and sent to the web service
	private String mDisplayLat;
	private String mDisplayLong;
	private String mDisplayAccuracy;
	private String mDisplayTime;
	private boolean mFirstLoad;

	/**
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboardlocations);

		mSendCoordinatesUrl = getResources().getString(R.string.alerts_url);
		mServerUsername = getResources().getString(R.string.server_username);
		mServerPassword = getResources().getString(R.string.server_password);

		mFirstLoad = true;
		mLastLocation = new PointF(NOT_SET, NOT_SET);

		// Initialize map and current location overlay
		initMap();

		// Dynamically load title depending on what was set as the activity
		// label in the manifest
		setTitleFromActivityLabel (R.id.title_text);

		// Turn on my location in dashboard locations specific map and zoom
		initCurrentLocation();

		// Registration is read only when the activity is created. A registration finished in the
		// settings screen takes effect the next time this activity is created.
		mDeviceRegistered = deviceRegistered();

		Button button = (Button) findViewById(R.id.submitCoordinatesButton);

		// If the device is not registered then send the user to
		// the the register device activity
		if (!mDeviceRegistered) {
			mRegisterDeviceIntent = new Intent(DashboardLocations.this,
					DashboardSettingsRd.class);

			button.setText(REGISTER_DEVICE);
		} else {
			button.setText(SEND_COORDINATES);
		}

		// Location manager used for gps and network updates
		mlocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Intitialize listner for my location icon
		mLocationListener = new MapListener();

		// Load button actions
		loadNavigateButtonCallback();
		loadSubmitButtonCallback();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelSendCoordinates();
	}

	private void cancelSendCoordinates() {
		try {
			// The progress dialog is dismissed here so it is not left attached to a destroyed
			// activity.
			if (mProgress != null && mProgress.isShowing()) {
				mProgress.dismiss();
			}

			if (mTask != null) {
				// Only a RUNNING task is cancelled. A task that is still PENDING is left as it is.
				if (mTask.getStatus() == AsyncTask.Status.RUNNING) {
					mTask.cancel(true);
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG,
					"Could not cancel send coordinates task: " + e.getMessage());
		}
	}

	private void initMap() {
		this.mMapView = (MapView) findViewById(R.id.mapview);
		mMapView.setBuiltInZoomControls(false);

		mMapView.getOverlays();

		mMapController = mMapView.getController();

		mMapController.setZoom(20);
	}

	/**
	 * Turns on the current location overlay and centers the map on the user
	 * if a fix is already known
	 * 
	 */

	private void initCurrentLocation() {
		// Overlay to show current location when pressed

		this.mMyLocOverlay = new MyLocationOverlay(DashboardLocations.this,
				mMapView);
		mMyLocOverlay.enableMyLocation();
		mMapView.getOverlays().add(mMyLocOverlay);

		centerToUserLocation();
	}

	private void centerToUserLocation() {
		try {
			// getMyLocation is used only after getLastFix confirms the overlay has a fix.
			if (mMyLocOverlay.getLastFix() != null) {
				mMapController.animateTo(mMyLocOverlay.getMyLocation());
				// mFirstLoad is cleared only after a fix was available to center on. Until then,
				// each accepted location retries the centering.
				mFirstLoad = false;
			}
		} catch (Exception e) {
			Log.w(LOG_TAG,
					"Could not center on user location: " + e.getMessage());
		}
	}

	private void loadNavigateButtonCallback() {
		Button submitButton = (Button) findViewById(R.id.navigateButton);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				try {

					// Before the first accepted fix, the map intent is sent with 0 in place of
					// each unset coordinate.
					float lat = mLastLocation.y != NOT_SET ? mLastLocation.y
							: 0;
					float logitude = mLastLocation.x != NOT_SET ? mLastLocation.x
							: 0;

					startActivity(new Intent(android.content.Intent.ACTION_VIEW,
							Uri.parse("geo:" + lat + "," + logitude)));
				} catch (Exception e) {
					Log.e(LOG_TAG,
							"Error after navigate click: " + e.getMessage());
				}
			}
		});
	}

	private void loadSubmitButtonCallback() {				
		Button submitButton = (Button) findViewById(R.id.submitCoordinatesButton);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				try {

					if (!mDeviceRegistered) {
						startActivity(mRegisterDeviceIntent);
					} else if (mDisplayLat == null
							|| mDisplayLong == null
							|| mDisplayLat.length() == 0
							|| mDisplayLong.length() == 0) {
						Toast.makeText(
								getBaseContext(),
								"Request Canceled: Please wait for your location to be found before sending coordinates.",
								Toast.LENGTH_LONG).show();
					} else {
						if (mDisplayTime == null || mDisplayLat.length() == 0) {
							mDisplayTime = "unknown";
						}

						if (mDisplayAccuracy == null
								|| mDisplayAccuracy.length() == 0) {
							mDisplayAccuracy = "unknown";
						}

						// Dismisses any open dialog and cancels a running send, so the new task
						// does not overlap an earlier one.
						cancelSendCoordinates();
						mTask = new SendCoordinatesTask();
						mTask.execute(null);
					}
				} catch (Exception e) {
					Log.e(LOG_TAG,
							"Could not submit info: " + e.getMessage());
				}
			}
		});
	}

	/**
	 * Determines whether one Location reading is better than the current
	 * Location fix
	 * 
	 * @param location
	 *            The new Location that you want to evaluate
	 * @param currentBestLocation
	 *            The current Location fix, to which you want to compare the new
	 *            one
	 */
	protected boolean isBetterLocation(Location location,
			Location currentBestLocation) {
		int TWO_HUNDRED_FEET = 200;
		int ONE_SECOND = 1000;
		boolean is_better = false;
		// With no current fix, any new location is accepted.
		if (currentBestLocation == null) {
			// A new location is always better than no location
			is_better = true;
		} else {

			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			// Fixes within one second of each other, in either direction, fall through to the
			// accuracy comparison. Outside that window, time alone decides.
			boolean isSignificantlyNewer = timeDelta > ONE_SECOND;
			boolean isSignificantlyOlder = timeDelta < -ONE_SECOND;
			boolean isNewer = timeDelta > 0;

			// If it's been more than a second since the current location,
			// use the new location
			if (isSignificantlyNewer) {
				is_better = true;
				// If the new location is more than a second older, it is
				// worse
			} else if (isSignificantlyOlder) {
				is_better = false;
			} else {

				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
						.getAccuracy());
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				// getAccuracy is in metres, so this threshold is 200 metres whatever the variable
				// name says.
				boolean isSignificantlyLessAccurate = accuracyDelta > TWO_HUNDRED_FEET;

				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = isSameProvider(
						location.getProvider(),
						currentBestLocation.getProvider());

				// Determine location quality using a combination of timeliness
				// and
				// accuracy
				if (isMoreAccurate) {
					is_better = true;
				} else if (isNewer && !isLessAccurate) {
					is_better = true;
				} else if (isNewer && !isSignificantlyLessAccurate
						&& isFromSameProvider) {
					is_better = true;
				}
			}
		}
		return is_better;
	}

	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
		// Two null providers count as the same provider. A null and a non-null provider do not.
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// Updates are stopped while paused and requested again in onResume, so fixes arrive
			// only while the activity is visible.
			mlocationManager.removeUpdates(mLocationListener);
			mMyLocOverlay.disableMyLocation();
		} catch (Exception e) {
			Log.e(LOG_TAG,
					"Could not pause map services: " + e.getMessage());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		try {
			mMyLocOverlay.enableMyLocation();

			// Zero minimum time and distance deliver every fix from both providers.
			// isBetterLocation decides which ones replace the current fix.
			mlocationManager.requestLocationUpdates("gps", 0, 0,
					mLocationListener);
			mlocationManager.requestLocationUpdates("network", 0, 0,
					mLocationListener);

		} catch (Exception e) {
			Log.e(LOG_TAG,
					"Could not resume map services: " + e.getMessage());
		}
	}

	/**
	 * Toggles tracking. Turning it on also centers at once, without waiting for the next fix.
	 */
	public void onClickTrack(View v) {
		if (mTrackUser) {
			mTrackUser = false;
			return;
		} else {
			mTrackUser = true;
			centerToUserLocation();
			return;
		}
	}

	public void onClickHome(View V) {
		try {
			final Intent intent = new Intent(this, DashboardHome.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} catch (Exception e) {
			Log.w(LOG_TAG, "Could not go home: " + e.getMessage());
		}
	}

	/**
	 * Method used to set the text view's text to the activity tag
	 * 
	 * main_title.xml is used in multiple places, so each text value has to be
	 * set by the parent view
	 * 
	 * @param textViewId
	 *            Id of text view on the parent layout
	 */
	public void setTitleFromActivityLabel(int textViewId) {
		TextView tv = (TextView) findViewById(textViewId);
		if (tv != null)
			tv.setText(getTitle());
	}

	/**
	 * Returns true only when the id, email and number preferences are all non-null and non-empty.
	 * On success it also fills the fields sent in the alert payload. Any exception leaves the
	 * device treated as unregistered.
	 */
	private boolean deviceRegistered() {
		boolean status = false;
		try {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(this);
			String preferenceId = getResources().getString(
					R.string.device_regestered_id);
			String deviceId = null;

			deviceId = settings.getString(preferenceId, deviceId);

			String preferenceEmail = getResources().getString(
					R.string.device_regestered_email);
			String deviceEmail = null;
			deviceEmail = settings.getString(preferenceEmail, deviceEmail);

			String preferenceNumber = getResources().getString(
					R.string.device_regestered_number);
			String deviceNumber = null;
			deviceNumber = settings.getString(preferenceNumber, deviceNumber);

			// Make sure that non of the preferences are null and not blank
			if (deviceId != null && deviceEmail != null
					&& deviceNumber != null && deviceId.length() > 0
					&& deviceEmail.length() > 0 && deviceNumber.length() > 0) {
				mEmail = deviceEmail;
				mDeviceId = deviceId;
				mNumber = deviceNumber;
				status = true;
			}
		} catch (Exception e) {
			Log.e(LOG_TAG,
					"Error while retrieving regisered id: " + e.getMessage());
		}

		return status;
	}

	/* Inflates the home menu */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.homemenu, menu);
		return true;
	}

	/* Handles item selections for home */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean status = true;
		switch (item.getItemId()) {

		case R.id.medicalCommandMenuItem:
			DashboardBase.onClickMedicalCommand(this);
			break;
		case R.id.quickCallMenuItem:
			DashboardBase.onClickQuickCall(this);
			break;
		case R.id.settingsMenuItem:
			DashboardBase.onClickSettings(this);
			break;
		case R.id.aboutMenuItem:
			DashboardBase.onClickAbout(this);
			break;
		default:
			status = super.onOptionsItemSelected(item);
		}

		return status;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Determine that the current screen is My Location and disable that
		// button
		menu.findItem(R.id.myLocationMenuItem).setVisible(false);

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Accepts only fixes that isBetterLocation prefers, then refreshes the stored point, the
	 * formatted values and the on-screen labels.
	 */
	private class MapListener implements LocationListener {

		public MapListener() {

		}

		@Override
		public void onLocationChanged(Location location) {

			// Determine whether to use new location
			if (isBetterLocation(location, mLastLocationFix)) {
				double latitude = (double) (location.getLatitude());
				double longitude = (double) (location.getLongitude());

				// Update to the current location fix
				mLastLocation.y = (float) (latitude);
				mLastLocation.x = (float) (longitude);
				mLastLocationFix = location;

				// Convert to degrees, minutes and seconds

				int i_lat = (int) latitude;
				double z_lat = Math.abs(latitude - i_lat);
				int x_lat = (int) (60.0 * z_lat);
				double y_lat = 3600.0 * z_lat - x_lat * 60;
				String h_lat = "N";
				if (latitude < 0) {
					i_lat = i_lat * (-1);
					h_lat = "S";
				}

				// Display latitude coordinates
				mDisplayLat = i_lat + "°" + x_lat + "'"
						+ String.format("%.4f", y_lat) + '"' + " " + h_lat;
				int i_lon = (int) longitude;
				double z_lon = Math.abs(longitude - i_lon);
				int x_lon = (int) (60.0 * z_lon);
				double y_lon = 3600.0 * z_lon - x_lon * 60;
				String h_lon = "E";
				if (longitude < 0) {
					i_lon = i_lon * (-1);
					h_lon = "W";
				}

				// Displays longitude coordinates
				mDisplayLong = i_lon + "°" + x_lon + "'"
						+ String.format("%.4f", y_lon) + '"' + " " + h_lon;

				TextView mapText8 = (TextView) findViewById(R.id.mapTextView8);

				mapText8.setText(mDisplayLat);
				TextView mapText9 = (TextView) findViewById(R.id.mapTextView9);
				mapText9.setText(mDisplayLong);
				TextView mapText5 = (TextView) findViewById(R.id.mapTextView5);

				DateFormat longTimestamp = DateFormat.getDateTimeInstance(
						DateFormat.SHORT, DateFormat.SHORT);

				// TO DO: Determine whether to use the log fix date/time or the
				// last updated date/time
				mapText5.setText(longTimestamp.format(new Date()));

				// Create json time, as should be displayed in the web service:
				DateFormat longTimestamp2 = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss z");
				mDisplayTime = longTimestamp2.format(new Date());

				TextView mapText7 = (TextView) findViewById(R.id.mapTextView7);
				// Accuracy is the float reading in metres with a " m" suffix, for example "12.0
				// m".
				mDisplayAccuracy = location.getAccuracy() + " m";
				mapText7.setText(mDisplayAccuracy);

				// Center on the user if tracking is on or on the first load
				if (mTrackUser || mFirstLoad) {
					centerToUserLocation();
				}

				TextView mapTextViewBottomNoGps = (TextView) findViewById(R.id.mapTextView1);

				// The banner shows whether the accepted fix came from the gps provider or from
				// another provider.
				if (location.getProvider().equals("gps")) {
					mapTextViewBottomNoGps
							.setBackgroundResource(R.color.background7);
					mapTextViewBottomNoGps.setText("GPS Location");
				} else {
					mapTextViewBottomNoGps
							.setBackgroundResource(R.color.background5);
					mapTextViewBottomNoGps.setText("Not a GPS Location");
				}
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	/**
	 * Posts the registered device details and the last formatted coordinates as an "alert" JSON
	 * object. The request uses basic credentials that apply to any host and port.
	 */
	private class SendCoordinatesTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... p) {
			String status = SUCCESS;
			try {

				DefaultHttpClient httpclient = CustomHttpClientCreator
						.getClient();

				// Security
				httpclient.getCredentialsProvider().setCredentials(
						new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
						new UsernamePasswordCredentials(mServerUsername,
								mServerPassword));

				// prepare the HTTP POST request
				HttpPost httpPost = new HttpPost(mSendCoordinatesUrl);

				// prepare the json piece to include with the HTTP POST request
				JSONObject alert = new JSONObject();
				alert.put("from_user_email", mEmail);
				alert.put("device_token", mDeviceId);
				alert.put("mobile", mNumber);
				alert.put("latitude", mDisplayLat);
				alert.put("longitude", mDisplayLong);
				alert.put("location_accuracy", mDisplayAccuracy);
				alert.put("location_last_updated_timestamp", mDisplayTime);

				JSONObject alertRequest = new JSONObject();
				alertRequest.put("alert", alert);

				// convert to text
				String test = alertRequest.toString();

				// store that text in a String entity
				StringEntity se = new StringEntity(test, "UTF-8");

				se.setContentType("application/json");

				// add json string entity to request
				httpPost.setEntity(se);

				// add HTTP Post headers
				httpPost.addHeader("Accept", "application/json");

				// Handle the request response from the web service
				HttpResponse response = httpclient.execute(httpPost);
				StatusLine statusLine = response.getStatusLine();
				// A missing status line maps to 0, which falls into the default failure message.
				int code = statusLine == null ? 0 : statusLine.getStatusCode();

				// To do test if the code is in the full array 200 and if so
				// don't throw error
				switch (code) {
				case 200:
				case 201:
					status = SUCCESS;
					break;
				case 402:
					status = FAILURE
							+ ": Incorrect location data.";
					Log.e(LOG_TAG, status + " HTTP Code " + code);
					break;
				case 403:
					status = FAILURE
							+ ": Unable to process this request. Please contact your Air Rescue Service Outreach Coordinator.";
					Log.e(LOG_TAG, status + " HTTP Code " + code);
					break;
				default:
					status = FAILURE
							+ ": Could not send coordinates to Air Rescue Service.";
					Log.e(LOG_TAG, status + " HTTP Code " + code);
					break;
				}
			} catch (Exception e) {
				status = FAILURE + ": Could not send coordinates.";
				Log.e(LOG_TAG,
						"Error sending coordinates to webservice: "
								+ e.getMessage());
			}
			return status;
		}

		@Override
		protected void onPreExecute() {
			// The dialog is shown on the UI thread before the request starts. It is dismissed in
			// onPostExecute or by cancelSendCoordinates.
			mProgress = ProgressDialog.show(DashboardLocations.this, "",
					"Please wait...", true);

		}

		@Override
		protected void onPostExecute(String result) {

			if (mProgress != null && mProgress.isShowing()) {
				mProgress.dismiss();
			}

			// doInBackground always returns a non-null status. Every failure text starts with
			// FAILURE, and only a 200 or 201 response, with no exception, keeps SUCCESS.
			if (!result.startsWith(SUCCESS)) {
				Toast.makeText(DashboardLocations.this, result,
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(
						DashboardLocations.this,
						"Coordinates have been submitted to Air Rescue Service. "
								+ "Please continue to follow your designated protocol for contacting Air Rescue Dispatch for dispatching the asset.",
						Toast.LENGTH_LONG).show();
			}

			// Cleared so later cancel calls have nothing to act on once the send has finished.
			mTask = null;
		}
	};

}
