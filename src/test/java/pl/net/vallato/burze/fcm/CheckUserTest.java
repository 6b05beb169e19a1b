package pl.net.vallato.burze.fcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.gson.Gson;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import pl.net.vallato.burze.AppHost;
import pl.net.vallato.burze.app.BurzeApp;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CheckUserTest {
    private final BurzeApp app = (BurzeApp) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private StandInServer server;

    @After
    public void tearDown() {
        server.stop();
        AppHost.clearProxy();
    }

    /**
     * Stores a Location at the given latitude and 19.94 as Gson JSON under warnings_location.
     * commit() has written it before the service reads it.
     */
    private void storeWarningsLocation(double lat) {
        Location where = new Location("gps");
        where.setLatitude(lat);
        where.setLongitude(19.94);
        prefs.edit().putString("warnings_location", new Gson().toJson(where)).commit();
    }

    /** Runs a check to its end, destroying the service once it stops; gives the service it started, if any. */
    private Intent check() throws InterruptedException {
        ServiceController<CheckUserService> controller = Robolectric.buildService(CheckUserService.class).create().startCommand(0, 1);
        // Waits until the service calls stopSelf, which ends its check, before it is destroyed and
        // its result is read.
        assertTrue(AppHost.idleUntil(shadowOf(controller.get())::isStoppedBySelf, 400));
        controller.destroy();
        // Null when the check started no service.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void checkComparesServerLocationWithWarningsLocation() throws Exception {
        server = new StandInServer(0, Paths.get("target/no-strikes.csv"));
        server.start();
        AppHost.proxyToClosedPort(); // the registration API is called over https only
        AppHost.proxyTlsTo(server);
        // A fixed ANDROID_ID, set before any service runs, so every run in this test sees the same
        // value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        storeWarningsLocation(50.06);

        // Unknown device: the server answers null.
        assertEquals(RegistrationIntentService.class.getName(), check().getComponent().getClassName());

        // Registers 50.06 by calling onHandleIntent directly, then waits for the app's
        // registration task to finish.
        Robolectric.buildService(RegistrationIntentService.class).create().get()
                .onHandleIntent(new Intent(app, RegistrationIntentService.class));
        assertTrue(AppHost.idleUntil(() -> app.getRegistrationTask().getStatus() == AsyncTask.Status.FINISHED, 400));
        // Registration leaves location_checked_timestamp set. Removing it means the later
        // assertion proves that the check writes the timestamp itself.
        prefs.edit().remove("location_checked_timestamp").commit();

        storeWarningsLocation(50.0645); // 500 m away
        // 0.0045° of latitude is about 500 m. The check records its time but starts nothing.
        assertNull(check());
        assertTrue(prefs.contains("location_checked_timestamp"));

        storeWarningsLocation(50.069); // 1 km away
        // 0.009° is about 1 km. This starts RegistrationIntentService with a REASON extra naming
        // the check's update.
        Intent update = check();
        assertEquals(RegistrationIntentService.class.getName(), update.getComponent().getClassName());
        assertEquals("CheckUserService:update", update.getStringExtra("pl.net.vallato.burze.REASON"));
    }
}
