/*
 * Runs an infusion-rate calculator for the drug named in the DrugName intent extra. onCreate looks
 * the drug up in a name-to-type map and closes the screen if the extras or the name are missing or
 * the name is unknown. Type 1 shows a third input row; any other type hides it. A text watcher
 * enables the calculate button only when every visible input is non-empty. The calculate handler
 * then parses the fields and shows 60 * p3 * p4 / (p1 / p2 * 1000), with p3 fixed at 1 when its
 * row is hidden.
 */
package upmc.tdc.ems.emsnavigator;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;

import timber.log.Timber;

import upmc.tdc.ems.util.Helpers;

public class DashboardDrugCalculator extends DashboardBase
{
   /**
    * Maps each drug name to its calculator type, 1 or 2. It is built by loadCalculatorNames during
    * onCreate, before any lookup.
    */
   protected HashMap<String, Integer> mDrugCalculatorMap;
   /**
    * Returned as it stands by getDrugsWithCalculators: the drugs that have a calculator.
    */
   private static final String[] DRUGS_CALCULATORS =
   {
      "Dopamine", "Dobutamine", "Epinephrine", "Nitroglycerin"
   };
   /**
    * Calculator type of the drug that is currently being handled
    */
   private int mCalculatorType;

   /**
    * Name of the current drug being handled
    */
   private String mDrugName;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.dashboarddrugcalculator);
      setTitleFromActivityLabel(R.id.title_text);

      Bundle extras = getIntent().getExtras();

      if (extras == null)
      {
         // there are no parameters
         Timber.w("No Paramters Sent");
         // finish only schedules the close, so the return is needed to skip the rest of setup.
         finish();
         return;
      }

      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

      // load a map of drugs to their calculator types
      loadCalculatorNames();

      // The name is checked with containsKey before the get below, so unboxing the map value
      // cannot hit a null.
      mDrugName = extras.getString("DrugName");

      if (mDrugName == null || !mDrugCalculatorMap.containsKey(mDrugName))
      {
         Timber.w("Bad Drug Name Sent");
         finish();
         return;
      }

      TextView tv = findViewById(R.id.drugCalculatorHeaderTextView);
      tv.setText(mDrugName);
      mCalculatorType = mDrugCalculatorMap.get(mDrugName);

      // Only type 1 uses the third input. For type 2 the row is hidden and its field is never
      // read.
      if (mCalculatorType == 1)
      {
         // Type1 and default:
         findViewById(R.id.tableRow3).setVisibility(View.VISIBLE);
         tv = findViewById(R.id.optionalTextView);
         tv.setText("Infusion Order (ug/kg/min): ");
      }
      else
      {
         findViewById(R.id.tableRow3).setVisibility(View.GONE);
         tv = findViewById(R.id.optionalTextView);
         tv.setText("Infusion Order (ug/kg/min): ");
      }

      initCalculateButton();
      initResetButton();

      // disable calculate button until something entered
      findViewById(R.id.drugCalculateButton).setEnabled(false);

      // The watcher only fires on edits, which is why the button is disabled explicitly just above
      // for the empty starting state.
      loadTextCallbacks();
   }

   protected void loadCalculatorNames()
   {
      mDrugCalculatorMap = new HashMap<String, Integer>();
      mDrugCalculatorMap.put("Dopamine", 1);
      mDrugCalculatorMap.put("Dobutamine", 1);
      mDrugCalculatorMap.put("Epinephrine", 1);
      mDrugCalculatorMap.put("Nitroglycerin", 2);
   }

   private void initCalculateButton()
   {
      // init calculate button
      final Button button = findViewById(R.id.drugCalculateButton);
      button.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View arg0)
         {
            String c1val = ((EditText) findViewById(R.id.calculateParam1EditText)).getText().toString();
            String c2val = ((EditText) findViewById(R.id.calculateParam2EditText)).getText().toString();
            String c4val = ((EditText) findViewById(R.id.calculateParam4EditText)).getText().toString();

            String c3val = null;

            // c3val stays null for type 2, which keeps param3 at its default of 1 below.
            if (mCalculatorType == 1)
            {
               c3val = ((EditText) findViewById(R.id.calculateParam3EditText)).getText().toString();
            }

            try
            {
               // Non-numeric or blank input throws here. The error is logged and the previous
               // result is cleared.
               float param1 = Float.valueOf(c1val.trim());
               float param2 = Float.valueOf(c2val.trim());
               float param4 = Float.valueOf(c4val.trim());
               float param3 = 1;
               String result;

               if (c3val != null)
               {
                  // param3 wasn't null, use its value
                  param3 = Float.valueOf(c3val.trim());
               }

               // Worked example: with p1 400, p2 250, p3 5 and p4 80, the divisor is 400 / 250 *
               // 1000 = 1600 and the numerator is 60 * 5 * 80 = 24000, so the result is 15. Float
               // math does not throw on zero: a zero p1 makes the divisor zero, so the result
               // shows Infinity or NaN.
               result = String.valueOf(60 * param3 * param4 / (param1 / param2 * 1000));

               TextView resultTextView = findViewById(R.id.calculateResultsTextView);
               resultTextView.setText(result);
            }
            catch (Exception ex)
            {
               Timber.e("Could not calculate results: " + ex.getMessage());
               ((TextView) findViewById(R.id.calculateResultsTextView)).setText("");
            }
         }
      });
   }

   private void initResetButton()
   {
      // Clearing the fields fires the text watcher, which disables the calculate button again. The
      // third field is cleared even when its row is hidden.
      final Button button = findViewById(R.id.drugCalculatorResetbutton);
      button.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            ((EditText) findViewById(R.id.calculateParam1EditText)).setText("");
            ((EditText) findViewById(R.id.calculateParam2EditText)).setText("");
            ((EditText) findViewById(R.id.calculateParam3EditText)).setText("");
            ((EditText) findViewById(R.id.calculateParam4EditText)).setText("");
            ((TextView) findViewById(R.id.calculateResultsTextView)).setText("");
         }
      });
   }

   private void loadTextCallbacks()
   {
      // Callback for when text is changed in edit text fields
      final TextWatcher textCallback = new TextWatcher()
      {
         @Override
         public void afterTextChanged(Editable s)
         {
            try
            {
               // A hidden third row means that field is not required, which matches the calculate
               // handler's default of 1 for it.
               boolean infusionIsVisible = findViewById(R.id.tableRow3).getVisibility() != View.GONE;

               String p1val = ((EditText) findViewById(R.id.calculateParam1EditText)).getText().toString();
               String p2val = ((EditText) findViewById(R.id.calculateParam2EditText)).getText().toString();
               String p3val = ((EditText) findViewById(R.id.calculateParam3EditText)).getText().toString();
               String p4val = ((EditText) findViewById(R.id.calculateParam4EditText)).getText().toString();

               if (!Helpers.isNullOrEmpty(p1val) && !Helpers.isNullOrEmpty(p2val) && (!infusionIsVisible ||
                  (infusionIsVisible && !Helpers.isNullOrEmpty(p3val))) && !Helpers.isNullOrEmpty(p4val))
               {
                  // All required fields have values: enable calculate button
                  findViewById(R.id.drugCalculateButton).setEnabled(true);
               }
               else
               {
                  // Disable calculate button
                  findViewById(R.id.drugCalculateButton).setEnabled(false);
               }
            }
            catch (Exception ex)
            {
               Timber.e("Could not get text: " + ex.getMessage());
            }
         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after)
         {
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count)
         {
         }
      };

      // Register the new callback on all possible text fields
      final EditText text1 = findViewById(R.id.calculateParam1EditText);
      final EditText text2 = findViewById(R.id.calculateParam2EditText);
      final EditText text3 = findViewById(R.id.calculateParam3EditText);
      final EditText text4 = findViewById(R.id.calculateParam4EditText);

      // One watcher instance serves all four fields and re-reads every field on each change, so it
      // never needs to know which field changed.
      text1.addTextChangedListener(textCallback);
      text2.addTextChangedListener(textCallback);
      text3.addTextChangedListener(textCallback);
      text4.addTextChangedListener(textCallback);
   }

   /**
    * Its four names match the map keys in loadCalculatorNames. The two lists are kept separately,
    * so adding a drug means updating both.
    */
   public static String[] getDrugsWithCalculators()
   {
      return DRUGS_CALCULATORS;
   }

}
