// Stand-in for Play services' LocationServices: the fused API hands on to the platform LocationManager.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> wrappers = new HashMap<>();

        /** Throws SecurityException when neither location permission is granted. */
        public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                LocationListener listener) {
            Context context = client.getContext();
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("no location permission granted");
            }
            removeLocationUpdates(client, listener);
            // Unlike the fused provider, this stub uses only the GPS or network provider, chosen
            // by priority, and never checks that the client is connected.
            String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                    ? LocationManager.GPS_PROVIDER
                    : LocationManager.NETWORK_PROVIDER;
            android.location.LocationListener wrapper = listener::onLocationChanged;
            locationManager(client).requestLocationUpdates(provider, request.getInterval(),
                    request.getSmallestDisplacement(), wrapper, Looper.getMainLooper());
            wrappers.put(listener, wrapper);
        }

        public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener wrapper = wrappers.remove(listener);
            if (wrapper != null) {
                locationManager(client).removeUpdates(wrapper);
            }
        }

        private static LocationManager locationManager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }
}
