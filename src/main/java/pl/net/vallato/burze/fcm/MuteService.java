/*
 * Runs a one-hour mute of lightning alerts as a foreground service. A start carrying the mute
 * extra replaces any pending unmute alarm with one due an hour from now and clears the current
 * lightning notification. It then shows a foreground notification with Unmute and +1h actions. Any
 * other start, including one with a null intent, cancels the alarm, leaves the foreground state
 * and stops the service. The lightning notifier checks whether this service is running and skips
 * posting while it is.
 */
package pl.net.vallato.burze.fcm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.logging.util.Logger;

import pl.net.vallato.burze.R;

public class MuteService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug("onStartCommand");
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int result;
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent1;
        PendingIntent pintent;
        if (intent != null && intent.hasExtra("mute")) {
            Logger.debug("mute");

            // Cancel possible deferred unmute
            intent1 = new Intent(this, MuteService.class);
            intent1.putExtra("unmute", true);
            // Request code 999 plus the unmute extra identify the unmute PendingIntent;
            // FLAG_CANCEL_CURRENT cancels the previous one, and the alarm that used it is removed.
            pintent = PendingIntent.getService(this, 999, intent1, PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.cancel(pintent);
            pintent.cancel();

            // Start an alarm for 1 hour from now
            // which posts an intent to this service
            intent1 = new Intent(this, MuteService.class);
            intent1.putExtra("unmute", true);
            PendingIntent unmutePendingIntent = PendingIntent.getService(this, 999, intent1, PendingIntent.FLAG_CANCEL_CURRENT);
            // Muting again, for example through +1h, restarts the hour from the current time
            // instead of extending the old deadline.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR, unmutePendingIntent);

            // Cancel existing notification:
            notificationManager.cancel(6);

            result = Service.START_STICKY;

            // Show unmute message
            intent1 = new Intent(this, MuteService.class);
            intent1.putExtra("mute", true);
            // The request code changes with each call, so this PendingIntent does not replace one
            // from an earlier mute.
            PendingIntent plus1hPendingIntent = PendingIntent.getService(this, (int) System.currentTimeMillis(), intent1, PendingIntent.FLAG_CANCEL_CURRENT);
            NotificationCompat.Action plus1h = new NotificationCompat.Action.Builder(R.drawable.ic_stat_do_not_disturb, "+1h", plus1hPendingIntent).build();
            // Unmute fires the same PendingIntent as the alarm, so ending early and timing out
            // follow the same path through the else branch.
            NotificationCompat.Action unmute = new NotificationCompat.Action.Builder(R.drawable.ic_stat_do_not_disturb, getResources().getString(R.string.unmute), unmutePendingIntent).build();
            Notification notification = new NotificationCompat.Builder(this)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentText(getResources().getString(R.string.unmute))
                    .setSmallIcon(R.drawable.ic_stat_do_not_disturb)
                    .setContentIntent(unmutePendingIntent)
                    .addAction(unmute)
                    .addAction(plus1h)
                    .build();
            startForeground(888, notification);
        } else {
            Logger.debug("unmute");
            // cancel alarm for unmuting if unmute is called early
            Intent intentCancelUnmute = new Intent(this, MuteService.class);
            intentCancelUnmute.putExtra("unmute", true);
            pintent = PendingIntent.getService(this, 999, intentCancelUnmute, PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.cancel(pintent);
            pintent.cancel();
            // Removes the mute notification that was posted with startForeground.
            stopForeground(true);
            stopSelf();
            result = Service.START_NOT_STICKY;
        }
        return result;

    }
}
