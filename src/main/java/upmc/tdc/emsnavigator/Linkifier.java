/*
 * Turns "%%KEY:value%%" tokens inside text into clickable spans that show only the value, and
 * builds such tokens. createPattern writes a token for a link type. linkify scans text for tokens
 * whose key is in KEYS, swaps each token for its value and attaches a LinkifierClickSpan that
 * carries the key name and the value. On click, the span uses the constructor's context to open
 * the drugs or protocols screen, or to dial the quick-call number.
 */
package upmc.tdc.emsnavigator;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Linkifier {

	private static final String LOG_TAG = "UPMC_Linkifier";
	
	private Context mainContext;
	
	public Linkifier(Context context)
	{
		mainContext = context;
		
		patternKeys = KEYS;
	}
	
	public enum LINK_TYPES{
		DRUG,
		ALSPROTOCOL,
		BLSPROTOCOL,
		QUICKCALL,
		REFTOOL,
	}
	
	//NOTE MUST UPDATE KEYS BELOW IF ADDING ENUM!!
	private final static String KEYS = "DRUG|ALSPROTOCOL|BLSPROTOCOL|QUICKCALL|REFTOOL";

	private String patternKeys;
	
	/**
	 * Returns null for a null key. For example, DRUG with "Aspirin" gives "%%DRUG:Aspirin%%". The
	 * value must not contain '%', because linkify's pattern stops at that character.
	 */
	public static CharSequence createPattern(LINK_TYPES key, String value)
	{
		String keyString = null;
		if(key == LINK_TYPES.DRUG)
			keyString = "DRUG";
		else if(key == LINK_TYPES.ALSPROTOCOL)
			keyString = "ALSPROTOCOL";
		else if(key == LINK_TYPES.BLSPROTOCOL)
			keyString = "BLSPROTOCOL";
		else if(key == LINK_TYPES.QUICKCALL)
			keyString = "QUICKCALL";
		else if(key == LINK_TYPES.REFTOOL)
			keyString = "REFTOOL";
		else
			return null;
		
		return "%%" + keyString + ":" + value + "%%";
	}
	
	public SpannableStringBuilder linkify(CharSequence sequence)
	{
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
		try
		{			
			// [^%]+ needs a non-empty value, so a token such as "%%DRUG:%%" stays as plain text.
			final Pattern pattern = Pattern.compile("%%(" + patternKeys + "):[^%]+%%");
			final Matcher matcher = pattern.matcher(sequence);
			// The matcher runs over the original sequence while strBuilder shrinks with each
			// replacement, so offset holds the characters removed so far and maps original
			// positions onto the builder.
			int offset = 0;
			while (matcher.find()) {
				
				int start = matcher.start() - offset;
				int end = matcher.end() - offset;
				
				final String myGroup = matcher.group();
				final int startReplace = myGroup.indexOf(':');
				final int endReplace = myGroup.lastIndexOf("%%");
								
				CharSequence replaceStr = myGroup.subSequence(startReplace + 1,endReplace);
			    strBuilder.replace(start, end, replaceStr);
			    
			    final int newLength = replaceStr.length();
			    // Example: in "see %%DRUG:Aspirin%% now" the match spans 4 to 20, and its 16
			    // characters become the 7 of "Aspirin", so offset grows by 9 and a later match at
			    // 30 lands at 21.
			    offset += (end - start) - newLength;
			    
			    end = start + newLength;
			    
			    // The key name lies between the leading "%%" and the first colon, e.g. "DRUG".
			    CharSequence patternType = myGroup.subSequence(myGroup.indexOf("%%")+2, startReplace);
			    
			    LinkifierClickSpan myActivityLauncher = new LinkifierClickSpan(patternType.toString(), replaceStr.toString());
			    strBuilder.setSpan(myActivityLauncher, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);  
			}
		}
		catch (Exception e) 
		{
			// An exception stops the scan, and the builder is returned with the replacements made
			// so far.
			Log.e(LOG_TAG, "Could not linkify text: " + e.getMessage());
		}
		return strBuilder;
	}
	
	private class LinkifierClickSpan extends ClickableSpan {
	    
	    private String mLinkType;
		private String mArguments;
		
		/**
		 * Both intents are built once per span, and each click puts the same extras again before
		 * starting one.
		 */
		private Intent mDrugsIntent;
		private Intent mProtocolIntent;
		
	    LinkifierClickSpan(String type,String value)
	    {
	    	mLinkType = type;
	    	mArguments = value;
	    	
	    	mDrugsIntent = new Intent(mainContext, DashboardDrugs.class); 
	    	mProtocolIntent = new Intent(mainContext, DashboardProtocols.class); 
	    }
	    @Override
	    public void onClick(View widget) {
	        
	    	try
	    	{
	    		if(mLinkType.equals("DRUG"))
	    		{
	    			//Launch Drug Tool 	
	    			mDrugsIntent.putExtra("DrugName", mArguments);
		    		mainContext.startActivity(mDrugsIntent);
	    		}
	    		else if(mLinkType.equals("ALSPROTOCOL"))
	    		{
	    			//Launch Protocol Tool
	    			mProtocolIntent.putExtra("ProtocolType", "als");	
	    			mProtocolIntent.putExtra("ProtocolNumber", mArguments);
	    			// The protocol screen opens only if that protocol exists; otherwise the click
	    			// does nothing.
	    			if(DashboardProtocols.protocolExists(mainContext, "als", mArguments))
	    				mainContext.startActivity(mProtocolIntent);
	    		}
	    		else if(mLinkType.equals("BLSPROTOCOL"))
	    		{
	    			//Launch Protocol Tool
	    			mProtocolIntent.putExtra("ProtocolType", "bls");
	    			mProtocolIntent.putExtra("ProtocolNumber", mArguments);
	    			if(DashboardProtocols.protocolExists(mainContext, "bls", mArguments))
	    				mainContext.startActivity(mProtocolIntent);
	    		}
	    		else if(mLinkType.equals("QUICKCALL"))
	    		{
	    			//Dial the quick call number
	    			DashboardHome.dialQuickCall(mainContext);    			
	    		}
	    	}
	    	catch(Exception e)
	    	{
	    		Log.e(LOG_TAG, "Could not complete link action " + e.getMessage());
	    	}
	    }

	}
}
