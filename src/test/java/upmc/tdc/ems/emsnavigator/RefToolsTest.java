/*
 * Checks the reference tools. The index groups tools into expandable sections and, on a child tap,
 * starts either the tool page or a browser view intent. The tool page chooses its asset from one
 * of three extras: a full path, a file name or a tool name. The helpers read back the URL the
 * page's WebView last loaded and the title text, both of which are set while the activity is
 * created.
 */
package upmc.tdc.ems.emsnavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Reference tools index and tool pages. */
@RunWith(RobolectricTestRunner.class)
public class RefToolsTest {
    /**
     * Every expected path is built from this asset directory, so the assertions share one base.
     */
    private static final String TOOLS = "file:///android_asset/Reference/tools/";

    private static Intent tool(String key, String value) {
        return new Intent(RuntimeEnvironment.getApplication(), DashboardRefTools.class).putExtra(key, value);
    }

    private static String loaded(DashboardRefTools page) {
        return shadowOf((WebView) page.findViewById(R.id.refToolsWebView)).getLastLoadedUrl();
    }

    private static String title(DashboardRefTools page) {
        return ((TextView) page.findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void indexGroupsToolsAndOpensThem() {
        DashboardRefToolsIndex index = Robolectric.buildActivity(DashboardRefToolsIndex.class).setup().get();
        ExpandableListView list = index.findViewById(R.id.refToolsIndexListView);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> groups = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            groups.add(((Map<String, String>) adapter.getGroup(g)).get("NAME"));
        }
        // The flat click positions used below depend on this group order.
        assertEquals(List.of("Calculators", "External Resources", "Pediatric Reference", "Reference"), groups);
        assertEquals("Burn Chart: Rules of Nines", ((Map<String, String>) adapter.getChild(0, 0)).get("NAME"));
        assertEquals(2, adapter.getChildrenCount(2));
        assertEquals("Coma Scale", ((Map<String, String>) adapter.getChild(3, 0)).get("NAME"));
        // The image is shown on calculator rows and hidden on plain reference rows, so the child
        // view sets its visibility per row.
        assertEquals(View.VISIBLE, adapter.getChildView(0, 0, false, null, list)
                .findViewById(R.id.expandable_list_item2_image1).getVisibility());
        assertEquals(View.GONE, adapter.getChildView(3, 0, false, null, list)
                .findViewById(R.id.expandable_list_item2_image1).getVisibility());

        // groups are expanded: flat positions are group 0 at 0, its children at 1 and 2, group 1 at 3 ...
        list.performItemClick(null, 1, 0);
        Intent opened = shadowOf(index).getNextStartedActivity();
        assertEquals(DashboardRefTools.class.getName(), opened.getComponent().getClassName());
        // The path extra is a full asset URL, not a file name. The row's name travels along as the
        // page title.
        assertEquals(TOOLS + "rule_of_nines.html", opened.getStringExtra(DashboardRefTools.REF_TOOL_PATH));
        assertEquals("Burn Chart: Rules of Nines", opened.getStringExtra(DashboardRefTools.REF_TOOL_TITLE));

        // Position 4 is the first child of the second group: group 0 at 0, its children at 1 and
        // 2, group 1 at 3. That row holds a web address, so the tap sends ACTION_VIEW instead of
        // opening the tool page.
        list.performItemClick(null, 4, 0);
        opened = shadowOf(index).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://ems-education.example/Classes.htm", opened.getDataString());

        list.performItemClick(null, 9, 0);
        opened = shadowOf(index).getNextStartedActivity();
        assertEquals(TOOLS + "coma_scale.html", opened.getStringExtra(DashboardRefTools.REF_TOOL_PATH));
        // Unlike the first tap, this row sends no title extra, so the page uses its default title.
        assertNull(opened.getStringExtra(DashboardRefTools.REF_TOOL_TITLE));
    }

    @Test
    public void pageLoadsByPathFileOrName() {
        // When a path and a title are both given, the page uses them unchanged.
        DashboardRefTools byPath = Robolectric.buildActivity(DashboardRefTools.class,
                tool(DashboardRefTools.REF_TOOL_PATH, TOOLS + "drip_rate.html")
                        .putExtra(DashboardRefTools.REF_TOOL_TITLE, "Drip Rate Calculator")).setup().get();
        assertEquals(TOOLS + "drip_rate.html", loaded(byPath));
        assertEquals("Drip Rate Calculator", title(byPath));

        // A bare file name is resolved under TOOLS. With no title extra, the title falls back to
        // Reference Tool.
        DashboardRefTools byFile = Robolectric.buildActivity(DashboardRefTools.class,
                tool(DashboardRefTools.REF_TOOL_FILENAME, "coma_scale.html")).setup().get();
        assertEquals(TOOLS + "coma_scale.html", loaded(byFile));
        assertEquals("Reference Tool", title(byFile));

        // A tool name becomes a file name by turning spaces into underscores and adding .html, so
        // stroke scale gives stroke_scale.html.
        DashboardRefTools byName = Robolectric.buildActivity(DashboardRefTools.class,
                tool(DashboardRefTools.REF_TOOL, "stroke scale")).setup().get();
        assertEquals(TOOLS + "stroke_scale.html", loaded(byName));

        // An unknown tool name, or an intent with none of the three keys, makes the page finish
        // instead of loading anything.
        assertTrue(Robolectric.buildActivity(DashboardRefTools.class,
                tool(DashboardRefTools.REF_TOOL, "Unknown Tool")).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(DashboardRefTools.class,
                tool("Other", "x")).setup().get().isFinishing());
    }
}
