package pl.net.vallato.burze.legacy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pl.net.vallato.burze.AppHost;
import pl.net.vallato.burze.R;
import pl.net.vallato.burze.app.Main;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LegacyTest {
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private StandInServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
        AppHost.clearProxy();
    }

    /**
     * Waits for the legacy map to get a drawable and returns it. The wait's result is not checked,
     * so a missing drawable fails in the caller.
     */
    private static Drawable mapOf(Legacy_MainActivity activity) throws InterruptedException {
        ImageView map = activity.findViewById(R.id.legacy_map);
        AppHost.idleUntil(() -> map.getDrawable() != null, 200);
        return map.getDrawable();
    }

    @Test
    public void regionMapIsDownloadedOrBundledAndLegendShows() throws Exception {
        // Region 9 is the value the DE button stores, as the settings test checks.
        prefs.edit().putInt("region", 9).apply();
        server = new StandInServer(0, Files.createTempFile("strikes", ".csv"));
        server.start();
        AppHost.proxyTo(server.getPort());
        Legacy_MainActivity activity = Robolectric.buildActivity(Legacy_MainActivity.class).setup().get();
        // With the server reachable, the map is not built from a resource, so getCreatedFromResId
        // gives -1.
        assertEquals(-1, shadowOf(mapOf(activity)).getCreatedFromResId());

        shadowOf(activity).clickMenuItem(R.string.menu_legend);
        // The legend menu item shows a LegendDialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LegendDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // With no server reachable, a new activity falls back to the bundled burze_de drawable for
        // region 9.
        AppHost.proxyToClosedPort();
        activity = Robolectric.buildActivity(Legacy_MainActivity.class).setup().get();
        assertEquals(R.drawable.burze_de, shadowOf(mapOf(activity)).getCreatedFromResId());
    }

    @Test
    public void settingsStoreChosenRegionOnlyOnOk() {
        Legacy_SettingsActivity settings = Robolectric.buildActivity(Legacy_SettingsActivity.class).setup().get();
        // Choosing DE and then Cancel finishes the screen without writing region.
        settings.findViewById(R.id.DE).performClick();
        settings.findViewById(R.id.cancel).performClick();
        assertTrue(settings.isFinishing());
        assertFalse(prefs.contains("region"));

        settings = Robolectric.buildActivity(Legacy_SettingsActivity.class).setup().get();
        settings.findViewById(R.id.DE).performClick();
        // OK writes the chosen region, 9 for DE.
        settings.findViewById(R.id.ok).performClick();
        assertTrue(settings.isFinishing());
        assertEquals(9, prefs.getInt("region", 0));
    }

    @Test
    public void menuOpensSettingsAndSwitchesToNewMap() throws Exception {
        // No server is reachable here, since only the menu actions are checked.
        AppHost.proxyToClosedPort();
        // Starts from the old map type so the switch shows up as true afterwards.
        prefs.edit().putBoolean("new_map_type", false).apply();
        Legacy_MainActivity activity = Robolectric.buildActivity(Legacy_MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.string.menu_settings);
        assertEquals(Legacy_SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The new map item stores new_map_type as true, starts Main and finishes this activity.
        shadowOf(activity).clickMenuItem(R.string.menu_new_map);
        assertTrue(prefs.getBoolean("new_map_type", false));
        assertEquals(Main.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
