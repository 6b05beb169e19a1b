/*
 * Turns incoming Firebase data messages into up to three kinds of notification: lightning strikes,
 * weather warnings and special messages. onMessageReceived loads the user's settings from
 * multiprocess preferences into instance fields. It returns early when the payload is empty or
 * warnings are disabled, and otherwise calls one show method for each non-empty payload key. Every
 * show method reads those fields to decide on sound, vibration and lights, which are applied only
 * inside the user's hour window. Each kind posts under its own fixed notification ID, so a new
 * alert replaces the previous one of the same kind, and lightning alerts are withheld while
 * MuteService runs.
 */
package pl.net.vallato.burze.fcm;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;
import com.gdubina.multiprocesspreferences.MultiprocessPreferenceManager;
import com.gdubina.multiprocesspreferences.MultiprocessSharedPreferences;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.logging.util.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import pl.net.vallato.burze.R;
import pl.net.vallato.burze.app.LauncherActivity;
import pl.net.vallato.burze.app.PrefKey;
import pl.net.vallato.util.Utils;

public class MyFcmListenerService extends FirebaseMessagingService {

    /**
     * Called when message is received.
     *
     * @param message Received message.
     */
    // [START receive_message]
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Logger.info("onMessageReceived()");
        Map<String, String> data = message.getData();
        MultiprocessSharedPreferences prefs = MultiprocessPreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Warnings, vibration and the LED all default to on when the user has never set them.
        boolean warningsEnabled = prefs.getBoolean(PrefKey.WARNINGS_ENABLED.toString(), true);
        // These fields are shared with the show methods and must be assigned before any of them
        // runs.
        vibrationsEnabled = prefs.getBoolean(PrefKey.VIBRATIONS_ENABLED.toString(), true);
        ledEnabled = prefs.getBoolean(PrefKey.LED_ENABLED.toString(), true);
        // Hours are stored as strings, defaulting to 8 and 21; a stored value that is not an
        // integer makes parseInt throw, and handling of the message ends there.
        fromHour = Integer.parseInt(prefs.getString(PrefKey.FROM_HOUR.toString(), String.valueOf(8)));
        toHour = Integer.parseInt(prefs.getString(PrefKey.TO_HOUR.toString(), String.valueOf(21)));
        // An empty ringtone means no custom sound is attached to the notifications.
        ringtone = prefs.getString(PrefKey.RINGTONE.toString(), "");
        // Maximum strike distance in kilometres, defaulting to 50; showLightningNotification
        // compares each strike against it.
        maxDistance = Integer.parseInt(prefs.getString(PrefKey.ODLEGLOSC.toString(), String.valueOf(50)));

        if (data.isEmpty()) {
            return;
        }
        if (!warningsEnabled) {
            return;
        }

        String piorun = null;
        if (data.containsKey("piorun")) {
            piorun = data.get("piorun").toString();
        }
        String weather = null;
        if (data.containsKey("weather")) {
            weather = data.get("weather").toString();
        }
        String special = null;
        if (data.containsKey("special")) {
            special = data.get("special").toString();
        }

