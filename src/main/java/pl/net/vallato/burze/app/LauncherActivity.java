/*
 * Entry screen that waits for a Google Play services connection with the location API before
 * moving on. Once connected, it updates a run counter, sets the rating prompt flag, and opens
 * either Main or the legacy screen depending on the map type setting, then finishes. Connection
 * failures go through the Play services resolution flow, or through an error dialog whose
 * dismissal closes this screen. Extras from the launching intent are passed to Main, and the three
 * named ones are saved and restored across recreation.
 */
package pl.net.vallato.burze.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.logging.util.Logger;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import pl.net.vallato.burze.R;
import pl.net.vallato.burze.legacy.Legacy_MainActivity;
import pl.net.vallato.util.Utils;

public class LauncherActivity extends FragmentActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Static so the next screen can read it, and reset on each startApp.
     */
    public static boolean showRatingPrompt;
    private GoogleApiClient apiClient;
    /**
     * True while a resolution activity or error dialog is showing, so repeated failure callbacks
     * don't open a second one. It survives recreation through the saved state.
     */
    private boolean resolvingError = false;
    private BurzeApp app;
    private Intent startIntent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info("onCreate");
        Logger.info("RAM:" + Utils.getFreeMemoryMb());

        this.app = (BurzeApp) getApplication();

        resolvingError = savedInstanceState != null && savedInstanceState.getBoolean("resolving_error", false);

        apiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        prepareStartIntent(savedInstanceState);
    }


    @Override
    protected void onStart() {
        super.onStart();
        Logger.info("onStart");

        if (apiClient != null) {
            // Connecting here and disconnecting in onStop ties the client to visibility. Each
            // reconnect calls onConnected, which runs startApp again.
            apiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.info("onStop");
        if (apiClient != null) {
            apiClient.disconnect();
        }
    }


    private void startApp() {

        Logger.info("startApp");

        showRatingPrompt = false;
        // The stored count rises by one per launch until it reaches 6, then stays there. The
        // prompt is flagged only on a launch that reads 4: that launch saves 5, later launches
        // read 5 and then 6, so it appears once.
        int runCount = Utils.getRunCount(getApplicationContext());

        if (runCount == 4) {
            showRatingPrompt = true;
        }

        if (runCount < 6) {
            Utils.setRunCount(getApplicationContext(), ++runCount);
        }

        // Both branches finish this activity so going back doesn't return to it.
        if (app.isNewMapType()) {
            startActivity(startIntent);

            overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
            finish();
        } else {
            startActivity(new Intent(this, Legacy_MainActivity.class));
            overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
            finish();
        }
    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.info("onConnectionFailed");
        // Failures that arrive while a resolution is already underway are ignored.
        if (resolvingError) {
            return;
        } else if (connectionResult.hasResolution()) {
            try {
                resolvingError = true;
                // Uses request code 1001, the same code the error dialog passes.
                connectionResult.startResolutionForResult(this, 1001);
            } catch (IntentSender.SendIntentException e) {
                // If the resolution intent can't be sent, the flag is cleared and a new connection
                // attempt starts at once.
                resolvingError = false;
                apiClient.connect();

                Crashlytics.logException(e);
            }
        } else {
            showErrorDialog(connectionResult.getErrorCode());
            // The flag stays set until the dialog is dismissed, which also finishes this activity.
            resolvingError = true;

        }
    }

    public static class ErrorDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The error code travels in the arguments bundle, which the framework keeps when it
            // recreates the fragment.
            int errorCode = getArguments().getInt("dialog_error");
            return GoogleApiAvailability.getInstance()
                    .getErrorDialog(getActivity(), errorCode, 1001);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            ((LauncherActivity) getActivity()).onErrorDialogDismissed();
        }
    }

    private void showErrorDialog(int errorCode) {
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putInt("dialog_error", errorCode);
        dialogFragment.setArguments(args);
        dialogFragment.show(getSupportFragmentManager(), "errordialog");
    }

    private void onErrorDialogDismissed() {
        resolvingError = false;
        finish();
    }

    @Override
    public void onConnected(Bundle bundle) {
        startApp();
    }

    @Override
    public void onConnectionSuspended(int i) { //not needed
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("resolving_error", resolvingError);
        // The three extras are copied from the launching intent so prepareStartIntent can rebuild
        // Main's intent after recreation.
        outState.putString("piorun", getIntent().getStringExtra("piorun"));
        outState.putString("weather", getIntent().getStringExtra("weather"));
        outState.putString("special", getIntent().getStringExtra("special"));
    }

    private void prepareStartIntent(Bundle savedInstanceState) {

        final Bundle trayExtras = getIntent().getExtras();
        startIntent = new Intent(this, Main.class);

        // On a fresh start all launch extras are copied. After recreation only the three saved
        // keys come back, read as Serializable, which a saved String is.
        if (savedInstanceState == null) {
            if (trayExtras != null) {
                startIntent.putExtras(trayExtras);
            }
        } else {
            startIntent.putExtra("piorun", (String) savedInstanceState.getSerializable("piorun"));
            startIntent.putExtra("weather", (String) savedInstanceState.getSerializable("weather"));
            startIntent.putExtra("special", (String) savedInstanceState.getSerializable("special"));
        }

    }


}
