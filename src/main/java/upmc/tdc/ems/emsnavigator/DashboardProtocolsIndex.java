/*
 * Lists protocols in four tabs (AEMT, ALS, BLS, CCT), each an expandable list of sections holding
 * their protocols. onCreate opens the protocol database through ProtocolDbHelper and, for each
 * type, reads the sections and then each section's protocols into the two-level list of maps that
 * SimpleExpandableListAdapter takes. The matching load*Tab method binds those lists to that tab's
 * list view and installs a click handler, and loadAllTabs then builds the TabHost. A tapped
 * protocol's type and number go to DashboardProtocols, but only after protocolExists finds its
 * asset.
 */
package upmc.tdc.ems.emsnavigator;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

import upmc.tdc.ems.data.ProtocolDbHelper;
import upmc.tdc.ems.data.RefToolsDbHelper;

public class DashboardProtocolsIndex extends DashboardBase {
	private ExpandableListView mAemtExpandlistView;
	private ExpandableListView mAlsExpandlistView;
	private ExpandableListView mBlsExpandlistView;
	private ExpandableListView mCctExpandlistView;
	private ExpandableListAdapter mAemtAdapter;
	private ExpandableListAdapter mAlsAdapter;
	private ExpandableListAdapter mBlsAdapter;
	private ExpandableListAdapter mCctAdapter;
	private Intent mProtocolIntent;
	RefToolsDbHelper mRefToolsDBHelper;


