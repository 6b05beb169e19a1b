package pl.net.vallato.burze.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import pl.net.vallato.burze.AppHost;
import pl.net.vallato.burze.R;
import pl.net.vallato.burze.legacy.Legacy_MainActivity;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Set only by tests that start a server. tearDown checks for null because the other tests
     * never create one.
     */
    private StandInServer server;

    @Before
    public void closedProxy() throws Exception {
        // Keeps the rating dialog out of the tests that don't expect it. The rating test sets it
        // back to true before building Main.
        LauncherActivity.showRatingPrompt = false;
        // Every test begins with no reachable server, which unreachableServerShowsError relies on
        // without further setup.
        AppHost.proxyToClosedPort();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
        // Clears the proxy after each test, so the next test starts from the @Before setting.
        AppHost.clearProxy();
    }

    @Test
    public void loadsStrikesInWindowAndDrawsMap() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        Path strikes = Files.createTempFile("strikes", ".csv");
        // Rows are lat,lon,epoch seconds, with ages of 1, 10, 30 and 120 minutes. The first two
        // rows share coordinates.
        Files.writeString(strikes, "52.23,21.01," + (now - 60) + "\n52.23,21.01," + (now - 600)
                + "\n51.10,17.03," + (now - 1800) + "\n50.00,19.00," + (now - 7200) + "\n");
        server = new StandInServer(0, strikes);
        server.start();
        AppHost.proxyTo(server.getPort());

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        BurzeApp app = (BurzeApp) RuntimeEnvironment.getApplication();
        assertTrue(AppHost.idleUntil(app::isDataLoaded, 200));

        // Reads Main's private components field by reflection, since the test has no other way to
        // reach the accumulator and snapshot.
        Field f = Main.class.getDeclaredField("components");
        f.setAccessible(true);
        // Three strokes are expected from four rows.
        assertEquals(3, ((AppComponents) f.get(main)).getStrokeAccumulator().getTotalStrokeCount());
        // 10000 is the raster size when no raster_size preference has been stored.
        assertEquals(10000, ((AppComponents) f.get(main)).getSnapshot().getSettings().getRasterSize());
        // After a load the map view holds a bitmap, refresh is enabled again and the error
        // indicator is not visible.
        BitmapDrawable map = (BitmapDrawable) ((ImageView) main.findViewById(R.id.map)).getDrawable();
        assertNotNull(map.getBitmap());
        assertTrue(main.findViewById(R.id.refresh).isEnabled());
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.error_indicator).getVisibility());
    }

    @Test
    public void unreachableServerShowsError() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        View error = main.findViewById(R.id.error_indicator);
        // Uses the closed-port proxy from @Before. A failed load shows the error indicator and its
        // row, and refresh stays enabled so the user can retry.
        assertTrue(AppHost.idleUntil(() -> error.getVisibility() == View.VISIBLE, 200));
        assertEquals(View.VISIBLE, main.findViewById(R.id.upperRow).getVisibility());
        assertTrue(main.findViewById(R.id.refresh).isEnabled());
    }

    @Test
    public void notificationExtrasShowWarningsAndSpecialMessage() {
        // The counts are traba 1, burza 2, wiatr 0, opad 0, upal 3 and mroz 0.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Main.class)
                .putExtra("weather", "Storm warning").putExtra("special", "Special text")
                .putExtra("traba", 1).putExtra("burza", 2).putExtra("wiatr", 0)
                .putExtra("opad", 0).putExtra("upal", 3).putExtra("mroz", 0);
        Robolectric.buildActivity(Main.class, intent).setup();

        // The special text arrives in an AlertDialog. The warnings dialog is the latest dialog of
        // all, so it is shown after the alert.
        assertEquals("Special text", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Dialog warnings = ShadowDialog.getLatestDialog();
        assertEquals("Storm warning", ((TextView) warnings.findViewById(R.id.legal_text)).getText().toString());
        int[] ids = {R.id.twister, R.id.thunder, R.id.wind, R.id.rain, R.id.heat, R.id.cold};
        // Icons follow the extras by position. Each icon is visible exactly when its count is
        // nonzero, so 1, 2, 0, 0, 3, 0 gives true, true, false, false, true, false.
        boolean[] shown = {true, true, false, false, true, false};
        for (int i = 0; i < ids.length; i++)
            assertEquals("icon " + i, shown[i], warnings.findViewById(ids[i]).getVisibility() == View.VISIBLE);
    }

    @Test
    public void ratingPromptOpensStoreAndMenuSwitchesToLegacyMap() {
        // Overrides the false set in @Before, and is set before buildActivity so it is in effect
        // while Main sets up.
        LauncherActivity.showRatingPrompt = true;
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.rate_text), shadowOf(rate).getMessage().toString());
        // The positive button starts an activity whose data is PLAY_STORE_URI. The looper is idled
        // so the click's work has run before the check.
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MapDefaults.PLAY_STORE_URI, shadowOf(main).getNextStartedActivity().getData());

        // The legacy map item turns off the new map type on BurzeApp, starts Legacy_MainActivity
        // and finishes Main.
        shadowOf(main).clickMenuItem(R.string.menu_legacy_map);
        assertFalse(((BurzeApp) main.getApplication()).isNewMapType());
        assertEquals(Legacy_MainActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
