package pl.net.vallato.burze.fcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.net.vallato.burze.R;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    private void receive(String key, String value) {
        Robolectric.buildService(MyFcmListenerService.class).create().get()
                .onMessageReceived(new RemoteMessage(Map.of(key, value)));
    }

    private static String text(Notification n, String extra) {
        // valueOf turns a missing extra into "null" instead of throwing, so the assert shows the
        // difference.
        return String.valueOf(n.extras.getCharSequence(extra));
    }

    @Test
    public void messagesBecomeNotifications() {
        TimeZone zone = TimeZone.getDefault();
        // The zone matches the message's +0200 offset, so the subtitle shows 14:35 as sent.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        try {
            receive("piorun", "12;Mon, 05 Jun 2017 14:35:00 +0200");
        } finally {
            // Restored in finally so that a failure here does not leak the zone into other tests.
            TimeZone.setDefault(zone);
        }
        // Lightning notifications use id 6, weather uses 7, and special uses 8.
        Notification n = shadowOf(nm).getNotification(6);
        // The distance is printed as a float with one decimal, so 12 becomes 12.0.
        assertEquals("within 12.0km", text(n, Notification.EXTRA_TEXT));
        assertEquals("14:35", text(n, Notification.EXTRA_SUB_TEXT));
        assertEquals("Mute", n.actions[0].title);
        assertEquals(MuteService.class.getName(), shadowOf(n.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(n.actions[0].actionIntent).getSavedIntent().getBooleanExtra("mute", false));

        receive("weather", "{\"mroz\":0,\"upal\":0,\"wiatr\":1,\"opad\":0,\"burza\":1,\"traba\":0}");
        n = shadowOf(nm).getNotification(7);
        // Only keys with value 1 are named, joined by ", ".
        assertEquals(app.getString(R.string.wiatr) + ", " + app.getString(R.string.burza), text(n, Notification.EXTRA_TEXT));
        assertEquals(R.drawable.notif_storm, n.getSmallIcon().getResId());

        receive("special", "Hello");
        assertEquals("Hello", text(shadowOf(nm).getNotification(8), Notification.EXTRA_TEXT));
    }

    @Test
    public void nothingPostedWhenWarningsOffStrikeTooFarOrLightningMuted() {
        // With warnings off, even a special message posts nothing.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("warnings_enabled", false).commit();
        receive("special", "Hello");
        assertEquals(0, shadowOf(nm).size());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("warnings_enabled", true).commit();
        receive("piorun", "80;Mon, 05 Jun 2017 14:35:00 +0200"); // beyond the default 50 km
        assertNull(shadowOf(nm).getNotification(6));
        ActivityManager.RunningServiceInfo mute = new ActivityManager.RunningServiceInfo();
        mute.service = new ComponentName(app, MuteService.class);
        // Listing MuteService among the running services is what mutes lightning here.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(mute));
        receive("piorun", "3;Mon, 05 Jun 2017 14:35:00 +0200");
        assertNull(shadowOf(nm).getNotification(6));
        // Muting silences only lightning; special messages still post.
        receive("special", "Hello");
        assertNotNull(shadowOf(nm).getNotification(8));
    }
}
