/*
 * Robolectric tests for the drug screens: DashboardDrugsIndex lists, filters and opens drugs,
 * DashboardDrugs shows one drug's labelled table and protocol links, and DashboardDrugCalculator
 * computes a rate from typed fields. Each screen is built straight from an intent carrying the
 * "DrugName" extra, and its output is read back from views and from the intents it starts. The
 * index's search filters in the background, so the search helper waits for the list to change
 * before reading it.
 */
package upmc.tdc.ems.emsnavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Drugs index with search, drug details with protocol links, drug calculator. */
@RunWith(RobolectricTestRunner.class)
public class DrugsTest {

    /**
     * Builds each row with a null convertView and reads its first text, giving the list's current
     * names in adapter order.
     */
    private static List<String> names(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.cellLayout1Text1)).getText().toString());
        }
        return names;
    }

    /**
     * The wait ends only when the names differ from the snapshot, so each search text must change
     * the list shown.
     */
    private static List<String> search(DashboardDrugsIndex index, ListView list, String text) {
        List<String> before = names(list);
        ((EditText) index.findViewById(R.id.DrugsSearchEditText)).setText(text);
        TestSupport.waitFor(() -> !names(list).equals(before));
        return names(list);
    }

    private static Intent launch(Class<?> screen, String drug) {
        return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), screen).putExtra("DrugName", drug);
    }

    @Test
    public void indexListsSearchesAndOpensDrugs() {
        DashboardDrugsIndex index = Robolectric.buildActivity(DashboardDrugsIndex.class).setup().get();
        ListView list = index.findViewById(R.id.DrugsGroupListView);
        // Alphabetical order gives positions 0 Aspirin, 1 Dobutamine and 2 Dopamine, which the
        // clicks below rely on.
        assertEquals(List.of("Aspirin", "Dobutamine", "Dopamine", "Epinephrine", "Nitroglycerin",
                "Sodium Bicarbonate"), names(list));
        View aspirin = list.getAdapter().getView(0, null, list);
        View dopamine = list.getAdapter().getView(2, null, list);
        // The calculator icon shows only on rows of drugs that have a calculator.
        assertEquals(View.GONE, aspirin.findViewById(R.id.cellLayout1Image1).getVisibility());
        assertEquals(View.VISIBLE, dopamine.findViewById(R.id.cellLayout1Image1).getVisibility());

        // Position 2 is Dopamine; the id argument of 3 is not what picks the drug here.
        list.performItemClick(dopamine, 2, 3);
        Intent opened = shadowOf(index).getNextStartedActivity();
        assertEquals(DashboardDrugs.class.getName(), opened.getComponent().getClassName());
        assertEquals("Dopamine", opened.getStringExtra("DrugName"));

        // The handler is called directly, with the row's calculator icon as the view, the way a
        // layout onClick would call it.
        index.calculatorClickHandler(dopamine.findViewById(R.id.cellLayout1Image1));
        opened = shadowOf(index).getNextStartedActivity();
        assertEquals(DashboardDrugCalculator.class.getName(), opened.getComponent().getClassName());
        assertEquals("Dopamine", opened.getStringExtra("DrugName"));

        assertEquals(List.of("Dobutamine", "Dopamine"), search(index, list, "do"));
        // "adrenal" is not in any listed name yet finds Epinephrine, so the search also looks past
        // the names shown.
        assertEquals(List.of("Epinephrine"), search(index, list, "adrenal"));
        // Clearing the text brings back all six drugs.
        assertEquals(6, search(index, list, "").size());
    }

    @Test
    public void detailsShowLabelledRowsOtherNamesAndProtocolLinks() {
        // The lower-case "dopamine" still opens Dopamine with its capitalised title, so the lookup
        // ignores case.
        DashboardDrugs drugs = Robolectric.buildActivity(DashboardDrugs.class, launch(DashboardDrugs.class, "dopamine"))
                .setup().get();
        assertEquals("Dopamine", ((TextView) drugs.findViewById(R.id.drugInfoTitle1TextView)).getText().toString());
        assertEquals("(Intropin)", ((TextView) drugs.findViewById(R.id.drugInfoTitle2TextView)).getText().toString());

        TableLayout table = drugs.findViewById(R.id.drugInfoTableLayout);
        List<String> labels = new ArrayList<>();
        TextView alsLinks = null;
        // The table alternates label rows and content rows, so i steps by two and a label's
        // content sits at i + 1; 11 labels mean 22 rows.
        for (int i = 0; i < table.getChildCount(); i += 2) {
            String label = ((TextView) ((TableRow) table.getChildAt(i)).getChildAt(0)).getText().toString();
            labels.add(label);
            if (label.equals("PA DOH State Protocols (ALS)")) {
                alsLinks = (TextView) ((TableRow) table.getChildAt(i + 1)).getChildAt(0);
            }
        }
        assertEquals(11, labels.size());
        assertTrue(labels.contains("Adult Dosage"));
        // Row 1 is the content under the first label, with each line of text starting with a
        // space.
        TextView indications = (TextView) ((TableRow) table.getChildAt(1)).getChildAt(0);
        assertEquals(" Sample indication text for Dopamine, line one\n Sample indication text for Dopamine, line two",
                indications.getText().toString());

        // The ALS protocols appear one per line, and each number is its own ClickableSpan.
        assertEquals("12\n14", alsLinks.getText().toString());
        ClickableSpan[] links = ((Spanned) alsLinks.getText()).getSpans(0, alsLinks.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        // Clicking the first span opens DashboardProtocols for ALS protocol 12.
        links[0].onClick(alsLinks);
        Intent opened = shadowOf(drugs).getNextStartedActivity();
        assertEquals(DashboardProtocols.class.getName(), opened.getComponent().getClassName());
        assertEquals("als", opened.getStringExtra("ProtocolType"));
        assertEquals("12", opened.getStringExtra("ProtocolNumber"));

        View calculator = drugs.findViewById(R.id.calculatorButton);
        assertEquals(View.VISIBLE, calculator.getVisibility());
        calculator.performClick();
        opened = shadowOf(drugs).getNextStartedActivity();
        assertEquals(DashboardDrugCalculator.class.getName(), opened.getComponent().getClassName());
        assertEquals("Dopamine", opened.getStringExtra("DrugName"));
    }

    @Test
    public void detailsWithoutCalculatorOrUnknownDrug() {
        DashboardDrugs aspirin = Robolectric.buildActivity(DashboardDrugs.class, launch(DashboardDrugs.class, "Aspirin"))
                .setup().get();
        // Aspirin has no calculator, so its button is GONE, but the details screen stays open.
        assertEquals(View.GONE, aspirin.findViewById(R.id.calculatorButton).getVisibility());
        assertFalse(aspirin.isFinishing());

        DashboardDrugs unknown = Robolectric.buildActivity(DashboardDrugs.class, launch(DashboardDrugs.class, "Unobtainium"))
                .setup().get();
        // A drug name with no entry finishes the screen during setup.
        assertTrue(unknown.isFinishing());
    }

    private static void type(DashboardDrugCalculator calc, int id, String text) {
        ((EditText) calc.findViewById(id)).setText(text);
    }

    @Test
    public void calculatorTypeOneNeedsFourFieldsAndComputesRate() {
        DashboardDrugCalculator calc = Robolectric.buildActivity(DashboardDrugCalculator.class,
                launch(DashboardDrugCalculator.class, "Dopamine")).setup().get();
        View calculate = calc.findViewById(R.id.drugCalculateButton);
        assertEquals(View.VISIBLE, calc.findViewById(R.id.tableRow3).getVisibility());
        assertFalse(calculate.isEnabled());
        type(calc, R.id.calculateParam1EditText, "400");
        type(calc, R.id.calculateParam2EditText, "250");
        type(calc, R.id.calculateParam4EditText, "80");
        // Three filled fields out of four still leave Calculate disabled; the fourth enables it.
        assertFalse(calculate.isEnabled());
        type(calc, R.id.calculateParam3EditText, "5");
        assertTrue(calculate.isEnabled());
        calculate.performClick();
        TextView result = calc.findViewById(R.id.calculateResultsTextView);
        assertEquals("15.0", result.getText().toString());
        // A lone "." is not a number, so Calculate clears the result rather than failing.
        type(calc, R.id.calculateParam1EditText, ".");
        calculate.performClick();
        assertEquals("", result.getText().toString());

        // Reset empties the fields and the result and disables Calculate again.
        calc.findViewById(R.id.drugCalculatorResetbutton).performClick();
        assertEquals("", result.getText().toString());
        assertEquals("", ((EditText) calc.findViewById(R.id.calculateParam1EditText)).getText().toString());
        assertFalse(calculate.isEnabled());
    }

    @Test
    public void calculatorTypeTwoHidesThirdFieldAndUnknownDrugCloses() {
        DashboardDrugCalculator calc = Robolectric.buildActivity(DashboardDrugCalculator.class,
                launch(DashboardDrugCalculator.class, "Nitroglycerin")).setup().get();
        assertEquals(View.GONE, calc.findViewById(R.id.tableRow3).getVisibility());
        type(calc, R.id.calculateParam1EditText, "50");
        type(calc, R.id.calculateParam2EditText, "250");
        type(calc, R.id.calculateParam4EditText, "20");
        View calculate = calc.findViewById(R.id.drugCalculateButton);
        assertTrue(calculate.isEnabled());
        calculate.performClick();
        assertEquals("6.0", ((TextView) calc.findViewById(R.id.calculateResultsTextView)).getText().toString());

        DashboardDrugCalculator aspirin = Robolectric.buildActivity(DashboardDrugCalculator.class,
                launch(DashboardDrugCalculator.class, "Aspirin")).setup().get();
        // Aspirin has no calculator type, so the calculator screen finishes during setup.
        assertTrue(aspirin.isFinishing());
    }
}
