/*
 * Stand-in for the Matomo analytics SDK's TrackerBuilder: it builds the stand-in Tracker.
 */
package org.matomo.sdk;

public class TrackerBuilder {
    private final String mApiUrl;
    private final int mSiteId;

    private TrackerBuilder(String apiUrl, int siteId) {
        mApiUrl = apiUrl;
        mSiteId = siteId;
    }

    public static TrackerBuilder createDefault(String apiUrl, int siteId) {
        return new TrackerBuilder(apiUrl, siteId);
    }

    public Tracker build() {
        return new Tracker(mApiUrl, mSiteId);
    }
}
