package upmc.tdc.emsnavigator;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;

/**
 * Shows one reference tool page in a WebView. The page comes from "RefToolFileName" (a file under
 * the tools asset folder), from "RefToolPath" (used as is), or from a database lookup by
 * "RefTool".
 */
public class DashboardRefTools extends DashboardBase {
	private static final String LOG_TAG = "UPMC_RefTools";

    private static final String REF_TOOL_PATH = "file:///android_asset/Reference/tools/";
    private String mRefToolPath;
    private String mRefTool;
	
	private WebView mWebView;
	
	private RefToolsDbHelper mDBHelper;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboardreftools);
        setTitleFromActivityLabel(R.id.title_text);

		// extract the bundled parameters
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			Log.w(LOG_TAG, "No paremeters Sent");
			finish();
		} else {
			boolean exitAcitivity = false;
			String refToolFileName = extras.getString("RefToolFileName");
			mRefToolPath = extras.getString("RefToolPath");
			mRefTool = extras.getString("RefTool");
			if (mRefToolPath == null && mRefTool == null && refToolFileName == null) {
				exitAcitivity = true;
				Log.w(LOG_TAG, "No ref tool name sent");
			} else {
				// The database is queried only when neither a file name nor a path was sent. A
				// "RefTool" extra alone is then required.
				if (refToolFileName == null && mRefToolPath == null) {
					// On a missing row getRefToolPath already calls finish(). The flag set here
					// makes finish() run from this method as well.
					if (!getRefToolPath()) {
						exitAcitivity = true;
						Log.w(LOG_TAG, "No ref tool path sent");
					}
				}
			}

			if (exitAcitivity) {
				finish();
			} else {
                if (refToolFileName != null) {
                    mRefToolPath = DashboardRefTools.REF_TOOL_PATH + refToolFileName;
                }

                // Build the WebView for window
				mWebView = (WebView)findViewById(R.id.refToolsWebView);
			    
			    // keep links inside this WebView instead of handing them to another app
				mWebView.setWebViewClient(new WebViewClient() {
				    public boolean shouldOverrideUrlLoading(WebView view, String url) {
				    	//return true means the host application handles the url
				    	return false;
				    }
				});
				
				//if enable the zoom for the WebView
				WebSettings webSettings = mWebView.getSettings();
				webSettings.setBuiltInZoomControls(true);
				//enable JavaScript for the WebView
				webSettings.setJavaScriptEnabled(true);
				//allow the WebView handle the HTML <meta> tag and size the window by itself
				webSettings.setUseWideViewPort(true);
				//make the website fit the window
				webSettings.setLoadWithOverviewMode(true);

				// try to load the ref tool file
				try {
				    // A load failure is only logged, and the activity stays open.
				    mWebView.loadUrl(mRefToolPath);
				} catch (Exception e) {
					String exception = "Could not load ref tool file: " + e.getMessage();
						Log.e(LOG_TAG, exception);
				}
			}
		}
	}

	/**
	 * Looks up mRefTool and takes mRefToolPath from column index 2 of the first row. Returns true
	 * only when a row was found. An open failure returns false without calling finish().
	 */
	private boolean getRefToolPath() {
		boolean result = false;

		// make sure db helper exists
		mDBHelper = RefToolsDbHelper.getRefToolsDbHelperInstance(this);
		try {
			mDBHelper.createDataBase();
			mDBHelper.openDataBase(true);
		} catch (IOException e) {
			String exception = "Could not create/open db: " + e.getMessage();
			Log.e(LOG_TAG, exception);
			mDBHelper = null;
			return result;
		}

		if (mDBHelper != null) {
			Cursor cursor = mDBHelper.getRefTool(mRefTool);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				// column 2 holds the ref tool path
				mRefToolPath = cursor.getString(2);
				cursor.close();
				mDBHelper.close();
				result = true;
			} else {
				// close db and cursor
				mDBHelper.close();
				if (cursor != null && !cursor.isClosed() ) {
					cursor.close();
				}
				Log.w(LOG_TAG, "No find reftool path in db");
				finish();
			}
		}
		
		return result;
	}
}
