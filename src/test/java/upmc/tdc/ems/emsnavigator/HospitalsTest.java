/*
 * Robolectric tests for the hospital screens: DashboardHospitals groups hospitals into an
 * expandable list with a text filter, DashboardHospitalDetails shows one row by id, and a menu
 * item downloads a new list. Each test gets new database helpers and inline async tasks first,
 * which matters because the update tests replace the hospital table. Downloads come from a
 * MockWebServer whose URL the test writes into the default shared preferences under
 * HOSPITALS_UPDATE_URL.
 */
package upmc.tdc.ems.emsnavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** Hospitals: grouped list with filter, details, and the update from the server. */
@RunWith(RobolectricTestRunner.class)
public class HospitalsTest {

    @Before
    public void newInstall() throws Exception {
        TestSupport.newDatabaseHelpers();
        TestSupport.runAsyncTasksInline();
    }

    /** Each group as "name: title, title". */
    private static List<String> groups(DashboardHospitals screen) {
        ExpandableListAdapter adapter = ((ExpandableListView) screen.findViewById(R.id.hospitalsIndexListView))
                .getExpandableListAdapter();
        List<String> groups = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // Groups are cast to HospitalGroup and children to Hospital, so the adapter must hand
            // out exactly those types.
            StringBuilder group = new StringBuilder(((HospitalGroup) adapter.getGroup(g)).getGroupName()).append(":");
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // The first child follows the colon after a space and later ones after ", ", e.g.
                // "UPMC: A, B".
                group.append(c == 0 ? " " : ", ").append(((Hospital) adapter.getChild(g, c)).title);
            }
            groups.add(group.toString());
        }
        return groups;
    }

    private static DashboardHospitalDetails details(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DashboardHospitalDetails.class)
                .putExtra(DashboardHospitalDetails.HOSPITAL_ID, id);
        return Robolectric.buildActivity(DashboardHospitalDetails.class, intent).setup().get();
    }

    private static String text(DashboardHospitalDetails screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void listGroupsFiltersAndOpensDetails() {
        DashboardHospitals screen = Robolectric.buildActivity(DashboardHospitals.class).setup().get();
        // Groups come out as the UPMC system first, then by state, then Other.
        assertEquals(List.of("UPMC: Hilltop Example Medical Center, Riverside Example Hospital",
                "OH: Lakeview Example Hospital", "PA: Valley Example Hospital", "WV: Mountain Example Clinic",
                "Other: Harbor Example Hospital"), groups(screen));

        ExpandableListView list = screen.findViewById(R.id.hospitalsIndexListView);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        View upmcRow = adapter.getChildView(0, 0, false, null, list);
        assertEquals("Pittsburgh, PA", ((TextView) upmcRow.findViewById(R.id.cellLayout2TextView02)).getText().toString());
        assertEquals(View.VISIBLE, upmcRow.findViewById(R.id.cellLayout2ImageView1).getVisibility());
        // Group 2 is PA; its Valley row keeps the image slot INVISIBLE, while the UPMC row shows
        // it.
        assertEquals(View.INVISIBLE, adapter.getChildView(2, 0, false, null, list)
                .findViewById(R.id.cellLayout2ImageView1).getVisibility());

        EditText filter = screen.findViewById(R.id.hospitalSearchEditText);
        // The filter is applied without any wait and matches inside names, e.g. "view" in
        // Lakeview.
        filter.setText("view");
        assertEquals(List.of("OH: Lakeview Example Hospital"), groups(screen));
        filter.setText("hill");
        assertEquals(List.of("UPMC: Hilltop Example Medical Center"), groups(screen));
        filter.setText("");
        assertEquals(5, groups(screen).size());

        // Flat position 2 counts the UPMC header as 0 and Hilltop as 1, so it is Riverside, whose
        // id is "1".
        list.performItemClick(null, 2, 0);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(DashboardHospitalDetails.class.getName(), opened.getComponent().getClassName());
        assertEquals("1", opened.getStringExtra(DashboardHospitalDetails.HOSPITAL_ID));
    }

    @Test
    public void detailsShowTheRowAndHideWhatItLacks() {
        DashboardHospitalDetails riverside = details("1");
        assertEquals("Riverside Example Hospital", text(riverside, R.id.hospitalDetailsTextView1));
        assertEquals("100 Example Ave\nPittsburgh, 15213 PA", text(riverside, R.id.hospitalDetailsTextView2));
        assertEquals("Allegheny County", text(riverside, R.id.hospitalDetailsTextView3));
        assertEquals("412-555-0101", text(riverside, R.id.hospitalDetailsTextView4));
        assertEquals("http://riverside.example", text(riverside, R.id.hospitalDetailsTextView5));
        riverside.findViewById(R.id.hospitalDetailsTextView2).performClick();
        Intent map = shadowOf(riverside).getNextStartedActivity();
        // The address is percent-encoded into a geo query: %20 for spaces, %0A for the line break
        // and %2C for the comma.
        assertEquals("geo:0,0?q=100%20Example%20Ave%0APittsburgh%2C%2015213%20PA", map.getData().toString());

        DashboardHospitalDetails clinic = details("5");
        // Hospital 5 has no phone, so the phone text, its header and the divider above it are all
        // hidden, while the county stays.
        assertEquals(View.GONE, clinic.findViewById(R.id.hospitalDetailsTextView4).getVisibility());
        assertEquals(View.GONE, clinic.findViewById(R.id.hospitalDetailsHeaderTextView1).getVisibility());
        assertEquals(View.GONE, clinic.findViewById(R.id.divider2).getVisibility());
        assertEquals(View.VISIBLE, clinic.findViewById(R.id.hospitalDetailsTextView3).getVisibility());

        // An id with no row finishes the screen during setup.
        assertTrue(details("99").isFinishing());
    }

    private static DashboardHospitals update(MockWebServer server, String body) {
        // The one queued body answers the single download that the menu click starts.
        server.enqueue(new MockResponse().setBody(body));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("HOSPITALS_UPDATE_URL", server.url("/hospitals.json").toString()).commit();
        DashboardHospitals screen = Robolectric.buildActivity(DashboardHospitals.class).setup().get();
        // Clicking the menu item starts the download; the caller must idle before reading the
        // result.
        shadowOf(screen).clickMenuItem(R.id.hospitalsUpdateCategoriesMenuItem);
        return screen;
    }

    @Test
    public void updateReplacesTheTableAndReloadsTheList() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // New Example joins the UPMC group by its system, and Far Example, with only a state,
            // gets a group of its own named NY.
            DashboardHospitals screen = update(server, "[{\"title\":\"New Example Hospital\",\"system\":\"UPMC\","
                    + "\"city\":\"Butler\",\"state\":\"PA\"},{\"title\":\"Far Example Hospital\",\"state\":\"NY\"}]");
            TestSupport.idle();
            assertEquals("Updated", ShadowToast.getTextOfLatestToast());
            // The request goes to the path written into preferences, showing the screen reads the
            // URL from there.
            assertEquals("/hospitals.json", server.takeRequest().getPath());
            assertEquals(List.of("UPMC: New Example Hospital", "NY: Far Example Hospital"), groups(screen));
            // the table itself holds the new list: a new screen shows it too
            assertEquals(groups(screen), groups(Robolectric.buildActivity(DashboardHospitals.class).setup().get()));
        }
    }

    @Test
    public void downloadWithAnUnknownColumnKeepsTheOldRows() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            DashboardHospitals screen = update(server, "[{\"title\":\"Good Example Hospital\"},"
                    + "{\"title\":\"Bad Example Hospital\",\"beds\":\"12\"}]");
            TestSupport.idle();
            assertEquals(1, server.getRequestCount());
            assertEquals(5, groups(Robolectric.buildActivity(DashboardHospitals.class).setup().get()).size());
            assertEquals(null, ShadowToast.getTextOfLatestToast());
        }
    }
}
