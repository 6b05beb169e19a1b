/*
 * Registers the device with a backend by posting the Firebase token, the saved warnings location
 * and the alert radius, then reading back a JSON status. doInBackground retries sendRegistration
 * up to five times, 5 s apart. After each failure it moves to the next of
 * MapDefaults.REGISTER_URLS through a static index shared by all instances. onPostExecute records
 * the outcome in SENT_TOKEN_TO_SERVER. A failure schedules RegistrationIntentService to run again
 * in five minutes and broadcasts REGISTRATION_FAILED_INTENT, while a success stamps
 * LOCATION_CHECKED_TIMESTAMP and broadcasts the location. Either way it then stops
 * RegistrationIntentService.
 */
package pl.net.vallato.burze.fcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.gdubina.multiprocesspreferences.MultiprocessPreferenceManager;
import com.gdubina.multiprocesspreferences.MultiprocessSharedPreferences;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.logging.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.net.vallato.burze.app.MapDefaults;
import pl.net.vallato.burze.app.PrefKey;
import pl.net.vallato.util.Utils;

class RegistrationTask extends AsyncTask<Void, Void, Boolean> {

	private final Context context;
	private final MultiprocessSharedPreferences preferences;
	private Location location;
	private String token;
	private int radius;
	/**
	 * Filled by parseStatus and compared with "OK" in sendRegistration; "BAD" marks a reply that
	 * could not be read.
	 */
	private String status;
	/**
	 * Static, so the endpoint chosen after a failure carries over to the next task in the process.
	 */
	private static int urlIndex = 0;

	public RegistrationTask( Context context ) {
		this.context = context;
		preferences = MultiprocessPreferenceManager.getDefaultSharedPreferences( context );
	}

	private static String getUrl() {
		return MapDefaults.REGISTER_URLS[urlIndex];
	}

	@Override
	protected Boolean doInBackground( Void... params ) {
		boolean registered = false;
		String message = "";
		int attempt = 0;

		do {
			try {
				token = FirebaseInstanceId.getInstance().getToken();
				Crashlytics.setUserIdentifier( token );
				// The radius is stored as a string with a default of "50". A non-numeric value
				// throws NumberFormatException, which the outer catch counts as a failed attempt.
				radius = Integer.parseInt( preferences.getString( PrefKey.ODLEGLOSC.toString(), String.valueOf( 50 ) ) );
				Location warningsLocation;
				String warningsLocationString = preferences.getString( PrefKey.WARNINGS_LOCATION.toString(), null );
				// Settings are re-read on every attempt, so a location saved during the retries is
				// used by the next one.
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
				// If no location is stored this stays null; sendRegistration then throws at
				// location.getLatitude() and the attempt counts as failed.
				location = warningsLocation;
				registered = sendRegistration();
				// A false result (a non-200 reply or a status other than OK) is handled like a
				// thrown exception: the attempt is counted, the URL rotates and the thread sleeps
				// 5 s.
				if (!registered) {
					attempt++;
					rotateUrl();
					message = "";
					try {
						Thread.sleep( 5 * 1000 );
					} catch (InterruptedException e) {
						/* ignore*/
					}
				} else {
					message = "Device registered, registration ID=" + token;
				}
			} catch (Exception e) {
				message = "Error :" + e.getMessage() + " Attepmt:" + attempt;
				attempt++;
				rotateUrl();
				Logger.error( message );
				try {
					Thread.sleep( 5 * 1000 );
				} catch (InterruptedException e2) {
					/* ignore*/
				}
			}
		} while (attempt < 5 && !registered);

		Logger.info( "DoInBackground:" + attempt );
		Logger.info( message );
		return registered;
	}

