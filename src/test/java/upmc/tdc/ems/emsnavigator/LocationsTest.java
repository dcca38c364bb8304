/*
 * Robolectric tests for DashboardLocations: location fixes shown in degrees, minutes and seconds,
 * a draggable pin on a GoogleMap, a navigate intent, and the alert posted to a MockWebServer.
 * Fixes are pushed through the shadow LocationManager, and idle runs the posted work so the
 * screen's text can be read right after. Every test starts with inline async tasks and both
 * location permissions granted, which the screen needs before it listens for fixes.
 */
package upmc.tdc.ems.emsnavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import upmc.tdc.ems.util.CustomLocationOverlay;

/** Send STAT: location fixes, pin, navigate and the alert. */
@RunWith(RobolectricTestRunner.class)
public class LocationsTest {

    @Before
    public void devicePermitsLocation() {
        TestSupport.runAsyncTasksInline();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static DashboardLocations open() {
        DashboardLocations screen = Robolectric.buildActivity(DashboardLocations.class).setup().get();
        TestSupport.idle();
        return screen;
    }

    /**
     * The fix's time is now minus age, so a negative age gives a timestamp in the future.
     */
    private static void fix(String provider, double lat, double lon, float accuracy, long age) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis() - age);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // simulateLocation reaches only listeners registered at that moment, which the pause test
        // relies on.
        shadowOf(manager).simulateLocation(location);
        TestSupport.idle();
    }

    private static String text(DashboardLocations screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static GoogleMap map(DashboardLocations screen) {
        // A one-element array holds the map because the lambda cannot assign a local; idle runs
        // the getMapAsync callback.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) screen.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        TestSupport.idle();
        return map[0];
    }

    @Test
    public void fixesShowAndAnOlderWorseFixDoesNotReplaceThem() {
        DashboardLocations screen = open();
        fix(LocationManager.GPS_PROVIDER, 40.4406, -79.9959, 12f, 0);
        assertEquals("GPS Location", text(screen, R.id.mapTextView1));
        // 40.4406° gives 0.4406 × 60 = 26.436 minutes and 0.436 × 60 = 26.16 seconds; for 79.9959°
        // the sums give 59' and 45.24", marked W because the longitude is negative.
        assertEquals("40°26'26.1600\" N", text(screen, R.id.mapTextView8));
        assertEquals("79°59'45.2400\" W", text(screen, R.id.mapTextView9));
        assertEquals("12.0 m", text(screen, R.id.mapTextView7));
        assertTrue(text(screen, R.id.mapTextView5).length() > 0);

        // A network fix that is 60 s older and 900 m accurate against 12 m does not replace the
        // GPS fix.
        fix(LocationManager.NETWORK_PROVIDER, 41.0, -80.5, 900f, 60000);
        assertEquals("GPS Location", text(screen, R.id.mapTextView1));
        assertEquals("40°26'26.1600\" N", text(screen, R.id.mapTextView8));

        // A network fix 5 s newer at 30 m does replace it, even though it is less accurate than
        // the 12 m GPS fix.
        fix(LocationManager.NETWORK_PROVIDER, 40.5, -80.0, 30f, -5000);
        assertEquals("Not a GPS Location", text(screen, R.id.mapTextView1));
        assertEquals("40°30'0.0000\" N", text(screen, R.id.mapTextView8));
    }

    @Test
    public void pausedScreenTakesNoFixesUntilResumed() {
        ActivityController<DashboardLocations> controller = Robolectric.buildActivity(DashboardLocations.class).setup();
        TestSupport.idle();
        String before = text(controller.get(), R.id.mapTextView8);
        // Pausing stops the screen listening, so the fix below leaves the text unchanged; after
        // resume the same fix shows.
        controller.pause();
        fix(LocationManager.GPS_PROVIDER, 40.4406, -79.9959, 12f, 0);
        assertEquals(before, text(controller.get(), R.id.mapTextView8));
        controller.resume();
        fix(LocationManager.GPS_PROVIDER, 40.4406, -79.9959, 12f, 0);
        assertEquals("40°26'26.1600\" N", text(controller.get(), R.id.mapTextView8));
    }

    @Test
    public void pinMapTapDetailsAndNavigate() {
        DashboardLocations screen = open();
        fix(LocationManager.GPS_PROVIDER, 40.4406, -79.9959, 12f, 0);
        GoogleMap map = map(screen);
        // The camera is centred on the latest fix.
        assertEquals(40.4406, map.getCameraTarget().latitude, 1e-9);
        Button pin = screen.findViewById(R.id.enablePinButton);
        // The pin goes at the current fix, and CustomLocationOverlay keeps its coordinates as the
        // chosen point.
        pin.performClick();
        assertEquals("Remove Pin", pin.getText().toString());
        assertEquals(1, map.getMarkers().size());
        Marker marker = map.getMarkers().get(0);
        assertEquals("Drop Point", marker.getOptions().getTitle());
        assertEquals(-79.9959, marker.getOptions().getPosition().longitude, 1e-9);
        assertEquals(40.4406, CustomLocationOverlay.getChosenLatitude(), 1e-9);

        // A map tap moves the single pin rather than adding one; 80.25° becomes 80°15'0".
        map.click(new LatLng(40.5, -80.25));
        assertEquals(1, map.getMarkers().size());
        assertEquals("Lat: 40°30'0.0000\" N,Long: 80°15'0.0000\" W", map.getMarkers().get(0).getOptions().getSnippet());
        assertEquals(-80.25, CustomLocationOverlay.getChosenLongitude(), 1e-9);

        // Removing the pin clears the markers and sets the chosen point back to null.
        pin.performClick();
        assertEquals("Add Pin", pin.getText().toString());
        assertEquals(0, map.getMarkers().size());
        assertNull(CustomLocationOverlay.getChosenPoint());

        View details = screen.findViewById(R.id.mapTextView4);
        // The expand button toggles the detail rows, hiding them on the first click and showing
        // them on the second.
        screen.findViewById(R.id.expandButton).performClick();
        assertEquals(View.GONE, details.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.mapTextView7).getVisibility());
        screen.findViewById(R.id.expandButton).performClick();
        assertEquals(View.VISIBLE, details.getVisibility());

        // Navigate opens a geo URI at the latest fix; the pin removed above plays no part.
        screen.findViewById(R.id.navigateButton).performClick();
        Intent navigate = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigate.getAction());
        assertEquals("geo:40.4406,-79.9959", navigate.getDataString());
    }

    @Test
    public void unregisteredSubmitOpensRegistration() {
        DashboardLocations screen = open();
        Button submit = screen.findViewById(R.id.submitCoordinatesButton);
        assertEquals("Register Device", submit.getText().toString());
        submit.performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(DashboardSettingsRd.class.getName(), opened.getComponent().getClassName());
        assertEquals(DashboardLocations.class.toString(), opened.getStringExtra("S1"));
        assertEquals("Send STAT", StartTest.lastHit().get("e_c"));
    }

    /**
     * Opens the confirmation for the submit button and accepts it; idle lets the post and its
     * answer be handled.
     */
    private static void confirmSubmit(DashboardLocations screen) {
        screen.findViewById(R.id.submitCoordinatesButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    private static String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void registeredSubmitSendsTheAlertAndMapsTheAnswer() throws Exception {
        TestSupport.registerDevice();
        try (MockWebServer server = new MockWebServer()) {
            // Responses go in order to the three submits that reach the server: 201 succeeds, 422
            // means outside the service area and 403 gives an error toast.
            server.enqueue(new MockResponse().setResponseCode(201));
            server.enqueue(new MockResponse().setResponseCode(422));
            server.enqueue(new MockResponse().setResponseCode(403));
            server.start(8080);
            DashboardLocations screen = open();
            assertEquals("Request Helicopter",
                    ((Button) screen.findViewById(R.id.submitCoordinatesButton)).getText().toString());

            // Before any fix arrives, confirming sends nothing, so no queued response is used up.
            confirmSubmit(screen);
            assertEquals(0, server.getRequestCount());

            fix(LocationManager.GPS_PROVIDER, 40.4406, -79.9959, 12f, 0);
            confirmSubmit(screen);
            assertTrue(latestDialogMessage().startsWith("Coordinates have been sent to STAT MedEvac."));
            // The posted JSON wraps every field in an "alert" object; the contact values come from
            // TestSupport.registerDevice and the accuracy keeps the "12.0 m" text shown on screen.
            JSONObject alert = new JSONObject(server.takeRequest().getBody().readUtf8()).getJSONObject("alert");
            assertEquals("jo@ems.example", alert.getString("from_user_email"));
            assertEquals("device-1", alert.getString("device_token"));
            assertEquals("412-555-0100", alert.getString("mobile"));
            assertEquals(40.4406, alert.getDouble("latitude"), 1e-9);
            assertEquals(-79.9959, alert.getDouble("longitude"), 1e-9);
            assertEquals("12.0 m", alert.getString("location_accuracy"));

            confirmSubmit(screen);
            assertTrue(latestDialogMessage().startsWith("You are not within STAT MedEvac's Service Area"));

            confirmSubmit(screen);
            assertEquals("Error: Unable to process this request. Please contact your STAT MedEvac Outreach Coordinator.",
                    ShadowToast.getTextOfLatestToast());
        }
    }
}
