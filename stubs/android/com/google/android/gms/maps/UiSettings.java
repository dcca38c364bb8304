/*
 * Stand-in for Google Maps' UiSettings.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    /** No controls are drawn. */
    public void setZoomControlsEnabled(boolean enabled) {
    }
}
