/*
 * Drives the About dialog from a Main built with downloads pointed at a closed port, so the map
 * load fails without a network. The test checks the dialog texts, then the dialog opened from the
 * icon, whose positive button posts notification 8 carrying the "special" extra that Main shows at
 * launch. With Play services installed, the open-source link then opens a WebView loaded with the
 * licence text that GoogleApiAvailability supplies.
 */
package pl.net.vallato.burze.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import pl.net.vallato.burze.R;
import pl.net.vallato.burze.AppHost;

@RunWith(RobolectricTestRunner.class)
public class AboutDialogTest {

    @After
    public void tearDown() {
        // The proxy is set through JVM-wide system properties, so it must be cleared before other
        // tests run.
        AppHost.clearProxy();
    }

    @Test
    public void showsVersionAndTokenDialogPostsTestNotification() throws Exception {
        AppHost.proxyToClosedPort();
        // Static flag; cleared so no rating dialog becomes the latest dialog ahead of About.
        LauncherActivity.showRatingPrompt = false;
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(main).clickMenuItem(R.string.action_about);

        Dialog about = ShadowDialog.getLatestDialog();
        String info = ((TextView) about.findViewById(R.id.info_text)).getText().toString();
        assertTrue(info, info.trim().endsWith("Version: 1.0"));
        assertTrue(((TextView) about.findViewById(R.id.legal_text)).length() > 0);

        about.findViewById(R.id.aboutIcon).performClick();
        AlertDialog token = ShadowAlertDialog.getLatestAlertDialog();
        // Compared only by its ending, which the dialog appends after other text.
        assertTrue(shadowOf(token).getMessage().toString().endsWith("eMpTy\r\n8-21"));
        token.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(8);
        assertEquals("Test!", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("special"));

        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(main.getPackageManager()).installPackage(playServices);
        about.findViewById(R.id.open_source_info_text).performClick();
        // The licence dialog appears after background work, so this polls up to 100 times at 50
        // ms, about 5 seconds, for a dialog other than the token one.
        assertTrue(AppHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != token, 100));
        WebView licences = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(GoogleApiAvailability.getInstance().getOpenSourceSoftwareLicenseInfo(main),
                shadowOf(licences).getLastLoadDataWithBaseURL().data);
    }
}
