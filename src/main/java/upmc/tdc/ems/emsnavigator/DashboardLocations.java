package upmc.tdc.ems.emsnavigator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.matomo.sdk.Tracker;
import org.matomo.sdk.extra.MatomoApplication;
import org.matomo.sdk.extra.TrackHelper;

import timber.log.Timber;

import upmc.tdc.ems.util.CustomLocationOverlay;
import upmc.tdc.ems.util.Helpers;

/**
 * Dashboard page that displays locations
 */
public class DashboardLocations extends Activity implements OnMapReadyCallback {
	
	// Success string
	private static final String SUCCESS = "Success";
	// Out of range string
	private static final String OUT_OF_RANGE_ERROR = "Error: Out of Range";
	// Failure string
	private static final String FAILURE = "Error";  
	// Send coordinates string for device status button at bottom of location page
	private static final String SEND_COORDINATES = "Request Helicopter";
	// Register device string for device status button at bottom of location page
	private static final String REGISTER_DEVICE = "Register Device";
	
	// Map
	private GoogleMap map;
	// Utilized to obtain present location via GPS and Network
	private LocationManager mlocationManager;
	// Passed to location manager to obtain present location
	private LocationListener mLocationListener;	
	// Progress dialogue
	private ProgressDialog mProgress;
	// Set to true if the map should follow our location on each update;
	// set to false when tracking is toggled off
	private static boolean mTrackUser;
	// To obtain the user's current latitude
	private Double currentLatitude;
	// To obtain the user's current longitude
	private Double currentLongitude;
	// Best last known location
	private Location mLastLocationFix;
	// Indicates if this is the first map load
	private boolean mFirstLoad;
	// The latitude in string format
	private String mDisplayLat;
	// The longitude in string format
	private String mDisplayLong;
	// Last location update time
	private String mDisplayTime;
	// The location accuracy in radius
	private String mDisplayAccuracy;
	// User supplied device status intent
	private Intent mRegisterDeviceIntent;	
	// Task for sending coordinates
	private AsyncTask<Void, ?, ?> mTask;
	// Stored patient email
	private String mEmail;
	// Stored patient device id
	private String mDeviceId;
	// Stored patient mobile number
	private String mNumber;
	// Determines if a valid device registeration is in place
	private boolean mDeviceRegistered;	
	// The overlay shown when users click anywhere on the map
	private CustomLocationOverlay mMyLocOverlay;
	// Switches text from Add Pin to Remove Pin
	private Button enablePinButton;
	// Store lat/lng before turning screen
	private LatLng chosenLatLng;
	// To obtain a username resource for webservice
	private String mServerUsername;
	// To obtain a password resource for webservice
	private String mServerPassword;
	// To obtain a url resource for webservice
	private String mSendCoordinatesUrl;	
	
	protected Tracker getTracker() {
		return ((MatomoApplication) getApplication()).getTracker();
	}