	/**
	 * Keys shared by section maps, protocol maps and the adapters' key arrays, which put NUMBER
	 * into the first text view of each row and NAME into the second.
	 */
	private static final String NAME = "NAME";
	private static final String NUMBER = "NUMBER";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dashboardprotocolsindex);
		setTitleFromActivityLabel(R.id.title_text);

		// One intent shared by all four click handlers; each tap overwrites both extras before
		// starting it.
		mProtocolIntent = new Intent(DashboardProtocolsIndex.this, DashboardProtocols.class);

		// createDataBase must run before openDataBase; on an IOException onCreate returns before
		// loadAllTabs, so no tab is set up.
		ProtocolDbHelper myDbHelper = ProtocolDbHelper.getProtocolDbHelperInstance(this);
		try {
			myDbHelper.createDataBase();
			myDbHelper.openDataBase(true);
		} catch (IOException ioe) {
			Timber.e("Could not create/open db: " + ioe.getMessage());
			return;
		}

		// Order of reading only; the tab order is fixed separately in loadAllTabs.
		ProtocolDbHelper.Protocol_Type[] protocolTypes = {ProtocolDbHelper.Protocol_Type.AEMT, ProtocolDbHelper.Protocol_Type.ALS, ProtocolDbHelper.Protocol_Type.BLS, ProtocolDbHelper.Protocol_Type.CCT };

		Cursor cursor;

		for (int i = 0; i < protocolTypes.length; i++) {

			// global section
			cursor = myDbHelper.getProtocolSections(protocolTypes[i]);
			// A null section cursor closes the database and returns before loadAllTabs, so tabs
			// bound for earlier types stay unbuilt in the TabHost.
			if (cursor == null) {
				myDbHelper.close();
				return; // Something went horribly wrong
			}

			// The adapter pairs the lists by index: protocolData.get(k) holds the protocols of
			// sectionData.get(k).
			List<Map<String, String>> sectionData = new ArrayList<Map<String, String>>(); // sections 1st layer
			List<List<Map<String, String>>> protocolData = new ArrayList<List<Map<String, String>>>(); // protocol in each section 2nd layer

			try {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {

					// Columns 1 and 2 are read as id and name, so the helper's query must keep
					// that column order.
					String sectionID = cursor.getString(1);
					String sectionName = cursor.getString(2);

					Map<String, String> curSectionMap = new HashMap<String, String>();
					sectionData.add(curSectionMap);
					curSectionMap.put(NUMBER, sectionID);
					curSectionMap.put(NAME, sectionName);

					// protocol section
					Cursor protocolCursor = myDbHelper.getSectionProtocols(protocolTypes[i], sectionID);
					// The section keeps an empty protocol list, so later sections stay matched. The
					// section cursor must still advance before continue, or this loop would never
					// reach the end.
					if (protocolCursor == null) {
						protocolData.add(new ArrayList<Map<String, String>>());
						cursor.moveToNext();
						continue;
					}

					List<Map<String, String>> children = new ArrayList<Map<String, String>>();

					// On an empty cursor moveToFirst fails and isAfterLast is true, so the section
					// gets an empty protocol list.
					protocolCursor.moveToFirst();
					while (!protocolCursor.isAfterLast()) {
						String protoID = protocolCursor.getString(1);
						String protoName = protocolCursor.getString(2);

						Map<String, String> curChildMap = new HashMap<String, String>();
						children.add(curChildMap);
						curChildMap.put(NAME, protoName);
						curChildMap.put(NUMBER, protoID);
						protocolCursor.moveToNext();
					}
					protocolCursor.close();

					protocolData.add(children);
					cursor.moveToNext();
				}
			}

			catch (Exception e) {
				Timber.e("Could not load data: " + e.getMessage());
			}
			// Runs whether or not the loop threw, so the section cursor is always closed once
			// reading ends.
			cursor.close();

			// Each type routes its lists to the loader of its own tab.
			if (protocolTypes[i] == ProtocolDbHelper.Protocol_Type.ALS) {
			loadAlsTab(sectionData, protocolData);
			}
			
			if (protocolTypes[i] == ProtocolDbHelper.Protocol_Type.BLS) {
			loadBlsTab(sectionData, protocolData);
			}

			if (protocolTypes[i] == ProtocolDbHelper.Protocol_Type.AEMT) {
				loadAemtTab(sectionData, protocolData);
				}
			
			if (protocolTypes[i] == ProtocolDbHelper.Protocol_Type.CCT) {
				loadCctTab(sectionData, protocolData);
				}
			
		}
		
		// Closed only after all four types are read; the adapters hold copied strings, so the
		// lists no longer need the database.
		myDbHelper.close();
		
		loadAllTabs();

	} // End of on Create call
	
			/*Functions used to render the tab controls and panel view
			 */		
			private View makeTabIndicator(String text) {
				// Inflates the indicator layout and styles its text view; if styling throws, the
				// view is returned unstyled.
				View view = View.inflate(this, R.layout.tab_layout1, null);
				
				try {
					//create the text view
					TextView tv = view.findViewById(R.id.tabTextView);
					LinearLayout.LayoutParams lp =
						new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 0);
					tv.setLayoutParams(lp);
					tv.setText(text);
					tv.setTextSize(20);
					tv.setTextColor(Color.GRAY);
					tv.setTypeface(Typeface.DEFAULT_BOLD);
					tv.setShadowLayer(1, 1, 2, Color.BLACK);
					tv.setPadding(0, 6, 0, 6);
					tv.setGravity(Gravity.CENTER);
					
					
				} catch (Exception e) {
					Timber.e("Could not tab indication view: " + e.getMessage());
				}
				
				return view;
			}			
			
			/*On Tab change event we want to change the style of inactive and active tab
			 * 
			 * */
			private void  setTabColor(TabHost tabhost) {
				// The first pass paints every tab gray with white text and hides its left icon,
				// but only for indicators with exactly three children (icon, text, icon). The
				// second pass then repaints the current tab, so it must run after the first.
				for(int i=0;i<tabhost.getTabWidget().getChildCount();i++) {
					try {
						// Check if the LinearLayout has 3 Child Views(ImageView, TextView and ImageView)
						if (((LinearLayout)tabhost.getTabWidget().getChildTabViewAt(i)).getChildCount() == 3) {
							ImageView iconLeft = (ImageView)((LinearLayout)tabhost.getTabWidget().getChildTabViewAt(i)).getChildAt(0);
							ImageView iconRight = (ImageView)((LinearLayout)tabhost.getTabWidget().getChildTabViewAt(i)).getChildAt(2);
							iconLeft.setVisibility(View.GONE);
							TextView tv = (TextView) ((LinearLayout)tabhost.getTabWidget().getChildTabViewAt(i)).getChildAt(1);
							tabhost.getTabWidget().getChildAt(i).setBackgroundColor(Color.GRAY); 			// unselected
							tv.setTextColor(Color.WHITE);
						}
					} catch (Exception e) {
						Timber.e("Could not color unselected tabs: " + e.getMessage());
					} 	
				}				
					
				  try {
				  View view = tabhost.getTabWidget().getChildAt(tabhost.getCurrentTab());
				  // A current tab without three children keeps the unselected colours from the
				  // first pass.
				  if (((LinearLayout) view).getChildCount() != 3)
					return;
				  tabhost.getTabWidget().getChildAt(tabhost.getCurrentTab()).setBackgroundColor(Color.TRANSPARENT);// selected
				  TextView tv =  (TextView) ((LinearLayout)view).getChildAt(1);
				  tv.setTextColor(Color.GRAY);
				  } catch (Exception e) {
					  Timber.e("Could not color selected tab: " + e.getMessage());
				  }
				
			}
			
			// Load the BLS Tab
			private void loadBlsTab(List<Map<String, String>> sectionData, List<List<Map<String, String>>> protocolData) {
				try {
				mBlsAdapter = new SimpleExpandableListAdapter(this,
                		sectionData,
                		R.layout.expandable_list_header,
                		new String[] { NUMBER, NAME },
                		new int[] { R.id.expandable_list_header_text1, R.id.expandable_list_header_text2 },
                		protocolData,
                		R.layout.expandable_list_item,
                		new String[] {NUMBER, NAME},
                		new int[] { R.id.expandable_list_item1, R.id.expandable_list_item2 });
				
				mBlsExpandlistView = findViewById(R.id.protocolsBlsExpandableListView);
			    mBlsExpandlistView.setAdapter(mBlsAdapter);
				} catch(Exception e) {
					Timber.e("Could not load BLS Tab: " + e.getMessage());
				}
				
				mBlsExpandlistView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
	                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id){
	                	try {
	                	LinearLayout ll = (LinearLayout)v;
	                	// Assumes each protocol row is a LinearLayout whose first child shows
	                	// NUMBER, so reordering the item layout breaks lookups.
	                	TextView numberView = (TextView) ll.getChildAt(0); // (0) is protocol id
	                	String protocolNumber = (String)numberView.getText();

	                	mProtocolIntent.putExtra("ProtocolType", "bls");
		                mProtocolIntent.putExtra("ProtocolNumber", protocolNumber);
		                
		                // Skips the start when the asset is missing, since DashboardProtocols
		                // would only finish at once.
		                if(DashboardProtocols.protocolExists(getBaseContext(), "bls", protocolNumber))
		                	startActivity(mProtocolIntent);
	                	} catch (Exception e) {
	                		Timber.e("Could not load protocol activity(bls): " + e.getMessage());
	                	}
	                	
	                    // The click counts as handled even when no activity was started.
	                    return true;
	                }
			    });
			}
			
			
			// Load the ALS Tab
			private void loadAlsTab(List<Map<String, String>> sectionData, List<List<Map<String, String>>> protocolData) {
				try {
				mAlsAdapter = new SimpleExpandableListAdapter(this,
                		sectionData,
                		R.layout.expandable_list_header,
                		new String[] { NUMBER, NAME },
                		new int[] { R.id.expandable_list_header_text1, R.id.expandable_list_header_text2 },
                		protocolData,
                		R.layout.expandable_list_item,
                		new String[] {NUMBER, NAME},
                		new int[] { R.id.expandable_list_item1, R.id.expandable_list_item2 });
				
				mAlsExpandlistView = findViewById(R.id.protocolsAlsExpandableListView);
			    mAlsExpandlistView.setAdapter(mAlsAdapter);
				} catch(Exception e) {
					Timber.e("Could not load ALS Tab: " + e.getMessage());
				}

				mAlsExpandlistView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
	                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id){
	                	try {
	                	LinearLayout ll = (LinearLayout)v;
	                	TextView numberView = (TextView) ll.getChildAt(0); // (0) is protocol id
	                	String protocolNumber = (String)numberView.getText();

	                	mProtocolIntent.putExtra("ProtocolType", "als");
		                mProtocolIntent.putExtra("ProtocolNumber", protocolNumber);
		                
		                if(DashboardProtocols.protocolExists(getBaseContext(), "als", protocolNumber))
		                	startActivity(mProtocolIntent);
	                	} catch (Exception e) {
	                		Timber.e("Could not load protocol activity(als): " + e.getMessage());
	                	}
	                	
	                    return true;
	                }
			    });
			}
			
			
			// Load the AEMT tab
			private void loadAemtTab(List<Map<String, String>> sectionData, List<List<Map<String, String>>> protocolData) {
				try {
				mAemtAdapter = new SimpleExpandableListAdapter(this,
                		sectionData,
                		R.layout.expandable_list_header,
                		new String[] { NUMBER, NAME },
                		new int[] { R.id.expandable_list_header_text1, R.id.expandable_list_header_text2 },
                		protocolData,
                		R.layout.expandable_list_item,
                		new String[] {NUMBER, NAME},
                		new int[] { R.id.expandable_list_item1, R.id.expandable_list_item2 });
				
				mAemtExpandlistView = findViewById(R.id.protocolsAemtExpandableListView);
			    mAemtExpandlistView.setAdapter(mAemtAdapter);
				} catch(Exception e) {
					Timber.e("Could not load ALS Tab: " + e.getMessage());
				}	
				
				
				mAemtExpandlistView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
	                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id){
	                	try {
	                	LinearLayout ll = (LinearLayout)v;
	                	TextView numberView = (TextView) ll.getChildAt(0); // (0) is protocol id
	                	String protocolNumber = (String)numberView.getText();

	                	mProtocolIntent.putExtra("ProtocolType", "aemt");
		                mProtocolIntent.putExtra("ProtocolNumber", protocolNumber);
		                
		                if(DashboardProtocols.protocolExists(getBaseContext(), "aemt", protocolNumber))
		                	startActivity(mProtocolIntent);
	                	} catch (Exception e) {
	                		Timber.e("Could not load protocol activity(als): " + e.getMessage());
	                	}
	                	
	                    return true;
	                }
			    });
			}
			
			
			// Load the CCT tab
			private void loadCctTab(List<Map<String, String>> sectionData, List<List<Map<String, String>>> protocolData) {
				try {
				mCctAdapter = new SimpleExpandableListAdapter(this,
                		sectionData,
                		R.layout.expandable_list_header,
                		new String[] { NUMBER, NAME },
                		new int[] { R.id.expandable_list_header_text1, R.id.expandable_list_header_text2 },
                		protocolData,
                		R.layout.expandable_list_item,
                		new String[] {NUMBER, NAME},
                		new int[] { R.id.expandable_list_item1, R.id.expandable_list_item2 });
				
				mCctExpandlistView = findViewById(R.id.protocolsCctExpandableListView);
				mCctExpandlistView.setAdapter(mCctAdapter);
				} catch(Exception e) {
					Timber.e("Could not load CCT Tab: " + e.getMessage());
				}

				mCctExpandlistView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
	                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id){
	                	try {
	                	LinearLayout ll = (LinearLayout)v;
	                	TextView numberView = (TextView) ll.getChildAt(0); // (0) is protocol id
	                	String protocolNumber = (String)numberView.getText();

	                	mProtocolIntent.putExtra("ProtocolType", "cct");
		                mProtocolIntent.putExtra("ProtocolNumber", protocolNumber);
		                
		                if(DashboardProtocols.protocolExists(getBaseContext(), "cct", protocolNumber))
		                	startActivity(mProtocolIntent);
	                	} catch (Exception e) {
	                		Timber.e("Could not load protocol activity(cct): " + e.getMessage());
	                	}
	                	
	                    return true;
	                }
			    });
			}
			
			
			// Load all the tabs
			private void loadAllTabs() {
				try {
					
					TabHost tabs = findViewById(R.id.protocolsTabHost);
			        // setup() must run before tabs are added to a TabHost that is found by id.
			        tabs.setup();

			        TabHost.TabSpec tab1 = tabs.newTabSpec("First Tab");
			        TabHost.TabSpec tab2 = tabs.newTabSpec("Second Tab");
			        TabHost.TabSpec tab3 = tabs.newTabSpec("Third Tab");
			        TabHost.TabSpec tab4 = tabs.newTabSpec("Forth Tab");
			        		
			        // The indicators are added in the order AEMT, ALS, BLS, CCT, so index 0 is
			        // AEMT.
			        tab1.setIndicator(makeTabIndicator("AEMT"));
			        tab1.setContent(R.id.tab1);

			        tab2.setIndicator(makeTabIndicator("ALS"));
			        tab2.setContent(R.id.tab2);
			        
			        tab3.setIndicator(makeTabIndicator("BLS"));
			        tab3.setContent(R.id.tab3);

			        tab4.setIndicator(makeTabIndicator("CCT"));
			        tab4.setContent(R.id.tab4);
			        
			        tabs.addTab(tab1);
			        tabs.addTab(tab2);
			        tabs.addTab(tab3);
			        tabs.addTab(tab4);
			        
			        tabs.setCurrentTab(0);
			        // Colours are applied once for the first tab, then again on every tab change.
			        setTabColor(tabs);
			        
			        tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			        	
			            public void onTabChanged(String tabId)  {
			            	// Looks the TabHost up again by the same id instead of reusing the
			            	// outer local.
			            	TabHost tabs = findViewById(R.id.protocolsTabHost);
			            	setTabColor(tabs);
			            }
			        });
				
				} catch (Exception e) {
					Timber.e("Could not make tabs: " + e.getMessage());
				}
			}

}
