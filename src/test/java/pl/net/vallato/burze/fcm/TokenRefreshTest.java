/*
 * Checks that a token refresh always clears sentTokenToServer and location_checked_timestamp. It
 * also checks that registration starts again only when warnings are enabled and a warnings
 * location is stored. refresh() prepares the preferences, calls onTokenRefresh directly and
 * returns the service it started, or null.
 */
package pl.net.vallato.burze.fcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TokenRefreshTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** Refreshes the token after a registration; gives the service started, if any. */
    private Intent refresh(boolean warnings, boolean located) {
        // The location is removed first and put back only when located is true. A later put of the
        // same key in one editor replaces the removal, so located alone decides whether the key
        // exists.
        SharedPreferences.Editor edit = prefs.edit().putBoolean("warnings_enabled", warnings)
                .putBoolean("sentTokenToServer", true).putLong("location_checked_timestamp", 1)
                .remove("warnings_location");
        // An empty Location is enough, since only the key's presence varies here.
        if (located) edit.putString("warnings_location", new Gson().toJson(new Location("gps")));
        edit.commit();
        Robolectric.buildService(MyInstanceIDListenerService.class).create().get().onTokenRefresh();
        assertFalse(prefs.contains("sentTokenToServer"));
        assertFalse(prefs.contains("location_checked_timestamp"));
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void tokenRefreshMarksRegistrationStaleAndRegistersAgain() {
        Intent started = refresh(true, true);
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        assertEquals("onTokenRefresh", started.getStringExtra("pl.net.vallato.burze.REASON"));
        // With warnings off, or with no stored location, the keys are still cleared but nothing is
        // started.
        assertNull(refresh(false, true));
        assertNull(refresh(true, false));
    }
}