	/**
	 * Loads activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboardlocations);
		
		// Resources required for STAT MedEvac's medical service
		mSendCoordinatesUrl = getResources().getString(R.string.alerts_url);
		mServerUsername = getResources().getString(R.string.server_username);
		mServerPassword = getResources().getString(R.string.server_password);

		mFirstLoad = true;
		enablePinButton = findViewById(R.id.enablePinButton);
		// onMapReady uses mMyLocOverlay, so this relies on the map callback arriving after the
		// overlay below has been created.
		triggerMapReady();
		mMyLocOverlay = new CustomLocationOverlay(this, null, R.drawable.pin);
		setTitleFromActivityLabel(R.id.title_text);
		mlocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		mLocationListener = new MapListener();
		// Previously chosen point before orientation
		if(chosenLatLng != null) {
			enablePinButton.setText("Remove Pin");
			mMyLocOverlay.reinitializeOverlay(chosenLatLng, map);
		}
		
		enablePinButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A pin can only be placed once a fix has set the current coordinates; latitude
				// and longitude are always set together.
				if(currentLatitude != null) {
					// Toggles a pin at the current location
					boolean pinExists = mMyLocOverlay.togglePin(new LatLng(currentLatitude, currentLongitude));
					// togglePin returns whether a pin exists after the toggle, and the button
					// label follows that result.
					if(pinExists) {
						enablePinButton.setText("Remove Pin");
					} else {
						enablePinButton.setText("Add Pin");
					}
				} 
			}
		});
		
		final ImageView expandButton = findViewById(R.id.expandButton);
		expandButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				toggleVisibility();
			}
		});
				
		loadNavigateButtonCallback();
	}
	
	/**
	 * Toggle visibility of GPS coordinate information
	 */
	public void toggleVisibility() {
		TextView text = findViewById(R.id.mapTextView4);
		// The visibility of mapTextView4 drives the state of all four fields. The arrow shows
		// "show" while they are hidden and "hide" while they are visible.
		int visibility = text.getVisibility() == View.GONE ? View.VISIBLE : View.GONE;	
		int backgroundImage = visibility == View.GONE ? R.drawable.show_arrow : R.drawable.hide_arrow;
		ImageView expandButton = findViewById(R.id.expandButton);
		expandButton.setBackground(ResourcesCompat.getDrawable(getResources(), backgroundImage, null));

		text.setVisibility(visibility);		
		findViewById(R.id.mapTextView5).setVisibility(visibility);	
		findViewById(R.id.mapTextView6).setVisibility(visibility);	
		findViewById(R.id.mapTextView7).setVisibility(visibility);	
	}
	
	/**
	 * Clean up progress and services to avoid unintended leaks
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelSendCoordinates();
	}
	
	/**
	 * Stops a progress dialogue or running AsyncTask
	 */
	private void cancelSendCoordinates() {
		try {
			if ((mProgress != null) && mProgress.isShowing()) {
				mProgress.dismiss();
			}
			// Only a task in the RUNNING state is cancelled. A cancelled AsyncTask skips
			// onPostExecute, so the progress dialog is dismissed here instead.
			if ((mTask != null)  && (mTask.getStatus() == AsyncTask.Status.RUNNING)) {
				mTask.cancel(true);  // Interrupt the running task
			}
		} catch (Exception e) {
			Timber.e("Could not cancel send coordinates task: " + e.getMessage());
		}
	}
	
	/**
	 * Creates an async task to send coordinates to webservice
	 */
	private void sendCoordinates() {
		if (!validCoordinates(mDisplayLat, mDisplayLong)) {
			Toast.makeText(getBaseContext(), "Request Canceled: Please wait for your location to be found before sending coordinates.",
					Toast.LENGTH_LONG).show();
			return;
		}
		// Replace missing values before the async task
		mDisplayTime = paramStringMapper(mDisplayTime);
		mDisplayAccuracy = paramStringMapper(mDisplayAccuracy);
		// Cancel if already running
		cancelSendCoordinates();
		// Create and submit a new send coordinates task
		mTask = new SendCoordinatesTask();
		mTask.execute((Void) null);
	}
		
	/**
	 * Calls the webservice utils resource performing the web service call
	 */
	protected class SendCoordinatesTask extends AsyncTask<Void, Void, String> {
				
