package pl.net.vallato.burze.fcm;

import android.content.Intent;
import android.location.Location;

import com.crashlytics.android.Crashlytics;
import com.gdubina.multiprocesspreferences.MultiprocessPreferenceManager;
import com.gdubina.multiprocesspreferences.MultiprocessSharedPreferences;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.logging.util.Logger;

import pl.net.vallato.burze.app.PrefKey;

/**
 * When the FCM token changes, marks the server registration as stale and registers again if
 * warnings are on.
 */
public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    /**
     * Called if InstanceID token is updated.
     */
    // [START refresh_token]
    @Override
    public void onTokenRefresh() {
        Logger.info("onTokenRefresh");

        MultiprocessSharedPreferences prefs = MultiprocessPreferenceManager.getDefaultSharedPreferences(this);
        boolean warningsEnabled = prefs.getBoolean(PrefKey.WARNINGS_ENABLED.toString(), true);
        // Re-register on server.
        // Remove flag that token was sent.
        // Clearing this flag first makes the next registration send the new token.
        prefs.edit().remove(PrefKey.SENT_TOKEN_TO_SERVER.toString()).apply();


        // Fetch updated Instance ID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Crashlytics.setUserIdentifier(refreshedToken);
        Logger.info("refreshedToken received");

        Location location;
        String lastSentLocationString = prefs.getString(PrefKey.WARNINGS_LOCATION.toString(), null);
        Gson gson = new Gson();
        location = null;
        if (lastSentLocationString != null) {
            try {
                location = gson.fromJson(lastSentLocationString, new TypeToken<Location>(){}.getType());
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        // Signal that we need an update on server side.
        // Removing the check time marks the location as unverified, even when no re-registration
        // is started below.
        prefs.edit().remove(PrefKey.LOCATION_CHECKED_TIMESTAMP.toString()).apply();
        // Without a stored location there was never a registration, so nothing is started.
        if (warningsEnabled && location != null)
            startService(new Intent(this, RegistrationIntentService.class)
                    .putExtra("pl.net.vallato.burze.REASON", "onTokenRefresh"));
    }
}
