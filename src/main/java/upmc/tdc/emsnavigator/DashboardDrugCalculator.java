/*
 * Runs an infusion calculator for the drug named in the launching intent, and finishes at once if
 * that name is missing or unknown. onCreate maps the name to a calculator type: type 1 shows a
 * third input row, and every other type hides it. One text watcher on all four inputs enables the
 * calculate button only when every required field is non-empty. It judges which fields are
 * required from that row's visibility. The calculate handler reads the fields, applies one formula
 * and shows the float result. Reset clears all four inputs and the result.
 */
package upmc.tdc.emsnavigator;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;

public class DashboardDrugCalculator extends DashboardBase {
    // Globals
    private static final String LOG_TAG = "MEDCTR_DrugCalculator";
    /**
     * Holds the same four names used as keys in loadCalculatorNames; getDrugsWithCalculators
     * exposes this list, so the array and the map must be kept in step.
     */
    private static final String[] DRUGS_CALCULATORS = { "Dopamine",
            "Dobutamine", "Epinephrine", "Nitroglycerin" };
    /**
     * Maps each drug name to its calculator type. Type 1 uses the third input as the infusion
     * rate; type 2 hides that input and uses a rate of 1.
     */
    private HashMap<String, Integer> mDrugCalculatorMap;
    /**
     * Set once in onCreate and read by the calculate handler to decide whether to read the third
     * input.
     */
    private int mCalculatorType;
    private String mDrugName;

    //--
    // onCreate
    // @param savedInstanceState Bundle
    //-

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set our views
        setContentView(R.layout.dashboarddrugcalculator);
        setTitleFromActivityLabel(R.id.title_text);

        // Setup method local data
        Bundle extras = getIntent().getExtras();

