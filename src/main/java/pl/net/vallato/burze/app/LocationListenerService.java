/*
 * Runs a background service that receives fused location updates and keeps the stored location and
 * device registration in step with where the device is. onStartCommand picks the accuracy mode
 * from the intent, rebuilds the location request and connects the API client; onConnected then
 * starts updates, or, if updates are already running on a connected client, they are restarted at
 * once with the new request. Each fix is saved as JSON to shared preferences and broadcast. A
 * registration run is then cancelled, and a new one starts only on the first fix or after a move
 * of more than 750 m. The last two fixes and the mode flags are static, so they are shared by
 * every instance in the process.
 */
package pl.net.vallato.burze.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;

import pl.net.vallato.burze.R;
import pl.net.vallato.burze.fcm.RegistrationIntentService;

public class LocationListenerService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final String TAG = "LOCATIONLISTENER";
    /**
     * The two most recent fixes; a forceUpdate start clears both so the next fix counts as the
     * first.
     */
    private static Location lastLocation = null;
    private static Location previousLocation = null;
    private static boolean highAccuracy = false;
    /**
     * Set only after a successful request for updates and cleared whenever updates are removed;
     * onStartCommand uses it to decide whether to restart them.
     */
    private static boolean locationUpdatesActive = false;
    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;

    public LocationListenerService() {
    }

    @Override
    public void onLocationChanged(Location location) {
        BurzeApp app = (BurzeApp)this.getApplication();
        double distance = 0;
        Log.v(TAG, "onLocationChanged: "+location+" highAccuracy:"+highAccuracy);

        SharedPreferences preferences = com.gdubina.multiprocesspreferences.MultiprocessPreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        Gson gson = new Gson();
        String preferenceLocation = gson.toJson(location);
        editor.putString(PrefKey.LAST_LOCATION.toString(), preferenceLocation).apply();
        // Shifting before assigning keeps previousLocation equal to the fix just before this one,
        // which the distance check needs.
        previousLocation = lastLocation;
        lastLocation = location;

        Intent intent = new Intent("pl.net.vallato.burze.LOCATION_INTENT");
        intent.putExtra("pl.net.vallato.burze.LATEST_LOCATION", location);
        this.sendBroadcast(intent);

        if(previousLocation != null) {
            Log.v(TAG, "previous location:" + previousLocation);
        }

        if(previousLocation != null && location != null) {
            // Distance in metres; it stays 0 when there is no earlier fix.
            distance = location.distanceTo(previousLocation);
            Log.v(TAG, "distance to previous:" + distance);
        }


        // Any running or scheduled registration is stopped on every fix, even one that will not
        // start a new registration.
        Intent secondaryIntent = new Intent(this, RegistrationIntentService.class);
        stopService(secondaryIntent);
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Service.ALARM_SERVICE);
        // Request code 2 with this intent matches an alarm set with an equal intent, so the
        // AlarmManager cancel removes it; the PendingIntent itself is then cancelled too.
        PendingIntent alarmIntent = PendingIntent.getService(this, 2, secondaryIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(alarmIntent);
        alarmIntent.cancel();

        if(app.getRegistrationTask() != null) {
            app.getRegistrationTask().cancel(true);
        }

        // Example: a fix 800 m from the previous one passes (800 > 750) and restarts registration;
        // one 500 m away does not, so registration stays cancelled until a larger move or a forced
        // update.
        if (location != null && ((previousLocation == null) || distance > 750)) {
            Log.v(TAG, "warunki spe\u0142nione");
            String warningsLocation = gson.toJson(location);
            editor.putString(PrefKey.WARNINGS_LOCATION.toString(), warningsLocation);
            // Clearing these keys marks the token as not sent and the location as unchecked, so
            // the new registration run treats the new warnings location as fresh.
            editor.remove(PrefKey.SENT_TOKEN_TO_SERVER.toString());
            editor.remove(PrefKey.LOCATION_CHECKED_TIMESTAMP.toString());
            editor.apply();

            secondaryIntent = new Intent(this, RegistrationIntentService.class);
            startService(secondaryIntent);
        }
    }

    @Override
    public void onLowMemory() {
        Log.d(TAG,"onLowMemory");

    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG,"GoogleAPiClient connected");
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG,"onStartCommand");
        super.onStartCommand(intent, flags, startId);

        if (intent != null) {
            if(intent.hasExtra("forceUpdate")) {
                Log.v(TAG, "forceUpdate");
                previousLocation = null;
                lastLocation = null;
            }
            if(intent.hasExtra("highAccuracy")) {
                Log.v(TAG, "highAccuracy");
                highAccuracy = true;
            } else {
                highAccuracy = false;
            }
        } else {
            highAccuracy = false;
        }
        // The request is rebuilt on every start so a change of accuracy mode takes effect.
        createLocationRequest();
        buildGoogleApiClient();
        // On a fresh client this is skipped; updates begin in onConnected once the connection is
        // made.
        if(locationUpdatesActive && googleApiClient.isConnected()) {
            stopLocationUpdates();
            startLocationUpdates();
        }
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        Log.d(TAG,"onCreate");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG,"onDestroy");
        super.onDestroy();
        if (googleApiClient != null && googleApiClient.isConnected()) {
            stopLocationUpdates();
        }
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
    }

    private void createLocationRequest() {
        // High accuracy asks for a fix about every 45 s after a 500 m move; the default asks about
        // every 10 min after 1500 m.
        locationRequest = new LocationRequest();
        if(highAccuracy) {
            locationRequest.setInterval(45000L); //wanted interval update
            locationRequest.setFastestInterval(45000L); //quickest interval update
            locationRequest.setSmallestDisplacement(500.0F); //set the distance in meters
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY); //set priority
        } else {
            locationRequest.setInterval(600000L); //wanted interval update
            locationRequest.setFastestInterval(600000L); //quickest interval update
            locationRequest.setSmallestDisplacement(1500.0F); //set the distance in meters
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY); //set priority
        }
    }
    
    private void stopLocationUpdates() {
        // Any exception here is reported to the user as a permission problem, and the flag is
        // cleared either way.
        try {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        } catch (Exception e) {
            e.printStackTrace();
            Toast toast = Toast.makeText(this, getString(R.string.permissionsError), Toast.LENGTH_LONG);
            toast.show();
        }
        locationUpdatesActive = false;
    }

    private void startLocationUpdates() {
        Log.d(TAG,"startLocationUpdates highAccuracy:"+highAccuracy);
        try {
            // A SecurityException means the app lacks location permission; the flag then stays
            // false, so a later start will not try to remove updates that were never added.
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            locationUpdatesActive = true;
        } catch (SecurityException e) {
            e.printStackTrace();
            Toast toast = Toast.makeText(this, getString(R.string.permissionsError), Toast.LENGTH_LONG);
            toast.show();
            locationUpdatesActive = false;
        }
    }

    private void buildGoogleApiClient() {
        // The client is created only once per service instance, but connect is called on every
        // start.
        if(googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API).build();
        }
        googleApiClient.connect();
    }
}
