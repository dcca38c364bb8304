/*
 * Collects a user's registration details, checks them on the device and posts them as JSON to a
 * user-registration web service, then stores the device id, email and phone number in the default
 * shared preferences. onCreate sets up two spinners, loads any stored device id, and attaches text
 * watchers, input filters and the submit handler. The submit handler copies the form into the
 * m-prefixed fields, which RegisterUserTask reads on its worker thread. The task's onPostExecute
 * then calls successToast or errorToast. mProgress and mTask hold the dialog and the request in
 * flight, and cancelRegistration clears both before a new request and when the activity is
 * destroyed.
 */
package upmc.tdc.ems.emsnavigator;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

import upmc.tdc.ems.util.DeviceUuid;
import upmc.tdc.ems.util.Helpers;

public class DashboardSettingsRd extends DashboardBase {

    /**
     * These are the result strings from RegisterUserTask. Success returns exactly SUCCESS, each
     * failure starts with FAILURE followed by a reason, and onPostExecute tells them apart with
     * startsWith(SUCCESS).
     */
    private static final String FAILURE = "Error";
    private static final String SUCCESS = "Success";
    public static final String UPMCSTAT_PREF = "UPMCSTAT_PREF";
    public static final String SENDER_KEY_DEFAULT = "S1"; // Extra key holding the calling activity
    /**
     * Extra read from the starting intent. successToast closes this screen only when it equals,
     * ignoring case, DashboardCamera.class.toString() or DashboardLocations.class.toString().
     * Those strings have the form "class " followed by the fully qualified name.
     */
    private String mReturnClass;

    private ProgressDialog mProgress;
    /**
     * Holds the registration in flight, or null. It is set by the submit handler and cleared in
     * onPostExecute. A cancelled task never reaches onPostExecute, so its reference stays here
     * until the next submit replaces it.
     */
    private AsyncTask <Void,?,?> mTask;

    private String mRegisterUserUrl;
    /**
     * Starts with the id loaded from preferences. Each submit replaces it with a value from
     * DeviceUuid before the task sends it as the device token.
     */
    private String mDeviceId;

    /**
     * Form values copied on the UI thread just before the task starts. doInBackground reads them
     * from its worker thread, so they must be assigned before execute is called.
     */
    private String mFname;
    private String mLname;
    private String mEmail;
    private String mState;
    private String mCompany;
    private String mJtitle;
    private String mNumber;

