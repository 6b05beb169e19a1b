/*
 * Application object that sets up crash reporting and keeps a process-wide handle to multiprocess
 * shared preferences. Helpers over those preferences create an analytics tracker gated by a
 * setting, store or clear the home location as JSON, and read or write the map type flag. It also
 * holds a registration task and an in-memory data loaded flag. cancelRegistration stops the
 * registration service, cancels its pending alarm and cancels the task. Preference helpers need
 * onCreate to have run first, since that is where preferences is assigned.
 */
package pl.net.vallato.burze.app;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;

import com.logging.util.Logger;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import io.fabric.sdk.android.Fabric;
import pl.net.vallato.burze.fcm.RegistrationIntentService;

public class BurzeApp extends Application {
    private com.gdubina.multiprocesspreferences.MultiprocessSharedPreferences preferences;

    /**
     * Kept only in memory: it starts false in each new process, and markDataLoaded sets it with
     * nothing here clearing it again.
     */
    private boolean dataLoaded;
    private AsyncTask<Void, Void, Boolean> registrationTask;


    public boolean isDataLoaded() {
        return dataLoaded;
    }

    public void markDataLoaded() {
        this.dataLoaded = true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        Logger.info("BurzeApp onCreate()");


        preferences = com.gdubina.multiprocesspreferences.MultiprocessPreferenceManager.getDefaultSharedPreferences(this);

    }

    /**
     * Returns the analytics tracker, or null when analytics are disabled.
     */
    public synchronized Tracker getAnalyticsTracker() {
        // Analytics count as enabled when the preference was never written.
        final boolean analyticsEnabled = preferences.getBoolean(PrefKey.ANALYTICS.toString(), true);

        Logger.info("analytics:" + analyticsEnabled);

        if (!analyticsEnabled) {
            return null;
        }

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        // A new tracker is built on every call rather than cached.
        Tracker t = analytics.newTracker("UA-00000000-0");

        t.a(true);
        return t;
    }

    public AsyncTask<Void, Void, Boolean> getRegistrationTask() {
        return registrationTask;
    }

    public void setRegistrationTask(AsyncTask<Void, Void, Boolean> registrationTask) {
        this.registrationTask = registrationTask;
    }

    public void cancelRegistration(final Context context) {

        context.stopService(new Intent(context, RegistrationIntentService.class));

        AlarmManager registrationAlarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);

        // Android treats PendingIntents with the same request code and equal target intent as
        // matching, so the alarm manager can cancel an alarm set with an equal one.
        // FLAG_CANCEL_CURRENT also cancels any existing match before this one is created.
        final PendingIntent registerClient = PendingIntent.getService(
                context,
                2,
                new Intent(context, RegistrationIntentService.class),
                PendingIntent.FLAG_CANCEL_CURRENT);
        registrationAlarmManager.cancel(registerClient);
        // Cancelling the PendingIntent itself stops it from being sent later by anything still
        // holding it.
        registerClient.cancel();

        if (registrationTask != null) {
            // Passing true lets the task's thread be interrupted if it is already running.
            registrationTask.cancel(true);
        }
    }

    public void storeHomeLocation(Location location) {
        final SharedPreferences.Editor edit = preferences.edit();
        final Gson gson = new Gson();
        final String json = gson.toJson(location);

        // Home and last location get the same JSON, so the two are equal right after a new home is
        // stored.
        edit.putString(PrefKey.HOME_LOCATION.toString(), json);
        edit.putString(PrefKey.LAST_LOCATION.toString(), json);

        edit.apply();
        Logger.debug("stored home location:" + location.toString());
    }

    public void clearHomeLocation() {
        final SharedPreferences.Editor edit = preferences.edit();

        edit.remove(PrefKey.HOME_LOCATION.toString());
        edit.remove(PrefKey.LAST_LOCATION.toString());
        // Clearing also removes the warnings location, which storeHomeLocation never writes.
        edit.remove(PrefKey.WARNINGS_LOCATION.toString());

        edit.apply();

        Logger.debug("removed home location:");
    }


    public boolean isNewMapType() {
        // Defaults to true, which makes LauncherActivity open Main rather than the legacy screen.
        return preferences.getBoolean(PrefKey.NEW_MAP_TYPE.toString(), true);
    }

    public void setNewMapType(boolean newMapType) {
        preferences.edit().putBoolean(PrefKey.NEW_MAP_TYPE.toString(), newMapType).apply();
    }

}
