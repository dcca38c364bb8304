/*
 * Builds a three-tab index: BLS and ALS protocol lists grouped by section, and a Tools list of
 * reference tools plus an external-resources entry. onCreate reads sections and their protocols
 * from the protocol database into parallel group and child lists, hands each pair to an expandable
 * list adapter and closes that database, then loads the tools list from a second database and
 * finally builds the TabHost. Tapping a protocol checks its asset with
 * DashboardProtocols.protocolExists and starts DashboardProtocols with its type and number;
 * tapping a tool starts DashboardRefTools with its path. The ref-tools database is closed in
 * onPause and reopened in onResume.
 */
package upmc.tdc.emsnavigator;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Main activity for launching an Protocol */
public class DashboardProtocolsIndex extends DashboardBase {
	/**
	 * Set by loadToolsTab and reset to null if its database cannot be created or opened, so
	 * onPause and onResume then skip it.
	 */
	RefToolsDbHelper					mRefToolsDBHelper;
	
	
	/**
	 * Cursor behind the References section; closed before a reload and in onDestroy.
	 */
	private Cursor 						mToolsCursor;
	private ExpandableListAdapter    	mAlsAdapter;
	private ExpandableListAdapter    	mBlsAdapter;
	private ExpandableListView 			mAlsExpandlistView;
	private ExpandableListView 			mBlsExpandlistView;
	/**
	 * Kept in a field so the item click listener can map a list position back to its section and
	 * row.
	 */
	private SectionedAdapter			mSectionedAdapter;
	
	
	/**
	 * Both intents are created once; each tap overwrites their extras before starting the
	 * activity.
	 */
	private Intent                      mRefToolIntent;
	private Intent						mProtocolIntent;
	/** constant strings */
	private static final String LOG_TAG = "UPMC_ProtocolsIndex";
	
	/** string constants for expandable list views */
	private static final String NAME = "NAME";
	/**
	 * These keys are used both when filling the group and child maps and in the from-arrays of
	 * both expandable adapters, so they must match in both places.
	 */
	private static final String NUMBER = "NUMBER";
	public DashboardProtocolsIndex()
	{
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboardprotocolsindex);
		setTitleFromActivityLabel(R.id.title_text);
		
		mRefToolIntent = new Intent(this, DashboardRefTools.class);
		mProtocolIntent = new Intent(this, DashboardProtocols.class);
		
		/** load protocols into expandable tabs */
		ProtocolDbHelper dBHelper = ProtocolDbHelper.getProtocolDbHelperInstance(this);
		// If the protocol database cannot be created or opened, onCreate returns with no lists, no
		// tools and no tabs set up.
		try
		{
			dBHelper.createDataBase();
			dBHelper.openDataBase(true);
		}
		catch(IOException e)
		{
			String exception = "Could not create/open db: " + e.getMessage();
			Log.e(LOG_TAG, exception);
			return;
		}
		
		/** protocol types to load */
		ProtocolDbHelper.Protocol_Type[] types = 
			new ProtocolDbHelper.Protocol_Type[2];
		// Index 0 is ALS and 1 is BLS, so the ALS list is built first although its tab is second.
		types[0] = ProtocolDbHelper.Protocol_Type.ALS;
		types[1] = ProtocolDbHelper.Protocol_Type.BLS;
		
