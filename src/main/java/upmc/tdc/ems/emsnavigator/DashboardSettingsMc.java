package upmc.tdc.ems.emsnavigator;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import timber.log.Timber;

import upmc.tdc.ems.util.Helpers;

/**
 * Edits the saved Medical Command phone number, which is kept in the default shared preferences
 * under MEDICAL_COMMAND.
 */
public class DashboardSettingsMc extends DashboardBase {

    public final static String MEDICAL_COMMAND = "MEDICAL_COMMAND";
    public final static String UPMCSTAT_PREF = "UPMCSTAT_PREF";

    private String mOldMedCommandNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboardsettingsmc);

        this.setTitleFromActivityLabel (R.id.title_text);

        Button button = findViewById(R.id.settingsSubmitButton);
        // Submit stays disabled until the text watcher sees input or a saved number.
        button.setEnabled(false);

        // keeps the soft keyboard hidden when the screen opens
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The number is loaded before the watcher is attached, so filling in the saved number does
        // not enable Submit. The button waits for the first edit.
        loadMedicalCommand();
        loadTextCallbacks();
        loadSubmitButtonCallback();
    }

    /**
     * Prints any errors when incorrect phone number is entered
     */
    private void errorToast() {
        Toast.makeText(getBaseContext(), "Incorrect phone number format", Toast.LENGTH_LONG).show();
    }

    /**
     * Notifies the user when a phone number has been saved
     */
    private void successToast() {
        Toast.makeText(getBaseContext(), "Medical Command number saved", Toast.LENGTH_LONG).show();
    }

    /**
     * Validates the phone number format.
     */
    private boolean validatePhoneNumber(String phoneNumber) {

        if(phoneNumber == null) {
            return false;
        }

        // Accepts exactly ten digits grouped 3-3-4, with optional parentheses around the first
        // group and an optional space or dash between groups. "(412) 555-1234", "412-555-1234" and
        // "4125551234" pass; "+1 412 555 1234" fails.
        return phoneNumber.matches("^\\(?(\\d{3})\\)?[- ]?(\\d{3})[- ]?(\\d{4})$");
    }

    /**
     * Loads the saved Medical Command contact number
     */
    private void loadMedicalCommand() {

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String medCommandNum = prefs.getString(MEDICAL_COMMAND, null);

            mOldMedCommandNum = null;
            if (medCommandNum != null) {
                mOldMedCommandNum = medCommandNum;

                EditText medCommandNumText = findViewById(R.id.settingEditText1);
                medCommandNumText.setText(mOldMedCommandNum);
            }
        } catch (Exception e) {
            Timber.e("Could not load medical command number: " + e.getMessage() );
        }
    }

    /**
     * Enables the "Submit" button when text has been typed or a number is already saved
     */
    private void loadTextCallbacks() {

        TextWatcher textWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {

                try {
                    EditText medCommandNumText = findViewById(R.id.settingEditText1);
                    String medCommandNum = medCommandNumText.getText().toString();

                    // Submit is turned off only when both the field and the saved number are
                    // empty.
                    if (Helpers.isNullOrEmpty(medCommandNum) && Helpers.isNullOrEmpty(mOldMedCommandNum)) {
                        findViewById(R.id.settingsSubmitButton).setEnabled(false);

                        return;
                    }

                    findViewById(R.id.settingsSubmitButton).setEnabled(true);
                } catch (Exception e) {
                    Timber.e("Could not get text: " + e.getMessage());
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

        };

        EditText setting1 = findViewById(R.id.settingEditText1);
        setting1.addTextChangedListener(textWatcher);
    }

    /**
     * Generates various toast notifications depending on if the entered phone number
     * passes the validation
     */
    private void loadSubmitButtonCallback() {

        Button button = findViewById(R.id.settingsSubmitButton);
        button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                try {
                    EditText medCommandNumText = findViewById(R.id.settingEditText1);
                    String medCommandNum = medCommandNumText.getText().toString();

                    //do nothing the user has not entered a new med command nor changed the old one
                    // An empty field saves nothing, so no success is shown.
                    if (Helpers.isNullOrEmpty(medCommandNum)) {
                        return;
                    }

                    // A new number and a replacement are validated alike.
                    if (!validatePhoneNumber(medCommandNum)) {
                        errorToast();

                        return;
                    }

                    setMedicalCommand(medCommandNum);

                    Button button = findViewById(R.id.settingsSubmitButton);
                    // Submit is disabled again after a submit, until the next edit.
                    button.setEnabled(false);

                    successToast();
                } catch (Exception e) {
                    Timber.e("Could not submit info: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Sets a Medical Command phone number.
     */
    private void setMedicalCommand(String medCommandNum) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(MEDICAL_COMMAND, medCommandNum);
        // Updating the cached number here keeps Submit enabled for an emptied field. apply()
        // updates the in-memory preferences at once and writes to disk in the background.
        mOldMedCommandNum = medCommandNum;
        editor.apply();
    }
}
