/*
 * Shows one reference protocol page from the app's bundled assets in a WebView and routes taps on
 * links inside it. onCreate takes either a full file name or a type plus a number from the intent
 * extras and builds the file name from the pair. It then checks that the asset exists with
 * protocolExists, configures the WebView and calls openProtocol. Drug, tool and protocol links
 * start new activities through intents built once in onCreate, and tel: links open the dialer.
 * getProtocolTitle derives the screen title from the file name.
 */
package upmc.tdc.ems.emsnavigator;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

public class DashboardProtocols extends DashboardBase
{
	/**
	 * Asset URL prefix for loading pages; protocolExists probes the same folder as the plain asset
	 * path "Reference/", so the two must change together.
	 */
	private static final String PROTOCOL_PATH = "file:///android_asset/Reference/";
	private WebView mWebView;
	/**
	 * The three intents are created once and reused for every link tap, so each launch overwrites
	 * only the extra it sets.
	 */
	private Intent mProtocolsIntent;
	private Intent mDrugsIntent;
	private Intent mRefToolIntent;
	private String mProtocolFile;
	private String mProtocolNum;
	private String mProtocolType;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		// Set the view for this activity
		setContentView(R.layout.dashboardprotocols);
		
		// Get the requested protocol
		Bundle extras = getIntent().getExtras(); 
		// Each failed check finishes the activity and returns at once, so nothing below runs with
		// unset fields.
		if(extras == null) {
			Timber.w("No Parameters Sent");
			finish();
			return;
		}
		mProtocolFile = extras.getString("ProtocolFile");
		
		// "ProtocolFile" wins when present; otherwise type and number are lowercased and joined,
		// e.g. "ALS" and "3A" give "als3a.html".
		if(mProtocolFile == null)
		{
			mProtocolType = extras.getString("ProtocolType");
			if(mProtocolType == null) {
				Timber.w("No Protocol Type");
				finish();
				return;
			}
			mProtocolType = mProtocolType.toLowerCase(Locale.getDefault());
			
	        mProtocolNum = extras.getString("ProtocolNumber");
			if(mProtocolNum == null) {
				Timber.w("No Protocol Number");
				finish();
				return;
			}
			mProtocolNum = mProtocolNum.toLowerCase(Locale.getDefault());
			
	        mProtocolFile = mProtocolType + mProtocolNum + ".html";
		}
		
		// Checked before any view setup, so a missing asset closes the screen instead of loading
		// an empty page.
		if(!protocolExists(this, mProtocolFile)) {
			Timber.w("Protocol File doesn't exist");
			finish();
			return;
		}

		mWebView = findViewById(R.id.webView1);
		mDrugsIntent = new Intent(DashboardProtocols.this, DashboardDrugs.class);
		mProtocolsIntent = new Intent(DashboardProtocols.this, DashboardProtocols.class);
		mRefToolIntent = new Intent(DashboardProtocols.this, DashboardRefTools.class);
		
