// Stand-in for Play services' ConnectionResult: an error code with no resolution.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int code;

    public ConnectionResult(int code) {
        this.code = code;
    }

    /** Whether a resolution exists; the stand-in never has one. */
    public boolean hasResolution() {
        return false;
    }

    public int getErrorCode() {
        return code;
    }

    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("no resolution for error " + code);
    }
}
