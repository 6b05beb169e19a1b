package pl.net.vallato.burze.fcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.gson.Gson;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import pl.net.vallato.burze.AppHost;
import pl.net.vallato.burze.app.BurzeApp;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private final BurzeApp app = (BurzeApp) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // Each test starts with a fixed ANDROID_ID and a server serving an empty strike file.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        server = new StandInServer(0, Paths.get("target/no-strikes.csv"));
        server.start();
        AppHost.proxyToClosedPort(); // the registration API is called over https only
        AppHost.proxyTlsTo(server);
        Location where = new Location("gps");
        where.setLatitude(50.06);
        where.setLongitude(19.94);
        prefs.edit().putString("warnings_location", new Gson().toJson(where)).commit();
    }

    @After
    public void tearDown() {
        server.stop();
        AppHost.clearProxy();
    }

    private void runService() throws InterruptedException {
        // onHandleIntent is called directly. The wait ends at once when no task was created, and
        // its result is not checked, so a task still running at the limit shows up only in the
        // assertions.
        Robolectric.buildService(RegistrationIntentService.class).create().get()
                .onHandleIntent(new Intent(app, RegistrationIntentService.class));
        AppHost.idleUntil(() -> app.getRegistrationTask() == null
                || app.getRegistrationTask().getStatus() == AsyncTask.Status.FINISHED, 800);
    }

    private Intent broadcast(String action) {
        // Returns the first broadcast with the given action, or null when none was sent.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> action.equals(i.getAction())).findFirst().orElse(null);
    }

    @Test
    public void registersWarningsLocation() throws Exception {
        runService();
        // Success stores sentTokenToServer as true and records the check time.
        assertTrue(prefs.getBoolean("sentTokenToServer", false));
        assertTrue(prefs.contains("location_checked_timestamp"));
        // The location the server reports back is broadcast under LOCATION_FROM_SERVER and equals
        // the one registered.
        Location sent = broadcast("pl.net.vallato.burze.LOCATION_FROM_SERVER").getParcelableExtra("pl.net.vallato.burze.LOCATION");
        assertEquals(50.06, sent.getLatitude(), 1e-9);
        assertEquals(19.94, sent.getLongitude(), 1e-9);
    }

    @Test
    public void unreachableServerSchedulesRetry() throws Exception {
        // A timestamp of 1 is stored first, so its removal shows that the failure clears it.
        prefs.edit().putLong("location_checked_timestamp", 1).commit();
        server.stop();
        runService(); // five attempts, 5 s apart
        // The default of true means the failure must store false explicitly.
        assertFalse(prefs.getBoolean("sentTokenToServer", true));
        assertFalse(prefs.contains("location_checked_timestamp"));
        assertNotNull(broadcast("pl.net.vallato.burze.REGISTRATION_FAILED_INTENT"));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm retry = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, retry.getType());
        // The retry is set for about five minutes ahead on the wall clock, 300,000 ms with one
        // minute of tolerance, and targets RegistrationIntentService.
        assertEquals(System.currentTimeMillis() + 300_000, retry.getTriggerAtMs(), 60_000);
        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(retry.operation).getSavedIntent().getComponent().getClassName());

        // The next run drops the pending retry; without a location it registers nothing.
        AsyncTask<?, ?, ?> failed = app.getRegistrationTask();
        prefs.edit().remove("warnings_location").commit();
        runService();
        assertNull(alarms.peekNextScheduledAlarm());
        assertSame(failed, app.getRegistrationTask());
    }
}
