/*
 * Checks where LauncherActivity sends the user. With Play services installed it opens Main or
 * Legacy_MainActivity by map type and finishes itself; without them it shows an error dialog, and
 * only dismissing that dialog ends it. Notification extras survive in saved state, and two
 * launches from a run count of 3 raise the rating flag.
 */
package pl.net.vallato.burze.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pl.net.vallato.burze.legacy.Legacy_MainActivity;
import pl.net.vallato.util.Utils;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final BurzeApp app = (BurzeApp) RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // The rating flag is static, so it is reset to keep it from leaking into other tests.
        LauncherActivity.showRatingPrompt = false;
    }

    private void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
    }

    private Intent launch(ActivityController<LauncherActivity> c, Bundle saved) {
        // Drives the lifecycle by hand so a saved bundle can reach both create and postCreate.
        c.create(saved).start().postCreate(saved).resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(c.get().isFinishing());
        return shadowOf(c.get()).getNextStartedActivity();
    }

    @Test
    public void playServicesStartMapScreenAndFourthRunAsksForRating() {
        installPlayServices();
        Utils.setRunCount(app, 3);
        // This launch takes the run count from 3 and leaves the rating flag off.
        Intent next = launch(Robolectric.buildActivity(LauncherActivity.class), null);
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        assertFalse(LauncherActivity.showRatingPrompt);

        app.setNewMapType(false);
        next = launch(Robolectric.buildActivity(LauncherActivity.class), null);
        assertEquals(Legacy_MainActivity.class.getName(), next.getComponent().getClassName());
        // After the second launch the flag is set, and the count checked next is 5.
        assertTrue(LauncherActivity.showRatingPrompt);
        assertEquals(5, Utils.getRunCount(app));
    }

    @Test
    public void missingPlayServicesShowErrorDialogWhoseDismissalEndsLauncher() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Fetched by the tag under which the launcher adds the Play services error dialog.
        DialogFragment dialog = (DialogFragment) launcher.getSupportFragmentManager().findFragmentByTag("errordialog");
        assertTrue(dialog.getDialog().isShowing());
        assertFalse(launcher.isFinishing());

        dialog.getDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(launcher.isFinishing());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void recreatedLauncherForwardsNotificationExtras() {
        Intent tray = new Intent(app, LauncherActivity.class)
                .putExtra("piorun", "p").putExtra("weather", "w").putExtra("special", "s");
        Bundle saved = new Bundle();
        // Only the saved state of this launcher is kept; the next launcher gets a plain intent, so
        // the extras can only come from the bundle.
        Robolectric.buildActivity(LauncherActivity.class, tray).create().saveInstanceState(saved);

        installPlayServices();
        Intent next = launch(Robolectric.buildActivity(LauncherActivity.class), saved);
        assertEquals("p", next.getStringExtra("piorun"));
        assertEquals("w", next.getStringExtra("weather"));
        assertEquals("s", next.getStringExtra("special"));
    }
}
