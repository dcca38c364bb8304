/*
 * Stand-in for Google Maps' GoogleMap (Google Play services' map renderer cannot run here). It
 * draws nothing: it keeps the camera target, the markers added and the click listener, so that the
 * app's map code runs.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private OnMapClickListener mClickListener;
    private CameraUpdate mCamera;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    /** The markers added that have not been removed. */
    public List<Marker> getMarkers() {
        List<Marker> shown = new ArrayList<>();
        for (Marker marker : mMarkers) {
            if (marker.isVisible()) {
                shown.add(marker);
            }
        }
        return shown;
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update;
    }

    public LatLng getCameraTarget() {
        return mCamera == null ? null : mCamera.target;
    }

    /** No location layer is drawn. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mClickListener = listener;
    }

    /** A tap on the map at the given point. */
    public void click(LatLng latLng) {
        if (mClickListener != null) {
            mClickListener.onMapClick(latLng);
        }
    }

    /** No indoor maps are drawn. */
    public void setIndoorEnabled(boolean enabled) {
    }
}
