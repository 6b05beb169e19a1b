// Stand-in for the multiprocess preferences entry point.
package com.gdubina.multiprocesspreferences;

import android.content.Context;

public class MultiprocessPreferenceManager {

    /** Preferences of the given context. */
    public static MultiprocessSharedPreferences getDefaultSharedPreferences(Context context) {
        return new MultiprocessSharedPreferences(context);
    }
}
