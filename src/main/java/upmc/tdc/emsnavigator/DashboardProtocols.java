/*
 * Shows one protocol HTML page from the app's assets in a WebView, chosen either by a ready file
 * name or by a type and number that onCreate joins into one name. Before anything is loaded,
 * protocolExists opens that asset under "Reference/" to check it is there, and the activity
 * finishes if an input is missing or the file is absent. Links tapped inside the page are matched
 * against drug, tool and protocol patterns and handed to their own activities, and "tel:" links
 * open the dialer. The static protocolExists overloads are also called by the index screen before
 * it starts this activity.
 */
package upmc.tdc.emsnavigator;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Main activity for launching an Protocol */
public class DashboardProtocols extends DashboardBase {
	private WebView mWebView;
	private Intent  mDrugsIntent;
	private Intent  mProtocolsIntent;
	private Intent  mRefToolIntent;
	/**
	 * Asset name relative to the Reference folder, e.g. "als06.html"; the same name is checked by
	 * protocolExists and appended to PROTOCOL_PATH for loading.
	 */
	private String  mProtocolFile;
	private String  mProtocolType;
	private String  mProtocolNum;
	
	/** location of the protocol html files */
	private static String PROTOCOL_PATH = "file:///android_asset/Reference/";
	
	/** constant strings */
	private static final String LOG_TAG = "UPMC_Protocols";
	
	public DashboardProtocols()
	{
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboardprotocols);
		
		/** get parameters passed from intent */
		Bundle extras = getIntent().getExtras(); 
		// finish() only schedules the close and does not stop onCreate, so the code after it must
		// be skipped: here the else branch does that, and further down each failure returns.
		if(extras == null)
		{
			Log.w(LOG_TAG, "No Parameters Sent");
			finish();
		}
		else
		{
			/** either a file name or a type and number is passed in */
			mProtocolFile = extras.getString("ProtocolFile");
			
			if(mProtocolFile == null)
			{
				mProtocolType = extras.getString("ProtocolType");
				if(mProtocolType == null)
				{
					Log.w(LOG_TAG, "No Protocol Type");
					finish();
					return;
				}
				mProtocolType = mProtocolType.toLowerCase();
				mProtocolNum  = extras.getString("ProtocolNumber");
				if(mProtocolNum == null)
				{
					Log.w(LOG_TAG, "No Protocol Number");
					finish();
					return;
				}
				
				mProtocolNum = mProtocolNum.toLowerCase();
				// Both parts were lowercased above, so type "ALS" with number "06" becomes the
				// asset name "als06.html".
				mProtocolFile = mProtocolType + mProtocolNum + ".html";
			}
			
			// The file is checked before any view or intent is set up, so a missing asset ends the
			// activity early.
			if(protocolExists(this, mProtocolFile) == false)
			{
				Log.w(LOG_TAG, "Protocol File doesn't exist");
				finish();
				return;
			}
						
			/** load up protocol html file into web browser */
			mWebView = (WebView)findViewById(R.id.webView1);
			// These intents are built once and reused for every link; each launch overwrites the
			// extra it needs.
			mDrugsIntent     = new Intent(this, DashboardDrugs.class);
			mProtocolsIntent = new Intent(this, DashboardProtocols.class);
			mRefToolIntent   = new Intent(this, DashboardRefTools.class);
			
			
			mWebView.setWebViewClient(new WebViewClient() 
			{
				@Override
			    public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// true tells the WebView the link was handled here; false, including when a
					// launch throws, lets the WebView load the URL itself.
					boolean ret = false;
					
					try {
						/** links to drugs, tools and other protocols open their own activities */
						Pattern drugPattern     = Pattern.compile("drugs/.+.html");
						Pattern toolPattern     = Pattern.compile("tools/.+.html");
						Pattern protocolPattern = Pattern.compile("(als|bls).+.html");
						
						Matcher drugPatternMatcher     = drugPattern.matcher(url);
						Matcher toolPatternMatcher     = toolPattern.matcher(url);
						Matcher protocolPatternMatcher = protocolPattern.matcher(url);
						
						// Drug and tool links are tested before the protocol pattern, since their
						// URLs can also hold "als" or "bls" ahead of ".html".
						if(drugPatternMatcher.find())
						{
							ret = launchDrugView(drugPatternMatcher);
						}
						else if(toolPatternMatcher.find())
						{
							ret = launchToolView(toolPatternMatcher);
						}
						else if(protocolPatternMatcher.find())
						{
							ret = launchProtocolView(protocolPatternMatcher);
						}
						else if(url.indexOf("tel:") > -1) 
						{
							startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
							ret = true;
						}
					}
					catch (Exception e)
					{
						Log.e(LOG_TAG, "Could not launch new activity");
					}
					
					return ret;
				}  
        	});
			
			/** enable scripts and zooming */
			WebSettings settings = mWebView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setBuiltInZoomControls(true);
			settings.setUseWideViewPort(true);
			settings.setLoadWithOverviewMode(true);
			
			boolean hadErrorOccured = false;
			
			try
			{
				// A failure while setting the title or loading the page lands in the catch and
				// closes the activity.
				String activityTitle = getProtocolTitle(mProtocolFile);
				setTitle(R.id.title_text, activityTitle);
				
				mWebView.loadUrl(PROTOCOL_PATH + mProtocolFile);
			}
			catch(Exception e)
			{
				Log.e(LOG_TAG, "Could not open protocol file");
				hadErrorOccured = true;
			}
			
