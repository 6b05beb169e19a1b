// Stand-in for the appcompat activity that the legacy screens extend.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
}