        // Get the drug we will be using
        if (extras == null) {
            Log.w(LOG_TAG, "No Paramters Sent");
            // finish only schedules the close; nothing else runs here because the setup is in the
            // else branch.
            finish();
        } else {
            // Keep the keyboard hidden on start
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            // Load the map with all our drugs
            loadCalculatorNames();
            // The name must exactly match a map key, case included, or the screen closes below.
            mDrugName = extras.getString("DrugName");
            if ((mDrugName != null)
                    && (mDrugCalculatorMap.containsKey(mDrugName))) {
                TextView title = (TextView) findViewById(R.id.drugCalculatorHeaderTextView);
                title.setText(mDrugName);
                mCalculatorType = mDrugCalculatorMap.get(mDrugName).intValue();

                // Show or hide field3 depending on calulation
                switch (mCalculatorType) {
                // Type 1 (Dopamine, Dobutamine, Epinephrine) shows the third row; the text watcher
                // treats a visible row as a required field.
                case 1:
                    findViewById(R.id.tableRow3).setVisibility(View.VISIBLE);
                    TextView textView = (TextView) findViewById(R.id.optionalTextView);
                    textView.setText("Infusion Order (ug/kg/min): ");
                    break;
                default:
                    // Every other type, here only Nitroglycerin, hides the row, so the watcher and
                    // the calculation both ignore the third field.
                    findViewById(R.id.tableRow3).setVisibility(View.GONE);
                    textView = (TextView) findViewById(R.id.optionalTextView);
                    textView.setText("Infusion Order (ug/kg/min): ");
                    break;
                }

                // Assign our button handlers
                initCalculateButton();
                initResetButton();

                // On startup leave the button disabled
                Button calculateButton = (Button) findViewById(R.id.drugCalculateButton);
                // Stays disabled until the text watcher sees every required field filled.
                calculateButton.setEnabled(false);

                // Add the text change callbacks
                loadTextCallbacks();
            } else {
                Log.w(LOG_TAG, "Bad Drug Name Sent");
                // A null name or one not in the map closes the screen the same way as missing
                // extras.
                finish();
            }
        }
    }

    /**
     * Loads the drug calulator names into a management map
     */

    private void loadCalculatorNames() {
        // Load all the calculator types
        mDrugCalculatorMap = new HashMap<String, Integer>();
        mDrugCalculatorMap.put("Dopamine", 1);
        mDrugCalculatorMap.put("Dobutamine", 1);
        mDrugCalculatorMap.put("Epinephrine", 1);
        // Only type 1 is tested elsewhere, so any value other than 1 gets the hidden-row
        // behaviour.
        mDrugCalculatorMap.put("Nitroglycerin", 2);
    }

    /**
     * Initializes the calculate button on click listener
     */

    private void initCalculateButton() {
        Button calculateButton = (Button) findViewById(R.id.drugCalculateButton);
        calculateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String param1Str = null;
                String param2Str = null;
                // Stays null for non-type-1 calculators, which later makes the infusion rate
                // default to 1.
                String param3Str = null;
                String param4Str = null;

                // Get params
                param1Str = ((EditText) findViewById(R.id.calculateParam1EditText))
                        .getText().toString();
                param2Str = ((EditText) findViewById(R.id.calculateParam2EditText))
                        .getText().toString();
                param4Str = ((EditText) findViewById(R.id.calculateParam4EditText))
                        .getText().toString();
                if ((param1Str != null) && (param2Str != null)
                        && (param4Str != null)) {
                    // Only type 1 reads the third field; for other types any text left in it is
                    // ignored.
                    if (mCalculatorType == 1) {
                        param3Str = ((EditText) findViewById(R.id.calculateParam3EditText))
                                .getText().toString();
                        if (param3Str == null) {
                            return;
                        }
                    }

                    // Convert our variables to a float
                    try {
                        // Non-numeric text such as "." or "-" makes Float.valueOf throw. The catch
                        // logs it and clears the previous result.
                        float weight = Float.valueOf(param1Str.trim())
                                .floatValue();
                        float drugStockmgs = Float.valueOf(param2Str.trim())
                                .floatValue();
                        // Example, Nitroglycerin: weight 80, stock 400 and volume 250 give
                        // 60*1*250 = 15000 over (80/400)*1000 = 200, so 75.0 is shown.
                        float infusionRate = (param3Str == null) ? 1.0f
                                : Float.valueOf(param3Str.trim()).floatValue();
                        float solutionVolume = Float
                                .valueOf(param4Str.trim()).floatValue();

                        // Calulate
                        float results = (60 * infusionRate * solutionVolume)
                                / ((weight / drugStockmgs) * 1000);

                        // Show results
                        String resultStr = String.valueOf(results);
                        // Example, type 1: weight 80, stock 400, rate 5 and volume 250 give
                        // 60*5*250 = 75000 over (80/400)*1000 = 200, so "375.0" is shown. Float
                        // division by zero never throws: a stock of 0 shows 0.0, a weight of 0
                        // shows Infinity, and both at 0 show NaN.
                        TextView textView = (TextView) findViewById(R.id.calculateResultsTextView);
                        textView.setText(resultStr);
                    } catch (Exception e) {
                        String exception = "Could not calculate results: "
                                + e.getMessage();
                        // The error goes only to the log; the empty result below is what the user
                        // sees.
                        Log.e(LOG_TAG, exception);
                        ((TextView) findViewById(R.id.calculateResultsTextView)).setText("");
                    }
                }
            }
        });
    }

    /**
     * Initializes the reset button on click listener
     */

    private void initResetButton() {
        Button resetButton = (Button) findViewById(R.id.drugCalculatorResetbutton);
        resetButton.setOnClickListener(new View.OnClickListener() {
            // Runs no check on the current type, so the hidden third field is cleared too.
            public void onClick(View v) {
                String emptyStr = "";

                // Set empty strings to all fields
                ((EditText) findViewById(R.id.calculateParam1EditText))
                        .setText(emptyStr);
                ((EditText) findViewById(R.id.calculateParam2EditText))
                        .setText(emptyStr);
                ((EditText) findViewById(R.id.calculateParam3EditText))
                        .setText(emptyStr);
                ((EditText) findViewById(R.id.calculateParam4EditText))
                        .setText(emptyStr);

                // Empty the results
                TextView textView = (TextView) findViewById(R.id.calculateResultsTextView);
                // Each setText above fires the text watcher, which sees empty fields and disables
                // the calculate button again.
                textView.setText(emptyStr);
            }
        });
    }

    /**
     * Initializes the edit text callbacks
     */

    private void loadTextCallbacks() {
        TextWatcher editTextCallback = new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Replaced on each call by the third row's visibility, so the required-field rule
                // follows the choice made in onCreate's switch.
                boolean useEdit3 = true;

                try {
                    // Determine how to handle the third editable field
                    useEdit3 = ((findViewById(R.id.tableRow3)).getVisibility() == View.GONE) ? false
                            : true;

                    // Get text params
                    String editStr1 = ((EditText) findViewById(R.id.calculateParam1EditText))
                            .getText().toString();
                    String editStr2 = ((EditText) findViewById(R.id.calculateParam2EditText))
                            .getText().toString();
                    String editStr3 = ((EditText) findViewById(R.id.calculateParam3EditText))
                            .getText().toString();
                    String editStr4 = ((EditText) findViewById(R.id.calculateParam4EditText))
                            .getText().toString();

                    // Test if the 4 (or 3) fields are non nulls
                    if (((editStr1 == null) || (editStr1.length() <= 0))
                            || ((editStr2 == null) || (editStr2.length() <= 0))
                            || ((useEdit3 == true)
                                    && ((editStr3 == null) || (editStr3
                                            .length() <= 0)))
                            || ((editStr4 == null) || (editStr4.length() <= 0))) {
                        // Disable the calculate button
                        Button calculateButton = (Button) findViewById(R.id.drugCalculateButton);
                        // Any empty required field disables the button, so a click is only
                        // possible with all needed text present.
                        calculateButton.setEnabled(false);
                    } else {
                        // Enable the calulate button
                        Button calculateButton = (Button) findViewById(R.id.drugCalculateButton);
                        // Non-empty does not mean numeric; text such as "." still reaches the
                        // calculate handler and is caught there.
                        calculateButton.setEnabled(true);
                    }
                } catch (Exception e) {
                    String exception = "Could not get text: " + e.getMessage();
                    Log.e(LOG_TAG, exception);
                }
            }

            // Must exist to satisfy TextWatcher; only afterTextChanged does any work.
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }
        };

        // Assign the callback method for each edit text
        EditText edit1 = ((EditText) findViewById(R.id.calculateParam1EditText));
        EditText edit2 = ((EditText) findViewById(R.id.calculateParam2EditText));
        EditText edit3 = ((EditText) findViewById(R.id.calculateParam3EditText));
        EditText edit4 = ((EditText) findViewById(R.id.calculateParam4EditText));
        // One shared watcher on all four fields, the hidden one included, so any edit re-checks
        // every field.
        edit1.addTextChangedListener(editTextCallback);
        edit2.addTextChangedListener(editTextCallback);
        edit3.addTextChangedListener(editTextCallback);
        edit4.addTextChangedListener(editTextCallback);
    }

    /**
     * Gets the list of drugs we have calculators for
     * 
     * @return String[]
     */

    public static String[] getDrugsWithCalculators() {
        // Returns the static array itself, in the order declared in DRUGS_CALCULATORS.
        return DRUGS_CALCULATORS;
    }
}
