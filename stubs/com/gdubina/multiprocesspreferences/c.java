// Stand-in for the multiprocess preferences entry point (obfuscated name "c").
package com.gdubina.multiprocesspreferences;

import android.content.Context;

public class c {

    /** Preferences of the given context. */
    public static d a(Context context) {
        return new d(context);
    }
}
