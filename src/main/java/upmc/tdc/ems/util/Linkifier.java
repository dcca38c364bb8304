/*
 * Turns inline markers of the form %%TYPE:argument%% into clickable text that shows only the
 * argument and opens a matching screen when tapped. createPattern writes such markers. linkify
 * finds them with a regex over the known keys, swaps each marker for its argument and attaches a
 * click span holding the type and argument. The span starts activities through the context given
 * to the constructor.
 */
package upmc.tdc.ems.util;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

import upmc.tdc.ems.emsnavigator.DashboardDrugs;
import upmc.tdc.ems.emsnavigator.DashboardHome;
import upmc.tdc.ems.emsnavigator.DashboardProtocols;

public class Linkifier {
	
	private static final String KEYS = "DRUG|ALSPROTOCOL|BLSPROTOCOL|QUICKCALL|REFTOOL";
	private final String patternKeys;
	private final Context mainContext;
	
	public enum LINK_TYPES {
		DRUG,
		ALSPROTOCOL,
		BLSPROTOCOL,
		QUICKCALL,
		REFTOOL
	}
		
	/**
	 * Each span holds one marker's type and argument and builds both intents up front against the
	 * outer context; onClick picks the action by type string.
	 */
	private class LinkifierClickSpan extends ClickableSpan {	
		private final String mLinkType;
		private final String mArguments;
		private final Intent mDrugsIntent ;
		private final Intent mProtocolIntent ;
		
		LinkifierClickSpan(String linkType, String arguments) {
			this.mLinkType = linkType;
			this.mArguments = arguments;
			this.mDrugsIntent = new Intent(mainContext, DashboardDrugs.class);
			this.mProtocolIntent = new Intent(mainContext, DashboardProtocols.class);
		}
		@Override
		public void onClick(View v) {
			try {
				if (mLinkType.equals("DRUG")) {
					mDrugsIntent.putExtra("DrugName", mArguments);
					mainContext.startActivity(mDrugsIntent);
				} else if (mLinkType.equals("ALSPROTOCOL")) {
					mProtocolIntent.putExtra("ProtocolType", "als");
					mProtocolIntent.putExtra("ProtocolNumber", mArguments);
					// The protocol screen opens only when the lookup finds that ALS protocol
					// number; otherwise the tap does nothing.
					if (DashboardProtocols.protocolExists(mainContext, "als", mArguments))
						mainContext.startActivity(mProtocolIntent);
				} else if (mLinkType.equals("BLSPROTOCOL")) {
					mProtocolIntent.putExtra("ProtocolType", "bls");
					mProtocolIntent.putExtra("ProtocolNumber", mArguments);
					if (DashboardProtocols.protocolExists(mainContext, "bls", mArguments))
						mainContext.startActivity(mProtocolIntent);
				} else if (mLinkType.equals("QUICKCALL")) {
					DashboardHome.dialQuickCall(mainContext);
				}
			}
			catch (Exception e) {
				Timber.e("Could not complete link action " + e.getMessage());
			}
		}
		
	}
	
	public Linkifier(Context context) {
		this.mainContext = context;
		this.patternKeys = KEYS;
	}
	
	/**
	 * A null type matches no branch and returns null. The arguments must be non-empty and free of
	 * '%', or linkify's pattern will not match the marker.
	 */
	public static CharSequence createPattern(LINK_TYPES type, String arguments) {
		String pattern;
		if ( type == LINK_TYPES.DRUG) {
			pattern = "DRUG";
		} else if ( type == LINK_TYPES.ALSPROTOCOL ) {
			pattern = "ALSPROTOCOL";
		} else if (type == LINK_TYPES.BLSPROTOCOL ) {
			pattern = "BLSPROTOCOL";
		} else if (type == LINK_TYPES.QUICKCALL ) {
			pattern = "QUICKCALL";
		} else if (type == LINK_TYPES.REFTOOL) {
			pattern = "REFTOOL";
		} else {
			return null;
		}
		
		StringBuilder marker = new StringBuilder();
		marker.append("%%");
		marker.append(pattern);
		marker.append(":");
		marker.append(arguments);
		marker.append("%%");
		return marker.toString();
		
	}
	
	public SpannableStringBuilder linkify(final CharSequence text) {
		SpannableStringBuilder sBuilder = new SpannableStringBuilder(text);
		try {
			// Keys are matched only from KEYS, so a marker with any other key stays as plain text.
			Pattern pattern = Pattern.compile("%%(" + this.patternKeys + "):[^%]+%%");

			Matcher matcher = pattern.matcher(text);
			// removedChars counts the characters removed by earlier replacements, shifting match offsets to
			// positions in the edited builder. Replacing "%%DRUG:Aspirin%%" (16 chars) with
			// "Aspirin" (7) adds 9.
			int removedChars = 0;
			while(matcher.find()) {
				int start = matcher.start() - removedChars;
				int end = matcher.end() - removedChars;
				String match = matcher.group();
				int colonIndex = match.indexOf(':');
				// The argument runs from the first colon to the closing %%; keys hold no colon, so
				// any colons inside the argument are kept.
				CharSequence actionTag = match.subSequence(colonIndex + 1, match.lastIndexOf("%%"));
				sBuilder.replace(start, end, actionTag);
				int actionLength = actionTag.length();
				int keyLength = end - start;
				removedChars += keyLength - actionLength;
				CharSequence type = match.subSequence(match.indexOf("%%")+2, colonIndex);
				// The span covers just the inserted argument, and its exclusive bounds keep text
				// typed at either edge out of the link.
				sBuilder.setSpan(new LinkifierClickSpan(type.toString(), actionTag.toString()), start, start+actionLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		catch(Exception e) {
			// On failure the builder is returned with whatever replacements were already made.
			Timber.e("Could not linkify text: " + e.getMessage());
		}
		return sBuilder;	
	}

}
