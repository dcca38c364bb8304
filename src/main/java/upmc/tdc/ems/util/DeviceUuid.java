/*
 * Returns the same UUID on every call for one set of default shared preferences. The first call
 * creates a random UUID and stores its text form under DEVICE_UUID.
 */
package upmc.tdc.ems.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

/**
 * An id for this installation: made once, then kept in the default shared preferences.
 */
public class DeviceUuid {

    private static final String DEVICE_UUID = "DEVICE_UUID";
    private final SharedPreferences mPrefs;

    public DeviceUuid(Context context) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public UUID getUUID() {
        String stored = mPrefs.getString(DEVICE_UUID, null);
        if (stored == null) {
            stored = UUID.randomUUID().toString();
            // apply writes to disk in the background, but the in-memory preferences already hold
            // the value, so a later call reads the same string.
            mPrefs.edit().putString(DEVICE_UUID, stored).apply();
        }
        return UUID.fromString(stored);
    }
}
