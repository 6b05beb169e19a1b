/*
 * Checks that a home location is stored as the same Gson JSON under two keys and that clearing it
 * also removes the warnings location. Also checks that the new map type is the default, and that
 * the analytics tracker is null once the analytics preference is false.
 */
package pl.net.vallato.burze.app;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BurzeAppTest {
    private final BurzeApp app = (BurzeApp) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void homeLocationIsStoredAsJsonAndClearedWithWarningsLocation() {
        Location home = new Location("gps");
        home.setLatitude(52.23);
        home.setLongitude(21.01);
        app.storeHomeLocation(home);

        String json = prefs.getString("home_location", null);
        assertEquals(json, prefs.getString("last_location", null));
        // A Gson round trip must keep the latitude to within 1e-9.
        assertEquals(52.23, new Gson().fromJson(json, Location.class).getLatitude(), 1e-9);

        // Seeded so the test can show that clearHomeLocation also removes it.
        prefs.edit().putString("warnings_location", "x").apply();
        app.clearHomeLocation();
        assertFalse(prefs.contains("home_location"));
        assertFalse(prefs.contains("last_location"));
        assertFalse(prefs.contains("warnings_location"));
    }

    @Test
    public void mapTypeDefaultsToNewAndAnalyticsCanBeTurnedOff() {
        assertTrue(app.isNewMapType());
        app.setNewMapType(false);
        assertFalse(app.isNewMapType());

        assertNotNull(app.getAnalyticsTracker());
        prefs.edit().putBoolean("analytics", false).apply();
        assertNull(app.getAnalyticsTracker());
    }
}
