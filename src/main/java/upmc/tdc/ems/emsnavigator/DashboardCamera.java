/*
 * Runs a camera screen that photographs an EKG, shrinks the JPEG and uploads it with the device's
 * stored registration values and a chosen destination hospital. The screen moves through UI
 * states: register-device when no registration is stored, take-picture, and send-picture after a
 * capture. Each state method toggles the same views that setup looks up. A tap on the preview or
 * on the shutter goes through CameraOnClickListener and autofocus to PictureCallbackChild, which
 * keeps the bytes in the static mSavedImage and shows a scaled preview. The send button asks for
 * confirmation and runs SendImageTask, whose HTTP status mapStatus turns into a message; a
 * successful send restarts the screen through retakePictureSetup, and the Globals application
 * object keeps the hospital across that restart.
 */
package upmc.tdc.ems.emsnavigator;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.matomo.sdk.Tracker;
import org.matomo.sdk.extra.TrackHelper;

import timber.log.Timber;

import upmc.tdc.ems.util.CameraHospitalLoader;
import upmc.tdc.ems.util.Helpers;

public class DashboardCamera extends DashboardBase {

    /**
     * Status prefixes. onPostExecute tests results with startsWith(SUCCESS), so every failure
     * message built by mapStatus and doInBackground begins with FAILURE.
     */
    private static final String FAILURE = "Error";
    private static final String SUCCESS = "Success";

    private static final String SEND_IMAGE = "Send";
    private static final String REGISTER_DEVICE = "Register Device";
    private static final String DIALOG_TITLE = "Send Image";

    private static final String DEFAULT_IMAGE_WARNING = "EKG images are not saved on your device";
    private static final String DEFAULT_RETRY_MESSAGE = "Please try again.";

    private static final String REGISTER_EKG_TEXT =
            "You need to\nregister your device\nto start taking\nEKG Images";
    /**
     * Also serves as the marker for "no hospital chosen". setTakePictureState and the autofocus
     * callback compare mSelectedHospital to it case-insensitively to keep the shutter disabled,
     * and onBackPressed writes it back to clear the choice.
     */
    private static final String DEFAULT_HOSPITAL_TEXT =
            "Select Patient Destination Hospital";
    private static final String NORMAL_EKG_TEXT =
            "Fit the EKG to the frame";

    private CameraFocusAreaView mFocusArea;
    private FrameLayout mCameraHolder;
    private ImageButton mPictureButton;
    private ImageView mPreviewImage;
    private Button mRetakeButton;
    private Button mSendButton;
    private TextView mEkgTextview;
    private TextView mHospitalTextView;
    private LinearLayout mTopButtonsLayout;
    private LinearLayout mBottomButtonsLayout;

    /**
     * Static, so the captured bytes outlive a single activity instance. onPictureTaken replaces
     * them and retakePictureSetup is the only place that clears them, while SendImageTask reads
     * them on its worker thread.
     */
    private static byte[] mSavedImage;
    /**
     * Upper bound for the recompression loop in onPictureTaken. It is compared against the byte
     * length divided by 1024 with integer division.
     */
    private static final int MAX_FILE_SIZE_KB = 500;

    private Camera mCamera;
    private CameraSurface mCameraSurface;
    private CameraOnClickListener mOnButtonClick;
    private AutoFocusCallbackChild mAutoFocusCallback;
    private PictureCallbackChild mPictureCallback;

    /**
     * Guards setup so the camera is opened once per resume cycle. onPause clears it after
     * releasing the camera.
     */
    private boolean mInitialized;
    private String mSendimagesUrl;
    private String mServerUsername;
    private String mServerPassword;

    private Intent mRegisterDeviceIntent;
    ArrayList<Map<String, String>> mHospitals;
    private Intent mItemChooserIntent;
    private static final int PICK_REQUEST_CODE = 1;

    private String mSelectedHospital;
    private boolean mAutoFocusSupported;
    /**
     * Set by the click listener just before autoFocus, so AutoFocusCallbackChild knows whether to
     * take a picture or only re-enable the shutter.
     */
    private boolean mTakePictureAfterFocus;

