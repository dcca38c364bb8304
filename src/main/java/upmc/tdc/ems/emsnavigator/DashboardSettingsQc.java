/*
 * Lets the user view and change a single quick-call phone number kept in the default shared
 * preferences. onCreate disables the submit button, fills the field with any saved number, and
 * then attaches a text watcher that enables the button and a click handler that validates and
 * saves the entry. The saved number is mirrored in mOldQuickCallNum, which the watcher reads to
 * decide whether the button may be enabled.
 */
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

public class DashboardSettingsQc extends DashboardBase {

    public static final String UPMCSTAT_PREF = "UPMCSTAT_PREF";
    /**
     * Preference key under which the quick-call number is read and written in the default shared
     * preferences.
     */
    public static final String QUICK_CALL = "QUICK_CALL";

    /**
     * Holds the last number read from or written to preferences, and is null until one has been
     * saved. While it is set, the watcher keeps the button enabled even when the field is cleared.
     */
    private String mOldQuickCallNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboardsettingsqc);
        setTitleFromActivityLabel (R.id.title_text);

        View submit = findViewById(R.id.settingsSubmitButton);
        submit.setEnabled(false);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); // Hide keyboard initially

        // Runs before the watcher is attached, so filling the field with the saved number does not
        // enable the button. Swapping these calls would enable it on every open.
        loadQuickCall();
        loadTextCallbacks();
        loadSubmitButtonCallback();
    }

    private void errorToast(){
        Toast.makeText(getBaseContext(),"Incorrect phone number format",Toast.LENGTH_LONG).show();
    }

    private void successToast(){
        Toast.makeText(getBaseContext(),"Quick Call number saved",Toast.LENGTH_LONG).show();
    }

    private boolean validatePhoneNumber(String str) {
        if (str == null) {
            return false;
        }
        // Matches ten digits in groups of 3, 3 and 4, with optional parentheses around the first
        // group and an optional dash or space after each of the first two. For example, "(555)
        // 123-4567" and "5551234567" pass, while "555.123.4567" and "555-1234" fail.
        return str.matches("^\\(?(\\d{3})\\)?[- ]?(\\d{3})[- ]?(\\d{4})$");

    }

    private void loadQuickCall(){
        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(DashboardSettingsQc.this);
            // Returns null when no number has been stored, and the field is then left as the
            // layout defines it.
            mOldQuickCallNum = pref.getString(QUICK_CALL, null);
            if(mOldQuickCallNum != null) {
                EditText text = findViewById(R.id.settingEditText1);
                text.setText(mOldQuickCallNum);
            }
        }
        catch(Exception e){
            Timber.e("Could not load quick call number: " + e.getMessage());
        }
    }

    private void loadTextCallbacks(){
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { /*NOP*/ }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { /*NOP*/ }

            @Override
            public void afterTextChanged(Editable e) {
                try {
                    String text1 = ((EditText) findViewById(R.id.settingEditText1)).getText().toString();

                    // Enables the button when the field has text or a number was saved before.
                    // With a saved number and an empty field the button stays enabled, and the
                    // click handler then returns without doing anything.
                    if (!Helpers.isNullOrEmpty(text1) || !Helpers.isNullOrEmpty(mOldQuickCallNum)) {
                        findViewById (R.id.settingsSubmitButton).setEnabled(true);
                    }
                    else {
                        findViewById (R.id.settingsSubmitButton).setEnabled(false);
                    }
                }
                catch(Exception ex){
                    Timber.e("Could not get text: " + ex.getMessage());
                }
            }
        };

        ((EditText)findViewById(R.id.settingEditText1)).addTextChangedListener(textWatcher);

    }

    private void loadSubmitButtonCallback() {
        Button button = findViewById(R.id.settingsSubmitButton);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try{

                    String strNum = ((EditText) findViewById(R.id.settingEditText1)).getText().toString();

                    // An empty field returns silently, with no toast and no change to the button.
                    if(Helpers.isNullOrEmpty(strNum)){ // Do nothing
                        return;
                    }
                    // A first-time number and a replacement both go through validatePhoneNumber.
                    if(!validatePhoneNumber(strNum)){
                        errorToast();
                        return;
                    }
                    // Updates both the preference and mOldQuickCallNum before the button is
                    // disabled, so later edits re-enable the button through the watcher.
                    setQuickCall(strNum);

                    // Only a saved number reaches this. An empty field or a failed validation
                    // returned early and left the button enabled.
                    findViewById (R.id.settingsSubmitButton).setEnabled(false);
                    successToast();
                }
                catch(Exception e){
                    Timber.e("Could not submit info: " + e.getMessage());
                }
            }
        });
    }

    /**
     * The cached old number is updated together with the preference, which the text watcher reads;
     * apply() writes asynchronously and reports no result.
     */
    private void setQuickCall(String strNum){

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(
                DashboardSettingsQc.this);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(QUICK_CALL, strNum);
        mOldQuickCallNum = strNum;
        edit.apply();
    }


}
