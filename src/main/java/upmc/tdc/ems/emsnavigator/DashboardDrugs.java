/*
 * Shows one drug's reference sheet. The drug name arrives as an intent extra, and its row is
 * fetched through DrugDbHelper. Each labelled column becomes a bold heading plus a value row in a
 * TableLayout. linkText, makeViewable and makeBulletListString turn JSON-array column values into
 * protocol link lists, comma lists or bullet lists before addRow renders them. A calculator button
 * appears only when the name matches DashboardDrugCalculator's list, and it opens that screen with
 * the same name. The database is opened early in onCreate and closed once the rows are built or no
 * drug is found.
 */
package upmc.tdc.ems.emsnavigator;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.BulletSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

import timber.log.Timber;

import upmc.tdc.ems.data.DrugDbHelper;
import upmc.tdc.ems.util.Linkifier;

public class DashboardDrugs extends DashboardBase {

    /**
     * Starts as the extra with "%20" turned into spaces, then is replaced by the name stored in
     * column 1 of the found row, so the calculator button sends the stored spelling.
     */
    private String mDrugName;
    private DrugDbHelper mDBHelper;
    private Intent mDrugCalculatorIntent;
    /**
     * Maps database column names to headings; only columns listed here get a row, so showing a new
     * column means adding an entry here.
     */
    private Map<String, String> mLabelNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboarddrugs);

        setTitleFromActivityLabel(R.id.title_text);

        loadLabelNames();

        // Missing extras or a missing "DrugName" end the activity before any database work.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            Timber.w("No parameters sent");
            finish();
            return;
        } else {
            mDrugName = extras.getString("DrugName");
            if (mDrugName == null) {
                Timber.w("No Drug Name sent");
                finish();
                return;
            } else {
                // Only the encoded space is undone; other percent escapes stay as they are, e.g.
                // "Sodium%20Bicarbonate" becomes "Sodium Bicarbonate".
                mDrugName = mDrugName.replace("%20", " ");
            }
        }

        // createDataBase runs before openDataBase; an IOException from either ends the screen.
        mDBHelper = DrugDbHelper.getDrugDbHelperInstance(this);
        try {
            mDBHelper.createDataBase();
            mDBHelper.openDataBase(true);
        } catch(IOException e) {
            Timber.e("Could not create/open db: " + e.getMessage());
            mDBHelper = null;
            finish();
            return;
        }

        if(mDBHelper == null) {
            Timber.w("DB null");
            finish();
            return;
        }

        Cursor cursor = mDBHelper.getDrug(mDrugName);

        // When no row matches, the helper and any cursor are closed before finishing, so nothing
        // stays open.
        if (cursor == null || cursor.getCount() <= 0) {
            mDBHelper.close();
            if(cursor!=null && !cursor.isClosed()) {
                cursor.close();
            }
            Timber.w("No Drugs found");
            finish();
            return;
        } else {
            // The button is hidden by default. Only a case-insensitive exact match against a name
            // from getDrugsWithCalculators makes it visible, and the loop stops at the first
            // match.
            ImageView calculatorImageView = findViewById(R.id.calculatorButton);
            calculatorImageView.setVisibility(View.GONE);

            String[] drugsWithCalculators = DashboardDrugCalculator.getDrugsWithCalculators();
            if (drugsWithCalculators != null) {
                for (String drugWithCalculator : drugsWithCalculators) {
                    boolean containsDrug = drugWithCalculator.toLowerCase(Locale.getDefault()).equals(
                            mDrugName.toLowerCase(Locale.getDefault()));
                    if (containsDrug) {
                        mDrugCalculatorIntent = new Intent(this, DashboardDrugCalculator.class);
                        calculatorImageView.setVisibility(View.VISIBLE);
                        // The listener reads mDrugName when tapped, so it sends the name
                        // reassigned from the database below rather than the raw extra.
                        calculatorImageView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                try {
                                    mDrugCalculatorIntent.putExtra("DrugName", mDrugName);
                                    startActivity(mDrugCalculatorIntent);
                                } catch(Exception e) {
                                    Timber.e("Could not start Drug Calculator Activity: " + e.getMessage());
                                }
                            }
                        });
                        break;
                    }
                }
            }

            // Only the first row is used, even if the query returned several.
            cursor.moveToFirst();
            int count = cursor.getColumnCount();
            String value;
            // Any exception in here stops adding rows, but control still reaches the closing of
            // cursor and helper, and rows already added stay on screen.
            try {
                value = cursor.getString(1);
                mDrugName = value;
                TextView title1TextView = findViewById(R.id.drugInfoTitle1TextView);
                title1TextView.setText(value);
                // Starts at index 2 because column 1 was just shown as the title and column 0 is
                // not displayed. Rows appear in the query's column order.
                for (int iLoop = 2; iLoop < count; iLoop++) {
                    // The calculator flag column is never shown as a row.
                    boolean isShownColumn = !cursor.getColumnName(iLoop).equals(DrugDbHelper.getHasCalculatorCol());
                    if (isShownColumn) {
                        value = cursor.getString(iLoop);

                        // An "other_names" array becomes the subtitle, e.g. ["A","B"] gives "(A,
                        // B)". An empty array or an unparsable value leaves the subtitle unset.
                        boolean isOtherNames = cursor.getColumnName(iLoop).equals("other_names") && value != null && value.length()>= 1;
                        if(isOtherNames) {
                            TextView title2TextView = findViewById(R.id.drugInfoTitle2TextView);
                            String otherNames = makeViewable(value, false);
                            if(!otherNames.equals("")) {
                                otherNames = "(" + otherNames + ")";
                                title2TextView.setText(otherNames);
                            }
                        } else {
                            String dispName = cursor.getColumnName(iLoop);
                            // Any column whose name contains "protocol" and whose value is
                            // non-null goes through linkText and is linkified in addRow. A null
                            // protocol value falls to the "N/A" branch instead.
                            boolean useLink = dispName.contains("protocol") && value != null;
                            SpannableStringBuilder displayValue;
                            if(useLink) {
                                displayValue = new SpannableStringBuilder(linkText(dispName, value));
                            } else if(value == null || value.length() == 0) {
                                displayValue = new SpannableStringBuilder("N/A");
                            } else {
                                // Returns null for an empty or unparsable array, and the check
                                // below turns that into "N/A".
                                displayValue = makeBulletListString(value);
                            }

                            // Columns without a label are read but skipped.
                            boolean add = mLabelNames.containsKey(dispName);
                            if(add) {
                                if(displayValue==null || displayValue.toString().equals("")) {
                                    displayValue = new SpannableStringBuilder("N/A");
                                }

                                dispName = mLabelNames.get(dispName);
                                addRow(dispName, displayValue, useLink);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Timber.e("Could not load drug info: " + e.getMessage());
            }

            if(!cursor.isClosed()) {
                cursor.close();
            }
            mDBHelper.close();
        }
    }

    /**
     * Keys must match database column names exactly; the values are the headings shown.
     */
    private void loadLabelNames() {
        mLabelNames = new HashMap<String, String>();
        mLabelNames.put("indications", "Indications");
        mLabelNames.put("administration", "Administration");
        mLabelNames.put("adultDosage", "Adult Dosage");
        mLabelNames.put("pedDosage", "Pediatric Dosage");
        mLabelNames.put("therapeuticEffects", "Therapeutic Effects");
        mLabelNames.put("absContraindications", "Absolute Contraindications");
        mLabelNames.put("relContraindications", "Relative Contraindications");
        mLabelNames.put("sideEffects", "Side Effects");
        mLabelNames.put("notes", "Special Notes / Restrictions");
        mLabelNames.put("als_protocols", "PA DOH State Protocols (ALS)");
        mLabelNames.put("bls_protocols", "PA DOH State Protocols (BLS)");
    }

    /**
     * Turns a JSON array of protocol entries into one Linkifier pattern per line. It uses the ALS
     * link type only for the "als_protocols" column and BLS for any other name. It returns "" for
     * an empty array or on any parse error.
     */
    private String linkText(String dispName, String jsonString) {
        String ret = "";

        try {
            JSONArray jArray = new JSONArray(jsonString);
            int jArrayLength = jArray.length();

            boolean none = jArrayLength == 0;
            if (none) {
                return ret;
            }

            Linkifier.LINK_TYPES linkType = dispName.equals("als_protocols") ? Linkifier.LINK_TYPES.ALSPROTOCOL
                    : Linkifier.LINK_TYPES.BLSPROTOCOL;

            StringBuilder retBuilder = new StringBuilder(Linkifier.createPattern(linkType, jArray.getString(0)));

            for (int iLoop = 1; iLoop < jArrayLength; iLoop++) {
                retBuilder.append("\n");
                retBuilder.append(Linkifier.createPattern(linkType, jArray.getString(iLoop)));
            }

            ret = retBuilder.toString();
        } catch (Exception e) {
            Timber.e("Could not link text: " + e.getMessage());
        }

        return ret;
    }

    /**
     * Joins a JSON array of strings with ", ", or with newlines when bullets is true; e.g.
     * ["a","b","c"] gives "a, b, c". An empty array or invalid JSON yields "".
     */
    private String makeViewable(String jsonString, boolean bullets) {
        String ret = "";
        try {
            JSONArray jArray = new JSONArray(jsonString);
            int jArrayLength = jArray.length();

            boolean none = jArrayLength == 0;
            if (none) {
                return ret;
            }

            StringBuilder retBuilder = new StringBuilder(jArray.getString(0));

            if (!bullets) {
                for (int iLoop = 1; iLoop < jArrayLength; iLoop++) {
                    retBuilder.append(", ");
                    retBuilder.append(jArray.getString(iLoop));
                }
            } else {
                for (int iLoop = 1; iLoop < jArrayLength; iLoop++) {
                    retBuilder.append("\n");
                    retBuilder.append(jArray.getString(iLoop));
                }
            }
            ret = retBuilder.toString();
        } catch (Exception e) {
            Timber.e("Could not format text: " + e.getMessage());
        }
        return ret;
    }

    /**
     * Builds text with one BulletSpan per array element. A single element comes back as plain text
     * without a bullet, and an empty array or invalid JSON returns null.
     */
    private SpannableStringBuilder makeBulletListString(String jsonString) {
        SpannableStringBuilder ret = null;
        try {
            JSONArray jArray = new JSONArray(jsonString);
            int jArrayLength = jArray.length();

            boolean one = jArrayLength == 1;
            boolean none = jArrayLength == 0;
            if (none) {
                return ret;
            }

            if(one) {
                return new SpannableStringBuilder(jArray.getString(0));
            }

            // Each item gets a leading space, and every item except the last gets a trailing
            // newline. The span end is set one short of the text length so the newline is
            // excluded.
            String retTemp = " " + jArray.getString(0) + "\n";
            int start = 0, end = retTemp.length() - 1;
            SpannableStringBuilder bullets = new SpannableStringBuilder(retTemp);
            bullets.setSpan(new BulletSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            for (int iLoop = 1; iLoop < jArrayLength; iLoop++) {
                retTemp = ((iLoop == jArrayLength - 1) ? " " + jArray.getString(iLoop)
                        : " " + jArray.getString(iLoop) + "\n");
                // start skips the newline that ended the previous item. For ["A","B","C"], " A\n"
                // is spanned 0..2, then " B\n" starts at 3 and ends at 3+3-1 = 5.
                start = end + 1;
                end = retTemp.length() - 1 + start;

                bullets.append(retTemp);
                bullets.setSpan(new BulletSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            ret = bullets;
        } catch (Exception e) {
            Timber.e("Could not make bullets: " + e.getMessage());
        }
        return ret;
    }

    /**
     * Appends two rows to drugInfoTableLayout: a bold 16sp heading row, then a multi-line value
     * row indented 26 px. When linkifyMe is set, the value goes through Linkifier.linkify and gets
     * a LinkMovementMethod.
     */
    private void addRow(String attributeName, SpannableStringBuilder attributeValue, boolean linkifyMe) {
        TableLayout detailsTable = findViewById(R.id.drugInfoTableLayout);

        // Add a table row to hold the attribute name
        final TableRow attributeTableRow = new TableRow(this);
        attributeTableRow.setLayoutParams(new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        attributeTableRow.setPadding(0, 6, 0, 6);

        // Add the attribute name to the first table row
        final TextView attributeTextView = new TextView(this);
        attributeTextView.setText(attributeName);
        attributeTextView.setTextSize(16);
        attributeTextView.setLayoutParams(new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        attributeTextView.setTypeface(Typeface.DEFAULT_BOLD);
        attributeTableRow.addView(attributeTextView);

        // Add the attribute name table row to the table
        detailsTable.addView(attributeTableRow, new TableLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Add the a table row to hold the attribute value
        final TableRow valueTableRow = new TableRow(this);
        valueTableRow.setLayoutParams(new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        valueTableRow.setPadding(0, 6, 0, 6);

        // Add the attribute value to the new table row
        final TextView valueTextView = new TextView(this);
        valueTextView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        valueTextView.setPadding(26, 0, 0, 0);
        valueTextView.setTextSize(16);
        valueTextView.setSingleLine(false);
        if(linkifyMe) {
            Linkifier linkifier = new Linkifier(DashboardDrugs.this);
            valueTextView.setText(linkifier.linkify(attributeValue));
            // Without LinkMovementMethod the clickable spans would render but not respond to taps.
            if(!(valueTextView.getMovementMethod() instanceof LinkMovementMethod)) {
                valueTextView.setMovementMethod(LinkMovementMethod.getInstance());
            }
            valueTextView.setTextColor(Color.BLACK);
        } else {
            valueTextView.setText(attributeValue);
        }
        valueTableRow.addView(valueTextView);

        // Add the attribute value table row to the table
        detailsTable.addView(valueTableRow, new TableLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Lets column 0 shrink so long values wrap within the table's width instead of widening
        // it.
        detailsTable.setColumnShrinkable(0, true);
    }
}