        // The checks form an if/else chain in the order drug, tool, protocol, tel, so a URL
        // matching more than one pattern takes the earliest branch.
        mWebView.setWebViewClient(new WebViewClient() {
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		// True tells the WebView the app handled the URL; false, including after a failed
        		// launch or a caught exception, lets the WebView load it itself.
        		boolean overrideUrlLoading = false;
        		
        		// check for links to protocols, drugs, or reference tools
        		try {
					Pattern pDrug = Pattern.compile("drugs/.+.html");
					Pattern pTool = Pattern.compile("tools/.+.html");
					// Because ".+" is greedy, the matched text runs from the first type prefix to
					// the last "html" after it, and that text becomes the new ProtocolFile.
					Pattern pProtocol = Pattern.compile("(als|bls|aemt|cct).+.html");
	        		Matcher mDrug = pDrug.matcher(url);
	        		Matcher mTool = pTool.matcher(url);
	        		Matcher mProtocol = pProtocol.matcher(url);
	        		if(mDrug.find())
	        			overrideUrlLoading = launchDrugView(mDrug);
	        		else if(mTool.find())
	        			overrideUrlLoading = launchToolView(mTool);
	        		else if(mProtocol.find())
	        			overrideUrlLoading = launchProtocolView(mProtocol);
	        		else if(url.indexOf("tel:") > -1)
	        		{
	        			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
	        			startActivity(intent);
	        			overrideUrlLoading = true;
	        		}
        		}
        		catch (Exception e) {Timber.e("Could not launch new activity");}
        		
        		return overrideUrlLoading;
        	}
    	});

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        // Wide viewport with overview mode starts the page zoomed out to the screen width.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

		// openProtocol returns false only if setting the title or starting the load threw.
		if(!openProtocol())
			finish();
    }
	
	
    /**
     * Sets the title before calling loadUrl; true means the load was started, not that the page
     * finished loading.
     */
    private boolean openProtocol() {
    	boolean opened = false;
		try {
			setTitle(R.id.title_text, getProtocolTitle(mProtocolFile));
			mWebView.loadUrl(PROTOCOL_PATH + mProtocolFile);
			opened = true;
		} catch (Exception e) {Timber.e("Could not open protocol file");}
		
		return opened;
    }
    
	
    /**
     * Builds "<TYPE> Protocol <number>". After the four checks, cctCheck holds the index of the
     * last type found in the order aemt, als, bls, cct, or 0 if none. Trace "als12.html": cctCheck
     * 0, location 0+3=3, substring(3,5) "12", so the title is "ALS Protocol 12". "x.html" gives
     * substring(3,1), which throws and falls back to the activity title.
     */
    public String getProtocolTitle(String protocolFile) {
    	if(protocolFile == null || protocolFile.length() <= 0)
    		return (String) getTitle();
    	
    	// Get the caller's grouping type
    	protocolFile = protocolFile.toLowerCase(Locale.getDefault());
    	StringBuilder title = new StringBuilder();
    	boolean isAemt = false;
    	int location = protocolFile.lastIndexOf(".html");
    	int aemtCheck = protocolFile.lastIndexOf("aemt");	
    	int alsCheck = protocolFile.lastIndexOf("als");
    	int blsCheck = protocolFile.lastIndexOf("bls");
    	int cctCheck = protocolFile.lastIndexOf("cct");
    	if(aemtCheck != -1)
    	{
    		isAemt = true;
    		title = new StringBuilder("AEMT Protocol ");
    	}
    	else
    		aemtCheck = 0;

    	if(alsCheck != -1)
    		title = new StringBuilder("ALS Protocol ");
    	else alsCheck = aemtCheck;
    		
    	if(blsCheck != -1)
    		title = new StringBuilder("BLS Protocol ");
    	else blsCheck = alsCheck;
    		
    	if(cctCheck != -1)
    		title = new StringBuilder("CCT Protocol ");
    	else cctCheck = blsCheck;
		
    	if(location == -1)
			return (String) getTitle();
    	else
    		if(isAemt) location = cctCheck + 4;
    		else location = cctCheck + 3;
    	
    	try {
    		title.append(protocolFile.substring(location, protocolFile.lastIndexOf(".html")));
    	} catch (Exception e) { Timber.e("Could not get title: " + e); return (String) getTitle(); }
    	
    	return title.toString();
    }
    
    
    /**
     * "drugs/some_name.html" becomes "some name", which is passed as the DrugName extra.
     */
    private boolean launchDrugView(Matcher m) {
    	boolean success = false;
    	
    	try {
	    	String drugName = m.group();
	    	drugName = drugName.replace("drugs/", "");
	    	drugName = drugName.replace(".html", "");
	    	drugName = drugName.replace("_", " ");
	    	mDrugsIntent.putExtra("DrugName", drugName);
	    	startActivity(mDrugsIntent);
	    	success = true;
    	}
    	catch(Exception e) { Timber.e("Could not launch Drug Lookup activity"); }
    	
    	return success;
    }
    
    
    /**
     * Only the "tools/" part is stripped, so the extra keeps ".html", e.g. "x.html".
     */
    private boolean launchToolView(Matcher m) {
    	boolean success = false;
    	
    	try {
	    	String refToolName = m.group();
	    	refToolName = refToolName.replace("tools/", "");
	    	mRefToolIntent.putExtra("RefToolFileName", refToolName);
	    	startActivity(mRefToolIntent);
	    	success = true;
    	}
    	catch(Exception e) { Timber.e("Could not launch Ref Tool activity"); }
    	
    	return success;
    }
    
    
    /**
     * Starts a new instance of this activity with the matched text as ProtocolFile, so onCreate
     * skips the type and number path.
     */
    private boolean launchProtocolView(Matcher m) {
    	boolean success = false;
    	
    	try {
	    	String protocolFile = m.group();
	    	mProtocolsIntent.putExtra("ProtocolFile", protocolFile);
	    	startActivity(mProtocolsIntent);
	    	success = true;
    	}
    	catch(Exception e) { Timber.e("Could not launch Protocol activity"); }
    	
    	return success;
    }
    
    
    /**
     * Probes by opening the asset and closing it at once; any exception, such as a missing file,
     * yields false.
     */
    public static boolean protocolExists(Context context, String protocolFile) {
    	boolean exists = false;
    	
		try {
			String assetFile = "Reference/" + protocolFile;
			context.getAssets().open(assetFile).close();
			exists = true;
		} catch (Exception e) { Timber.d("Protocol doesnt exist"); }
		return exists;
    }
    
    
    /**
     * Only protocolId is lowercased; protocolType is used as given. A null protocolId throws
     * inside the try and yields false.
     */
    public static boolean protocolExists(Context context, String protocolType, String protocolId) {
    	boolean exists = false;
    	
		try {
        	String assetFile = "Reference/" + protocolType + protocolId.toLowerCase(Locale.getDefault()) + ".html";
			context.getAssets().open(assetFile).close();
			exists = true;
		} catch (Exception e) { Timber.d("Protocol doesnt exist");}
		return exists;
    }
}
