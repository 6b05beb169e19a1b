/*
 * Reacts to the device finishing boot by reading stored settings and the location permission
 * state, then starting at most one background service. With warnings on, background location on
 * and no stored home location, it starts the location listener, but only if location access is
 * granted. With warnings on and background location off, it starts the user check service. Any
 * other combination starts nothing.
 */
package pl.net.vallato.burze.app;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.logging.util.Logger;

import pl.net.vallato.burze.fcm.CheckUserService;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            Log.d("BOOTRECEIVER", "BOOT COMPLETED");

            com.gdubina.multiprocesspreferences.MultiprocessSharedPreferences prefs = com.gdubina.multiprocesspreferences.MultiprocessPreferenceManager.getDefaultSharedPreferences(context);

            // Background location defaults to off and warnings default to on, so on a device with
            // none of these keys written the boot path reaches the user check service.
            final boolean backgroundLocationService = prefs.getBoolean(PrefKey.BACKGROUND_LOCATION_SERVICE.toString(), false);
            final boolean warningsSet = prefs.getBoolean("warnings_enabled", true);
            final String homeLocation = prefs.getString(PrefKey.HOME_LOCATION.toString(), null);

            Log.v("BOOTRECEIVER", "backgroundLocationService:" + backgroundLocationService + " warningsEnabled:" + warningsSet);

            boolean locationAccessGranted = true;
            // Both fine and coarse location must be granted; lacking either one counts as denied.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Logger.debug("Location access denied.");
                locationAccessGranted = false;
            }

            Logger.info("locationAccessGranted:" + locationAccessGranted);

            // The listener starts only while no home location is stored; with a home location
            // saved and background location on, neither branch matches and nothing starts.
            if ((warningsSet && backgroundLocationService && homeLocation == null)) {
                if (locationAccessGranted) {
                    context.startService(new Intent(context, LocationListenerService.class));
                }
            } else if (warningsSet && !backgroundLocationService) {
                // The extra marks that this start came from boot.
                context.startService(new Intent(context, CheckUserService.class).putExtra("pl.net.vallato.burze.REASON", "boot"));
            }
        }
    }
}
