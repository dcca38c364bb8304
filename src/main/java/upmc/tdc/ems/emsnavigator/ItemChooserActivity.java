/*
 * Shows a list of string maps passed in the launching intent as rows with radio buttons, and
 * returns the ids of the checked rows. onCreate reads the title and items extras and finishes
 * early when either is missing. It then builds a SimpleAdapter over the static mItemData and wires
 * list clicks and the OK and Cancel buttons. Each map carries FIELD_1 as the text, FIELD_ID as the
 * returned value, and "true"/"false" strings in FIELD_CHECKED and FIELD_ENABLED. Clicks toggle
 * FIELD_CHECKED inside the map, and mCheckedCounter counts checked rows to drive the sliding
 * button bar.
 */
package upmc.tdc.ems.emsnavigator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class ItemChooserActivity extends DashboardBase {

	public static final int REQUEST_CODE = 1;

	/**
	 * Intent extra keys: ITEMS holds the serialized list, TYPE the title, and RESULTS_ID the
	 * returned id list.
	 */
	public static final String ITEMS = "Items";
	public static final String TYPE = "Type";
	/**
	 * Also used as the saved-state key for mCheckedCounter.
	 */
	public static final String FIELD_CHECKED = "FIELD_CHECKED"; // the check field
	public static final String FIELD_1 = "FIELD_1";
	public static final String FIELD_ID = "FIELD_ID";
	public static final String FIELD_ENABLED = "FIELD_ENABLED";
	public static final String RESULTS_ID = "results";

	/**
	 * A title equal to this, ignoring case, switches the chooser to single selection.
	 */
	public static final String CAMERA_HOSPITALS = "Select Destination";

	/**
	 * Set as soon as showButtons or hideButtons starts its animation, not when the animation ends.
	 */
	private boolean mButtonsVisible;
	private int mCheckedCounter;
	private boolean mSingleSelection;

	private SimpleAdapter mItemAdapter;
	private ListView mItemlistView;
	private LinearLayout mItemButtonsLinearLayout;
	private String mTitle;
	/**
	 * Static, so the list outlives this activity instance. setupAdapter substitutes an empty list
	 * when none was loaded.
	 */
	private static ArrayList<Map<String, String>> mItemData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

		setContentView(R.layout.itemchooseractivity);

		// get parameters
		Bundle inExtras = getIntent().getExtras();
		if (inExtras == null) {
			Timber.e("No paramerts sent");
			finish();
			return;
		}

		mTitle = inExtras.getString(TYPE);
		if (mTitle == null) {
			Timber.e("No title available");
			finish();
			return;
		}

		setTitle(R.id.title_text, mTitle);

		// get list of items
		Serializable items = inExtras.getSerializable(ITEMS);
		if (items == null) {
			Timber.e("No items available");
			Toast.makeText(this, "Error, no items available to show.", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		try {
			// A value that is not an ArrayList throws here and is logged, leaving mItemData as it
			// was. Element types are not checked until rows are read.
			mItemData = (ArrayList<Map<String, String>>) items;
		} catch (Exception e) {
			Timber.e("Error loading items: " + e.getMessage());
		}

		mButtonsVisible = false;

		if (savedInstanceState != null) {
			// Restores the count saved in onSaveInstanceState.
			mCheckedCounter = savedInstanceState.getInt(FIELD_CHECKED);
		}

		mItemButtonsLinearLayout = this.findViewById(R.id.itemButtonsLinearLayout);
		// The bar starts hidden; hideButtons animates only when the layout is not already GONE.
		hideButtons();

		// The adapter must exist before setupListView, which returns early when it is null.
		setupAdapter();
		setupListView();

		Button okButton = this.findViewById(R.id.itemsOkButton);
		Button cancelButton = this.findViewById(R.id.itemsCancelButton);
		okButton.setOnClickListener(new ClickActionListener());
		cancelButton.setOnClickListener(new ClickActionListener());
    }

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putInt(FIELD_CHECKED, mCheckedCounter);
		super.onSaveInstanceState(outState);

	}

	private class ClickActionListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			try {
				Intent intent = null;
				// Only OK with a non-empty adapter builds a result. Cancel, or OK on an empty
				// list, returns RESULT_OK with a null intent, so callers must check for null data.
				if (v.getId() == R.id.itemsOkButton && mItemAdapter != null && !mItemAdapter.isEmpty()) {
					intent = new Intent();
					int countItems = mItemAdapter.getCount();
					ArrayList<String> checkedItems = new ArrayList<>();
					for (int i = 0; i < countItems; i++) {
						// Item maps must be HashMap instances, or the cast throws and the catch
						// logs without finishing.
						HashMap<String, String> item = (HashMap<String, String>) mItemAdapter.getItem(i);
						// Collects FIELD_ID from every map whose FIELD_CHECKED parses as true.
						// Rows flagged "true", "false", "true" return the ids of rows 0 and 2.
						if (Boolean.parseBoolean(item.get(FIELD_CHECKED))){
							checkedItems.add(item.get(FIELD_ID));
						}
					}

					intent.putExtra(TYPE, mTitle);
					intent.putStringArrayListExtra(RESULTS_ID, checkedItems);
				}
	            setResult(Activity.RESULT_OK, intent);
				finish();
			}
			catch(Exception e) {
        		Timber.e("Error closing: " + e.getMessage());
			}
		}
	}

	private void setupAdapter()
	{
		mItemData = (mItemData == null ? new ArrayList<>() : mItemData);
		try {
			mItemAdapter = new SimpleAdapter(this, mItemData, R.layout.item_cell_layout, new String[] {FIELD_1}, new int[] {R.id.itemUsernameTextView}) {
					// use a view holder for better ListView performance
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						// super.getView binds FIELD_1 into the text view and may reuse
						// convertView, so the tag carries that row's cached radio button.
						View row = super.getView(position, convertView, parent);
						SavedViews views;
						Object tag = row.getTag();
						if (tag == null) {
							views = new SavedViews(row);
							row.setTag(views);
						} else {
							views = (SavedViews) tag;
						}

						RadioButton radio = views.getItemRadioButton();

						// if this item is checked then show the 'save' and 'clear' buttons
						boolean checked = Boolean.parseBoolean(((Map<String, String>) getItem(position)).get(FIELD_CHECKED));
						radio.setChecked(checked);
						// Also resyncs the bar on redraw: a checked row shows it, and a zero count
						// hides it.
						if (checked && !mButtonsVisible)
							showButtons();
						else if (mButtonsVisible && mCheckedCounter == 0)
							hideButtons();

						//Check if item is Enabled and change its background
						if (!Boolean.parseBoolean(((Map<String, String>) getItem(position)).get(FIELD_ENABLED))) {
							row.setBackgroundColor(Color.LTGRAY);
							radio.setVisibility(View.GONE);
						}
						else {
							row.setBackgroundColor(Color.WHITE);
							radio.setVisibility(View.VISIBLE);
						}

						return row;
					}
				};
		}
		catch(Exception e) {
			Timber.e("Could not load messages listview: " + e.getMessage());
		}
	}

	private void setupListView()
	{
		try {
			if(mItemAdapter == null)
				return;

			mSingleSelection = mTitle.equalsIgnoreCase(CAMERA_HOSPITALS);

			mItemlistView = findViewById(R.id.itemChooserListView);
			mItemlistView.setAdapter(mItemAdapter);

			mItemlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					SimpleAdapter adapter = (SimpleAdapter) parent.getAdapter();
				    @SuppressWarnings("unchecked")
				    HashMap<String, String> data = (HashMap<String, String>) adapter.getItem(position);
				    String checked = data.get(FIELD_CHECKED);
				    // The new state is computed before the reset below, so a checked row clicked
				    // in single mode ends up unchecked.
				    boolean boolCheck = !Boolean.parseBoolean(checked);
				    if (mSingleSelection) {
				    	// Clears every flag and sets the counter to 0 first, so the addition below
				    	// leaves it at 1 or 0.
				    	unCheckAllButtons(adapter);
				    }

				    //Handle disabled items
					if (!Boolean.parseBoolean(data.get(FIELD_ENABLED))) {
						return;
					}
				    data.put(FIELD_CHECKED, boolCheck ? "true" : "false");
				    // Assumes the row is a LinearLayout whose second child is the radio button.
				    RadioButton rb = (RadioButton) ((LinearLayout) view).getChildAt(1);
				    rb.setChecked(boolCheck);
				    // Example: in multi mode, checking two rows and then unchecking one gives 1;
				    // in single mode, after the reset to 0, a check adds 1 and an uncheck adds 0.
				    mCheckedCounter += (boolCheck ? 1 : (mSingleSelection ? 0 : -1)); 

				    // show/hide 'save' and 'clear' buttons
				    if (mCheckedCounter == 0 && mButtonsVisible)
				    	hideButtons();
				    else if (boolCheck && !mButtonsVisible)
				    	showButtons();
				}
			});
		}
		catch(Exception e) {
			Timber.e("Could not setup listview: " + e.getMessage());
		}
	}

	private void unCheckAllButtons(SimpleAdapter adapter)
	{
	    if (adapter == null || adapter.isEmpty())
	        return;
	    
	    mCheckedCounter = 0;
	    
		int countItems = adapter.getCount();
		for (int i = 0; i < countItems; i++) {
			@SuppressWarnings("unchecked")
			HashMap<String, String> item = (HashMap<String, String>) adapter.getItem(i);
			item.put(FIELD_CHECKED, "false");
			// Changes only the ListView's choice state. Radio buttons on screen follow the cleared
			// flags on their next getView.
			mItemlistView.setItemChecked(i, false);
		}
	}
	
	private void showButtons() {
		if (mItemButtonsLinearLayout.getVisibility() != View.VISIBLE) {

		    Animation inFromBottomAnimation = AnimationUtils.loadAnimation(this, R.anim.show_view_animation);
			inFromBottomAnimation.reset();
			
			mItemButtonsLinearLayout.clearAnimation();
			
			inFromBottomAnimation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation arg0) { /* ignore */ }
				public void onAnimationRepeat(Animation animation) { /* ignore */ } 
				
				public void onAnimationEnd(Animation animation) {
					// The bar becomes VISIBLE only when the slide-in ends, so the layout's
					// visibility lags behind mButtonsVisible during the animation.
					mItemButtonsLinearLayout.setVisibility(View.VISIBLE);
				}
			});
			
			mItemButtonsLinearLayout.startAnimation(inFromBottomAnimation);
			mButtonsVisible = true;
		}
	}
	private void hideButtons() {	
		if (mItemButtonsLinearLayout.getVisibility() != View.GONE) {

		    Animation hideToBottomAnimation = AnimationUtils.loadAnimation(this, R.anim.hide_view_animation);
			hideToBottomAnimation.reset();
			
			mItemButtonsLinearLayout.clearAnimation();
			
			hideToBottomAnimation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation arg0) { /* ignore */ }
				public void onAnimationRepeat(Animation animation) { /* ignore */ } 
				
				public void onAnimationEnd(Animation animation) {
					// GONE is applied only after the slide-out ends, so the bar stays on screen
					// while it animates away.
					mItemButtonsLinearLayout.setVisibility(View.GONE);
				}
			});
			
			mItemButtonsLinearLayout.startAnimation(hideToBottomAnimation);
			mButtonsVisible = false;
		}
	}

	// use a view holder for better ListView performance
	private class SavedViews
	{
		private final View mRoot;
		private RadioButton mItemRadioButton;

		public SavedViews(View root)
		{
			mRoot = root;
		}

		public RadioButton getItemRadioButton()
		{
			// Looks up the radio button once per row view and caches it for later binds.
			if (mItemRadioButton == null) {
				mItemRadioButton = mRoot.findViewById(R.id.itemRadioButton);
			}
			return mItemRadioButton;
		}
	}
}
