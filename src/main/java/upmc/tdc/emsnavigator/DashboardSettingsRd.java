/*
 * Shows a registration form for first and last name, email entered twice, phone, company, job
 * title and state, and posts it as JSON to a URL from string resources on a background AsyncTask.
 * onCreate wires the views. A text watcher enables submit only while six text fields hold a word
 * character, and the phone field is prefilled from the device. On submit, onClick validates the
 * input, copies the form into member fields and starts RegisterUserTask, which reads those fields
 * off the UI thread. When the server accepts, successToast stores the device id, email and number
 * in default shared preferences and disables the button.
 */
package upmc.tdc.emsnavigator;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardSettingsRd extends DashboardBase {

	// Constants
	private static final String LOG_TAG =  "UPMC_RegisterDevice";
	/**
	 * The background task starts with SUCCESS and keeps it for accepted responses. onPostExecute
	 * tests the result with startsWith against it, and every failure text begins with FAILURE
	 * instead.
	 */
	static final private String SUCCESS = "Success";
	static final private String FAILURE = "Error";

	// Members
	private String mServerUsername;
	/**
	 * Both credentials are read from string resources in onCreate and given to the HTTP client for
	 * any host and port.
	 */
	private String mServerPassword; 
	/**
	 * Starts as the stored registered id, or null if none is stored, and is replaced on submit by
	 * a fresh DeviceUuid value.
	 */
	private String mDeviceId;
	private String mEmail;
	private String mNumber;
	private String mFname;
	private String mLname;
	private String mCompany;
	private String mJtitle;
	private String mState;
	private String mRegisterUserUrl;

	/**
	 * The UI callbacks and RegisterUserTask share mProgress and mTask. cancelRegistration clears
	 * both before each new submission and on destroy.
	 */
	private ProgressDialog mProgress;
	private AsyncTask<?,?,?>  mTask;
	
	// Constants
	public static final String UPMCSTAT_PREF = "UPMCSTAT_PREF";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboardsettingsrd);
		setTitleFromActivityLabel (R.id.title_text);

		// Disable submit button
		((Button)findViewById(R.id.registerDevSubmitButton)).setEnabled(false);

		// Hide soft keyboard
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Populate member variables
		mRegisterUserUrl = getResources().getString(R.string.users_url);
		mServerUsername = getResources().getString(R.string.server_username);
		mServerPassword = getResources().getString(R.string.server_password);

		// Load items
		setupSpinners();
		// These run after setContentView because they look up its views. loadPhoneNumer comes
		// after loadTextCallbacks, so prefilling the phone text fires the watcher and updates the
		// button state.
		loadRegisteredId();
		loadTextCallbacks();
		loadSubmitButtonCallback();
		loadPhoneNumer();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A cancelled AsyncTask skips onPostExecute, so no toast or preference write follows once
		// the activity is gone.
		cancelRegistration();
	}
	
	// Cancel registration task
	private void cancelRegistration() {
		try {
			if ((mProgress != null) && (mProgress.isShowing())) {
				mProgress.dismiss();
			}
			// Only a RUNNING task is cancelled; a pending or finished one is left alone.
			if ( (mTask != null) && (mTask.getStatus() == AsyncTask.Status.RUNNING) ) {
				mTask.cancel(true);
			}
		}
		catch (Exception ex) {
			Log.e(LOG_TAG, "Could not cancel register user: " + ex.getMessage());
		}
	}

	// Show custom toast
	private void errorToast(String message) {
		Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
	}

	// Show custom toast success
	private void successToast() {
		final String message = "Thank you for registering your device with STAT MedEvac.";
		Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
		// Preferences are written only after the server accepted the data. If the commit fails,
		// the button stays enabled so the user can submit again.
		if (setRequiredFields(mDeviceId, mEmail, mNumber)) {
			((Button)findViewById(R.id.registerDevSubmitButton)).setEnabled(false);
			// The button is disabled first, so the same registration cannot be sent again from
			// this screen.
			onClickLocation(this);
        }
        else {
        	final String error = "Error storing deviceId and Email to preferences";
			errorToast(error);
			Log.e(LOG_TAG, error);
        }
	}

	// Validate email
	private boolean validateEmail(String aEmailAddress) {
		// A null address passes; only non-null strings are matched.
		if (aEmailAddress == null) return true;
		String expression = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1," + 256 + "}" +
				"\\@" +
				"[a-zA-Z0-9][a-zA-Z0-9\\-]{0," + 64 + "}" +
				"(" +
				"\\." +
				"[a-zA-Z0-9][a-zA-Z0-9\\-]{0," + 25 + "}" +
				")+";
		String emailAddress = aEmailAddress.toString();
		// String.matches requires the whole string to fit the pattern, not just a part of it.
		return emailAddress.matches(expression);
	}

	// Validate phone number
	private boolean validatePhoneNumber(String phoneNumber) {
		// As with email, null counts as valid.
		if (phoneNumber == null) return true;
		// Accepts ten digits grouped 3-3-4, with optional parentheses around the first group and
		// an optional dash or space after each of the first two groups. "0123456789", "(012)
		// 345-6789" and "012-345-6789" match; "+1 012 345 6789" does not.
		String expression = "^" +
				"\\(?" + // May start with an option "(" .
				"(\\d{3})" + // The first three digits (i.e. 012)
				"\\)?" + // May have an optional ")"
				"[- ]?" + // May have an optional "-" after the first three digits
				"(\\d{3})" + // Three middle digits
				"[- ]?" + // May have an optional "-" after the middle three digits
				"(\\d{4})" + // Last four digits
				"$";
		return phoneNumber.matches(expression);
	}

	// Setup spinners
	private void setupSpinners() { 
		// Job title spinner
		Spinner spinner = (Spinner) findViewById(R.id.registerDevEditText6);
		// Both spinners are filled from string-array resources, and onClick casts their selected
		// items to String.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.job_title_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		//State Spinner
		spinner = (Spinner) findViewById(R.id.registerDevEditText5);
		adapter = ArrayAdapter.createFromResource(this, R.array.states_array,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// Preselects entry 37 of the state list.
		spinner.setSelection(37);
	}

	// Load text editor callbacks
	private void loadTextCallbacks() {

		// Define callback
		TextWatcher editTextCallback = new TextWatcher() {
			// Every edit in any watched field re-reads all six fields, so the button state
			// reflects the whole form, not only the edited field.
			@Override
			public void afterTextChanged(Editable s) {
				try {
					String editStr1 = ((EditText)findViewById(R.id.registerDevEditText1)).
						getText().toString();
					String editStr2 = ((EditText)findViewById(R.id.registerDevEditText2)).
						getText().toString();
					String editStr3 = ((EditText)findViewById(R.id.registerDevEditText3)).
						getText().toString();
					String editStr4 = ((EditText)findViewById(R.id.registerDevEditText4)).
						getText().toString();
					String editStr7 = ((EditText)findViewById(R.id.registerDevEditText7)).
						getText().toString();
					String editStr8 = ((EditText)findViewById(R.id.registerDevEditText8)).
						getText().toString();
					boolean enableSubmit = false;
					// Each field must contain at least one letter, digit or underscore, so input
					// made only of spaces keeps the button disabled. Any exception while reading
					// the fields also disables it.
					if ( (editStr1 != null) && (editStr1.length() > 0) &&
							 editStr1.matches(".*\\w.*") &&
							 (editStr2 != null) && (editStr2.length() > 0) &&
							  editStr2.matches(".*\\w.*") &&
							 (editStr3 != null) && (editStr3.length() > 0) &&
							  editStr3.matches(".*\\w.*") &&
							 (editStr4 != null) && (editStr4.length() > 0) &&
							  editStr4.matches(".*\\w.*") &&
							 (editStr7 != null) && (editStr7.length() > 0) &&
							  editStr7.matches(".*\\w.*") &&
							 (editStr8 != null) && (editStr8.length() > 0) &&
							  editStr8.matches(".*\\w.*") ) {
						enableSubmit = true;
					}
					if (enableSubmit) {
						((Button)findViewById(R.id.registerDevSubmitButton)).setEnabled(true);
					}
					else {
						((Button)findViewById(R.id.registerDevSubmitButton)).setEnabled(false);
					}
				}
				catch (Exception ex) {
					((Button)findViewById(R.id.registerDevSubmitButton)).setEnabled(false);
					Log.e(LOG_TAG, "Could not get text: " + ex.getMessage());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s,
					int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s,
					int start, int before, int count) {
			}	        
		};

		// Create text editors
		final EditText edit1 = (EditText) findViewById(R.id.registerDevEditText1);
		final EditText edit2 = (EditText) findViewById(R.id.registerDevEditText2);
		final EditText edit3 = (EditText) findViewById(R.id.registerDevEditText3); 
		final EditText edit4 = (EditText) findViewById(R.id.registerDevEditText4);
		final EditText edit7 = (EditText) findViewById(R.id.registerDevEditText7);
		final EditText edit8 = (EditText) findViewById(R.id.registerDevEditText8);

		// Set editor callbacks
		edit1.addTextChangedListener(editTextCallback);
		// One watcher instance serves all six fields.
		edit2.addTextChangedListener(editTextCallback);
		edit3.addTextChangedListener(editTextCallback);
		edit4.addTextChangedListener(editTextCallback); 
		edit7.addTextChangedListener(editTextCallback);
		edit8.addTextChangedListener(editTextCallback);

		// Set only letter filter
		InputFilter filter = new InputFilter() { 
			// If any character in the inserted chunk is neither a letter nor a space, returning ""
			// drops the whole chunk; returning null keeps the input as typed. Pasting "Ann 2"
			// inserts nothing.
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) { 
				for (int i = start; i < end; i++) { 
					if (!Character.isLetter(source.charAt(i)) && !Character.isSpaceChar(source.charAt(i))) { 
						return ""; 
					} 
				} 
				return null; 
			} 
		};
		// Only the two name fields, filled into mFname and mLname on submit, get the
		// letters-and-spaces filter.
		edit1.setFilters(new InputFilter[]{filter});
		edit2.setFilters(new InputFilter[]{filter});

		// When the verification email field loses focus it is compared with the first one. A
		// mismatch only shows a toast, and onClick checks again before anything is sent.
		edit8.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					String editStr3 = ((EditText)findViewById(R.id.registerDevEditText3)).
					getText().toString();
					String editStr8 = ((EditText)findViewById(R.id.registerDevEditText8)).
				getText().toString();
					if (editStr3 != null && editStr8 != null) {
						if (!editStr3.equals(editStr8)) {
							final String errorMessage = "Error: email addresses must match";
							errorToast(errorMessage);
						}
					}
				}
			} 
		});
	}

	// Load submit button callback
	private void loadSubmitButtonCallback() {
		// Set submit button callback
		Button submitButton = (Button) findViewById(R.id.registerDevSubmitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					String editStr3 = ((EditText)findViewById(R.id.registerDevEditText3)).
							getText().toString();
					String editStr7 = ((EditText)findViewById(R.id.registerDevEditText7)).
							getText().toString();
					String editStr8 = ((EditText)findViewById(R.id.registerDevEditText8)).
							getText().toString();
					
					// Checks run in order and stop at the first failure: matching addresses, then
					// the format of each address, then the phone format. Only when all pass are
					// the members filled and the task started.
					if (!editStr3.equals(editStr8)) {
						errorToast("Error: email addresses must match");
					}
					else if (!validateEmail(editStr3)) {
						final String errorMessage = "Invalid format: bad email address";
						errorToast(errorMessage);
					}
					else if (!validateEmail(editStr8)) {
						final String errorMessage = "Invalid format: bad email address for verification";
						errorToast(errorMessage);
					}
					else if (!validatePhoneNumber(editStr7)) {
						final String errorMessage = "Invalid format: bad phone number";
						errorToast(errorMessage);
					}
					else {
						// Populate member variables
						mLname   = ((EditText)findViewById(R.id.registerDevEditText2)).
								getText().toString();
						mFname   = ((EditText)findViewById(R.id.registerDevEditText1)).
								getText().toString();
						mEmail   = editStr3;
						mState   = (String)((Spinner)findViewById(R.id.registerDevEditText5)).
								getSelectedItem();
						mCompany = ((EditText)findViewById(R.id.registerDevEditText4)).
								getText().toString();
						mJtitle  = (String)((Spinner)findViewById(R.id.registerDevEditText6)).
								getSelectedItem();
						mNumber  = editStr7;
						// A new UUID is taken on each submit and stored only after the server
						// accepts it. The state is then cut to its last three characters, so a
						// 20-character entry keeps indexes 17–19. An entry shorter than three
						// characters throws and lands in the catch below.
						mDeviceId = new DeviceUuid(v.getContext()).getUUID().toString();

						// Extract state code
						mState = mState.substring(mState.length() - 3);

						// Register user task
						cancelRegistration();
						// The earlier dialog and any running task were just cleared, so one
						// registration task runs at a time.
						mTask = new RegisterUserTask();
						mTask.execute(null);
					}
				}
				catch(Exception ex) {
					// Any exception is only logged: nothing is sent and the user sees no toast.
					Log.e(LOG_TAG, "Could not submit info: " + ex.getMessage());
				}
			}			
		});
	}

	// Populate phone number
	private void loadPhoneNumer() {
		// The device number, cut to ten characters, is filled in only if it has at least ten and
		// fits the phone pattern; otherwise the field stays empty.
		final String defaultNumber = getMy10DigitPhoneNumber();
		if (defaultNumber != null) {
			if ( (defaultNumber.length() >= 10) && (validatePhoneNumber(defaultNumber)) ) {
				((EditText)findViewById(R.id.registerDevEditText7)).
						setText(defaultNumber);
			}
		}
	}

	// Load registered device id
	private void loadRegisteredId() {
		try {
			      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			      mDeviceId = null;
			      String preferenceId = getResources().getString(R.string.device_regestered_id);
			      // With null as the default, mDeviceId stays null when no id has been stored yet.
			      mDeviceId = settings.getString(preferenceId, mDeviceId);
		} 
		catch (Exception ex) { 
			Log.e(LOG_TAG, "Error while retrieving regisered id: " + ex.getMessage());
		}
	}

	// Set required fields
	private boolean setRequiredFields(String deviceId, String email, String number) {

		// Returns true only when the editor commit succeeds; any exception, such as a missing
		// string resource, gives false.
		boolean status = false;
		try {

			// Get the Global state
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

			// Write the Device id and Email address to preferences
			SharedPreferences.Editor editor = settings.edit();
			String preferenceId = getResources().getString(R.string.device_regestered_id);
			editor.putString(preferenceId, deviceId);
			// The in-memory id is updated even if the commit below fails.
			mDeviceId = deviceId;
			preferenceId = getResources().getString(R.string.device_regestered_email);
			editor.putString(preferenceId, email);
			preferenceId = getResources().getString(R.string.device_regestered_number);
			editor.putString(preferenceId, number);
			// commit writes all three values at once, synchronously, and reports whether the write
			// succeeded.
			status = editor.commit();
		} 
		catch (Exception e) { 
			Log.e(LOG_TAG, "Error while setting required fields: " + e.getMessage());
		} 

		return status;
	}
	
	// Get phone number
	private String getMyPhoneNumber() {

		String number = null;
		try {
			TelephonyManager mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
			// getLine1Number can return null when the number is unknown, and any exception, such
			// as a SecurityException, also yields null.
			number = mTelephonyMgr.getLine1Number();
		}
		catch (Exception ex) {
			number = null;
			Log.e(LOG_TAG, "Error while getting phone number from device: " + ex.getMessage());
		}
		return number;
	}
	
	// Get phone number
	private String getMy10DigitPhoneNumber() {
		String s = getMyPhoneNumber();
		// Longer numbers keep their last ten characters: "+10123456789" has 12, starts at index 2
		// and gives "0123456789". Null and shorter values pass through unchanged.
		if ( (s != null) && (s.length() > 10) ) {
			int newStartIndex = s.length() - 10;
			s = s.substring(newStartIndex);
		}
		return s;
	}

	// Perform user registration in a separate thread
	private class RegisterUserTask extends AsyncTask<String, Void, String> {

		// Perform web service access on a thread separate from the gui thread.
		@Override
		protected String doInBackground(String... arg0) {

			String status = SUCCESS;
			try {

				// Create http client
				DefaultHttpClient httpClient = CustomHttpClientCreator.getClient();
				// The same username and password are offered to any host and port the client
				// authenticates against.
				httpClient.getCredentialsProvider().setCredentials(
						new AuthScope(AuthScope.ANY_HOST,AuthScope.ANY_PORT), 
						new UsernamePasswordCredentials(mServerUsername, mServerPassword));

				// Create http post
				HttpPost httpPost = new HttpPost(mRegisterUserUrl);

				// Class: DeviceInfo
				JSONArray  registerDeviceArray = new JSONArray();
				// Builds {"user": {email, last_name, first_name, state, company, job_title,
				// devices_attributes: [{token, mobile}]}} from the members set in onClick.
				JSONObject registerDevice = new JSONObject();
				registerDevice.put("token", mDeviceId);
				registerDevice.put("mobile", mNumber);
				registerDeviceArray.put(registerDevice);

				// Class: UseInfo (i.e. user)
				JSONObject registerDevice2 = new JSONObject();
				registerDevice2.put("email", mEmail);
				registerDevice2.put("last_name", mLname);
				registerDevice2.put("first_name", mFname);
				registerDevice2.put("state", mState);
				registerDevice2.put("company", mCompany);
				registerDevice2.put("job_title", mJtitle);
				registerDevice2.put("devices_attributes", registerDeviceArray);

				// User info
				JSONObject localRegisterDevice = new JSONObject();
				localRegisterDevice.put("user", registerDevice2);

				// Create string entity
				StringEntity se = new StringEntity(localRegisterDevice.toString(),"UTF-8");
				se.setContentType("application/json");

				// Set entity content
				httpPost.setEntity(se);
				httpPost.addHeader("Accept","application/json");

				// Execute and retrieve response message
				HttpResponse httpResponse = httpClient.execute(httpPost);
				StatusLine sl = httpResponse.getStatusLine();
				// A missing status line becomes code 0 and falls through to the default failure
				// branch.
				int code = (sl == null) ? 0 : sl.getStatusCode();
				    switch (code) {
				      // 200, 201 and 409 all keep SUCCESS, so a 409 reply leads to the same
				      // success path as an accepted one.
				      case 200:
				      case 201:
				      case 409:
				        break;
				      // 422 gets its own message about the fields; every other code gets the
				      // generic failure text.
				      case 422:
						status = FAILURE + ": Incorrect registration fields.";
						Log.e(LOG_TAG, status + " HTTP Code " + code);
				        break;
				      default:
						status = FAILURE + ": Could not submit information to STAT MedEvac.";
						Log.e(LOG_TAG, status + " HTTP Code " + code);
				    }
			} 
			catch (Exception ex) {
				final String errorMessage = "Could not submit user info.";
				final String exception = "Error submitting user info to webservice: " + ex.getMessage();
				// Network and JSON exceptions also produce a FAILURE-prefixed result, so
				// onPostExecute shows it as an error toast.
				status = FAILURE + ": " + errorMessage;
				Log.e(LOG_TAG, exception);
			} 
			return status;
		}

		// Create progress dialog
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground. The dialog is dismissed in
			// onPostExecute or by cancelRegistration.
			mProgress = ProgressDialog.show(DashboardSettingsRd.this, "", "Please wait...", true);
		}

		// Process response
		@Override 
		protected void onPostExecute(String result) {
			if ( (mProgress != null) && (mProgress.isShowing()) ) {
				mProgress.dismiss();
			}
			// Any result not starting with SUCCESS is shown as it is; otherwise successToast
			// stores the data and moves on.
			if (!result.startsWith(SUCCESS)) {
				errorToast(result);
			}
			else {
				successToast();
			}	
			// Clearing mTask marks that no registration is in flight.
			mTask = null;
		} 
	}

}