		/** load the second tab before the first */
		for(int i = 0; i <= 1; i++)
		{
			/** get the protocol sections based on type */
			Cursor sectCursor = dBHelper.getProtocolSections(types[i]);
			
			// A null section cursor closes the database and returns, leaving any remaining list,
			// the tools list and the tab setup undone.
			if(sectCursor == null) {
				dBHelper.close();
				return;
			}
			
			/** elements per group/section and children per group */
			List<Map<String, String>> groupData = 
				new ArrayList<Map<String, String>>();
			List<List<Map<String, String>>> childData = 
				new ArrayList<List<Map<String, String>>>();
			
			/** Each group is a section, as a cursor is returned for every 
			 * protocol under that section */
			try
			{
				String sectNum;
				String sectName;
				for(sectCursor.moveToFirst(); !sectCursor.isAfterLast(); 
					sectCursor.moveToNext())
				{
					/** the current sections number and name */
					sectNum  = sectCursor.getString(1);
					sectName = sectCursor.getString(2);
					
					// Each group map is added before its children are read, so group k and
					// childData entry k describe the same section.
					Map<String, String> curGroupMap = 
						new HashMap<String, String>();
					groupData.add(curGroupMap);
					
					/** put the section number and name */
					curGroupMap.put(NUMBER, sectNum);
					curGroupMap.put(NAME, sectName);
					
					/** now get all protocols under this section */
					Cursor sectProtocolsCursor = 
						dBHelper.getSectionProtocols(types[i], sectNum);
					
					// The section keeps an empty child list, so later sections stay matched.
					if(sectProtocolsCursor == null) {
						childData.add(new ArrayList<Map<String, String>>());
						continue;
					}
					
					/** protocols of this section, in cursor order */
					List<Map<String, String>> children = 
						new  ArrayList<Map<String, String>>();
					String protocolNum;
					String protocolName;
					
					for(sectProtocolsCursor.moveToFirst(); 
						!sectProtocolsCursor.isAfterLast(); 
						sectProtocolsCursor.moveToNext())
					{
						protocolNum = sectProtocolsCursor.getString(1);
						protocolName = sectProtocolsCursor.getString(2);
						
						Map<String, String> curChildMap = 
							new HashMap<String, String>();
						children.add(curChildMap);
						
						curChildMap.put(NAME, protocolName);
						curChildMap.put(NUMBER, protocolNum);
					}
					
					sectProtocolsCursor.close();
					childData.add(children);
				}
			}
			catch(Exception e)
			{
				// A failure mid-load is only logged; whatever groups and children were gathered
				// still go to the tab.
				String exception = "Could not load data: " + e.getMessage();
				Log.e(LOG_TAG, exception);
			}
			
			sectCursor.close();
			/** load the expandable view */
			if(types[i] == ProtocolDbHelper.Protocol_Type.ALS)
			{
				loadAlsTab(groupData, childData);
			}
			else
			{
				loadBlsTab(groupData, childData);
			}
		}
		
		
		// Closed once both lists are built; the adapters hold plain maps, not cursors, so they no
		// longer need it.
		dBHelper.close();
		
