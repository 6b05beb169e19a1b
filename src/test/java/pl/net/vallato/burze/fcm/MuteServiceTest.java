/*
 * Checks MuteService's mute and unmute cycle through one ServiceController. Muting runs the
 * service in the foreground, cancels a posted notification and schedules a single unmute alarm one
 * hour ahead. A start without the mute extra undoes all of this.
 */
package pl.net.vallato.burze.fcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class MuteServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    /**
     * One controller serves every start in a test, so each start() reaches the same MuteService
     * instance.
     */
    private final ServiceController<MuteService> service = Robolectric.buildService(MuteService.class).create();

    private ShadowService start(boolean mute) {
        Intent intent = new Intent(app, MuteService.class);
        // An intent without the extra unmutes, as the last step of the test shows.
        if (mute) intent.putExtra("mute", true);
        return shadowOf(service.withIntent(intent).startCommand(0, 1).get());
    }

    @Test
    public void muteForAnHourThenUnmute() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Notification 6 is posted first so the test can see muting remove it.
        nm.notify(6, new Notification());
        start(true);
        ShadowService muted = start(true); // +1h: the hour starts again, one alarm only
        // While muted, the service is in the foreground and notification 6 is gone.
        assertNotNull(muted.getLastForegroundNotification());
        assertFalse(muted.isForegroundStopped());
        assertNull(shadowOf(nm).getNotification(6));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // The alarm fires 3,600,000 ms, one hour, after elapsedRealtime. Exact equality holds
        // because the test clock does not move between scheduling and this check.
        assertEquals(SystemClock.elapsedRealtime() + 3600_000, alarm.getTriggerAtMs());
        // The alarm's PendingIntent carries the unmute extra.
        Intent unmute = shadowOf(alarm.operation).getSavedIntent();
        assertTrue(unmute.hasExtra("unmute"));

        // A start without mute leaves the foreground, stops the service and cancels the pending
        // alarm.
        ShadowService unmuted = start(false);
        assertTrue(unmuted.isForegroundStopped());
        assertTrue(unmuted.isStoppedBySelf());
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
