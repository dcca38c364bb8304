package upmc.tdc.emsnavigator;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Edits the Quick Call phone number stored in the default shared preferences.
 */
public class DashboardSettingsQc extends DashboardBase {
	private static final String LOG_TAG = "UPMC_SettingsQc";

	/**
	 * Preference key for the stored number. Renaming it would orphan numbers already saved.
	 */
	public static final String QUICK_CALL = "QUICK_CALL";
	public static final String UPMCSTAT_PREF = "UPMCSTAT_PREF";
	
	private String mOldQuickCallNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboardsettingsqc);
        setTitleFromActivityLabel(R.id.title_text);

        // disable the save button
    	Button button = (Button) findViewById(R.id.settingsSubmitButton);
    	// Save stays disabled until the text watcher sees an edit.
    	button.setEnabled(false);

    	// set the soft input mode to force the keyboard to stay hidden until user interacts
    	Window w = getWindow();
    	w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
    	
    	// first load any saved quick call number
    	loadQuickCall();
    	
    	// now load up the callback for the edit text
    	loadTextCallbacks();
    	
    	// now load up the callback for the submit button
    	loadSubmitButtonCallback();
	}
	
	private void errorToast () {
		Toast.makeText(getBaseContext(), "Incorrect phone number format",
				Toast.LENGTH_LONG).show();
	}
	
	private void successToast () {
		Toast.makeText(getBaseContext(), "Quick Call number saved",
				Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Accepts 10 digits grouped 3-3-4. The area code may have parentheses, and a single dash or
	 * space may separate groups. "(412) 555-1234" and "4125551234" pass. Seven digits or a leading
	 * "+1" fail. Null fails.
	 */
	private boolean validatePhoneNumber(String phoneNumber) {
		boolean valid = true;
		
		if (phoneNumber == null) {
			valid = false;
		} else {
			 String regexStr = "^\\(?(\\d{3})\\)?[- ]?(\\d{3})[- ]?(\\d{4})$";
			 valid = phoneNumber.matches(regexStr);
		}
		
		return valid;
	}
	
	/**
	 * This must run before loadTextCallbacks. The setText here fires no watcher yet, so the loaded
	 * number leaves Save disabled.
	 */
	private void loadQuickCall() {
		// get the saved quick call number, save it and put it in the box
		try {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			mOldQuickCallNum = settings.getString(QUICK_CALL, null);
			if (mOldQuickCallNum != null) {
				EditText edit = (EditText) findViewById(R.id.settingEditText1);
				edit.setText(mOldQuickCallNum);
			}
		} catch (Exception e) {
			String exception = "Could not load quick call number: " + e.getMessage();
			Log.e(LOG_TAG, exception);
		}
	}
	
	private void loadTextCallbacks() {
		TextWatcher editTextCallback = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				try {
					String editStr1 = ((EditText) findViewById(R.id.settingEditText1))
							.getText().toString();
					
					// if we just erased the number, allow the submit button to be pushed
					if ((editStr1 != null && editStr1.length() > 0)
							|| (mOldQuickCallNum != null && mOldQuickCallNum.length() > 0)) {
						Button button = (Button) findViewById(R.id.settingsSubmitButton);
						button.setEnabled(true);
					} else {
						// disable the save button
						Button button = (Button) findViewById(R.id.settingsSubmitButton);
						button.setEnabled(false);						
					}
				} catch (Exception e) {
					String exception = "Could not get text: " + e.getMessage();
					Log.e(LOG_TAG, exception);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		};
		
		// activate the callback
		EditText edit1 = (EditText) findViewById(R.id.settingEditText1);
		edit1.addTextChangedListener(editTextCallback);
	}
	
	private void loadSubmitButtonCallback() {
		Button button = (Button) findViewById(R.id.settingsSubmitButton);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// get the edit box strings
					String quickCallNum = ((EditText) findViewById(R.id.settingEditText1))
							.getText().toString();
					// An empty box over a saved number stores the empty string without validation.
					// A non-empty box must pass validatePhoneNumber first.
					if ((mOldQuickCallNum != null && mOldQuickCallNum.length() > 0)
							&& (quickCallNum != null && quickCallNum.length() <= 0)) {
						// Replacing a number with nothing: ok, go for it
						setQuickCall(quickCallNum);
					} else if (quickCallNum != null && quickCallNum
							.length() > 0) {
						// add number, validate and save
						if (validatePhoneNumber
								(quickCallNum) == false) {
							errorToast();
							// Returning here leaves Save enabled so the user can correct the
							// number and retry.
							return;
						}
						setQuickCall(quickCallNum);
					}

					// now, disable the save button
			    	Button button = (Button) findViewById(R.id.settingsSubmitButton);
			    	button.setEnabled(false);

			    	// let the user know what's happening
			    	successToast();
				} catch (Exception e) {
					String exception = "Could not submit info: " + e.getMessage();
					Log.e(LOG_TAG, exception);
				}   
			}
		});
	}
	
	/**
	 * Stores an empty string rather than removing the key. Updating mOldQuickCallNum keeps the
	 * watcher's "saved number" check in line with what was written.
	 */
	private void setQuickCall(String number) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(QUICK_CALL, number);
		mOldQuickCallNum = number;
		editor.commit();
	}
}
