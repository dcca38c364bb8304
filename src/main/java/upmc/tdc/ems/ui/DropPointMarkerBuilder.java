/*
 * Builds the map marker options for a drop point: a fixed title, an optional position and one
 * snippet, either the tap hint or a latitude/longitude pair, set by chained calls.
 */
package upmc.tdc.ems.ui;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class DropPointMarkerBuilder {

    private static final String DROP_POINT_TITLE = "Drop Point";
    private static final String TAP_SCREEN_SNIPPET = "Tap on screen to choose a preferred location";
    private final MarkerOptions marker;

    public DropPointMarkerBuilder() {
        marker = new MarkerOptions()
                .title(DROP_POINT_TITLE);
    }

    public DropPointMarkerBuilder position(LatLng position) {
        marker.position(position);

        return this;
    }

    public DropPointMarkerBuilder snippetTapScreen() {
        marker.snippet(TAP_SCREEN_SNIPPET);
        return this;
    }

    public DropPointMarkerBuilder snippetLatLng(String latitude, String longitude) {
       marker.snippet("Lat: " + latitude + "," + "Long: " + longitude);
       return this;
    }

    public MarkerOptions build() {
        // Returns the same mutable instance each time, so later builder calls still change options
        // already handed out.
        return marker;
    }
}