    private ProgressDialog mProgress;
    private AsyncTask<Void, ?, ?> mTask;
    private boolean mDeviceRegistered;
    private String mEmail;
    private String mNumber;
    private String mDeviceId;
    /**
     * Set by retakePictureSetup so that the onBackPressed it calls keeps the hospital selection.
     * onBackPressed resets it afterwards.
     */
    private boolean retakeFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.dashboardcamera);
            RelativeLayout ll = findViewById(R.id.cameraRelativeLayout);
            mFocusArea = new CameraFocusAreaView(this);
            // Inserts the focus overlay two positions below the end of the child list, so the last
            // two children are drawn above it.
            ll.addView(mFocusArea, ll.getChildCount() - 2);

            // The upload endpoint and credentials come from string resources and are used only by
            // SendImageTask.
            mSendimagesUrl = getResources().getString(R.string.images_url);
            mServerUsername = getResources().getString(R.string.server_username);
            mServerPassword = getResources().getString(R.string.server_password);

            mOnButtonClick = new CameraOnClickListener();
            mAutoFocusCallback = new AutoFocusCallbackChild();
            mPictureCallback = new PictureCallbackChild();
            mItemChooserIntent = new Intent(this, ItemChooserActivity.class);

            Globals appState = (Globals) getApplication();
            // Read before setup so the state methods see a hospital picked earlier, including one
            // carried across a retake restart.
            mSelectedHospital = appState.getSelectedHospital();

            // onResume calls setup again right after this, but the mInitialized guard makes that
            // second call return at once.
            setup();
        } catch (Exception ex) {
            Timber.e("Error initializing class: " + ex.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After onPause has released the camera and cleared mInitialized, this call reopens the
        // camera and rebuilds the preview.
        setup();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        setup();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing here frees the camera while the screen is paused. Clearing the flag lets the
        // next setup open it again.
        releaseCamera();
        mInitialized = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the progress dialog and cancels an upload that is still running. With
        // cancel(true), AsyncTask calls onCancelled instead of onPostExecute.
        cancelSendImage();
    }

    @Override
    public void onBackPressed(){
        // A normal back press clears the chosen hospital in both the field and Globals. During a
        // retake the choice is kept for the relaunched screen.
        if(!retakeFlag) {
            mSelectedHospital = DEFAULT_HOSPITAL_TEXT;
            ((Globals) getApplication()).setSelectedHospital(mSelectedHospital);
        }
        retakeFlag = false;
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the chooser started by showHospitalChooser are handled. A cancelled
        // chooser leaves the old selection in place.
        if(requestCode == PICK_REQUEST_CODE && resultCode == RESULT_OK) {
            if(data != null) {
                ArrayList<String> list = data.getStringArrayListExtra("results");
                Bundle bundle = data.getExtras();
                String type = bundle.getString("Type");

                if(list != null && !list.isEmpty() && type != null) {
                    if(type.equals("Select Destination")) {
                        // Takes the first item that is neither null nor empty; for example, the
                        // list ["", "A"] selects "A". Choosing a hospital enables the shutter and
                        // shows the framing hint.
                        for (String item : list) {
                            if (item != null && item.length() != 0) {
                                mSelectedHospital = item;
                                Globals appState = (Globals) getApplication();
                                appState.setSelectedHospital(mSelectedHospital);
                                mPictureButton.setEnabled(true);
                                mEkgTextview.setVisibility(View.VISIBLE);
                                mHospitalTextView.setText(mSelectedHospital);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    private void cancelSendImage(){
        try{
            if(mProgress != null && mProgress.isShowing()) {
                mProgress.dismiss();
            }

            // Only a RUNNING task is cancelled; a pending or finished one is left as it is.
            if(mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
                mTask.cancel(true);
            }
        }
        catch(Exception ex){
            Timber.e("Could not cancel send image task: " + ex.getMessage());
        }
    }

    private void releaseCamera(){
        if (mCamera == null){
            return;
        }
        try {
            // The preview is stopped and the callback detached before release. The fields are
            // nulled so later calls return early at the null check.
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
            mCameraSurface.clear();
            mCameraSurface = null;
        }
        catch(Exception ex){
            Timber.e("Error releasing camera: %s", ex.getMessage());
        }
    }

    private void setup(){
        // Repeated calls from onCreate, onResume and onRestart return here until onPause clears
        // the flag.
        if(mInitialized) {
            return;
        }
        mInitialized = true;

        boolean camera = checkCameraHardware(DashboardCamera.this);
        if(!camera){
            Toast.makeText(this, "This function can only be used on a device with a Camera.", Toast.LENGTH_LONG).show();
            // Missing hardware or a failed open ends the activity after a toast. The rest of setup
            // therefore only runs with a live camera.
            finish();
            return;
        }

        mCamera = getCameraInstance();
        if(mCamera == null) {
            Toast.makeText(this ,
                    "Go to phone settings and make sure this app is allowed permissions to the camera", Toast.LENGTH_LONG).show();
            finish();
            return;
        }


        Camera.Parameters params = mCamera.getParameters();
        try {
            List<String> focusModes = params.getSupportedFocusModes();
            // Autofocus is set only when supported. mAutoFocusSupported then decides whether taps
            // and the shutter go through autoFocus or straight to takePicture.
            mAutoFocusSupported = focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
            if(mAutoFocusSupported) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                mCamera.setParameters(params);
            }

            // If this step throws, for example because a device without flash returns no
            // flash-mode list, the error is logged and setup continues with the parameters applied
            // so far.
            List<String> flashModes = params.getSupportedFlashModes();
            boolean flashMode = flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO);
            if(flashMode){
                params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                mCamera.setParameters(params);
            }
        }
        catch(Exception ex){
            Timber.e("Error setting camera parameters for flash and focus: %s", ex.getMessage());
        }

        mCameraSurface = new CameraSurface(this, mCamera);
        mCameraHolder = findViewById(R.id.camera_preview_framelayout);
        // Removes any earlier preview surface before adding the new one, so only one surface is
        // attached to the holder.
        mCameraHolder.removeAllViews();
        mCameraHolder.addView(mCameraSurface);
        mCameraHolder.setOnClickListener(mOnButtonClick);

        mRetakeButton = findViewById(R.id.camera_retakepicture_button);
        mRetakeButton.setOnClickListener(mOnButtonClick);

        mPictureButton = findViewById(R.id.camera_takepicture_button);
        mPictureButton.setOnClickListener(mOnButtonClick);

        mSendButton = findViewById(R.id.camera_send_picture_button);
        mSendButton.setOnClickListener(mOnButtonClick);

        mEkgTextview = findViewById(R.id.cameraEkgTextView);
        mEkgTextview.setEnabled(false);

        mPreviewImage = findViewById(R.id.cameraPreviewImageView);

        Globals appState = (Globals) getApplication();
        mHospitalTextView = findViewById(R.id.cameraHospitalTextView);
        mHospitalTextView.setText(appState.getSelectedHospital());
        mHospitalTextView.setOnClickListener(mOnButtonClick);

        mTopButtonsLayout = findViewById(R.id.cameraToplinearLayout);
        mBottomButtonsLayout = findViewById(R.id.cameraBottomlinearLayout);

        // Registration is reloaded each time setup runs. Returning from the settings screen after
        // registering therefore switches to the take-picture state.
        mDeviceRegistered = deviceRegistered();
        if(!mDeviceRegistered) {
            mRegisterDeviceIntent = new Intent(this, DashboardSettingsRd.class);
            setRegisterDeviceState();
        }
        else {
            setTakePictureState();
        }

        // Must run after the state methods, because it replaces the listener set on mSendButton
        // above with the register-or-send handler.
        loadSubmitButtonCallback();
    }

    /**
     * A camera on any side counts. A failing package-manager query returns false.
     */
    public static boolean checkCameraHardware(Context context) {
        boolean camera = false;
        try{
            camera =
                context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        }
        catch(Exception ex){
            Timber.e("Error checking camera hardware: %s", ex.getMessage());
        }
        return camera;
    }

    public static Camera getCameraInstance(){
        Camera c = null;
        try {
            // Camera.open with no argument opens the first back-facing camera and returns null
            // when there is none. An exception also yields null, which setup reports as a
            // permission problem.
            c = Camera.open();
        }
        catch (Exception ex){
            Timber.e("Error getting camera: %s", ex.getMessage());
        }
        return c;
    }

    private boolean deviceRegistered(){
        boolean registered = false;
        try{
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            String deviceID = sharedPref.getString(
                    getResources().getString(R.string.device_regestered_id), null);
            String email = sharedPref.getString(
                    getResources().getString(R.string.device_regestered_email), null);
            String number = sharedPref.getString(
                    getResources().getString(R.string.device_regestered_number), null);

            // The three values are cached for the upload form only when the helper accepts them.
            // Otherwise the fields keep their old values and false is returned.
            if(Helpers.areValidPreferences(deviceID, email, number)) {
                mEmail = email;
                mDeviceId = deviceID;
                mNumber = number;
                registered = true;
            }
        }
        catch(Exception ex){
            Timber.e("Error while retrieving registered id: " + ex.getMessage());
        }
        return registered;
    }

    /**
     * Hides the shutter and the hospital label and relabels the send button, which the submit
     * handler then uses to open the registration screen.
     */
    private void setRegisterDeviceState(){
        mTopButtonsLayout.setVisibility(View.VISIBLE);
        mTopButtonsLayout.setGravity(Gravity.CENTER);
        mBottomButtonsLayout.setVisibility(View.GONE);

        mFocusArea.setVisibility(View.VISIBLE);
        mCameraHolder.setVisibility(View.VISIBLE);

        mRetakeButton.setVisibility(View.GONE);
        mPictureButton.setVisibility(View.GONE);
        mEkgTextview.setVisibility(View.VISIBLE);
        mPreviewImage.setVisibility(View.GONE);

        mSendButton.setVisibility(View.VISIBLE);

        mHospitalTextView.setVisibility(View.GONE);
        mHospitalTextView.setClickable(true);
        mHospitalTextView.setText(mSelectedHospital);
        mSendButton.setText(REGISTER_DEVICE);
        mEkgTextview.setText(REGISTER_EKG_TEXT);
    }

    private void setTakePictureState(){
        mBottomButtonsLayout.setVisibility(View.VISIBLE);
        mBottomButtonsLayout.setGravity(Gravity.CENTER);
        mTopButtonsLayout.setVisibility(View.GONE);

        mFocusArea.setVisibility(View.VISIBLE);
        mCameraHolder.setVisibility(View.VISIBLE);
        mRetakeButton.setVisibility(View.GONE);
        mPreviewImage.setVisibility(View.GONE);

        mSendButton.setVisibility(View.GONE);
        mSendButton.setText(SEND_IMAGE);

        mPictureButton.setVisibility(View.VISIBLE);
        // The shutter stays disabled until a real hospital is chosen; both null and the default
        // prompt count as not chosen.
        if(mSelectedHospital == null || mSelectedHospital.equalsIgnoreCase(DEFAULT_HOSPITAL_TEXT)) {
            mPictureButton.setEnabled(false);
            mEkgTextview.setVisibility(View.INVISIBLE);
        }
        else{
            mPictureButton.setEnabled(true);
            mEkgTextview.setVisibility(View.VISIBLE);
        }

        mHospitalTextView.setVisibility(View.VISIBLE);
        mHospitalTextView.setClickable(true);
        mEkgTextview.setText(NORMAL_EKG_TEXT);
    }

    /**
     * Shown after a capture: retake and send are visible and the shutter is hidden. The hospital
     * label stops taking taps, so the destination cannot change while an image is pending.
     */
    private void setSendPictureState(){
        mBottomButtonsLayout.setVisibility(View.VISIBLE);
        mTopButtonsLayout.setVisibility(View.VISIBLE);
        mTopButtonsLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        mBottomButtonsLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        mSendButton.setVisibility(View.VISIBLE);
        mSendButton.setText(SEND_IMAGE);

        mRetakeButton.setVisibility(View.VISIBLE);
        mPictureButton.setVisibility(View.GONE);
        mEkgTextview.setVisibility(View.INVISIBLE);

        mHospitalTextView.setVisibility(View.VISIBLE);
        mHospitalTextView.setClickable(false);
    }

    /**
     * Swaps the live preview for the still image. This is only reached when displayImage succeeds.
     */
    private void setViewPreviewState(){
        mPreviewImage.setVisibility(View.VISIBLE);
        mCameraHolder.setVisibility(View.GONE);

        mFocusArea.setVisibility(View.GONE);
    }

    private void loadSubmitButtonCallback(){
        mSendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Handle device registeration
                    if (!mDeviceRegistered) {
                        // Marks this screen as the caller. The tracking event is sent, the
                        // registration screen opens, and the handler returns without sending
                        // anything.
                        mRegisterDeviceIntent.putExtra("S1", DashboardCamera.class.toString());
                        Tracker tracker = DashboardCamera.this.getTracker();
                        TrackHelper.track()
                                .event("EMS Imaging", "Click")
                                .name(REGISTER_DEVICE)
                                .with(tracker);
                        startActivity(mRegisterDeviceIntent);
                        return;
                    }

                    // Validate image
                    if(mSavedImage == null) {
                        Toast.makeText(DashboardCamera.this,
                                "Please take a picture of a EKG first.", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The upload starts only from the dialog's Ok button. The dialog cannot be
                    // cancelled, so one of its two buttons must be pressed.
                    AlertDialog.Builder confirmationDialog = new AlertDialog.Builder(DashboardCamera.this);
                    confirmationDialog.setTitle(DIALOG_TITLE);
                    confirmationDialog.setMessage("Are you sure you want to send this image to Northside Dispatch Hub?")
                            .setCancelable(false)
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    sendImage();
                                    dialog.cancel();
                                }
                            })
                            .setIcon(R.drawable.ic_warning);
                    AlertDialog confirmation = confirmationDialog.create();
                    confirmation.show();
                }
                catch(Exception ex){
                    Timber.e("Could not submit info: " + ex.getMessage());
                }
            }
        });

    }

    private void sendImage(){
        // Validate image
        if(mSavedImage == null) {
            Toast.makeText(this, "Please take a picture of a EKG first.", Toast.LENGTH_LONG).show();
            return;
        }

        // Any earlier upload still running is cancelled first. This leaves at most one running
        // SendImageTask, and mTask points to it.
        cancelSendImage();
        mTask = new SendImageTask();
        mTask.execute((Void) null);
    }


    ////////////////////////////
    // Image loading
    ////////////////////////////

    private class CameraOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int id= v.getId();
            if(id == R.id.cameraHospitalTextView){
                showHospitalChooser();
            }
            else if(id == R.id.camera_retakepicture_button){
                try {
                    retakePictureSetup();
                }
                catch(Exception ex){
                    Timber.e("Error restarting preview: %s", ex.getMessage());
                }
            }
            else if(id == R.id.camera_preview_framelayout){
                // A tap on the preview only focuses. The shutter is disabled until the focus
                // callback re-enables it, so a picture cannot start during focusing.
                if(mAutoFocusSupported) {
                    mTakePictureAfterFocus = false;
                    mPictureButton.setEnabled(false);
                    mCamera.autoFocus(mAutoFocusCallback);
                }
            }
            else if(id == R.id.camera_takepicture_button){
                // Stays disabled until PictureCallbackChild re-enables it, which blocks a second
                // takePicture while one is in progress.
                mPictureButton.setEnabled(false);

                if(mAutoFocusSupported) {
                    mTakePictureAfterFocus = true;
                    mCamera.autoFocus(mAutoFocusCallback);
                }
                else {
                    mCamera.takePicture(null, null, mPictureCallback);
                }
            }
        }
    }

    private void showHospitalChooser(){
        try {
            // The hospital list is loaded once and cached for later openings of the chooser.
            if (mHospitals == null)
                mHospitals = CameraHospitalLoader.getCameraHospitals(this);

            mItemChooserIntent.putExtra("Type", "Select Destination");
            mItemChooserIntent.putExtra("Items", mHospitals);
            startActivityForResult(mItemChooserIntent, PICK_REQUEST_CODE);
        }
        catch(Exception ex){
            Timber.e("Error hospital chooser activity: %s", ex.getMessage());
            Toast.makeText(this, "Error item hospital chooser.", Toast.LENGTH_LONG).show();
        }
    }

    private class AutoFocusCallbackChild implements Camera.AutoFocusCallback {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // The focus result is ignored. Success and failure both continue, either re-enabling
            // the shutter (only when a hospital is chosen) or taking the picture.
            if(!mTakePictureAfterFocus) {
                if(mSelectedHospital != null &&
                        !mSelectedHospital.equalsIgnoreCase(DEFAULT_HOSPITAL_TEXT)) {
                    mPictureButton.setEnabled(true);
                }
            }
            else {
                mCamera.takePicture(null, null, mPictureCallback);
            }
        }
    }

    private class PictureCallbackChild implements Camera.PictureCallback {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            mPictureButton.setEnabled(true);
            try {
                // The state switches to send even when data is null; the send handler then rejects
                // the missing image with a toast.
                mSavedImage = data;
                setSendPictureState();

                if(data == null)
                    return;

                int quality = 90;

                // Intitialize options
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;
                options.inDither = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // Decoded once at full size without scaling. Each loop pass recompresses this same
                // bitmap, not the previous JPEG.
                Bitmap bitmap = BitmapFactory.decodeByteArray(mSavedImage, 0,
                        mSavedImage.length, options);
                // Recompress with falling JPEG quality until the image fits the size limit
                while(mSavedImage.length > 0 && (mSavedImage.length / 1024) > MAX_FILE_SIZE_KB && quality > 1){
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                    mSavedImage = baos.toByteArray();
                    // Quality runs 90, 85, down to 5. For example, a 1,200,000-byte capture is
                    // 1171 KB and is recompressed at 90; if that yields 450,000 bytes (439 KB),
                    // the loop stops. After the pass at 5 the value becomes 0 and the loop ends
                    // whatever the size.
                    quality = quality - 5;
                }

                // The holder's current size is multiplied by the display density; for example,
                // 1080 at density 2.0 becomes 2160. A holder not yet laid out gives 0, and
                // displayImage then returns false.
                int width = dpToPx(mCameraHolder.getWidth());
                int height = dpToPx(mCameraHolder.getHeight());
                if(displayImage(mPreviewImage, width, height, bitmap))
                    setViewPreviewState();
            }
            catch(Exception ex){
                Timber.e("Error ending activity: %s", ex.getMessage());
            }
        }
    }

    /**
     * Returns false without touching the view when the view or bitmap is null or either bound is
     * not positive.
     */
    protected boolean displayImage(ImageView imgView, int maxWidth, int maxHeight, Bitmap bitmap) {
        boolean result = false;
        if(imgView != null && maxWidth > 0 && maxHeight > 0 && bitmap != null) {
            try {
                // Stretch image to ratio view and preserve aspect ratio
                float origWidth = bitmap.getWidth();
                float origHeight = bitmap.getHeight();
                // The smaller ratio keeps the whole image within both bounds. For example,
                // 4000x3000 into 1080x1920 gives min(0.27, 0.64) = 0.27, producing 1080x810.
                float scale = Math.min(maxWidth / origWidth, maxHeight / origHeight);
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);

                Bitmap newBit = Bitmap.createBitmap(bitmap, 0, 0,
                        (int) origWidth, (int) origHeight,
                        matrix, true);
                Drawable d = new BitmapDrawable(newBit);

                imgView.setImageDrawable(d);

                result = true;
            }
            catch(Exception ex){
                Timber.e("Error displaying preview image: %s", ex.getMessage());
            }
        }
        return result;
    }

    private void retakePictureSetup() {
        // Restarts the screen instead of resetting the views: the camera is freed and the stored
        // image cleared, then onBackPressed finishes this instance and a new one is started.
        releaseCamera();

        mSavedImage = null;
        retakeFlag = true;

        // Keep the selected hospital for the restarted activity
        ((Globals) getApplication()).setSelectedHospital(mSelectedHospital);
        // retakeFlag, set above, makes onBackPressed skip clearing the hospital; onBackPressed
        // also resets the flag.
        onBackPressed();
        startActivity(new Intent(getApplicationContext(), DashboardCamera.class));
    }

    ////////////////////////////////////////
    // Web service logic
    ////////////////////////////////////////
    protected class SendImageTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            String result = FAILURE;

            try {
                OkHttpClient client = new OkHttpClient();
                // Builds the Basic authorization header value from the resource username and
                // password.
                String basicAuth = Credentials.basic(mServerUsername, mServerPassword);

                // Reads mSavedImage here, on the worker thread, at the moment the task runs.
                RequestBody image = RequestBody.create(mSavedImage, MediaType.get("image/jpeg"));

                RequestBody formBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("file_upload[file]", "ekg.jpg", image)
                        .addFormDataPart("file_upload[from_user_email]", mEmail)
                        .addFormDataPart("file_upload[mobile]", mNumber)
                        .addFormDataPart("file_upload[device_token]", mDeviceId)
                        .addFormDataPart("file_upload[destination_hospital]",
                                mSelectedHospital == null ? "" : mSelectedHospital)
                        .build();

                Request request = new Request.Builder()
                        .addHeader("Accept", "application/json")
                        .addHeader("Authorization", basicAuth)
                        .url(mSendimagesUrl)
                        .post(formBody)
                        .build();

                Response response = client.newCall(request).execute();
                // Any exception before or during the call, such as a network error, skips this and
                // yields the generic failure message, which onPostExecute offers to retry.
                result = mapStatus(response.code());
                response.close();
            }
            catch (Exception ex) {
                Timber.e("Error sending image to webservice: " + ex.getMessage());
                result = FAILURE + ": Could not send image.";
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            // Shows an indeterminate dialog, dismissed in onPostExecute or by cancelSendImage.
            mProgress = ProgressDialog.show(DashboardCamera.this, "", "Please wait...", true);
        }

        @Override
        protected void onPostExecute(final String status) {

            if(mProgress != null && mProgress.isShowing()) {
                mProgress.dismiss();
            }

            // Offer a retry unless the send succeeded or the outreach coordinator has to be contacted
            if(!status.startsWith(SUCCESS) &&
                    !status.contains("Please contact your Rapid AirCare Outreach Coordinator")) {

                // For example, a 402 gives "Error: Incorrect data." and this retry dialog. A 403
                // message contains the coordinator notice, so it falls through to a toast without
                // a retry.
                AlertDialog.Builder confirmationDialog = new AlertDialog.Builder(DashboardCamera.this);
                confirmationDialog.setTitle(DIALOG_TITLE);
                confirmationDialog.setMessage(status + " " + DEFAULT_RETRY_MESSAGE + "\n\n" + DEFAULT_IMAGE_WARNING + ".")
                        .setCancelable(false)
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                sendImage();
                                dialog.cancel();
                            }
                        })
                        .setIcon(R.drawable.ic_warning);
                AlertDialog confirmation = confirmationDialog.create();
                confirmation.show();
            }
            else {
                if (!status.startsWith(SUCCESS)) {
                    Toast.makeText(DashboardCamera.this,
                            status + "\n\n" + DEFAULT_IMAGE_WARNING + ".", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(DashboardCamera.this,
                            "Image has been successfully sent to Northside Dispatch Hub.\n\n" + DEFAULT_IMAGE_WARNING + ".",
                            Toast.LENGTH_LONG).show();
                    // A successful send restarts the screen for the next EKG and keeps the chosen
                    // hospital.
                    retakePictureSetup();
                }
            }

            // Cleared so cancelSendImage has nothing to cancel after completion.
            mTask = null;
        }
    }

    /**
     * 200 and 201 map to SUCCESS, and 402 and 403 have their own messages. Any other code, such as
     * 401 or 500, gives the generic failure; each failure is logged with its code.
     */
    protected static String mapStatus(Integer code) {
        String status = SUCCESS;
        if (code == HttpURLConnection.HTTP_OK ||
                code == HttpURLConnection.HTTP_CREATED) {
            status = SUCCESS;
        } else if (code == HttpURLConnection.HTTP_PAYMENT_REQUIRED) {
            status = FAILURE + ": Incorrect data.";
            Timber.e("Error: Incorrect data. HTTP Code " + code);
        } else if (code == HttpURLConnection.HTTP_FORBIDDEN) {
            status = FAILURE + ": Unable to process this request. Please contact your Rapid AirCare Outreach Coordinator.";
            Timber.e("Error: Unable to process this request. Please contact your Rapid AirCare Outreach Coordinator. HTTP Code " + code);
        } else {
            status = FAILURE + ": Could not send image to Rapid AirCare.";
            Timber.e("Error: Could not send image to Rapid AirCare. HTTP Code " + code);
        }
        return status;
    }

    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        // Rounds the scaled value to the nearest whole pixel.
        return Math.round(dp * displayMetrics.density);
    }
}