		/** load tools, and then display all tabs */
		loadToolsTab();
		loadAllTabs();
	}
	
	private View makeTabIndicator(String text) 
	{
		View tabIndicator = LayoutInflater.from(this).
			inflate(R.layout.tab_layout1, null);
		try
		{
			TextView tabTextView =
				(TextView) tabIndicator.findViewById(R.id.tabTextView);
			// -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, with a layout weight of
			// 0.5.
			LinearLayout.LayoutParams layoutParams = 
				new LinearLayout.LayoutParams(-1,-2,0.5f);
			tabTextView.setLayoutParams(layoutParams);
			
			tabTextView.setText(text);
			tabTextView.setTextSize(20);
			/** gray bold text with a shadow */
			tabTextView.setTextColor(0xff888888);
			tabTextView.setTypeface(Typeface.DEFAULT_BOLD);
			// Shadow of radius 1, offset 1 right and 2 down, in opaque black.
			tabTextView.setShadowLayer(1,1,2,0xff000000);
			tabTextView.setPadding(0, 6, 0, 6);
			tabTextView.setGravity(Gravity.CENTER);
		}
		catch(Exception e)
		{
			String exception = "Could not tab indication view: " + e.getMessage();
			Log.e(LOG_TAG, exception);
		}
		
		return tabIndicator;
	}
	
	private void setTabColor(TabHost tabhost) 
	{
		/** set the unselected tab colors */
		for(int i=0;i<tabhost.getTabWidget().getChildCount(); i++) 
		{
			// Each tab is styled in its own try, so a tab whose view is not a LinearLayout is only
			// logged and the rest still get their colors.
			try
			{
				View child = tabhost.getTabWidget().getChildTabViewAt(i);
				int tabChildrenCount = ((LinearLayout)child).getChildCount();
				
				// Only indicators with exactly three children are treated as image, text, image;
				// others are left unchanged.
				if(tabChildrenCount == 3)
				{
					/** this is really the parent */
					ImageView iv1 = (ImageView)((LinearLayout)child).getChildAt(0);
					ImageView iv2 = (ImageView)((LinearLayout)child).getChildAt(2);
					
					// The two images are hidden on every tab except index 1, which loadAllTabs
					// makes the ALS tab.
					if(i != 1)
					{
						iv1.setVisibility(View.GONE);
						iv2.setVisibility(View.GONE);
					}
					
					TextView tv = (TextView)((LinearLayout)child).getChildAt(1);
					
					/** gray background, white text */
					tabhost.getTabWidget().getChildAt(i).setBackgroundColor(0xff888888);
					tv.setTextColor(Color.WHITE);				
				}
			}
			catch(Exception e)
			{
				String exception = "Could not color unselected tabs: " + e.getMessage();
				Log.e(LOG_TAG, exception);
			}
		}
		
		try
		{
			/** now the selected tab */
			View child2 = tabhost.getTabWidget().getChildAt(tabhost.getCurrentTab());
			int selectedChildCount = ((LinearLayout)child2).getChildCount();
			
			if(selectedChildCount == 3)
			{
				/** again this is really the parent */
				tabhost.getTabWidget().getChildAt(tabhost.getCurrentTab()).
					setBackgroundColor(Color.TRANSPARENT);
				TextView tv = (TextView)((LinearLayout)child2).getChildAt(1);
				/** set the text to gray */
				tv.setTextColor(0xff888888);
			}
		}
        catch(Exception e)
		{
			String exception = "Could not color selected tab: " + e.getMessage();
			Log.e(LOG_TAG, exception);
		}
	}
	
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		
		// Closes the ref-tools database while the screen is hidden; onResume reopens it.
		if(mRefToolsDBHelper != null)
			mRefToolsDBHelper.close();
	}
	
	@Override
	protected void onDestroy() 
	{	
		super.onDestroy();
	    
		if(mToolsCursor != null)
		{
			mToolsCursor.close();
			mToolsCursor = null;
		}
	}
	
	@Override
	protected void onResume() 
	{	
		super.onResume();
	    
		// onResume also runs right after onCreate, so openDataBase is called again here just after
		// loadToolsTab has called it.
		if(mRefToolsDBHelper != null)
		{
			try
			{
				mRefToolsDBHelper.openDataBase(true);
			}
			catch(Exception e)
			{
				String exception = "Could not open ref tool db on resume: " + e.getMessage();
				Log.e(LOG_TAG, exception);
			}
		}
	}
	
	private void loadBlsTab(List<Map<String, String>> groupData, 
			List<List<Map<String, String>>> childData)
	{
		try
		{
			// Group rows show NUMBER then NAME in the two header text views and child rows the
			// same keys in the two item views; childData must hold one list per entry of
			// groupData.
			mBlsAdapter = new SimpleExpandableListAdapter(this, 
					groupData, R.layout.expandable_list_header, 
					new String[] {NUMBER, NAME}, 
					new int[] { R.id.expandable_list_header_text1, 
							R.id.expandable_list_header_text2 }, 
					childData,
					R.layout.expandable_list_item, 
					new String[] {NUMBER, NAME}, 
					new int[] { R.id.expandable_list_item1, 
							R.id.expandable_list_item2 }
					);
			
			
			mBlsExpandlistView = 
				(ExpandableListView)findViewById(R.id.protocolsBlsExpandableListView);
			mBlsExpandlistView.setAdapter(mBlsAdapter);
		}
		catch(Exception e)
		{
			String exception = "Could not load BLS Tab: " + e.getMessage();
			Log.e(LOG_TAG, exception);
		}
	
		
		mBlsExpandlistView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() 
		{
      		@Override
			public boolean onChildClick(ExpandableListView parent, 
				View view, int groupPosition, int childPosition, long id) 
			{
				try
				{
					/** get the protocol number */
					TextView textV = (TextView)((LinearLayout)view).getChildAt(0);
					String protocolNumber = (String)textV.getText();
					/** put it in the intent */
					mProtocolIntent.putExtra("ProtocolType", "bls");
					mProtocolIntent.putExtra("ProtocolNumber", protocolNumber);
					
					/** check if protocol exists */
					if(DashboardProtocols.protocolExists(
						getBaseContext(), "bls", protocolNumber))
					{
						startActivity(mProtocolIntent);
					}
				}
				catch(Exception e)
				{
					String exception = "Could not load protocol activity(bls): " + e.getMessage();
					Log.e(LOG_TAG, exception);
				}
				
				/** don't go triggering any other events */
				return true;
      		}
		});
	}
	
	private void loadAlsTab(List<Map<String, String>> groupData, 
			List<List<Map<String, String>>> childData)
	{
		try
		{
			// Same layout and key mapping as the BLS tab, bound to the ALS list view.
			mAlsAdapter = new SimpleExpandableListAdapter(this, 
					groupData, R.layout.expandable_list_header, 
					new String[] {NUMBER, NAME}, 
					new int[] { R.id.expandable_list_header_text1, 
							R.id.expandable_list_header_text2 }, 
					childData,
					R.layout.expandable_list_item, 
					new String[] {NUMBER, NAME}, 
					new int[] { R.id.expandable_list_item1, 
							R.id.expandable_list_item2 }
					);
			
			mAlsExpandlistView = 
				(ExpandableListView)findViewById(R.id.protocolsAlsExpandableListView);
			mAlsExpandlistView.setAdapter(mAlsAdapter);
		}
		catch(Exception e)
		{
			String exception = "Could not load ALS Tab: " + e.getMessage();
			Log.e(LOG_TAG, exception);
		}
	
		
		mAlsExpandlistView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() 
		{
      		@Override
			public boolean onChildClick(ExpandableListView parent, 
				View view, int groupPosition, int childPosition, long id) 
			{
				try
				{
					/** get the protocol number */
					TextView textV = (TextView)((LinearLayout)view).getChildAt(0);
					// Same flow as the BLS tab with type "als": a number "06" is checked as
					// "Reference/als06.html" and started only if found.
					String protocolNumber = (String)textV.getText();
					/** put it in the intent */
					mProtocolIntent.putExtra("ProtocolType", "als");
					mProtocolIntent.putExtra("ProtocolNumber", protocolNumber);
					
					/** check if protocol exists */
					if(DashboardProtocols.protocolExists(
						getBaseContext(), "als", protocolNumber))
					{
						startActivity(mProtocolIntent);
					}
				}
				catch(Exception e)
				{
					String exception = "Could not load protocol activity(als): " + e.getMessage();
					Log.e(LOG_TAG, exception);
				}
				
				/** don't go triggering any other events */
				return true;
      		}
		});
	}
	
	private void loadToolsTab()
	{
		mRefToolsDBHelper = RefToolsDbHelper.
			getRefToolsDbHelperInstance(this);
		
		try
		{
			mRefToolsDBHelper.createDataBase();
			mRefToolsDBHelper.openDataBase(true);
		}
		catch(IOException e)
		{
			String exception = "Could not create/open ref tool db: " + e.getMessage();
			Log.e(LOG_TAG, exception);
			mRefToolsDBHelper = null;
			return;
		}
		
		
		// Closes a cursor left from an earlier load before replacing it.
		if (mToolsCursor != null) 
		{
			mToolsCursor.close();
			mToolsCursor = null;
		}
		
		// A null cursor leaves the tools list without an adapter, so the tab shows no entries.
		mToolsCursor = mRefToolsDBHelper.getRefTools();
		

		if(mToolsCursor == null)
		{
			Log.w(LOG_TAG, "No Ref tools in db");
		}
		else
		{
			/** Setup ref tool adapter */
			String[] fields = new String[] {"name"};
			// SimpleCursorAdapter needs an "_id" column in the cursor; only the "name" column is
			// shown, in contactEntryText.
			SimpleCursorAdapter refToolAdapter = new SimpleCursorAdapter(this, 
					R.layout.contact_entry, 
					mToolsCursor,
	                fields, 
	                new int[] {R.id.contactEntryText});
			
			/** get the list we are adding items to */
			ListView view = (ListView)findViewById(R.id.refToolsIndexListView);
			
			/** one cell layout for each section */
			String[] list1Strings = {"Continuing Education"};
			ExternalLinkAdapter externalAdapter = 
				new ExternalLinkAdapter(this, R.layout.cell_layout_1, 
						list1Strings);
			
			/** combine both adapters into one sectioned list */
			mSectionedAdapter = new SectionedAdapter(this);
			// Sections are added in this order; the click handler treats view type 1 as References
			// and view type 2 as External Resources.
			mSectionedAdapter.addSection("References", refToolAdapter);
			mSectionedAdapter.addSection("External Resources", 
						externalAdapter);
			
			/** Display both lists */
			view.setAdapter(mSectionedAdapter);
			
			/** set up our click listener for this */
			view.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) 
				{
					Object item   = mSectionedAdapter.getItem(position);
					int sectionNum = mSectionedAdapter.getItemViewType(position);
				
					/** determine the section */
					if(sectionNum == 1)
					{
						String refPath;
						try
						{
							// For a References row the item is used as a Cursor on that row, and
							// its column 2 is the tool path passed as RefToolPath.
							refPath = ((Cursor)item).getString(2);
							mRefToolIntent.
								putExtra("RefToolPath", refPath);
							
							startActivity(mRefToolIntent);
						}
						catch (Exception e)
						{
							String exception = "Could not start RefTool "
								+ "Activity: " + e.getMessage();
							Log.e(LOG_TAG, exception);
						}
					}
					else if(sectionNum == 2)
		    		{
						/** external resources open in the browser */
						try
						{
							// Every row in this section opens the same links through
							// openLinksInBrowser, whatever its position.
							openLinksInBrowser();
						}
						catch (Exception e)
						{
							String exception = "Could not open external browser1: " 
								+ e.getMessage();
							Log.e(LOG_TAG, exception);
						}
		    		}
				}
			});
		}
	}
	
	private void loadAllTabs()
	{
		try
		{
			/** finalize the view by adding in tabs, first get the tab host */
			TabHost tabs = (TabHost) findViewById(R.id.protocolsTabHost);
			// setup() must run before addTab because the TabHost comes from findViewById rather
			// than a TabActivity.
			tabs.setup();
			
			// Tabs end up at index 0 BLS, 1 ALS and 2 Tools; setTabColor relies on ALS being index
			// 1.
			TabHost.TabSpec firstSpec = tabs.newTabSpec("First Tab");
			firstSpec.setIndicator(makeTabIndicator("BLS"));
			firstSpec.setContent(R.id.tab1);
			tabs.addTab(firstSpec);
			
			TabHost.TabSpec secondSpec = tabs.newTabSpec("Second Tab");
			secondSpec.setIndicator(makeTabIndicator("ALS"));
			secondSpec.setContent(R.id.tab2);
			tabs.addTab(secondSpec);
			
			TabHost.TabSpec thirdSpec = tabs.newTabSpec("Third Tab");
			thirdSpec.setIndicator(makeTabIndicator("Tools"));
			thirdSpec.setContent(R.id.tab3);
			tabs.addTab(thirdSpec);
			
			/** set default tab to this one */
			tabs.setCurrentTab(0);
			
			// The listener is attached after setCurrentTab(0), so the first coloring comes from
			// the direct call below; each later switch recolors all tabs.
			tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener()
			{
				@Override
				public void onTabChanged(String tabId) 
				{
					TabHost tabs = (TabHost) findViewById(R.id.protocolsTabHost);
					setTabColor(tabs);
				}
			});
			
			setTabColor(tabs);
		}
		catch(Exception e)
		{
			String exception = "Could not make tabs: " + e.getMessage();
			Log.e(LOG_TAG, exception);
		}
	}
}
