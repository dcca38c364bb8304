/*
 * Stand-in for the Matomo analytics SDK's TrackHelper: screen views and events become hits, keyed
 * by Matomo's parameter names, on the given Tracker.
 */
package org.matomo.sdk.extra;

import org.matomo.sdk.Tracker;

import java.util.HashMap;
import java.util.Map;

public class TrackHelper {
    private final Map<String, String> mHit = new HashMap<>();

    private TrackHelper() {
    }

    public static TrackHelper track() {
        return new TrackHelper();
    }

    public TrackHelper screen(String path) {
        mHit.put("url", path);
        return this;
    }

    public TrackHelper title(String title) {
        mHit.put("action_name", title);
        return this;
    }

    public TrackHelper event(String category, String action) {
        mHit.put("e_c", category);
        mHit.put("e_a", action);
        return this;
    }

    public TrackHelper name(String name) {
        mHit.put("e_n", name);
        return this;
    }

    public void with(Tracker tracker) {
        tracker.track(mHit);
    }
}
