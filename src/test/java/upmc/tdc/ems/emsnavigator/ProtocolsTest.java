/*
 * Exercises the protocol screens under Robolectric. The index activity builds four tabs and fills
 * an expandable list for each level from the bundled database. Tapping a child starts the page
 * activity only when that protocol has a page. The page activity loads an HTML asset and sends
 * links clicked inside it to other screens. The helpers build the page intent from type and number
 * extras and read one column from an adapter row, which is backed by a string map.
 */
package upmc.tdc.ems.emsnavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

import java.util.Map;

/** Protocols index tabs from the database, protocol pages and their links. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolsTest {

    private static Intent protocol(String type, String number) {
        return new Intent(RuntimeEnvironment.getApplication(), DashboardProtocols.class)
                .putExtra("ProtocolType", type).putExtra("ProtocolNumber", number);
    }

    @SuppressWarnings("unchecked")
    private static String field(ExpandableListAdapter adapter, int group, int child, String key) {
        // A negative child index selects the group row itself, so one helper reads both headings
        // and entries. The cast holds only because these adapters back their rows with
        // string-keyed maps.
        Object row = child < 0 ? adapter.getGroup(group) : adapter.getChild(group, child);
        return ((Map<String, String>) row).get(key);
    }

    @Test
    public void indexBuildsFourTabsFromTheDatabase() {
        DashboardProtocolsIndex index = Robolectric.buildActivity(DashboardProtocolsIndex.class).setup().get();
        TabHost tabs = index.findViewById(R.id.protocolsTabHost);
        // Tags must match the registered tags exactly, including the spelling of the fourth one.
        // Otherwise getSpecByTag finds no spec.
        String[] tags = {"First Tab", "Second Tab", "Third Tab", "Forth Tab"};
        String[] labels = {"AEMT", "ALS", "BLS", "CCT"};
        int[] contents = {R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4};
        for (int i = 0; i < 4; i++) {
            // Shadow.extract gives the Robolectric shadow of the real TabSpec. The shadow exposes
            // the indicator view and the content view id.
            ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(tabs).getSpecByTag(tags[i]));
            TextView label = spec.getIndicatorAsView().findViewById(R.id.tabTextView);
            assertEquals(labels[i], label.getText().toString());
            assertEquals(contents[i], spec.getContentViewId());
        }

        // The expected groups and children are rows of the bundled database, so these literals
        // follow that data.
        ExpandableListAdapter als = ((ExpandableListView) index.findViewById(R.id.protocolsAlsExpandableListView))
                .getExpandableListAdapter();
        assertEquals(2, als.getGroupCount());
        assertEquals("General", field(als, 0, -1, "NAME"));
        assertEquals("Trauma", field(als, 1, -1, "NAME"));
        assertEquals(2, als.getChildrenCount(0));
        assertEquals("12", field(als, 0, 0, "NUMBER"));
        assertEquals("Sample Chest Pain", field(als, 0, 0, "NAME"));
        ExpandableListAdapter cct = ((ExpandableListView) index.findViewById(R.id.protocolsCctExpandableListView))
                .getExpandableListAdapter();
        assertEquals("3", field(cct, 0, 0, "NUMBER"));
        ExpandableListAdapter aemt = ((ExpandableListView) index.findViewById(R.id.protocolsAemtExpandableListView))
                .getExpandableListAdapter();
        assertEquals("5", field(aemt, 0, 0, "NUMBER"));
    }

    @Test
    public void tapOpensAProtocolOnlyWhenItsPageExists() {
        DashboardProtocolsIndex index = Robolectric.buildActivity(DashboardProtocolsIndex.class).setup().get();
        ExpandableListView als = index.findViewById(R.id.protocolsAlsExpandableListView);
        // With group 0 expanded, its header sits at flat position 0 and its first child at
        // position 1, which is the position clicked below.
        als.expandGroup(0);
        View row = als.getExpandableListAdapter().getChildView(0, 0, false, null, als);
        als.performItemClick(row, 1, 0);
        Intent opened = shadowOf(index).getNextStartedActivity();
        assertEquals(DashboardProtocols.class.getName(), opened.getComponent().getClassName());
        // The type extra is lower-case even though the tab shows ALS in capitals.
        assertEquals("als", opened.getStringExtra("ProtocolType"));
        assertEquals("12", opened.getStringExtra("ProtocolNumber"));

        // Collapsing group 0 first puts group 1's header at flat position 1 and its first child at
        // 2. If group 0 stayed open, position 2 would be a different row.
        als.collapseGroup(0);
        als.expandGroup(1);
        View noPage = als.getExpandableListAdapter().getChildView(1, 0, true, null, als);
        als.performItemClick(noPage, 2, 0);
        // This child has no page asset, so the tap must start nothing.
        assertNull(shadowOf(index).getNextStartedActivity());
    }

    @Test
    public void pageLoadsItsAssetWithTitleAndMissingPageCloses() {
        DashboardProtocols page = Robolectric.buildActivity(DashboardProtocols.class, protocol("ALS", "12")).setup().get();
        // The title is the upper-cased type, then Protocol, then the number.
        assertEquals("ALS Protocol 12", ((TextView) page.findViewById(R.id.title_text)).getText().toString());
        WebView web = page.findViewById(R.id.webView1);
        // The asset is the lower-cased type plus the number plus .html under Reference, so ALS and
        // 12 give als12.html.
        assertEquals("file:///android_asset/Reference/als12.html", shadowOf(web).getLastLoadedUrl());

        // A ProtocolFile extra stands in for type and number, and the title is derived from the
        // file name: aemt5.html gives AEMT Protocol 5.
        Intent byFile = new Intent(RuntimeEnvironment.getApplication(), DashboardProtocols.class)
                .putExtra("ProtocolFile", "aemt5.html");
        DashboardProtocols aemt = Robolectric.buildActivity(DashboardProtocols.class, byFile).setup().get();
        assertEquals("AEMT Protocol 5", ((TextView) aemt.findViewById(R.id.title_text)).getText().toString());

        // A protocol with no asset, or an intent with no extras at all, makes the page finish at
        // once.
        assertTrue(Robolectric.buildActivity(DashboardProtocols.class, protocol("als", "21")).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(DashboardProtocols.class).setup().get().isFinishing());
    }

    @Test
    public void eachLinkKindOpensItsScreen() {
        DashboardProtocols page = Robolectric.buildActivity(DashboardProtocols.class, protocol("als", "12")).setup().get();
        WebView web = page.findViewById(R.id.webView1);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String base = "file:///android_asset/Reference/";

        // A true return means the client took the URL and started a screen itself. A drugs/ file
        // name, without .html and with underscores turned into spaces, becomes the drug name.
        assertTrue(client.shouldOverrideUrlLoading(web, base + "drugs/sodium_bicarbonate.html"));
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(DashboardDrugs.class.getName(), opened.getComponent().getClassName());
        assertEquals("sodium bicarbonate", opened.getStringExtra("DrugName"));

        // Tool links pass only the bare file name to the tool screen.
        assertTrue(client.shouldOverrideUrlLoading(web, base + "tools/coma_scale.html"));
        opened = shadowOf(page).getNextStartedActivity();
        assertEquals(DashboardRefTools.class.getName(), opened.getComponent().getClassName());
        assertEquals("coma_scale.html", opened.getStringExtra("RefToolFileName"));

        // A link to another protocol file reopens this activity with the ProtocolFile extra, the
        // same path as the by-file case above.
        assertTrue(client.shouldOverrideUrlLoading(web, base + "bls20.html"));
        opened = shadowOf(page).getNextStartedActivity();
        assertEquals(DashboardProtocols.class.getName(), opened.getComponent().getClassName());
        assertEquals("bls20.html", opened.getStringExtra("ProtocolFile"));

        // A tel: link opens the dialer with the URI unchanged.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:4125550199"));
        opened = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, opened.getAction());
        assertEquals("tel:4125550199", opened.getDataString());

        // Any other URL returns false and starts nothing, so the WebView handles the load itself.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://www.example.com/"));
        assertNull(shadowOf(page).getNextStartedActivity());
    }
}
