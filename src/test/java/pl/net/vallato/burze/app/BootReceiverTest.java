/*
 * Checks which service a boot broadcast starts. With location tracking on, a service starts only
 * when location permission is granted and no home location is stored; with tracking off, the user
 * check starts with reason "boot". Permissions and preferences carry over between the boot calls,
 * so the order of steps matters.
 */
package pl.net.vallato.burze.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.net.vallato.burze.fcm.CheckUserService;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns null when the receiver started no service.
     */
    private Intent boot(boolean backgroundLocation) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("background_location_service", backgroundLocation).commit();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootResumesLocationTrackingOrUserCheck() {
        assertNull(boot(true)); // no location permission
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(LocationListenerService.class.getName(), boot(true).getComponent().getClassName());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("home_location", "{}").commit();
        // The permissions granted above still hold, so only the stored home location stops
        // tracking here.
        assertNull(boot(true)); // a home location needs no tracking

        Intent check = boot(false);
        assertEquals(CheckUserService.class.getName(), check.getComponent().getClassName());
        assertEquals("boot", check.getStringExtra("pl.net.vallato.burze.REASON"));
    }
}