    private String mServerUsername;
    private String mServerPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboardsettingsrd);
        setTitleFromActivityLabel (R.id.title_text);

        // Get information from past activity
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mReturnClass = extras.getString(SENDER_KEY_DEFAULT);
        }

        findViewById(R.id.registerDevSubmitButton).setEnabled(false);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); // Hide keyboard initially

        // The URL and basic-auth credentials come from string resources and are read once, here.
        mRegisterUserUrl = getResources().getString(R.string.users_url);
        mServerUsername = getResources().getString(R.string.server_username);
        mServerPassword = getResources().getString(R.string.server_password);

        setupSpinners();
        loadRegisteredId();
        loadTextCallbacks();
        // The button was disabled above, and only the watcher installed by loadTextCallbacks turns
        // it on.
        loadSubmitButtonCallback();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the progress dialog and interrupts a running request, so that neither outlives
        // the activity.
        cancelRegistration();
    }

    private void cancelRegistration(){
        try {
            if (mProgress != null && mProgress.isShowing()) {
                mProgress.dismiss();
            }
            // Only a RUNNING task is cancelled. cancel(true) interrupts the worker thread, and
            // AsyncTask then skips onPostExecute.
            if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
                mTask.cancel(true);
            }
        }
        catch(Exception e){
            Timber.e("Could not cancel register user: " + e.getMessage());

        }

    }

    private void errorToast(String msg){
        Toast.makeText(getBaseContext(),msg,Toast.LENGTH_LONG).show();
    }

    /**
     * Called from onPostExecute on the UI thread after a success response. If the preference write
     * succeeds, the button is disabled and the screen closes for the two known callers; for any
     * other caller it stays open. If the write fails, an error toast follows the thank-you toast.
     */
    private void successToast(){
        Toast.makeText(getBaseContext(),"Thank you for registering your device with STAT MedEvac.",Toast.LENGTH_LONG).show();
        // Set value of email and deviceId. If successful then go back to old class if valid caller
        if(setRequiredFields(mDeviceId, mEmail, mNumber)) {
            findViewById(R.id.registerDevSubmitButton).setEnabled(false);
            // Go back to camera or locations if that's the class that called
            try {
                if (mReturnClass != null && (mReturnClass.equalsIgnoreCase(DashboardCamera.class.toString()) ||
                        mReturnClass.equalsIgnoreCase(DashboardLocations.class.toString()))) {
                    finish();
                    return;
                }
            }
            catch(Exception e){Timber.e("Error going back to old activity after success: " + e.getMessage());}
        }
        else{
            errorToast("Error storing deviceId and Email to preferences");
            Timber.e("Error storing deviceId and Email to preferences");
        }
    }

    private boolean validateEmail(String str) {
        if (str == null) {
            return true;
        }
        return str.matches("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

    }

    private boolean validatePhoneNumber(String str) {
        if (str == null) {
            return true;
        }
        // Uses the same ten-digit pattern as the quick-call screen, so "555-123-4567" passes and
        // "555-1234" fails.
        return str.matches("^\\(?(\\d{3})\\)?[- ]?(\\d{3})[- ]?(\\d{4})$");

    }

    /**
     * Binds the job-title and state spinners to string-array resources. Neither spinner is part of
     * the text watcher's check, so the button depends only on the six text fields.
     */
    private void setupSpinners(){
        //Job title spinner/dropdown box
        Spinner jobTitleSpinner = findViewById(R.id.registerDevEditText6);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> jobTitleAdapter = ArrayAdapter.createFromResource(this,
                R.array.job_title_array, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        jobTitleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        jobTitleSpinner.setAdapter(jobTitleAdapter);


        //State spinner/drop down box
        Spinner stateSpinner = findViewById(R.id.registerDevEditText5);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> stateAdapter = ArrayAdapter.createFromResource(this,
                R.array.states_array, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        stateSpinner.setAdapter(stateAdapter);
        stateSpinner.setSelection(37); // Default state selection

    }

    private void loadTextCallbacks() {


        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { /*NOP*/ }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { /*NOP*/ }

            @Override
            public void afterTextChanged(Editable e) {
                try {
                    // A single watcher instance is shared by all six fields, so every edit to any
                    // of them recomputes the button state from all six.
                    boolean isActive = true;
                    String firstName = ((EditText) findViewById(R.id.registerDevEditText1)).getText().toString();
                    String lastName = ((EditText) findViewById(R.id.registerDevEditText2)).getText().toString();
                    String email = ((EditText) findViewById(R.id.registerDevEditText3)).getText().toString();
                    String company = ((EditText) findViewById(R.id.registerDevEditText4)).getText().toString();
                    String number = ((EditText) findViewById(R.id.registerDevEditText7)).getText().toString();
                    String emailConfirm = ((EditText) findViewById(R.id.registerDevEditText8)).getText().toString();


                    // A field counts as filled only if it contains at least one word character (a
                    // letter, digit or underscore). For example, "  " and "--" keep the button
                    // disabled, while " a " enables it. Formats are checked only on submit.
                    if ((Helpers.isNullOrEmpty(firstName) || !firstName.matches(".*\\w.*")) ||
                            (Helpers.isNullOrEmpty(lastName) || !lastName.matches(".*\\w.*")) ||
                            (Helpers.isNullOrEmpty(email) || !email.matches(".*\\w.*")) ||
                            (Helpers.isNullOrEmpty(company) || !company.matches(".*\\w.*")) ||
                            (Helpers.isNullOrEmpty(number) || !number.matches(".*\\w.*")) ||
                            (Helpers.isNullOrEmpty(emailConfirm) || !emailConfirm.matches(".*\\w.*")))

                    {
                        isActive = false;
                    }

                    findViewById(R.id.registerDevSubmitButton).setEnabled(isActive); // Enable button if all fields are not empty
                } catch (Exception ex) {
                    // Any failure while reading the fields disables the button rather than leaving
                    // it in its last state.
                    findViewById(R.id.registerDevSubmitButton).setEnabled(false);
                    Timber.e("Could not get text: " + ex.getMessage());

                }
            }
        };

        EditText fName = findViewById(R.id.registerDevEditText1);
        EditText lName = findViewById(R.id.registerDevEditText2);
        EditText email = findViewById(R.id.registerDevEditText3);
        EditText company = findViewById(R.id.registerDevEditText4);
        EditText number = findViewById(R.id.registerDevEditText7);
        EditText emailConfirm = findViewById(R.id.registerDevEditText8);

        fName.addTextChangedListener(textWatcher);
        lName.addTextChangedListener(textWatcher);
        email.addTextChangedListener(textWatcher);
        company.addTextChangedListener(textWatcher);
        number.addTextChangedListener(textWatcher);
        emailConfirm.addTextChangedListener(textWatcher);
        // Only letters and spaces are allowed in the name fields
        InputFilter filter = new InputFilter() {

            @Override
            public CharSequence filter(
                    CharSequence source,
                    int start,
                    int end,
                    Spanned dest,
                    int dstart,
                    int dend) {

                // Rejects the whole inserted range by returning an empty replacement if any
                // character is neither a letter nor a space character. Returning null keeps the
                // input as typed. Pasting "Ann 2" inserts nothing, while "Ann Lee" is kept.
                for (int i = start; i < end; i++) {

                    if (!Character.isLetter(source.charAt(i)) && !Character.isSpaceChar(source.charAt(i))) {
                        return "";
                    }

                }

                return null;
            }

        };

        // setFilters replaces any filters already set on these two fields.
        fName.setFilters(new InputFilter[]{filter });
        lName.setFilters(new InputFilter[]{filter });

        // Check if email match
        emailConfirm.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Warns only when the confirmation field loses focus and blocks nothing, which is
                // why the submit handler repeats the comparison.
                if(!hasFocus) {

                    String email1 = ((EditText)findViewById(R.id.registerDevEditText3)).getText().toString();
                    String email2 = ((EditText)findViewById(R.id.registerDevEditText8)).getText().toString();
                    // Check if emails match
                    if(!email1.equals(email2)){
                        errorToast("Error: email addresses must match");
                        return;
                    }
                }
            }
        });

    }

    private void loadSubmitButtonCallback() {
        Button button = findViewById(R.id.registerDevSubmitButton);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try{

                    String email1 = ((EditText)findViewById(R.id.registerDevEditText3)).getText().toString();
                    String strNum = ((EditText)findViewById(R.id.registerDevEditText7)).getText().toString();
                    String email2 = ((EditText)findViewById(R.id.registerDevEditText8)).getText().toString();
                    // Check if emails match
                    if(!email1.equals(email2)){
                        errorToast("Error: email addresses must match");
                        return;
                    }

                    boolean verifyEmail = validateEmail(email1);
                    if(!verifyEmail){
                        errorToast("Invalid format: bad email address");
                        return;
                    }

                    verifyEmail = validateEmail(email2);
                    if(!verifyEmail){
                        errorToast("Invalid format: bad email address for verification");
                        return;
                    }

                    boolean verifyNum = validatePhoneNumber(strNum);
                    if(!verifyNum){
                        errorToast("Invalid format: bad phone number");
                        return;
                    }

                    // Form values are copied only after every check has passed, so a rejected
                    // submit leaves the previous request's values in place.
                    mLname = ((EditText)findViewById(R.id.registerDevEditText2)).getText().toString();
                    mFname = ((EditText)findViewById(R.id.registerDevEditText1)).getText().toString();
                    mEmail = email1;
                    mState = (String) ((Spinner)findViewById(R.id.registerDevEditText5)).getSelectedItem();
                    mCompany = ((EditText)findViewById(R.id.registerDevEditText4)).getText().toString();
                    mJtitle = (String) ((Spinner)findViewById(R.id.registerDevEditText6)).getSelectedItem();
                    mNumber = strNum;
                    // Replaces the id loaded by loadRegisteredId. This value is sent as the device
                    // token and stored on success.
                    mDeviceId = new DeviceUuid(view.getContext()).getUUID().toString();
                    // Keep only the last three characters of the state entry
                    mState = mState.substring(mState.length()-3);
                    
                    // If everything seems to be verified then proceed with checking with webservice
                    cancelRegistration(); // Cancel past request if any

                    // Register user
                    mTask = new RegisterUserTask();
                    // execute returns at once. onPreExecute shows the dialog, doInBackground
                    // posts, and onPostExecute reports the result on the UI thread.
                    mTask.execute((Void)null);

                }
                catch(Exception e){
                    Timber.e("Could not submit info: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Sends one registration POST off the UI thread and returns a result string for onPostExecute.
     * It reads the activity's m-prefixed fields and writes mProgress and mTask.
     */
    private class RegisterUserTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            String resultMsg;
            try {
                OkHttpClient client = new OkHttpClient();

                // Credentials.basic encodes the pair as an HTTP Basic Authorization header value.
                String credentials = Credentials.basic(mServerUsername, mServerPassword);

                // Add params (Create JSONObject)
                JSONArray deviceArray = new JSONArray();
                // Builds {"user": {email, last_name, first_name, state, company, job_title,
                // devices_attributes: [{token, mobile}]}}, with the device entry placed in a
                // one-element array.
                JSONObject deviceObject = new JSONObject();
                deviceObject.put("token", mDeviceId);
                deviceObject.put("mobile", mNumber);
                deviceArray.put(deviceObject);

                JSONObject userObject = new JSONObject();
                userObject.put("email", mEmail);
                userObject.put("last_name", mLname);
                userObject.put("first_name", mFname);
                userObject.put("state", mState);
                userObject.put("company", mCompany);
                userObject.put("job_title", mJtitle);
                userObject.put("devices_attributes", deviceArray);

                // Add userObject to userInfo
                JSONObject userInfo = new JSONObject();
                userInfo.put("user", userObject);
                RequestBody body = RequestBody.create(userInfo.toString(), MediaType.parse("application/json; charset=utf-8"));

                Request request = new Request.Builder()
                        .addHeader ("Accept", "application/json")
                        .addHeader ("Authorization", credentials)
                        .url(mRegisterUserUrl)
                        .post(body)
                        .build();

                // Blocks this worker thread until the server answers or the call throws. A thrown
                // exception falls through to the catch below.
                Response response = client.newCall(request).execute();

                int httpStatus = response.code();
                // Only the status code is used, so the response is closed before branching and its
                // body is never read.
                response.close();
                // 409 counts as success alongside 200 and 201, so in that case the device details
                // are stored locally too.
                if (httpStatus == 200 || httpStatus == 201 || httpStatus == 409) {
                    resultMsg = SUCCESS;
                }
                else if (httpStatus == 422) {
                    // Unprocessable entry - 422
                    resultMsg = FAILURE + ": Incorrect registration fields.";
                    Timber.e("Error: Incorrect registration fields. HTTP Code " + response.code());
                }
                else {
                    resultMsg = FAILURE + ": Could not submit information to STAT MedEvac.";
                    Timber.e("Error: Could not submit information to STAT MedEvac. HTTP Code " + response.code());
                }
            }
            catch (Exception e) {
                Timber.e("Error submitting user info to webservice: " + e.getMessage());
                // Network, JSON or URL errors all produce this same generic failure message.
                resultMsg = FAILURE + ": Could not submit user info.";
            }
            return resultMsg;
        }

        @Override
        protected void onPreExecute() {
            // Shows an indeterminate dialog, which is dismissed in onPostExecute or by
            // cancelRegistration.
            mProgress = ProgressDialog.show(DashboardSettingsRd.this, "", "Please wait...", true);
        }

        @Override
        protected void onPostExecute(final String resultMsg) {
            if (mProgress != null && mProgress.isShowing())
                mProgress.dismiss();

            // A result starting with SUCCESS means the server answered 200, 201 or 409.
            if (!resultMsg.startsWith(SUCCESS)) {
                errorToast(resultMsg);
            }
            else {
                successToast();
            }
            // Cleared so that the next cancelRegistration finds no task.
            mTask = null;
        }
    }

    private void loadRegisteredId(){

            try {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(DashboardSettingsRd.this);

                // Returns null when no id has been stored. The key comes from a string resource
                // that setRequiredFields also writes.
                mDeviceId = pref.getString(getResources().getString(R.string.device_regestered_id), null);

            }
            catch(Exception e){
                Timber.e("Error while retrieving regisered id: " + e.getMessage());

            }
    }

    /**
     * Stores the id, email and number with commit(), which writes synchronously and returns
     * whether the write succeeded, so successToast can report a failed write. Any exception also
     * yields false.
     */
    private boolean setRequiredFields(String deviceId, String email, String number){
        boolean result = false;
        try{

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(DashboardSettingsRd.this);
            SharedPreferences.Editor edit =  pref.edit();
            edit.putString(getResources().getString(R.string.device_regestered_id), deviceId);
            // mDeviceId is updated before the result of the write is known.
            mDeviceId = deviceId;
            edit.putString(getResources().getString(R.string.device_regestered_email), email);
            edit.putString(getResources().getString(R.string.device_regestered_number), number);

            result = edit.commit();

        }
        catch(Exception e){
            Timber.e("Error while setting required fields: " + e.getMessage());
        }

        return result;
    }

}
