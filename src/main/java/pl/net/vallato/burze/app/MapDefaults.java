/*
 * Holds fixed map and server settings shared across the app: preset region centers, mutable
 * current map position, server address lists and the store page address. Every member is static,
 * so nothing here needs an instance.
 */
package pl.net.vallato.burze.app;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import pl.net.vallato.burze.Burze;

public class MapDefaults {

    /**
     * Each center is a latitude and longitude pair in degrees; negative longitude lies west of
     * Greenwich.
     */
    public static final LatLng POLAND_CENTER = new LatLng(52.03, 19.27);
    public static final LatLng GERMANY_CENTER = new LatLng(50.99, 10.28);
    public static final LatLng SLOVAKIA_CENTER = new LatLng(48.66, 17.36);
    public static final LatLng UNITED_KINGDOM_CENTER = new LatLng(53.02, -2.15);
    public static final LatLng ALPS_CENTER = new LatLng(45.25, 6.87);
    public static final LatLng ITALY_CENTER = new LatLng(42.88, 12.36);
    public static final LatLng FRANCE_CENTER=new LatLng(46.66,2.10);
    public static final LatLng USA_CENTER=new LatLng(39.0,-101.0);

    /**
     * Mutable shared state: mapCenter is null and mapZoom is 0 until some code assigns them.
     */
    public static LatLng mapCenter;
    public static float mapZoom;

    public static final String[] SERVER_URLS = {
            "http://zeus.mirror.example",
            "http://thor.mirror.example/",
            "http://bo1.backup.example:7080/",
            "http://bo2.backup.example/"
    };

    public static final String[] REGISTER_URLS = {
            "https://perun.api.example/register.php"
    };

    public static final String[] CHECK_USER_URLS = {
            "https://perun.api.example/checkuser.php"
    };

    /**
     * The store address ends with the package name of Burze, so it follows that class's package.
     */
    private static final String PLAY_STORE_PREFIX = "https://play.google.com/store/apps/details?id="+Burze.class.getPackage().getName();

    public static final Uri PLAY_STORE_URI=Uri.parse(PLAY_STORE_PREFIX);

}
