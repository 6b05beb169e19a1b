/*
 * Checks whether the device has moved far from the location last registered for warnings and, if
 * so, starts re-registration. onStartCommand loads preferences, registers a receiver for location
 * broadcasts and starts a LocationCheckTask. When a broadcast arrives, the receiver reads the
 * last-sent location stored as JSON in preferences and compares it with the received one. It then
 * either records a check timestamp or starts RegistrationIntentService, and stops the service;
 * onDestroy unregisters the receiver. The receiver reads the prefs field, so it relies on
 * onStartCommand having set it first.
 */
package pl.net.vallato.burze.fcm;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.IBinder;

import com.gdubina.multiprocesspreferences.MultiprocessPreferenceManager;
import com.gdubina.multiprocesspreferences.MultiprocessSharedPreferences;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.logging.util.Logger;

import pl.net.vallato.burze.app.PrefKey;

public class CheckUserService extends Service {
    private MultiprocessSharedPreferences prefs;
    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final Location baseLocation;
            Location lastSentLocation;
            Logger.info("checkUserReceiver onReceive()");
            if (intent != null && intent.hasExtra("pl.net.vallato.burze.LOCATION")) {
                // A broadcast without this extra leaves baseLocation null, which counts as an
                // unknown position and forces an update.
                baseLocation = intent.getParcelableExtra("pl.net.vallato.burze.LOCATION");
            } else {
                baseLocation = null;
            }
            Logger.info("received:" + baseLocation);

            final String locationString = prefs.getString(PrefKey.WARNINGS_LOCATION.toString(), null);
            final Gson gson = new Gson();
            lastSentLocation = null;
            if (locationString != null) {
                try {
                    // A malformed stored value is only printed, which leaves lastSentLocation
                    // null, and the service then just stops.
                    lastSentLocation = gson.fromJson(locationString, new TypeToken<Location>(){}.getType());
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }
            if (lastSentLocation == null) {
                stopChecking();
            } else {
                // Is an update needed? Did the user move more than 750 m?
                double dist = 0;
                if (baseLocation != null) {
                    // distanceTo returns metres, so a value of 800 here triggers an update, while
                    // 500 only records a check timestamp.
                    dist = lastSentLocation.distanceTo(baseLocation);
                    Logger.debug("distance to warnings:" + dist);
                }
                boolean update = false;
                if (baseLocation == null) {
                    update = true;
                } else {
                    if (dist > 750) {
                        Logger.info(baseLocation + "!=" + lastSentLocation);
                        update = true;
                    } else {
                        Logger.info("equal");

                        // Records when the registered location was last confirmed to be still
                        // close enough.
                        prefs.edit()
                                .putLong(PrefKey.LOCATION_CHECKED_TIMESTAMP.toString(), System.currentTimeMillis())
                                .apply();
                    }
                }

                // Current location is unknown or >750m away from the one last sent to server
                if (update) {
                    Logger.info("start RegistrationIntentService");
                    startService(new Intent(getApplicationContext(), RegistrationIntentService.class)
                            .putExtra("pl.net.vallato.burze.REASON", "CheckUserService:update"));
                }

                // Every path ends by stopping; onDestroy then unregisters the receiver.
                stopChecking();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        prefs = MultiprocessPreferenceManager.getDefaultSharedPreferences(this);
        if (intent != null && intent.hasExtra("pl.net.vallato.burze.REASON")) { // from where we were called
            Logger.info("reason: " + intent.getStringExtra("pl.net.vallato.burze.REASON"));
        }

        // Prepare BroadcastReceiver
        registerReceiver(locationReceiver, new IntentFilter("pl.net.vallato.burze.LOCATION_FROM_SERVER"));
        // The receiver is registered before the check task starts, so it is already in place for
        // any broadcast that follows.
        startLocationCheck();

        return Service.START_STICKY;
    }

    private void startLocationCheck() {
        new LocationCheckTask(this).execute();
    }

    private void stopChecking() {
        stopSelf();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(locationReceiver);
        super.onDestroy();
    }
}
