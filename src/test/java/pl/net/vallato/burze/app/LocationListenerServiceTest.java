/*
 * Drives the location service under Robolectric with Play Services marked installed and GPS fixes
 * simulated through the shadow LocationManager. start() launches the service with the highAccuracy
 * and forceUpdate extras. fix() then feeds one GPS location at a time, checks that it reached
 * last_location, and returns the service the fix started, if any. The tests read the results from
 * preferences, from broadcasts and from a toast.
 */
package pl.net.vallato.burze.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pl.net.vallato.burze.R;
import pl.net.vallato.burze.fcm.RegistrationIntentService;

@RunWith(RobolectricTestRunner.class)
public class LocationListenerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Shared clock for fix(). It is incremented before each fix, so the first fix sits at one
     * minute of elapsed realtime and each later one a minute further on.
     */
    private long minutes;

    private void start() {
        // Registers a package under the Play Services name with the shadow package manager, so a
        // check by package name finds it installed.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        Robolectric.buildService(LocationListenerService.class,
                new Intent().putExtra("highAccuracy", true).putExtra("forceUpdate", true)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle(); // the client connects
    }

    /** A GPS fix at lat, 19.94; gives the service it started, if any. */
    private Intent fix(double lat) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(19.94);
        location.setElapsedRealtimeNanos(++minutes * 60_000_000_000L); // past the minimum interval
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        // Every fix must be written to last_location, whether or not it registers.
        // String.valueOf(50.06) is "50.06", which is matched as a substring of the stored text.
        assertTrue(prefs.getString("last_location", "").contains(String.valueOf(lat)));
        // Pops the next started service intent, which is null when this fix started nothing.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void fixesAreStoredAndLongMovesRegister() {
        // The granted fine-location permission is the only setup that separates this test from the
        // one without permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        // The first fix starts RegistrationIntentService and is stored as warnings_location. It is
        // also broadcast as LOCATION_INTENT, with the Location in the LATEST_LOCATION extra.
        assertEquals(RegistrationIntentService.class.getName(), fix(50.06).getComponent().getClassName());
        assertTrue(prefs.getString("warnings_location", "").contains("50.06"));
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("pl.net.vallato.burze.LOCATION_INTENT", broadcast.getAction());
        Location sent = broadcast.getParcelableExtra("pl.net.vallato.burze.LATEST_LOCATION");
        assertEquals(50.06, sent.getLatitude(), 1e-9);

        // 0.0055° of latitude from 50.06 is about 611 m. That is too short to start a service.
        assertNull(fix(50.0655)); // 600 m
        // 50.0745 is 0.0145° from 50.06, about 1.6 km, and 0.009° from 50.0655, about 1 km. Either
        // distance starts registration again and replaces warnings_location.
        assertEquals(RegistrationIntentService.class.getName(), fix(50.0745).getComponent().getClassName()); // 1 km
        assertTrue(prefs.getString("warnings_location", "").contains("50.0745"));
    }

    @Test
    public void withoutPermissionTheServiceReportsIt() {
        start();
        // With no permission granted, the service reports permissionsError as a toast.
        assertEquals(app.getString(R.string.permissionsError), ShadowToast.getTextOfLatestToast());
    }
}
