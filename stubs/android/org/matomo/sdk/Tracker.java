/*
 * Stand-in for the Matomo analytics SDK's Tracker (org.matomo.sdk is not served by Maven Central).
 * It sends nothing: it keeps each hit it is given, so a test can see what was recorded.
 */
package org.matomo.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final String mApiUrl;
    private final int mSiteId;
    private final List<Map<String, String>> mHits = new ArrayList<>();

    Tracker(String apiUrl, int siteId) {
        mApiUrl = apiUrl;
        mSiteId = siteId;
    }

    public String getAPIUrl() {
        return mApiUrl;
    }

    public int getSiteId() {
        return mSiteId;
    }

    public synchronized void track(Map<String, String> hit) {
        mHits.add(Collections.unmodifiableMap(hit));
    }

    /** The hits tracked so far, oldest first. */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<>(mHits);
    }
}
