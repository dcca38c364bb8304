/*
 * Builds the reference tool index as an expandable list of four groups: Calculators, External
 * Resources, Pediatric Reference and Reference, filled from the reference tools database.
 * loadTools opens the shared database helper, and each load...Group method appends one header map
 * to sectNames and one child list to tabledata, so the two lists stay parallel by index.
 * setupListView then binds both lists to an adapter. Tapping a database child sends its stored key
 * as the path extra to DashboardRefTools, and tapping the external child opens a web page in the
 * browser. The helper is closed in onPause and reopened in onResume.
 */
package upmc.tdc.ems.emsnavigator;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

import upmc.tdc.ems.data.RefToolsDbHelper;

public class DashboardRefToolsIndex extends DashboardBase {

    /**
     * Set to null when the database cannot be created or opened; the lifecycle hooks and group
     * loaders check for that and skip their work.
     */
    RefToolsDbHelper mRefToolsDBHelper;
    /**
     * Map keys for each list row: NAME is the text shown, KEY_DEFAULT the value sent on click.
     */
    private final static String NAME = "NAME";
    private final static String KEY_DEFAULT = "KEY";
    /**
     * One intent is built once and reused for every tool tap, its extras overwritten each time.
     */
    private Intent mRefToolIntent;

    private ExpandableListAdapter mRefToolsAdapter;
    private ExpandableListView mRefToolsListView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboardreftoolsindex);

        setTitleFromActivityLabel(R.id.title_text);

        mRefToolIntent = new Intent(this, DashboardRefTools.class);

        loadTools();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closing here and reopening in onResume keeps the database open only while the screen is
        // in front.
        if (mRefToolsDBHelper != null) {
            mRefToolsDBHelper.close();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mRefToolsDBHelper != null) {
            try {
                mRefToolsDBHelper.openDataBase(true);
            } catch (Exception e) {
                Timber.e("Could not open ref tool db on resume: " + e.getMessage());
            }
        }
    }

    private void loadTools() {
        mRefToolsDBHelper = RefToolsDbHelper.getRefToolsDbHelperInstance(this);
        try {
            mRefToolsDBHelper.createDataBase();
            mRefToolsDBHelper.openDataBase(true);
        } catch (IOException e) {
            Timber.e("Could not create/open ref tool db: " + e.getMessage());
            mRefToolsDBHelper = null;
            return;
        }
        
        // sectNames holds one header map per group and tabledata the matching list of child maps
        // at the same index, which is the shape the expandable adapter reads.
        List<Map<String, String>> sectNames       = new ArrayList<Map<String, String>>();
        List<List<Map<String, String>>> tabledata = new ArrayList<List<Map<String, String>>>();

        // The call order fixes the group positions the click listener depends on: 0 Calculators, 1
        // External Resources, 2 Pediatric Reference, 3 Reference, when each group is added.
        loadCalGroup(sectNames, tabledata);
        loadExtRefGroup(sectNames, tabledata);
        loadPedRefGroup(sectNames, tabledata);
        loadRefGroup(sectNames, tabledata);
        setupListView(sectNames, tabledata);
    }

    private final static String CALC_GROUP   = "Calculators";
    /**
     * Adds the Calculators group with one child per calculator row, reading column 1 as the name
     * and column 2 as the key. A null cursor adds no group at all, while an empty cursor still
     * adds the header with an empty child list, because isAfterLast is already true after
     * moveToFirst.
     */
    public void loadCalGroup(List<Map<String, String>> sectNames,
                             List<List<Map<String, String>>> tabledata) {

        Cursor calcCursor = null;

        if (mRefToolsDBHelper == null)
            return;

        try {
            calcCursor = mRefToolsDBHelper.getCalcRefTools();
            if (calcCursor != null) {
                Map<String,String> groupRow          = new HashMap<String, String>();
                sectNames.add(groupRow);
                groupRow.put(NAME, CALC_GROUP);

                List<Map<String, String>> tableRows = new ArrayList<Map<String, String>>();

                calcCursor.moveToFirst();

                while (calcCursor.isAfterLast() == false) {
                    String calcName = calcCursor.getString(1);
                    String calcKey  = calcCursor.getString(2);
                    Map<String, String> row = new HashMap<String, String>();
                    tableRows.add(row);
                    row.put(NAME, calcName);
                    row.put(KEY_DEFAULT, calcKey);

                    calcCursor.moveToNext();
                }
                tabledata.add(tableRows);
            } else {
                Timber.e("No calc Ref tools in db");
                return;
            }
        } catch (Exception e) {
            Timber.e("Could not load Reference group: " + e.getMessage());
        } finally {
            // The finally block closes the cursor both after a full read and after a caught
            // exception.
            if (calcCursor != null)
                calcCursor.close();
        }
        
    }
    
    private final static String EXT_GROUP = "External Resources";
    private final static String EDUC_CHILD = "Continuing Education";
    /**
     * Adds a fixed group with one child, Continuing Education, that has no key; clicks on it are
     * handled by position, not by data. It needs no database, so it is added even when the helper
     * is null.
     */
    public void loadExtRefGroup(List<Map<String, String>> sectNames,
                                List<List<Map<String, String>>> tabledata) {
        
        try {
            Map<String,String> groupRow          = new HashMap<String, String>();
            sectNames.add(groupRow);
            groupRow.put(NAME, EXT_GROUP);

            List<Map<String, String>> tableRows = new ArrayList<Map<String, String>>();
            Map<String, String> row = new HashMap<String, String>();
            tableRows.add(row);
            row.put(NAME, EDUC_CHILD);

            tabledata.add(tableRows);
        }catch (Exception e) {
            Timber.e("Could not load Ext Resources gruop: " + e.getMessage());
        }
    }

    private final static String PED_GROUP   = "Pediatric Reference";
    /**
     * Same pattern as loadCalGroup for the pediatric tools: one header, then one child per row
     * with the name from column 1 and the key from column 2.
     */
    public void loadPedRefGroup(List<Map<String, String>> sectNames,
                                List<List<Map<String, String>>> tabledata) {

        Cursor pedCursor = null;

        if (mRefToolsDBHelper == null)
            return;

        try {
            pedCursor = mRefToolsDBHelper.getPedRefTools();
            if (pedCursor != null) {
                Map<String,String> groupRow          = new HashMap<String, String>();
                sectNames.add(groupRow);
                groupRow.put(NAME, PED_GROUP);

                List<Map<String, String>> tableRows = new ArrayList<Map<String, String>>();

                pedCursor.moveToFirst();
                while (pedCursor.isAfterLast() == false) {
                    String refToolName = pedCursor.getString(1);
                    String refToolKey  = pedCursor.getString(2);
                    Map<String, String> row = new HashMap<String, String>();
                    tableRows.add(row);
                    row.put(NAME, refToolName);
                    row.put(KEY_DEFAULT, refToolKey);

                    pedCursor.moveToNext();
                }
                tabledata.add(tableRows);
            } else {
                Timber.e("No Ped Ref tools in db");
                return;
            }
        } catch (Exception e) {
            Timber.e("Could not load Reference group: " + e.getMessage());
        } finally {
            if (pedCursor != null)
                pedCursor.close();
        }

    }

    private final static String REF_GROUP   = "Reference";
    /**
     * Same pattern for the adult tools, which fill the Reference group.
     */
    public void loadRefGroup(List<Map<String, String>> sectNames,
                                List<List<Map<String, String>>> tabledata) {

        Cursor refCursor = null;

        if (mRefToolsDBHelper == null)
            return;

        try {
            refCursor = mRefToolsDBHelper.getAdultRefTools();
            if (refCursor != null) {
                Map<String,String> groupRow          = new HashMap<String, String>();
                sectNames.add(groupRow);
                groupRow.put(NAME, REF_GROUP);

                List<Map<String, String>> tableRows = new ArrayList<Map<String, String>>();

                refCursor.moveToFirst();
                while (refCursor.isAfterLast() == false) {
                    String refToolName = refCursor.getString(1);
                    String refToolKey  = refCursor.getString(2);
                    Map<String, String> row = new HashMap<String, String>();
                    tableRows.add(row);
                    row.put(NAME, refToolName);
                    row.put(KEY_DEFAULT, refToolKey);

                    refCursor.moveToNext();
                }
                tabledata.add(tableRows);
            } else {
                Timber.e("No Ref tools in db");
                return;
            }
        } catch (Exception e) {
            Timber.e("Could not load Reference group: " + e.getMessage());
        } finally {
            if (refCursor != null)
                refCursor.close();
        }

    }
    
    private void setupListView(List<Map<String, String>> sectNames,
                               List<List<Map<String, String>>> tabledata) {

        // Set up our adapter
        try {
            // Headers and children both show only the NAME value, bound to one text view in their
            // layouts; KEY_DEFAULT stays in the map for the click listener.
            mRefToolsAdapter = new RefToolsCalculatorAdapter(
                    this,
                    sectNames,
                    R.layout.expandable_list_header2,
                    new String[] { NAME },
                    new int[] { R.id.expandable_list_header2_text1 },
                    tabledata,
                    R.layout.expandable_list_item2,
                    new String[] { NAME },
                    new int[] { R.id.expandable_list_item2_text1 }
            );

            mRefToolsListView = findViewById(R.id.refToolsIndexListView);
            mRefToolsListView.setAdapter(mRefToolsAdapter);
        } catch (Exception e) {
            Timber.e("Could not load BLS Tab: " + e.getMessage());
        }
        
        int count = mRefToolsAdapter.getGroupCount();
        // Every group starts expanded so all tools are visible without tapping the headers.
        for (int i = 0; i < count; i++) {
            mRefToolsListView.expandGroup(i);
        }
        
        //add a click listener for our children views: open the tool or an external link
        mRefToolsListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {

                String path     = null;

                // Groups 0, 2 and 3 come from the database, so their children carry a key; group 1
                // is the fixed external group.
                if ((groupPosition == 0) || (groupPosition == 2) || (groupPosition == 3)) {
                    try {
                        Map<String, String> child = (Map<String, String>)
                                mRefToolsAdapter.getChild(groupPosition, childPosition);
                        path = child.get(KEY_DEFAULT);
                        // Only calculators pass their own name as the screen title; other tools
                        // send a null title, so DashboardRefTools keeps its activity label.
                        String title = groupPosition == 0 ? child.get(NAME) : null;

                        mRefToolIntent.putExtra(DashboardRefTools.REF_TOOL_PATH, path);
                        mRefToolIntent.putExtra(DashboardRefTools.REF_TOOL_TITLE, title);
                        startActivity(mRefToolIntent);
                    } catch (Exception e) {
                        Timber.e("Could not start RefTool Activity: " + e.getMessage());
                    }
                } else if (groupPosition == 1) {
                    try {
                        // Child 0 is Continuing Education, which opens the education site in the
                        // browser; other positions open the video site.
                        if (childPosition == 0) {
                            openLinksInBrowser("http://ems-education.example/Classes.htm");
                        } else {
                            openLinksInBrowser("http://youtube.com");
                        }
                    } catch (Exception e) {
                        Timber.e("Could not open external browser1: " + e.getMessage());
                    }
                }

                // Returning true marks the click as handled for every child, even when nothing was
                // opened.
                return true;
            }
        });
    }
}
