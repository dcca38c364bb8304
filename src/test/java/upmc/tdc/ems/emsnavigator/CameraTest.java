/*
 * Robolectric tests that drive DashboardCamera through its states: closing when no camera is
 * reported, sending an unregistered user to registration, choosing a destination in
 * ItemChooserActivity, and taking and uploading a picture to a MockWebServer. Hand-offs between
 * screens are done by hand: the started intent is read from the screen's shadow and answered with
 * receiveResult. Every test begins with async tasks run inline and a camera feature reported,
 * which the first test turns off again.
 */
package upmc.tdc.ems.emsnavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** EMS Imaging: destination chooser, picture, preview and upload. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    /**
     * Runs before each test, so the no-camera test has to override the feature after this.
     */
    @Before
    public void deviceHasACamera() {
        TestSupport.runAsyncTasksInline();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
    }

    /**
     * setup takes the activity through create, start and resume, so its views are laid out and
     * clickable.
     */
    private static DashboardCamera open() {
        return Robolectric.buildActivity(DashboardCamera.class).setup().get();
    }

    /**
     * Builds the result the chooser returns: the "Type" extra names the request and "results"
     * holds the picked names, here a single one.
     */
    private static Intent chosen(String hospital) {
        ArrayList<String> results = new ArrayList<>(List.of(hospital));
        return new Intent().putExtra("Type", "Select Destination").putStringArrayListExtra("results", results);
    }

    @Test
    public void withoutCameraHardwareTheScreenToastsAndCloses() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        // The feature check happens during setup, so the screen is already finishing when open
        // returns.
        DashboardCamera screen = open();
        assertTrue(screen.isFinishing());
        assertEquals("This function can only be used on a device with a Camera.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unregisteredSendButtonOpensRegistration() {
        DashboardCamera screen = open();
        Button send = screen.findViewById(R.id.camera_send_picture_button);
        assertEquals("Register Device", send.getText().toString());
        // Until the device is registered the take-picture button stays hidden and the send button
        // offers registration instead.
        assertEquals(View.GONE, screen.findViewById(R.id.camera_takepicture_button).getVisibility());
        send.performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(DashboardSettingsRd.class.getName(), opened.getComponent().getClassName());
        // S1 carries Class.toString() of the caller, which is "class " plus the full name, not
        // getName().
        assertEquals(DashboardCamera.class.toString(), opened.getStringExtra("S1"));
        // The last hit recorded through StartTest must carry this screen's label in its e_c field.
        assertEquals("EMS Imaging", StartTest.lastHit().get("e_c"));
    }

    @Test
    public void chooserListsHospitalsAndReturnsOneEnabledChoice() {
        TestSupport.registerDevice();
        DashboardCamera screen = open();
        View picture = screen.findViewById(R.id.camera_takepicture_button);
        // Picture-taking stays disabled until a destination has been chosen.
        assertFalse(picture.isEnabled());
        screen.findViewById(R.id.cameraHospitalTextView).performClick();
        Intent request = shadowOf(screen).getNextStartedActivity();
        assertEquals(ItemChooserActivity.class.getName(), request.getComponent().getClassName());

        ItemChooserActivity chooser = Robolectric.buildActivity(ItemChooserActivity.class, request).setup().get();
        assertEquals("Select Destination", ((TextView) chooser.findViewById(R.id.title_text)).getText().toString());
        ListView list = chooser.findViewById(R.id.itemChooserListView);
        assertEquals(4, list.getAdapter().getCount());
        // getView with a null convertView builds a fresh row, so its background and radio button
        // show the adapter's own choice for position 2.
        View valley = list.getAdapter().getView(2, null, list);
        assertEquals("Valley Example Hospital", ((TextView) valley.findViewById(R.id.itemUsernameTextView)).getText());
        assertEquals(Color.LTGRAY, ((ColorDrawable) valley.getBackground()).getColor());
        assertEquals(View.GONE, valley.findViewById(R.id.itemRadioButton).getVisibility());

        // The greyed row is clicked first, then rows 0 and 1; OK still returns exactly one name,
        // so the chooser hands back a single pick.
        list.performItemClick(valley, 2, 2);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        chooser.findViewById(R.id.itemsOkButton).performClick();
        assertTrue(chooser.isFinishing());
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(List.of("Hilltop Example Medical Center"), result.getStringArrayListExtra("results"));

        // receiveResult delivers the chooser's answer as onActivityResult for the original
        // request, which fills in the hospital and enables the picture button.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, result);
        assertTrue(picture.isEnabled());
        assertEquals("Hilltop Example Medical Center",
                ((TextView) screen.findViewById(R.id.cameraHospitalTextView)).getText().toString());
    }

    @Test
    public void pictureIsSentToTheChosenHospital() throws Exception {
        TestSupport.registerDevice();
        try (MockWebServer server = new MockWebServer()) {
            // MockWebServer answers in enqueue order: the first upload gets 402 and the retry gets
            // 201.
            server.enqueue(new MockResponse().setResponseCode(402));
            server.enqueue(new MockResponse().setResponseCode(201));
            // The server listens on fixed port 8080, unlike HospitalsTest, which passes a random
            // server URL to the app through preferences.
            server.start(8080);
            DashboardCamera screen = open();
            screen.findViewById(R.id.cameraHospitalTextView).performClick();
            Intent request = shadowOf(screen).getNextStartedActivity();
            shadowOf(screen).receiveResult(request, Activity.RESULT_OK, chosen("Riverside Example Hospital"));

            screen.findViewById(R.id.camera_takepicture_button).performClick();
            // the camera ends its focus; Robolectric's camera then hands over an empty JPEG at once
            Field field = DashboardCamera.class.getDeclaredField("mCamera");
            field.setAccessible(true);
            Camera camera = (Camera) field.get(screen);
            assertTrue(shadowOf(camera).hasRequestedAutoFocus());
            // Reporting a successful focus is what moves the screen on to the captured-picture
            // state checked below.
            shadowOf(camera).invokeAutoFocusCallback(true, camera);
            Button send = screen.findViewById(R.id.camera_send_picture_button);
            assertEquals(View.VISIBLE, send.getVisibility());
            assertEquals("Send", send.getText().toString());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.camera_retakepicture_button).getVisibility());
            assertEquals(View.GONE, screen.findViewById(R.id.camera_takepicture_button).getVisibility());

            send.performClick();
            // The positive button of the confirmation dialog starts the upload; idle then lets the
            // response be handled.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestSupport.idle();
            AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shadowOf(retry).getMessage().toString().startsWith("Error: Incorrect data. Please try again."));
            // takeRequest returns the first, rejected request; each multipart field states its
            // length, e.g. 26 for "Riverside Example Hospital" (9 + 1 + 7 + 1 + 8) and 8 for
            // "device-1".
            String form = server.takeRequest().getBody().readUtf8();
            assertTrue(form.contains("name=\"file_upload[file]\"; filename=\"ekg.jpg\""));
            assertTrue(form.contains("name=\"file_upload[destination_hospital]\"\r\nContent-Length: 26\r\n\r\nRiverside Example Hospital"));
            assertTrue(form.contains("name=\"file_upload[device_token]\"\r\nContent-Length: 8\r\n\r\ndevice-1"));

            // The error dialog's positive button sends again; a request count of 2 shows the retry
            // made exactly one more request.
            retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestSupport.idle();
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Image has been successfully sent"));
            assertEquals(2, server.getRequestCount());
        }
    }
}
