// Stand-in for the appcompat activity (obfuscated name "c") that settings screens extend.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class c extends FragmentActivity {
}
