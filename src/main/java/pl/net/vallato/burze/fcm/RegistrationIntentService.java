/*
 * Handles each start request by cancelling any pending retry alarm and any running
 * RegistrationTask. It then starts a fresh task, but only when a Firebase token and a saved
 * warnings location both exist. The running task is kept on the application object, so each new
 * start cancels the one before it.
 */
package pl.net.vallato.burze.fcm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.crashlytics.android.Crashlytics;
import com.gdubina.multiprocesspreferences.MultiprocessPreferenceManager;
import com.gdubina.multiprocesspreferences.MultiprocessSharedPreferences;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.logging.util.Logger;

import pl.net.vallato.burze.app.BurzeApp;
import pl.net.vallato.burze.app.PrefKey;

public class RegistrationIntentService extends IntentService {

	private BurzeApp app;

	public RegistrationIntentService() {
		super( "RegIntentService" );
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		Logger.info( "onHandleIntent()" );
		if ( intent != null ) {
			app = (BurzeApp) getApplication();
			MultiprocessSharedPreferences preferences = MultiprocessPreferenceManager.getDefaultSharedPreferences( this );

			// Cancel any pending registration retry
			AlarmManager mgr = (AlarmManager)getApplicationContext().getSystemService( Context.ALARM_SERVICE );
			Intent i = new Intent( this, RegistrationIntentService.class );
			// Request code 2 and the target component match the alarm that RegistrationTask sets
			// on failure, and extras play no part in PendingIntent matching. That lets this
			// PendingIntent stand for the queued retry, so cancelling it keeps the retry from
			// firing after this run.
			PendingIntent pi = PendingIntent.getService( this, 2, i, PendingIntent.FLAG_CANCEL_CURRENT );
			mgr.cancel( pi );
			pi.cancel();
			if (app.getRegistrationTask() != null) {
				app.getRegistrationTask().cancel( true );
			}

			if (intent.hasExtra( "pl.net.vallato.burze.REASON" )) {
				Logger.info( "reason: " + intent.getStringExtra( "pl.net.vallato.burze.REASON" ) );
			}

			try {
				String token = FirebaseInstanceId.getInstance().getToken();
				Location warningsLocation;
				// The location is stored as Gson JSON. A missing or malformed value leaves it
				// null, and then no registration is started.
				String warningsLocationString = preferences.getString( PrefKey.WARNINGS_LOCATION.toString(), null );
				if (warningsLocationString != null) {
					try {
						Gson gson = new Gson();
						warningsLocation = gson.fromJson( warningsLocationString, new TypeToken<Location>() {
						}.getType() );
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
						warningsLocation = null;
					}
				} else {
					warningsLocation = null;
				}
				Logger.info( "FCM Registration Token: " + token );
				Logger.info( "location:" + warningsLocation );

				submitRegistration( token, warningsLocation );
			} catch (Exception e) {
				Crashlytics.logException( e );
				Logger.error( "Failed to complete token refresh", e );
			}
		}
	}

	private void submitRegistration( String token, Location warningLocation ) {
		// The location only serves as a gate here; RegistrationTask reads it from the preferences
		// again itself.
		if (token != null && warningLocation != null) {
			if (app.getRegistrationTask() != null) {
				app.getRegistrationTask().cancel( true );
			}
			app.setRegistrationTask( new RegistrationTask( this ) );
			app.getRegistrationTask().execute();
		}
	}
}