	@Override
	protected void onPostExecute( Boolean isOK ) {
		super.onPostExecute( isOK );
		Logger.info( "isOK:" + isOK );

		// Written before the branch; the success branch writes the same true value again together
		// with the timestamp.
		preferences.edit()
				.putBoolean( PrefKey.SENT_TOKEN_TO_SERVER.toString(), isOK )
				.apply();

		if (!isOK) {
			AlarmManager mgr = (AlarmManager)context.getSystemService( Context.ALARM_SERVICE );
			// Retry the registration in five minutes
			Intent i = new Intent( context, RegistrationIntentService.class );
			i.putExtra( "pl.net.vallato.burze.RETRY_REGISTRATION", true );
			i.putExtra( "pl.net.vallato.burze.REASON", "RETRY_REGISTRATION" );
			PendingIntent pi = PendingIntent.getService( context, 2, i, PendingIntent.FLAG_CANCEL_CURRENT );
			// INTERVAL_FIFTEEN_MINUTES is 900000 ms, so the wakeup alarm fires 300000 ms (five
			// minutes) from now; FLAG_CANCEL_CURRENT with request code 2 replaces any earlier
			// retry.
			mgr.set( AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (AlarmManager.INTERVAL_FIFTEEN_MINUTES / 3), pi );

			// Removing the timestamp leaves no record of a successful check once registration has
			// failed.
			preferences.edit().remove( PrefKey.LOCATION_CHECKED_TIMESTAMP.toString() ).apply();
			Intent registrationFailedIntent = new Intent( "pl.net.vallato.burze.REGISTRATION_FAILED_INTENT" );
			registrationFailedIntent.putExtra( "pl.net.vallato.burze.REGISTRATION_FAILED", true );
			context.sendBroadcast( registrationFailedIntent );

		} else {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean( PrefKey.SENT_TOKEN_TO_SERVER.toString(), true );
			editor.putLong( PrefKey.LOCATION_CHECKED_TIMESTAMP.toString(), System.currentTimeMillis() );
			editor.apply();

			Intent locationFromServerIntent = new Intent( "pl.net.vallato.burze.LOCATION_FROM_SERVER" );
			// The location broadcast is the one read from preferences and sent to the server, not
			// one returned by it.
			locationFromServerIntent.putExtra( "pl.net.vallato.burze.LOCATION", location );
			context.sendBroadcast( locationFromServerIntent );
		}
		Logger.info( "stop RegistrationIntentService" );
		// Stops the service that started this task, whichever branch ran.
		context.stopService( new Intent( context, RegistrationIntentService.class ) );
	}

	private void parseStatus( String extractedJson ) {
		try {
			// The reply must be a JSON array of objects with a "status" field; when there are
			// several elements, the last status wins.
			JSONArray array = new JSONArray( extractedJson );
			//loop through the array elements
			for (int i = 0; i < array.length(); i++) {
				// The last element's status wins
				JSONObject request = array.getJSONObject( i );
				status = request.getString( "status" );
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error( "readAndParseJSON exception:" + e.toString() );
			if (extractedJson != null) {
				Logger.error( extractedJson );
			}
			// Any parse failure, including a null body, forces "BAD", so sendRegistration returns
			// false and the attempt is retried.
			status = "BAD";
		}
	}

	private boolean sendRegistration() throws IOException {
		URL url;
		HttpURLConnection connection = null;
		Logger.info( "sendRegistrationIdToBackend" );

		// Device manufacturer and model
		final String phoneModel = "" + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;

		HashMap<String, String> params = new HashMap<>();
		params.put( "registration_id", token );
		params.put( "extra", phoneModel );
		params.put( "version", Integer.toString( Utils.getVersionCode( context ) ) );
		params.put( "table", "users2" );
		// Coordinates go out as decimal strings from String.valueOf, so 52.23 becomes "52.23".
		params.put( "lat", String.valueOf( location.getLatitude() ) );
		params.put( "lon", String.valueOf( location.getLongitude() ) );
		params.put( "radius", Integer.toString( radius ) );
		params.put( "UUID", Utils.getAndroidId( context ) );
		params.put( "json", "" );

		try {
			url = new URL( getUrl() );
			connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout( 15000 );
			connection.setConnectTimeout( 10000 );
			connection.setRequestMethod( "POST" );

			connection.setDoInput( true );
			connection.setDoOutput( true );

			OutputStream os = connection.getOutputStream();
			BufferedWriter writer = new BufferedWriter( new OutputStreamWriter( os, "UTF-8" ) );
			writer.write( Utils.buildQueryString( params ) );

			writer.flush();
			writer.close();
			os.close();

			final int responseCode = connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = new BufferedInputStream( connection.getInputStream() );
				String result = Utils.readStream( inputStream );
				Logger.debug( "Read from server", result );
				parseStatus( result );
				Logger.info( "stream.close()" );
				inputStream.close();
				Logger.info( "Status(FCM): " + status );
				// The comparison ignores case, so "ok" also counts as registered.
				return status.equalsIgnoreCase( "OK" );
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			// Rethrown after logging so that doInBackground counts the attempt; finally still
			// disconnects.
			throw ex;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		// Reached for any non-200 response, which doInBackground treats as a failed attempt.
		return false;
	}

	private void rotateUrl() {
		// Wraps modulo the array length; with two URLs the index alternates 0, 1, 0.
		urlIndex = (urlIndex + 1) % MapDefaults.REGISTER_URLS.length;
	}

}
