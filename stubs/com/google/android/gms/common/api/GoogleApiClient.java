// Stand-in for Play services' GoogleApiClient: "connects" when the Play services package is installed.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = new ArrayList<>(builder.callbacks);
        failedListeners = new ArrayList<>(builder.failedListeners);
    }

    /** The context the client was built with. */
    public Context getContext() {
        return context;
    }

    /** Reports the result on the main looper; does nothing while connected or connecting. */
    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        final int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        handler.post(() -> {
            if (!connecting) {
                return; // disconnected meanwhile
            }
            connecting = false;
            if (code == ConnectionResult.SUCCESS) {
                connected = true;
                for (ConnectionCallbacks callback : callbacks) {
                    callback.onConnected(null);
                }
            } else {
                for (OnConnectionFailedListener listener : failedListeners) {
                    listener.onConnectionFailed(new ConnectionResult(code));
                }
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }
}
