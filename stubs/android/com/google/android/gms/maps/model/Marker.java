/*
 * Stand-in for Google Maps' Marker: it keeps its options and whether it is on the map.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions mOptions;
    private boolean mVisible = true;

    public Marker(MarkerOptions options) {
        mOptions = options;
    }

    public MarkerOptions getOptions() {
        return mOptions;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void remove() {
        mVisible = false;
    }

    /** Nothing is drawn, so there is no info window to show. */
    public void showInfoWindow() {
    }
}
