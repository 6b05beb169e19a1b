/*
 * Asks a backend, on a background thread, which location it holds for this device's Firebase
 * token, and broadcasts the answer as LOCATION_FROM_SERVER. doInBackground runs a retry loop
 * around sendCheck, which posts a form and turns the JSON reply into a Location through
 * parseLocation. A literal "null" reply sets notRegistered and ends the loop early. After each
 * failure the code moves to the next of MapDefaults.CHECK_USER_URLS through a static index, so all
 * instances in the process share which endpoint comes next. onPostExecute broadcasts even a null
 * result, so receivers must handle a missing location.
 */
package pl.net.vallato.burze.fcm;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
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

import org.json.JSONObject;

import pl.net.vallato.burze.app.MapDefaults;
import pl.net.vallato.util.Utils;

public class LocationCheckTask extends AsyncTask<Void, Void, Location> {

	private final Context context;
	private final String table;
	private Location location;
	/**
	 * Set only by sendCheck when the server answers "null", and reset at the start of each request
	 * so a stale value cannot end a later loop.
	 */
	private boolean notRegistered = false;
	private String token;
	/**
	 * Static, so the endpoint reached after a failure carries over to the next task; rotateUrl
	 * keeps it in bounds by wrapping modulo the array length.
	 */
	private static int urlIndex = 0;

	public LocationCheckTask( Context c ) {
		context = c;
		table = "users2";
	}

	private static String getUrl() {
		return MapDefaults.CHECK_USER_URLS[urlIndex];
	}

	@Override
	protected Location doInBackground( Void... params ) {
		String message = "";
		int attempt = 0;

		do {
			try {
				// The token is fetched fresh on every attempt. It may be null; then it is neither
				// logged nor set as the Crashlytics id, but sendCheck still puts it into the
				// parameters.
				token = FirebaseInstanceId.getInstance().getToken();
				if (token != null) {
					Logger.info( "token: " + token );
					Crashlytics.setUserIdentifier( token );
				}
				location = sendCheck();
				message = "";
				// Not registered is a definite answer, so the loop stops at once without using up
				// the remaining attempts; onPostExecute still runs with null.
				if (location == null && notRegistered) {
					return null;
				} else {
					// A null here means a non-200 reply or an unparseable body, so the attempt is
					// counted, the endpoint switches and the thread waits 5 s; five such attempts
					// wait about 25 s in total, plus network time.
					if (location == null) {
						attempt++;
						rotateUrl();
						try {
							Thread.sleep( 5 * 1000 );
						} catch (InterruptedException e) {
							/* ignore*/
						}
					} else {
						message = "Device already registered, registration ID=" + token;
					}
				}
			} catch (Exception e) {
				// Network and I/O errors take the same path as an empty answer: the attempt
				// counts, the URL rotates and the thread sleeps.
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
		} while (attempt < 5 && null == location);

		Logger.info( "DoInBackground:" + attempt );
		Logger.info( message );
		return location;
	}

	@Override
	protected void onPostExecute( Location location ) {
		super.onPostExecute( location );
		Logger.info( "Location:" + location );
		Logger.info( "notRegistered:" + notRegistered );
		Intent locationFromServerIntent = new Intent( "pl.net.vallato.burze.LOCATION_FROM_SERVER" );
		// Location is Parcelable, so it can travel in the broadcast; when nothing was found the
		// extra is null.
		locationFromServerIntent.putExtra( "pl.net.vallato.burze.LOCATION", location );
		context.sendBroadcast( locationFromServerIntent );
	}

	private Location parseLocation( String extractedJson ) {
		double lat;
		double lon;
		// The provider name only tags the fix. Only latitude and longitude are filled in, and a
		// missing or non-numeric field turns the whole result into null.
		Location location = new Location( "fromDatabase" );

		try {
			JSONObject request = new JSONObject( extractedJson );
			lat = request.getDouble( "lat" );
			lon = request.getDouble( "lon" );
			location.setLatitude( lat );
			location.setLongitude( lon );
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error( "readAndParseJSON exception:" + e.toString() );
			location = null;
		}
		return location;
	}

	private Location sendCheck() throws IOException {
		URL url;
		HttpURLConnection connection = null;
		Logger.info( "sendCheckToBackend" );

		notRegistered = false;

		HashMap<String, String> params = new HashMap<>();
		params.put( "registration_id", token );
		params.put( "table", table );
		params.put( "UUID", Utils.getAndroidId( context ) );
		params.put( "version", Integer.toString( Utils.getVersionCode( context ) ) );
		params.put( "json", "" );

		try {
			url = new URL( getUrl() );
			connection = (HttpURLConnection) url.openConnection();
			// With a 10 s connect and 15 s read timeout, one stalled request can hold the
			// background thread about 25 s before the 5 s retry pause.
			connection.setReadTimeout( 15000 );
			connection.setConnectTimeout( 10000 );
			connection.setRequestMethod( "POST" );

			connection.setDoInput( true );
			connection.setDoOutput( true );

			OutputStream os = connection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter( os, "UTF-8" ) );
			writer.write( Utils.buildQueryString( params ) );

			writer.flush();
			writer.close();
			os.close();

			final int responseCode = connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = new BufferedInputStream( connection.getInputStream() );
				String result = Utils.readStream( inputStream );

					Logger.debug( "Read from server: " + getUrl() );
					// Only the text "null", in any letter case, marks the device as unknown to the
					// server; any other body, including an empty one, goes to parseLocation.
					if ( null != result && !result.isEmpty() && result.equalsIgnoreCase( "null" ) ) {
						notRegistered = true;
						inputStream.close();
						return null;
					} else {
						location = parseLocation( result );
						inputStream.close();
					}
					Logger.info( "Location(FCM): " + location.toString() );
					return location;
				}
		} catch (Exception ex) {
			ex.printStackTrace();
			// Rethrown after logging so that doInBackground counts a failed attempt; finally still
			// disconnects.
			throw ex;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		// Reached on a non-200 response; notRegistered stays false, so the caller retries.
		return null;
	}

	private void rotateUrl() {
		// Example: with three URLs the index cycles 0, 1, 2, 0.
		urlIndex = (urlIndex + 1) % MapDefaults.CHECK_USER_URLS.length;
	}

}
