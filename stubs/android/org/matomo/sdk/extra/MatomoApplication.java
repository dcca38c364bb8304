/*
 * Stand-in for the Matomo analytics SDK's MatomoApplication: an Application that builds one
 * Tracker from onCreateTrackerConfig() when it is first asked for it.
 */
package org.matomo.sdk.extra;

import android.app.Application;

import org.matomo.sdk.Tracker;
import org.matomo.sdk.TrackerBuilder;

public abstract class MatomoApplication extends Application {
    private Tracker mTracker;

    public abstract TrackerBuilder onCreateTrackerConfig();

    public synchronized Tracker getTracker() {
        if (mTracker == null) {
            mTracker = onCreateTrackerConfig().build();
        }
        return mTracker;
    }
}