		/**
		 * Serializes information to be sent and attempts sending to webservice
		 * @param arg0 unused
		 * @return 	reply from webservice
		 */		
		@Override
		protected String doInBackground(Void... arg0) {
			try {	
				OkHttpClient client = new OkHttpClient();
				String credentials = Credentials.basic(mServerUsername, mServerPassword);
				
				// The chosen point comes from the overlay's static state and is null when no pin
				// is set. JSONObject.put with a null value removes the key, so preferred_latitude
				// and preferred_longitude are then left out of the request.
				Double preferredLatitude = CustomLocationOverlay.getChosenLatitude();
				Double preferredLongitude = CustomLocationOverlay.getChosenLongitude();
				
				// Stores HTTP Request Parameters in json object
				JSONObject alert = new JSONObject();					
				alert.put("from_user_email", mEmail);
				alert.put("device_token", mDeviceId);
				alert.put("mobile", mNumber);
				alert.put("latitude", currentLatitude);
				alert.put("longitude", currentLongitude);
				alert.put("preferred_latitude", preferredLatitude);
				alert.put("preferred_longitude", preferredLongitude);
				alert.put("location_accuracy", mDisplayAccuracy);
				alert.put("location_last_updated_timestamp", mDisplayTime);
				
				// Actual parameters JSON Object sent to webservice utils resource
				JSONObject jsonData = new JSONObject(); 
				jsonData.put("alert", alert);
				
				// Passed through HTTP POST
				RequestBody body = RequestBody.create(jsonData.toString(), MediaType.parse("application/json; charset=utf-8"));
				Request request = new Request.Builder()
						.addHeader("Accept", "application/json")
						.addHeader("Authorization", credentials)
	                    .url(mSendCoordinatesUrl)
	                    .post(body)
	                    .build();
				
				Response response = client.newCall(request).execute();
				response.close();

		        // Only the status code decides the outcome; the response body is not read.
		        return mapStatus(response.code());
				
			} catch (Exception e) {
				Timber.e("Error sending coordinates to webservice: " + e.getMessage());
				return "Error: Could not send coordinates.";
			} 
		}

		/**
		 * Displays a progress dialog during the task.
		 */
		@Override
		protected void onPreExecute() {
			// This runs on the UI thread before doInBackground. The dialog is indeterminate and is
			// dismissed in onPostExecute or cancelSendCoordinates.
			mProgress = ProgressDialog.show(DashboardLocations.this, "", "Please wait...", true);
		}
		
