/*
 * Covers the settings screens and the dialing they feed. The settings list opens the Medical
 * Command, Quick Call and device-registration screens. The number screens validate phone numbers,
 * store them in default shared preferences, and the home menu dials what was stored. Registration
 * posts a JSON user record to a local HTTP server and, only when it succeeds, saves the device id,
 * email and number; after that the list drops its Register Device entry. Async tasks are switched
 * to run inline before each test, and TestSupport.idle drains the rest.
 */
package upmc.tdc.ems.emsnavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Credentials;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Settings, Quick Call and Medical Command numbers, device registration, About, the dial entries. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * This runs before any activity is built, so tasks started during setup or by a click fall
     * under TestSupport's inline handling.
     */
    @Before
    public void inlineAsyncTasks() {
        TestSupport.runAsyncTasksInline();
    }

    /**
     * Every screen here saves to these default preferences, so the tests read them directly to see
     * what was stored.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static List<String> entries(DashboardSettings settings) {
        ListView list = settings.findViewById(R.id.settingsListView);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            entries.add((String) list.getAdapter().getItem(i));
        }
        return entries;
    }

    /**
     * This consumes the next started intent. If nothing was started, it fails with a null pointer
     * rather than an assertion.
     */
    private static String opened(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void settingsListOpensEachScreenAndOffersRegistrationUntilRegistered() {
        DashboardSettings settings = Robolectric.buildActivity(DashboardSettings.class).setup().get();
        assertEquals(List.of("Medical Command", "Quick Call", "Register Device"), entries(settings));
        ListView list = settings.findViewById(R.id.settingsListView);
        list.performItemClick(null, 0, 0);
        assertEquals(DashboardSettingsMc.class.getName(), opened(settings));
        list.performItemClick(null, 1, 0);
        assertEquals(DashboardSettingsQc.class.getName(), opened(settings));
        list.performItemClick(null, 2, 0);
        assertEquals(DashboardSettingsRd.class.getName(), opened(settings));
        // Opening registration also logs a tracker event, read back through StartTest's helper on
        // the same application.
        assertEquals("Register Device", StartTest.lastHit().get("e_n"));

        // commit writes synchronously, so the rebuilt screen already sees the id and leaves out
        // Register Device.
        prefs().edit().putString("DEVICE_REGISTERED_ID", "device-1").commit();
        settings = Robolectric.buildActivity(DashboardSettings.class).setup().get();
        assertEquals(List.of("Medical Command", "Quick Call"), entries(settings));
    }

    @Test
    public void quickCallNumberIsValidatedSavedAndDialled() {
        DashboardHome home = Robolectric.buildActivity(DashboardHome.class).setup().get();
        // With no number stored, the menu item opens the Quick Call settings screen instead of
        // dialing.
        shadowOf(home).clickMenuItem(R.id.quickCallMenuItem);
        assertEquals(DashboardSettingsQc.class.getName(), opened(home));

        DashboardSettingsQc qc = Robolectric.buildActivity(DashboardSettingsQc.class).setup().get();
        EditText number = qc.findViewById(R.id.settingEditText1);
        // Five digits fail the format check, and a rejected save leaves the preference as it was,
        // here still absent.
        number.setText("12345");
        qc.findViewById(R.id.settingsSubmitButton).performClick();
        assertEquals("Incorrect phone number format", ShadowToast.getTextOfLatestToast());
        assertNull(prefs().getString("QUICK_CALL", null));

        // The number is stored exactly as typed, punctuation included, and is later dialed as tel:
        // followed by that text.
        number.setText("(412) 555-0100");
        qc.findViewById(R.id.settingsSubmitButton).performClick();
        assertEquals("Quick Call number saved", ShadowToast.getTextOfLatestToast());
        assertEquals("(412) 555-0100", prefs().getString("QUICK_CALL", null));
        // A later invalid entry does not overwrite the number already saved.
        number.setText("555");
        qc.findViewById(R.id.settingsSubmitButton).performClick();
        assertEquals("Incorrect phone number format", ShadowToast.getTextOfLatestToast());
        assertEquals("(412) 555-0100", prefs().getString("QUICK_CALL", null));

        shadowOf(home).clickMenuItem(R.id.quickCallMenuItem);
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:(412) 555-0100", dial.getData().toString());
    }

    @Test
    public void medicalCommandNumberIsSavedAndDialled() {
        DashboardHome home = Robolectric.buildActivity(DashboardHome.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.medicalCommandMenuItem);
        assertEquals(DashboardSettingsMc.class.getName(), opened(home));

        DashboardSettingsMc mc = Robolectric.buildActivity(DashboardSettingsMc.class).setup().get();
        ((EditText) mc.findViewById(R.id.settingEditText1)).setText("412-555-0199");
        // Medical Command follows the same rule: a valid number is saved, and 555 is rejected
        // while the earlier value is kept.
        mc.findViewById(R.id.settingsSubmitButton).performClick();
        assertEquals("412-555-0199", prefs().getString("MEDICAL_COMMAND", null));
        ((EditText) mc.findViewById(R.id.settingEditText1)).setText("555");
        mc.findViewById(R.id.settingsSubmitButton).performClick();
        assertEquals("412-555-0199", prefs().getString("MEDICAL_COMMAND", null));
        shadowOf(home).clickMenuItem(R.id.medicalCommandMenuItem);
        assertEquals("tel:412-555-0199", shadowOf(home).getNextStartedActivity().getData().toString());
    }

    /**
     * Fills the six fields one at a time and checks that submit stays disabled before each one is
     * set. The button enables only once every field has content.
     */
    private static DashboardSettingsRd form(String phone, String email2) {
        DashboardSettingsRd rd = Robolectric.buildActivity(DashboardSettingsRd.class).setup().get();
        // The third value is the email that the last field must repeat.
        String[] values = {"Jo", "Doe", "jo@ems.example", "Medic 1", phone, email2};
        int[] ids = {R.id.registerDevEditText1, R.id.registerDevEditText2, R.id.registerDevEditText3,
                R.id.registerDevEditText4, R.id.registerDevEditText7, R.id.registerDevEditText8};
        for (int i = 0; i < ids.length; i++) {
            assertFalse(rd.findViewById(R.id.registerDevSubmitButton).isEnabled());
            ((EditText) rd.findViewById(ids[i])).setText(values[i]);
        }
        assertTrue(rd.findViewById(R.id.registerDevSubmitButton).isEnabled());
        return rd;
    }

    @Test
    public void registrationValidatesTheForm() {
        DashboardSettingsRd rd = form("412-555-0100", "other@ems.example");
        rd.findViewById(R.id.registerDevSubmitButton).performClick();
        assertEquals("Error: email addresses must match", ShadowToast.getTextOfLatestToast());

        // With matching emails, the phone format is checked, and 555-01 is rejected.
        rd = form("555-01", "jo@ems.example");
        rd.findViewById(R.id.registerDevSubmitButton).performClick();
        assertEquals("Invalid format: bad phone number", ShadowToast.getTextOfLatestToast());

        rd = form("412-555-0100", "jo@ems.example");
        ((EditText) rd.findViewById(R.id.registerDevEditText4)).setText("  ");
        assertFalse(rd.findViewById(R.id.registerDevSubmitButton).isEnabled());
    }

    @Test
    public void registrationPostsTheDeviceAndStoresItOnSuccess() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // Responses are served in order. The first submit gets 422 and must store nothing; the
            // second gets 201 and is treated as success.
            server.enqueue(new MockResponse().setResponseCode(422));
            server.enqueue(new MockResponse().setResponseCode(201));
            // The server listens on fixed port 8080, so the app's request reaches it there.
            server.start(8080);

            DashboardSettingsRd rd = form("412-555-0100", "jo@ems.example");
            rd.findViewById(R.id.registerDevSubmitButton).performClick();
            // Lets the finished request's callback and its toast run before the assertions.
            TestSupport.idle();
            assertEquals("Error: Incorrect registration fields.", ShadowToast.getTextOfLatestToast());
            assertNull(prefs().getString("DEVICE_REGISTERED_ID", null));

            rd.findViewById(R.id.registerDevSubmitButton).performClick();
            TestSupport.idle();
            assertEquals("Thank you for registering your device with STAT MedEvac.", ShadowToast.getTextOfLatestToast());

            // Discards the failed first request, so the one inspected comes from the successful
            // submit.
            server.takeRequest();
            RecordedRequest request = server.takeRequest();
            assertEquals("/users", request.getPath());
            // The request carries basic authentication with a fixed device account, compared as
            // the encoded header value.
            assertEquals(Credentials.basic("emsnavigator", "stat-device"), request.getHeader("Authorization"));
            JSONObject user = new JSONObject(request.getBody().readUtf8()).getJSONObject("user");
            assertEquals("jo@ems.example", user.getString("email"));
            assertEquals("Doe", user.getString("last_name"));
            assertEquals("Jo", user.getString("first_name"));
            // State is sent with a leading space and the job title is fixed; neither comes from
            // the form fields.
            assertEquals(" PA", user.getString("state"));
            assertEquals("Medic 1", user.getString("company"));
            assertEquals("Paramedic", user.getString("job_title"));
            // The phone number goes inside the first element of devices_attributes, not on the
            // user object itself.
            JSONObject device = user.getJSONArray("devices_attributes").getJSONObject(0);
            assertEquals("412-555-0100", device.getString("mobile"));

            // The stored id equals the token sent in the request, and it is saved only after the
            // 201.
            assertEquals(device.getString("token"), prefs().getString("DEVICE_REGISTERED_ID", null));
            assertEquals("jo@ems.example", prefs().getString("DEVICE_REGISTERED_EMAIL", null));
            assertEquals("412-555-0100", prefs().getString("DEVICE_REGISTERED_NUMBER", null));
            // Success removes Register Device from the list, as the stored id did in the first
            // test.
            assertEquals(List.of("Medical Command", "Quick Call"),
                    entries(Robolectric.buildActivity(DashboardSettings.class).setup().get()));
        }
    }

    @Test
    public void aboutLogosOpenTheirSites() {
        DashboardAbout about = Robolectric.buildActivity(DashboardAbout.class).setup().get();
        // Each logo starts a view intent for its own site. The second intent is read after the
        // first has been consumed.
        about.findViewById(R.id.imageView1).performClick();
        assertEquals("http://www.examplehealth.example", shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.imageView2).performClick();
        assertEquals("http://www.exampletech.example", shadowOf(about).getNextStartedActivity().getDataString());
    }
}