        // The keys are checked independently, so one message can produce all three notifications.
        if (piorun != null && !piorun.isEmpty()) {
            showLightningNotification(piorun);
            Logger.debug("Received: " + piorun);
        }
        if (weather != null && !weather.isEmpty()) {
            showWeatherNotification(weather);
            Logger.debug("Received: " + weather);
        }
        if (special != null && !special.isEmpty()) {
            showSpecialNotification(special);
            Logger.debug("Received: " + special);
        }
    }
    // [END receive_message]

    /**
     * Format time like 10:35
     */
    private static String formatTime(String mesDate) {
        // Accepts English day and month names with a numeric zone offset; a string in any other
        // shape is logged to Crashlytics and yields an empty string.
        final SimpleDateFormat before = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        final SimpleDateFormat after = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        Date dateObj;
        try {
            dateObj = before.parse(mesDate);
        } catch (ParseException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            return "";
        }

        // No time zone is set on the output format, so the hour and minute appear in the device's
        // default zone.
        return after.format(dateObj);
    }

    /**
     * Set from preferences at the start of each message and read by the show methods.
     */
    private boolean vibrationsEnabled;
    private boolean ledEnabled;
    private int fromHour;
    private int toHour;
    private String ringtone;
    private int maxDistance;

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     */
    @SuppressLint("DefaultLocale")
    private void showLightningNotification(String piorun) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String mesDate = null;
        double odleglosc = 0;
        String mesBody;
        try {
            // The payload is distance and time separated by a semicolon, with the whitespace
            // around it dropped; if no time part is present, mesDate stays null.
            String[] data = piorun.split("\\s*;\\s*"); // also trim
            if (data.length >= 1)
                odleglosc = Utils.parseDigits(data[0]);
            if (data.length >= 2) {
                mesDate = data[1];
            }
        } catch (Exception e) {
            // If parsing fails before a distance is read, odleglosc stays 0; that shows as under 1
            // km and always passes the distance filter.
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        mesBody = getString(R.string.piorun);
        // A distance of 12 renders as 12.0km because odleglosc is a double; zero or below falls
        // back to the under-1-km text.
        if (odleglosc > 0)
            mesBody += " " + getString(R.string.in_range) + " " + odleglosc + "km";
        else
            mesBody += " " + getString(R.string.in_range) + " <1 km !!!";
        Logger.debug("piorun");
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        if (mesDate != null && !mesDate.isEmpty()) {
            mesBody += " " + formatTime(mesDate);
        }
        // With the default limit of 50, a strike at 60 km returns before any notification is
        // built.
        Logger.debug("maxOdleglosc:" + maxDistance);
        // A strike farther away than the user's maximum distance is not shown.
        if (odleglosc > maxDistance)
            return;

        Intent piorunIntent = new Intent(this, LauncherActivity.class);
        piorunIntent.putExtra("piorun", mesBody);
        // Request code 6 matches notification ID 6, which MuteService also cancels when a mute
        // begins; FLAG_CANCEL_CURRENT gives the activity the newest message body.
        PendingIntent pI = PendingIntent.getActivity(this, 6 /* Request code */, piorunIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setAutoCancel(true)
                .setGroup("pioruny")
                .setContentTitle(getString(R.string.piorun))
                .setSmallIcon(R.mipmap.ic_launcher)
                ;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(Notification.PRIORITY_MAX);
        }
        if (odleglosc > 0)
            builder.setContentText(getString(R.string.in_range) + " " + odleglosc + "km");
        else
            builder.setContentText(getString(R.string.in_range) + " <1 km !!!");
        if (mesDate != null && !mesDate.isEmpty())
            builder.setSubText(formatTime(mesDate));
        // Replaces the launcher small icon set above with the storm icon.
        builder.setSmallIcon(R.drawable.notif_storm)
                .setLargeIcon(bitmap);

        // Outside the hour window the notification is still posted, but without a ringtone,
        // vibration or lights.
        if (Utils.isInTimeWindow(fromHour, toHour)) {
            if (ringtone != null && !ringtone.isEmpty())
                builder.setSound(Uri.parse(ringtone), AudioManager.STREAM_NOTIFICATION);
            // Vibration is the only default requested; any sound comes from the custom ringtone
            // alone.
            builder.setDefaults((vibrationsEnabled ? Notification.DEFAULT_VIBRATE : 0));
            if (ledEnabled)
                builder.setLights(0x66CCFF, 100, 1500);
        }
        builder.setContentIntent(pI)
                .setVisibility(Notification.VISIBILITY_PUBLIC);
        {
            // Add "mute" button
            Intent intent2 = new Intent(this, MuteService.class);
            intent2.putExtra("mute", true);
            // A time-based request code keeps each mute action's PendingIntent separate from those
            // of earlier notifications.
            PendingIntent pendingIntent2 = PendingIntent.getService(this, (int) System.currentTimeMillis(), intent2, PendingIntent.FLAG_CANCEL_CURRENT);
            NotificationCompat.Action mute = new NotificationCompat.Action.Builder(R.drawable.ic_stat_do_not_disturb, getResources().getString(R.string.mute), pendingIntent2).build();
            builder.addAction(mute);
        }
        Notification notification = builder.build();
        // While a mute is active the notification is built and then dropped, so nothing is posted.
        if (Utils.isServiceRunning(this, MuteService.class) == false) {
            Logger.debug("MuteService not running");
            mNotificationManager.notify(6 /* ID of notification */, notification);
        } else {
            Logger.debug("MuteService running!!!");
        }
    }

    /*
	 * Show special message.
	 */
    private void showSpecialNotification(String special) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Logger.debug("special message");
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        Intent intent1 = new Intent(this, LauncherActivity.class);
        intent1.putExtra("special", special);
        // Request code and notification ID 8 are reserved for special messages, so a new one
        // replaces the previous one and the activity receives the newest text.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                8 /* Request code */, intent1, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setAutoCancel(true)
                .setGroup("specialMessage")
                .setContentTitle(getString(R.string.Main6)) // Tytul
                .setSmallIcon(R.mipmap.ic_launcher)
                ;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            builder.setPriority(Notification.PRIORITY_HIGH);

        // The message text is shown verbatim as the notification content.
        builder
                .setContentText(special) // Tresc
                .setSmallIcon(R.drawable.notif_storm)
                .setLargeIcon(bitmap);

        if (Utils.isInTimeWindow(fromHour, toHour)) {
            if (ringtone != null && !ringtone.isEmpty())
                builder.setSound(Uri.parse(ringtone), AudioManager.STREAM_NOTIFICATION);
            builder.setDefaults(vibrationsEnabled ? Notification.DEFAULT_VIBRATE : 0);
            if (ledEnabled)
                builder.setLights(0x66CCFF, 100, 1500);
        }

        builder.setContentIntent(pendingIntent)
                .setVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.notify(8 /* ID of notification */, builder.build());
    }

    /*
	 * Show weather warning - what kind of weather do we have?
	 */
    private void showWeatherNotification(String weather) {
        int mroz = 0;
        int upal = 0;
        int wiatr = 0;
        int opad = 0;
        int burza = 0;
        int traba = 0;
        try {
            // The payload is a JSON object with six integer flags. getInt throws on a missing or
            // non-numeric field, so parsing stops at that field, and it and every later field stay
            // 0.
            JSONObject obj = new JSONObject(weather);
            mroz = obj.getInt("mroz");
            upal = obj.getInt("upal");
            wiatr = obj.getInt("wiatr");
            opad = obj.getInt("opad");
            burza = obj.getInt("burza");
            traba = obj.getInt("traba");
        } catch (Exception e) {
            // Attaches the raw payload to the crash report.
            Crashlytics.setString("extras", weather);
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String mesBody = "";
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        // When no flag is positive, the body stays empty and the storm icons are used, yet the
        // notification is still posted.
        int notif_id = R.drawable.notif_storm;
        // Flags are checked in a fixed order. Each positive flag appends its label,
        // comma-separated, and overwrites both icons, so the last positive flag decides them:
        // upal=1 with burza=1 gives the heat and storm labels with storm icons.
        if (mroz > 0) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cold);
            notif_id = R.drawable.notif_cold;
            mesBody += getString(R.string.mroz);
        }
        if (upal > 0) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.heat);
            notif_id = R.drawable.notif_heat;
            if (!mesBody.isEmpty()) mesBody += ", ";
            mesBody += getString(R.string.upal);
        }
        if (opad > 0) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.rain);
            notif_id = R.drawable.notif_rain;
            if (!mesBody.isEmpty()) mesBody += ", ";
            mesBody += getString(R.string.opad);
        }
        if (wiatr > 0) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wind);
            notif_id = R.drawable.wind;
            if (!mesBody.isEmpty()) mesBody += ", ";
            mesBody += getString(R.string.wiatr);
        }
        if (burza > 0) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            notif_id = R.drawable.notif_storm;
            if (!mesBody.isEmpty()) mesBody += ", ";
            mesBody += getString(R.string.burza);
        }
        if (traba > 0) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.twister);
            if (!mesBody.isEmpty()) mesBody += ", ";
            mesBody += getString(R.string.traba);
            notif_id = R.drawable.notif_twister;
        }

	/*
	 * Pass extras to the activity
	 */
        Intent piorunIntent = new Intent(this, LauncherActivity.class);
        // The activity receives both the combined text and each raw flag.
        piorunIntent.putExtra("weather", mesBody);
        piorunIntent.putExtra("traba", traba);
        piorunIntent.putExtra("burza", burza);
        piorunIntent.putExtra("wiatr", wiatr);
        piorunIntent.putExtra("opad", opad);
        piorunIntent.putExtra("upal", upal);
        piorunIntent.putExtra("mroz", mroz);
        // Request code and notification ID 7 belong to weather warnings, so each new warning
        // replaces the previous one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 7 /* Request code */, piorunIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setAutoCancel(true)
                .setContentText(mesBody)
                .setGroup("weather")
                .setContentTitle(getString(R.string.warning))
                .setSmallIcon(R.mipmap.ic_launcher);
        builder.setSmallIcon(notif_id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(Notification.PRIORITY_HIGH);
        }
        builder.setLargeIcon(bitmap);

        if (Utils.isInTimeWindow(fromHour, toHour)) {
            if (ringtone != null && !ringtone.isEmpty())
                builder.setSound(Uri.parse(ringtone), AudioManager.STREAM_NOTIFICATION);
            builder.setDefaults((vibrationsEnabled ? Notification.DEFAULT_VIBRATE : 0));
            if (ledEnabled)
                builder.setLights(0x66CCFF, 100, 1500);
        }
        builder.setContentIntent(pendingIntent)
                .setVisibility(Notification.VISIBILITY_PUBLIC);
        mNotificationManager.notify(7 /* ID of notification */, builder.build());
    }
}