		/**
		 * Display a toast upon completion based on the server response.
		 * @param result - String returned from running doInBackground
		 */
		@Override
		protected void onPostExecute(String result) {
			if ((mProgress != null) && mProgress.isShowing()) {
				mProgress.dismiss();
			}
			// Results are told apart by prefix. mapStatus must keep returning SUCCESS and
			// OUT_OF_RANGE_ERROR as the start of its strings, or the dialog becomes a toast. Any
			// other string, including the exception message, is shown as a toast.
			if(result.startsWith(SUCCESS) || result.startsWith(OUT_OF_RANGE_ERROR)) {
				String displayMessage;
				if(result.startsWith(OUT_OF_RANGE_ERROR)) {
					displayMessage = "You are not within STAT MedEvac's Service Area - Your request will not be completed.  " +
							"Please contact your local 911 Center or follow local guidelines for requesting a medical helicopter.";
				} else {
					displayMessage = "Coordinates have been sent to STAT MedEvac. An air medical crew is being readied. " +
							"Contact your PSAP or follow local protocol to confirm/complete the dispatch.";
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(DashboardLocations.this);
				builder.setMessage(displayMessage)
					.setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				         public void onClick(DialogInterface dialog, int id) {
				             dialog.cancel();
				         }
				     });
				builder.create().show();
			} else {
				Toast.makeText(DashboardLocations.this, result, Toast.LENGTH_LONG).show();										
			}
			// Clearing the task means a later cancelSendCoordinates finds nothing to cancel.
			mTask = null;
		}
	}
	
	/**
	 * Ensures that the coordinates are not null or empty and returns false if they are
	 * @param lat The latitude
	 * @param lng The longitude
	 * @return True if both are needed values are not null
	 */
	protected boolean validCoordinates(String lat, String lng) {
		return !Helpers.isNullOrEmpty(lat) && !Helpers.isNullOrEmpty(lng);
	}

	/**
	 * Replaces a null or empty string with an unknown
	 * @param paramString A String param intended for the json object
	 * @return Replaces the null value with an unknown string
	 */
	protected String paramStringMapper(String paramString) {
		if (paramString == null || paramString.length() == 0) {
			return "unknown";
		} else {
			return paramString;
		}
	}
	
	/**
	 * Centers the map on the current location coordinates
	 */
	private void centerToCurrentLocation() {
		// Before the first fix, the latitude and longitude are null and unboxing them throws. The
		// exception is caught and logged, and nothing moves.
		try {
			// Zoom level hard coded to 15
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLatitude, currentLongitude), 15.0F));
			// mFirstLoad is cleared only after a successful camera move, so the first real fix
			// still centers the map.
			mFirstLoad = false;
		} catch (Exception e) {
			Timber.w("Could not center on user location: " + e.getMessage());
		}
	}
	
	/**
	 * Load the on click code for the navigate button
	 */
	private void loadNavigateButtonCallback() {
		Button navigateButton = findViewById(R.id.navigateButton);
		navigateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String uri = "geo:" + String.valueOf(currentLatitude) + "," + String.valueOf(currentLongitude);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
					// The intent is limited to the Google Maps app. If that app is not installed,
					// startActivity throws, and the exception is caught and logged.
					intent.setPackage("com.google.android.apps.maps");
					startActivity(intent);
				} catch (Exception e) {
					Timber.e("Error after navigate click: " + e.getMessage());
				}
			}
		});
	}
	
	/**
	 * Load the on click code for the submit button
	 */
	private void loadSubmitButtonCallback() {
		Button submit = findViewById(R.id.submitCoordinatesButton);
		submit.setOnClickListener(new View.OnClickListener() {					
			/**
			 * Opens device registration if the device is not registered,
			 * otherwise asks to confirm the helicopter request
			 */
			@Override
			public void onClick(View v) {
				try {
					if (!mDeviceRegistered) {
						// The S1 extra holds Class.toString(), which is "class " followed by the
						// full class name.
						mRegisterDeviceIntent.putExtra("S1", DashboardLocations.class.toString());
						Tracker tracker = getTracker();
						TrackHelper.track().event("Send STAT", "Click").name(REGISTER_DEVICE).with(tracker);
						startActivity(mRegisterDeviceIntent);					
					} else { 						
						AlertDialog.Builder builder = new AlertDialog.Builder(DashboardLocations.this);
						builder.setMessage("You are requesting a medical helicopter to your location, press ok to proceed.")
							.setCancelable(false)
							.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						         public void onClick(DialogInterface dialog, int id) {
						        	 // A request is only sent once a fix exists. sendCoordinates
						        	 // also checks the display strings before starting the task.
						        	 if (currentLongitude != null) {
						        		 sendCoordinates();
						        	 }
						             dialog.cancel();
						         }
						     })
						    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						         public void onClick(DialogInterface dialog, int id) {
						        	 dialog.cancel();
						         }
						     });
						builder.create().show();
					} 
				} catch (Exception e) {
					Timber.e("Could not submit info: " + e.getMessage());
				}
			}
		});
	}

	/**
	 * Determines if this is a better location fix than the previous location
	 * @param location Holds new location info |  lastLocation Holds last location info
	 * @return A boolean of whether or not the new location is better
	 */
	protected boolean isBetterLocation(Location location, Location lastLocation) {
  	  if (lastLocation == null) {
  		  // new location is better if there is no previous one
  	      return true;
  	  }

  	  // check if new location is newer in time
  	  boolean isMoreRecent = location.getTime() - lastLocation.getTime() > 1000;
  	  // Times are in milliseconds. A fix more than 1000 ms newer wins outright and one more than
  	  // 1000 ms older loses outright. For example, 10500 against 10000 is a 500 ms gap, which
  	  // falls through to the accuracy checks below.
  	  boolean isSignificantlyLessRecent = location.getTime() - lastLocation.getTime() < -1000;
  	  boolean isNewer = location.getTime() - lastLocation.getTime() > 0;

  	  if (isMoreRecent) {
  	      return true;
  	  } else if (isSignificantlyLessRecent) { // Use cached location if its much more recent
  	      return false;
  	  }

  	  // Accuracy is a radius in metres, so a larger value is worse. The difference is truncated to
  	  // int, so 20.0 against 19.6 gives 0.4, which becomes 0 and counts as equal accuracy.
  	  int lessAccurate = (int) (location.getAccuracy() - lastLocation.getAccuracy());
  	  boolean isLessAccurate = lessAccurate > 0;
  	  boolean isMoreAccurate = lessAccurate < 0;
  	  boolean isSignificantlyLessAccurate = lessAccurate > 200;

  	  // determine if both locations come from the same provider
  	  boolean isFromSameProvider = isSameProvider(location.getProvider(), lastLocation.getProvider());

  	  // Branch order matters: a more accurate fix wins even if it is slightly older, within the
  	  // one-second window above.
  	  if (isMoreAccurate) {
  	      return true;
  	  } else if (isNewer && !isLessAccurate) {
  	      // The last case accepts a newer fix up to 200 m less accurate, but only from the same
  	      // provider. A worse network fix therefore cannot replace a GPS fix this way.
  	      return true;
  	  } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
  	      return true;
  	  }
  	  return false;	    	  
	}
	
	/**
	 * Checks to see if the location fix is from the same provider
	 * @param loc1 New location |  loc2 Old location
	 * @return A boolean for if the two locations are from the same provider
	 */
	protected boolean isSameProvider(String loc1, String loc2) {
	    // Two null providers count as the same provider.
	    if (loc1 == null) {
	        return loc2 == null;
	    }
	    return loc1.equals(loc2);
	}
	
	/**
	 * Maps the http code to a success or error string
	 * @param code HTTP Code
	 * @return String indicating success or failure
	 */
	protected static String mapStatus(Integer code) {
		String status;
		switch (code) {
			// 200 and 201 are both treated as success, and every code not listed falls to the
			// default error text.
			case 200: status = SUCCESS;
				break;
			case 201: status = SUCCESS;  
				break;
			case 403: status = "Error: Unable to process this request. Please contact your STAT MedEvac Outreach Coordinator.";
				Timber.e(status + " HTTP Code " + code);
				break;
			case 402: status = "Error: Incorrect location data.";
				Timber.e(status + " HTTP Code " + code);
				break;
			// HTTP 422 is the only code mapped to the out-of-range dialog in onPostExecute.
			case 422: status = OUT_OF_RANGE_ERROR;
				Timber.e(status + "HTTP Code " + code);
				break;
			default: status = "Error: Could not send coordinates to STAT MedEvac.";
				Timber.e(status + " HTTP Code " + code);
			}
		return status;
	}
	
	/**
	 * Stores the chosen point and disables the location layer when pausing the activity 
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// onResume requests the updates again.
		mlocationManager.removeUpdates(mLocationListener);
		try {			
			if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
					ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				// The location layer is turned off while paused. onMapReady turns it back on when
				// the map callback runs after resume.
				map.setMyLocationEnabled(false);
				// Save the chosen point
				chosenLatLng = CustomLocationOverlay.getChosenPoint();
			}
		} catch (Exception e) {
			Timber.e("Could not pause map services: " + e.getMessage());
		}
	}

	/**
	 * Reloads the map and restarts location updates when resuming.
	 * Also if resuming without resetting the back button, the device registration 
	 * might have already been put in place. Thus, we want to ensure the device status 
	 * button is updated correctly
	 */ 
	@Override
	protected void onResume() {
	    super.onResume();
	    triggerMapReady();
	    // Updates are removed before being requested again below, so the same listener is not left
	    // registered twice across pause and resume.
	    mlocationManager.removeUpdates(mLocationListener);
		// Registration is read again on every resume, because the settings screen opened from the
		// submit button may have stored it meanwhile.
		mDeviceRegistered = deviceRegistered();
		Button submit = findViewById(R.id.submitCoordinatesButton);
		if (!mDeviceRegistered) {
			mRegisterDeviceIntent = new Intent(this, DashboardSettingsRd.class);
			submit.setText(REGISTER_DEVICE);
			submit.setTextColor(getResources().getColor(R.color.foreground4));
		} else {
			submit.setText(SEND_COORDINATES);
			submit.setTextColor(getResources().getColor(R.color.foreground5));
		}
		// The click listener is set after mRegisterDeviceIntent, which it uses when the device is
		// not registered.
		loadSubmitButtonCallback();
	    try {
	    	if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
					ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				// A minimum time and distance of 0 means every update is delivered. GPS and
				// network both feed the same listener, and isBetterLocation chooses between their
				// fixes.
				mlocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
			}
			if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
					ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				mlocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
			}
	    } catch (Exception e) {
	    	Toast.makeText(getApplicationContext(), "Go to phone settings and make sure this app is allowed location permissions", Toast.LENGTH_LONG).show();
	    	Timber.e("Could not resume map services: " + e.getMessage());
	    }
	}	  
	
	/**
	 * Listens for location changes/updates
	 */
	private class MapListener implements LocationListener {

		/**
		 * Updates user interface for location if the user is being tracked
		 * @param location Stores new location info passed from requestLocationUpdates
		 */
		@Override
		public void onLocationChanged(Location location) {
			// Show confirmed location on the map
			if (!isBetterLocation(location, mLastLocationFix)) {
				return;
			}
			mDisplayLat = CustomLocationOverlay.buildLatDisplay(location);
			mDisplayLong = CustomLocationOverlay.buildLongDisplay(location);
			currentLatitude = location.getLatitude();
			currentLongitude = location.getLongitude();
			mLastLocationFix = location;
			
			((TextView)findViewById(R.id.mapTextView8)).setText(mDisplayLat);
			((TextView)findViewById(R.id.mapTextView9)).setText(mDisplayLong);

			TextView tvUpdated = findViewById(R.id.mapTextView5);
			// The on-screen time uses the device's own short date and time format.
			tvUpdated.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date()));
			// Locale.US keeps the sent timestamp in a fixed format whatever the device language.
			// The "HH" pattern uses hours 0 to 23. The time is that of this callback, not
			// location.getTime().
			DateFormat dfSendDateFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.US);
			mDisplayTime = dfSendDateFmt.format(new Date());
			
			TextView tvAccuracy = findViewById(R.id.mapTextView7);
    	    // Accuracy is sent and shown with a unit suffix; for example, 12.5 becomes "12.5 m".
    	    mDisplayAccuracy = String.valueOf(location.getAccuracy()) + " m";
    	    tvAccuracy.setText(mDisplayAccuracy);
    	    
    	    // Track the user implies that we start at their location
			if (mTrackUser || mFirstLoad) {
				centerToCurrentLocation();
			}
			
			TextView tvLocationIsGPS = findViewById(R.id.mapTextView1);
			// Any provider other than GPS, including network, is labelled "Not a GPS Location".
			if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
				tvLocationIsGPS.setBackgroundResource(R.color.background7);
				tvLocationIsGPS.setText("GPS Location");
			} else {
				tvLocationIsGPS.setBackgroundResource(R.color.background5);
				tvLocationIsGPS.setText("Not a GPS Location");
			}
		}

		/**
		 * Placeholder for location listener
		 */
		@Override
		public void onProviderDisabled(String provider) {}
		
		/**
		 * Placeholder for location listener
		 */
		@Override
		public void onProviderEnabled(String provider) {}

		/**
		 * Placeholder for location listener
		 */
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	}
	
	/**
	 * Toggles tracking of the user's location
	 * @param view Reference to which widget pressed 
	 */
	public void onClickTrack(View view) {
		if (mTrackUser) {
			mTrackUser = false;
		} else {
			mTrackUser = true;
			// Turning tracking on centers the map right away. Before any fix, nothing moves.
			centerToCurrentLocation();
		}		
	}

	/**
	 * Handles click of home button
	 * @param view Reference to which widget pressed 
	 */
	public void onClickHome(View view) { 
		try {
			Intent intent = new Intent(this, DashboardHome.class);
			// CLEAR_TOP brings an existing home activity forward and finishes the activities above
			// it.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);  
		} catch (Exception e) {
			Timber.w("Could not go home: " + e.getMessage());
		}
	}
	
	/**
	 * Sets the focused top text in the navigation bar
	 * @param fromWidgetId The int cast of the navigation bar top widget's id
	 */
	public void setTitleFromActivityLabel(int fromWidgetId) {
		TextView tv = findViewById(fromWidgetId);
		if (tv != null) {
			tv.setText(getTitle());
		}
	}
	
	/**
	 * Checks to see if the device has been registered 
	 * @return A boolean regarding device registration
	 */
	private boolean deviceRegistered() {
	    try {
			// Load all the required data from the preference store for our lookup
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			String id = sharedPrefs.getString(getResources().getString(R.string.device_regestered_id), null);
			String email = sharedPrefs.getString(getResources().getString(R.string.device_regestered_email), null);
			String number = sharedPrefs.getString(getResources().getString(R.string.device_regestered_number), null);
			// The stored values are copied into the fields only when all three are valid.
			// Otherwise the previous field values are kept and false is returned.
			if (Helpers.areValidPreferences(id, email, number)) {
			    mEmail = email;
			    mDeviceId = id;
			    mNumber = number;
				return true;
			} 
		} catch (Exception e) {
			Timber.e("Error while retrieving registered id: " + e.getMessage());
		}
		return false;
	}
	
	/**
	 * Inflates the home options menu
	 * @return Boolean indicating inflated menu
	 */
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.homemenu, menu);
		return true;
	}

	/**
	 * Allows DashboardBase launches from dynamically loaded options menu
	 * @return Boolean indicating the action was completed
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == R.id.aboutMenuItem) {
			DashboardBase.onClickAbout(this);
			return true;
		}
		else if (menuItem.getItemId() == R.id.quickCallMenuItem) {
			DashboardBase.onClickQuickCall(this);
			return true;
		} else if (menuItem.getItemId() == R.id.medicalCommandMenuItem) {
			DashboardBase.onClickMedicalCommand(this);
			return true;
		} else if (menuItem.getItemId() == R.id.settingsMenuItem) {
			DashboardBase.onClickSettings(this);
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}
	
	/**
	 * Used to remove irrelevant fields from the options menu while actively on the maps view
	 * @return Boolean indicating if key options menu elements visible 
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// The my-location item from the shared home menu is hidden on this screen.
		menu.findItem(R.id.myLocationMenuItem).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }
	
	@Override
	public void onMapReady(GoogleMap map) {
		this.map = map;

		// Without location permission, ask for it and wait for the next map callback
		if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] {
					android.Manifest.permission.ACCESS_FINE_LOCATION
			}, 1);
			return;
		}
		this.map.setMyLocationEnabled(true);
		this.map.getUiSettings().setZoomControlsEnabled(false);
		// Map clicks go to the overlay, which places the chosen point used as the preferred
		// location.
		this.map.setOnMapClickListener(mMyLocOverlay);
		map.setIndoorEnabled(false);
		mMyLocOverlay.setMap(this.map);
	}

	private void triggerMapReady() {
		((MapFragment) getFragmentManager()
				.findFragmentById(R.id.map)).getMapAsync(this);
	}
}
