package upmc.tdc.ems.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

import timber.log.Timber;

import upmc.tdc.ems.ui.DropPointMarkerBuilder;

/**
 * Moves the single drop-point marker to each map tap while the pin is enabled. The tapped point
 * goes into the static chosenLatLng, which all instances share.
 */
public class CustomLocationOverlay implements GoogleMap.OnMapClickListener {
	
	public Location currentLocation = null;
	Context mBaseContext;
	private final Drawable marker;
	private boolean pinEnabled = false;

	private static String displayLat;

	private static String displayLong;

	private Marker pin;

	private GoogleMap map;

	public static LatLng chosenLatLng;
	
	int height = 0 ;
	
	int width = 0 ;
	
	
	public CustomLocationOverlay(Context context, Object defaultMarker, int chosenLocationIcon){
		super();
		this.mBaseContext = context;
		this.marker = ResourcesCompat.getDrawable(context.getResources(), chosenLocationIcon, null);
    }
	
	/**
	 * Flips the pin state and returns the new state. Enabling adds a marker with the tap hint, and
	 * disabling clears the chosen point.
	 */
	public boolean togglePin(LatLng latlng) {
		this.pinEnabled = !pinEnabled;

		try {
			if (pinEnabled){
				MarkerOptions pinDrop = new DropPointMarkerBuilder()
						.position(latlng)
						.snippetTapScreen()
						.build();

			    addMarkerAndShowWindow(pinDrop);

				chosenLatLng = latlng;
			} else {
				pin.remove();
				chosenLatLng = null;
			}
		} catch (Exception e) {
			Timber.e(e, "Map Error");
		}
		return	pinEnabled;
	}

	/**
	 * Redraws the pin at latlng, showing the last tapped coordinates if any, else the tap hint. A
	 * null latlng changes nothing.
	 */
	public void reinitializeOverlay(LatLng latlng, GoogleMap map) {
		if (latlng != null) {
			// A fresh overlay has no marker yet.
			if (pin != null) pin.remove();

			DropPointMarkerBuilder builder = new DropPointMarkerBuilder()
					.position(latlng);
			// displayLat and displayLong are only set together in onMapClick, so checking one is
			// enough.
			if (displayLat == null) {
				builder.snippetTapScreen();
			} else {
				builder.snippetLatLng(displayLat, displayLong);
			}
			addMarkerAndShowWindow(builder.build());
			pinEnabled = true;
		}
	}
	
	public static LatLng getChosenPoint() {
		return chosenLatLng ;
	}
	
	public int hasMarker() {
		return ( pin.isVisible() ? 1 : 0);
	}
	
	public static Double getChosenLatitude() {
		return chosenLatLng==null?null:chosenLatLng.latitude;		
	}
	
	public static Double getChosenLongitude(){
		return chosenLatLng==null?null:chosenLatLng.longitude;
	}

	/**
	 * Formats latitude as degrees, minutes and seconds. For example, -40.4406 gives 40, then 26
	 * (from 0.4406 * 60 = 26.436), then 26.16 (from 1586.16 - 1560), so "40°26'26.1600" S". The
	 * sign is shown only by the letter.
	 */
	public static String buildLatDisplay(Location loc) {
		double latitude = loc.getLatitude();
		int degrees = (int) latitude; // Takes off the decimal so we only deal with Integer
		double remainder = Math.abs(latitude - degrees); // removes the whole number part
		int min = (int) (60 * remainder); // grab the minutes then subtract them from the remainder
		double seconds = (remainder * 3600) - (min * 60); // multiply by 3600 seconds to get seconds then subtract whole minutes
		String direction; // Need to set the direction (N or S) depending on number
		if (latitude >= 0) { // it is greater than 0 so we are going North
			direction = "N";
		} else { // it is less than 0 (negative) so we are going south - we
			// also need to take the negative sign off in this case
			direction = "S";
			degrees = degrees * (-1);
		}

		// Uses the default locale, so the seconds may use a comma as the decimal separator.
		return String.format(Locale.getDefault(), "%d\u00B0%d\'%.4f\" %s", degrees, min, seconds, direction);
	}

	/**
	 * Same conversion for longitude. For example, 79.9959 gives "79°59'45.2400" E".
	 */
	public static String buildLongDisplay(Location loc) {
		double longitude = loc.getLongitude();
		int degrees = (int) longitude; // Takes off the decimal
		double remainder = Math.abs(longitude - degrees); // removes the whole
		int min = (int) (60 * remainder); // grab the minutes then subtract
		double seconds = (remainder * 3600) - (min * 60); // multiply by 3600
		String direction; // E or W
		if (longitude >= 0) {
			direction = "E";
		} else {
			direction = "W";
			degrees = degrees * (-1);
		}

		return String.format(Locale.getDefault(), "%d\u00B0%d\'%.4f\" %s", degrees, min, seconds, direction);
	}

	public void onTap(Object o, Object object) {
	}

	@Override
	public void onMapClick(LatLng latlng) {
		try {
			// Taps are ignored while the pin is disabled or when the icon drawable failed to load.
			if (this.marker != null && pinEnabled) {
				chosenLatLng = latlng;
				Location location = locationFrom(latlng);
				displayLat = buildLatDisplay(location);
				displayLong = buildLongDisplay(location);
				// Removing the old marker first keeps only one drop point on the map.
				if (pin.isVisible()){
					pin.remove();
				}

				MarkerOptions pinDrop = new DropPointMarkerBuilder()
						.position(latlng)
						.snippetLatLng(displayLat, displayLong)
						.build();
				addMarkerAndShowWindow(pinDrop);
			}
		} catch (Exception e) {
			Timber.e(e, "Map Error");
		}
	}

	public void setMap(GoogleMap map) {
		this.map = map;
	}

	/**
	 * Keeps only the newest marker in pin. setMap must have been called first.
	 */
	private void addMarkerAndShowWindow(MarkerOptions pinDrop) {
		pin = map.addMarker(pinDrop);
		pin.showInfoWindow();
	}

	private Location locationFrom(LatLng latLng) {
		Location location = new Location("Chosen Location");
		// Coordinates are narrowed to float, so the displayed seconds reflect float precision
		// rather than the tapped double.
		location.setLatitude((float)latLng.latitude);
		location.setLongitude((float)latLng.longitude);

		return location;
	}

}
