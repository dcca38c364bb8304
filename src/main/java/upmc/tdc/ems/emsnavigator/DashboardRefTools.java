/*
 * Displays a single reference page in a WebView, choosing its URL from intent extras. onCreate
 * reads the title, file name, path and tool name, ends the screen when none of them gives a
 * location, and otherwise loads the result. When only a tool name arrives, getRefToolPath looks
 * the path up in the reference database and stores it in mRefToolPath before the page is loaded.
 */
package upmc.tdc.ems.emsnavigator;

import android.database.Cursor;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;

import timber.log.Timber;

import upmc.tdc.ems.data.RefToolsDbHelper;

/**
 *
 * This class shows a reference tool (RefTool) in a web view.
 *
 */
public class DashboardRefTools extends DashboardBase {

    /**
     * Extra keys shared with callers such as the index screen, which sends REF_TOOL_PATH and
     * REF_TOOL_TITLE.
     */
    public static final String REF_TOOL = "RefTool";
    private static final String DEFAULT_REF_TOOL_PATH = "file:///android_asset/Reference/tools/";
    public static final String REF_TOOL_PATH = "RefToolPath";
    public static final String REF_TOOL_FILENAME = "RefToolFileName";
    public static final String REF_TOOL_TITLE = "RefToolTitle";
    private static final String DEFAULT_BURN_CHART_TITLE = "Burn Chart: Rules of Nines";

    private RefToolsDbHelper mDBHelper;

    private WebView mWebView;
    private String mRefToolPath;
    private String mRefTool;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dashboardreftools);

        setTitleFromActivityLabel(R.id.title_text);

        boolean endActivity  = false;
        String sTitle;
        String fileName;

        Bundle extras = getIntent().getExtras();

        if (extras == null) {
            // no variables sent
            Timber.w("No paremeters Sent");
            finish();

            return;
        }

        sTitle = extras.getString(DashboardRefTools.REF_TOOL_TITLE);
        fileName = extras.getString(DashboardRefTools.REF_TOOL_FILENAME);
        mRefToolPath = extras.getString(DashboardRefTools.REF_TOOL_PATH);
        mRefTool = extras.getString(DashboardRefTools.REF_TOOL);

        // The lookup runs only when neither a file name nor a path was sent, because && stops at
        // the first false term; a failed lookup ends the screen.
        if (mRefToolPath == null && mRefTool == null && fileName == null) {
            Timber.w("No ref tool name sent");
            endActivity = true;
        } else if (fileName == null && mRefToolPath == null && !getRefToolPath()) {
            Timber.w("No ref tool path sent");
            endActivity = true;
        }

        if (endActivity) {
            finish();

            return;
        }

        if (sTitle != null) {
            setTitle(R.id.title_text, sTitle);
        }

        if (fileName != null) {
            //set default link to inner file
            mRefToolPath = DEFAULT_REF_TOOL_PATH + fileName;
        }

        mWebView = findViewById(R.id.refToolsWebView);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                /*
                 * Replaces the default behavior of pausing the
                 * app and opening a browser.
                 */
                return false;
            }
        });
        // Wide viewport with overview mode fits the page to the screen width, zoom controls let
        // the user enlarge it, and JavaScript is on so scripted tools run.
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        try {
            mWebView.loadUrl(mRefToolPath);
        } catch (Exception e) {
            Timber.e("Could not load ref tool file: " + e.getMessage());
        }
    }

    /**
     * Looks up the tool's path in the database by the tool name
     */
    private boolean getRefToolPath() {
        boolean refToolPathFound = false;
        Cursor toolCursor = null;

        // The helper comes from a shared getter; the database is created if needed and opened
        // before the query, and closed again once the query is done, whether it found a row or
        // not.
        mDBHelper = RefToolsDbHelper.getRefToolsDbHelperInstance(this);
        try {
            mDBHelper.createDataBase();
            mDBHelper.openDataBase(true);
        } catch (IOException e) {
            Timber.e("Could not create/open db: " + e.getMessage());

            mDBHelper = null;

            return refToolPathFound;
        }

        if (mDBHelper == null) {
            // couldn't open db
            return refToolPathFound;
        }

        // Only the first matching row is used; its column 2 holds the path that becomes
        // mRefToolPath.
        toolCursor = mDBHelper.getRefTool(mRefTool);
        if (toolCursor == null || toolCursor.getCount() <= 0) {
            // no tools found
            mDBHelper.close();

            if (toolCursor != null && !toolCursor.isClosed()) {
                toolCursor.close();
            }

            Timber.w("No find reftool path in db");
            finish();
            return refToolPathFound;
        }

        toolCursor.moveToFirst();

        mRefToolPath = toolCursor.getString(2);
        toolCursor.close();
        mDBHelper.close();

        return true;
    }

}
