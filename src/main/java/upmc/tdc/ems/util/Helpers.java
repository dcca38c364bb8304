/*
 * Static string checks; preferences are valid only when latitude, longitude and buffer are all
 * non-null and non-empty.
 */
package upmc.tdc.ems.util;

public class Helpers {

    public static boolean areValidPreferences(String recentLat, String recentLong, String buffer) {
        return !isNullOrEmpty(recentLat) && !isNullOrEmpty(recentLong) && !isNullOrEmpty(buffer);
    }

    public static boolean isNullOrEmpty(String string) {
        return string == null || string.length() == 0;
    }

}