			if(hadErrorOccured)
			{
				/** error occurred, go to previous page */
				finish();
			}
		}
	}
	
	/** constructs title from file in ALS/BLS 06 Title format*/
	private String getProtocolTitle(String protocolFile)
	{
		StringBuilder title;
		String activityTitle = null;
		
		if(protocolFile != null && protocolFile.length() > 0 )
		{			
			protocolFile = protocolFile.toLowerCase();
			
			// Worked trace: "als06.html" gives endInd 5 and startInd 0, so substring(3, 5) is "06"
			// and the title is "ALS Protocol 06".
			int endInd  = protocolFile.lastIndexOf(".html");
			int startInd = protocolFile.lastIndexOf("als");
			
			// A name with no "als" is treated as BLS; if it has no "bls" either, startInd stays -1
			// and the default title is returned.
			if(startInd != -1)
			{
				title = new StringBuilder("ALS Protocol ");
			}
			else
			{
				startInd = protocolFile.lastIndexOf("bls");
				title = new StringBuilder("BLS Protocol ");
			}
			
			if(endInd != -1 && startInd != -1)
			{
				try
				{
					// If "als" or "bls" sits after ".html", startInd+3 passes endInd and substring
					// throws, which the catch turns into the default title.
					title.append(protocolFile.substring(startInd+3, endInd));	
				}
				catch(Exception e)
				{
					String exception = "Could not get title: " + e;
					Log.e(LOG_TAG, exception);
					
					/** what ever is currently assigned is the name (use default) */
					return (String)getTitle();
				}
				
				activityTitle = title.toString();
			}
			else
			{
				/** What ever is currently assigned is the name (use default) */
				return (String)getTitle(); 
			}
		}
		else
		{
			/** What ever is currently assigned is the name (use default) */
			return (String)getTitle(); 
		}
		
		return activityTitle;
	}
	
	private boolean launchDrugView(Matcher patternMatcher)
	{
		boolean status = false;
		try 
		{
			// A link ending in "drugs/Aspirin_Chewable.html" yields that group and, after the
			// three replaces, the drug name "Aspirin Chewable".
			String drugName = patternMatcher.group();
			drugName = drugName.replace("drugs/", "");
			drugName = drugName.replace(".html", "");
			drugName = drugName.replace("_", " ");
			mDrugsIntent.putExtra("DrugName", drugName);
			startActivity(mDrugsIntent);
			status = true;
		}
		catch(Exception e)
		{
			Log.e(LOG_TAG, "Could not launch Drug Lookup activity");
		}
		
		return status;
	}
	
	private boolean launchToolView(Matcher patternMatcher)
	{
		boolean status = false;
		try 
		{
			// Unlike drug links the ".html" suffix is kept, so "tools/gcs.html" passes "gcs.html"
			// as the tool file name.
			String toolName = patternMatcher.group();
			toolName = toolName.replace("tools/", "");
			mRefToolIntent.putExtra("RefToolFileName", toolName);
			startActivity(mRefToolIntent);
			status = true;
		}
		catch(Exception e)
		{
			Log.e(LOG_TAG, "Could not launch Ref Tool activity");
		}
		
		return status;
	}
	
	private boolean launchProtocolView(Matcher patternMatcher)
	{
		boolean status = false;
		try 
		{
			// The matched text, e.g. "bls12.html", goes in as ProtocolFile, so the new instance
			// skips the type and number path and loads that asset directly.
			String protocolName = patternMatcher.group();
			mProtocolsIntent.putExtra("ProtocolFile", protocolName);
			startActivity(mProtocolsIntent);
			status = true;
		}
		catch(Exception e)
		{
			Log.e(LOG_TAG, "Could not launch Protocol activity");
		}
		
		return status;
	}
	
	/**
	 * Opens the asset and closes the stream at once; any exception from opening counts as the file
	 * not existing.
	 */
	public static boolean protocolExists(Context context, String protocolFile)
	{    
		boolean fileExists;
		
	    try
	    {
	    	String fileName = new String("Reference" + "/" + protocolFile);
	    	AssetManager asset = context.getAssets();
	    	asset.open(fileName).close();
	    	
	    	fileExists = true;
	    }
	    catch (Exception e) 
	    {
	    	Log.d(LOG_TAG, "Protocol doesnt exist");
	    	fileExists = false;
	    }
	    
	    return fileExists;
	}
	
	public static boolean protocolExists(Context context, String protocolType, String protocolNum)
	{		    
		boolean fileExists;
		
	    try
	    {
	    	
	    	// Only the number is lowercased here, so callers must pass the type in lowercase, as
	    	// the index screen does with "als" and "bls"; a null number throws inside the try and
	    	// yields false.
	    	String fileName = new String("Reference" + "/" + protocolType + protocolNum.toLowerCase() + ".html");
	    	AssetManager asset = context.getAssets();
	    	asset.open(fileName).close();

	    	
	    	fileExists = true;
	    }
	    catch (Exception e) 
	    {
	    	Log.d(LOG_TAG, "Protocol doesnt exist");
	    	fileExists = false;
	    }
			
	    return fileExists;
	}
}
