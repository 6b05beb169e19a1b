package pl.net.vallato.burze.loader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.net.vallato.burze.AppHost;
import pl.net.vallato.burze.loader.snapshots.source.StormDataSource;
import pl.net.vallato.burze.snapshots.ForecastSnapshot;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StormLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Listener callbacks as short tags, in arrival order.
     */
    private final List<String> calls = new ArrayList<>();
    private final StormListener listener = new StormListener() {
        public void onLoaded(ForecastSnapshot data) { calls.add("loaded"); }
        public void showLoading() { calls.add("loading"); }
        public void showError() { calls.add("error"); }
        public void onRefreshRequested() { calls.add("refresh"); }
    };
    private StandInServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
        AppHost.clearProxy();
    }

    /**
     * Waits until the listener has seen expectedCalls calls. The wait's result is ignored, so a
     * shorter list is caught by the assertion that follows.
     */
    private void refreshAndWait(StormLoader loader, int expectedCalls) throws Exception {
        loader.refresh();
        AppHost.idleUntil(() -> calls.size() >= expectedCalls, 100);
    }

    @Test
    public void overlappingLoadDeliversNothing() throws Exception {
        AppHost.proxyToClosedPort();
        // The loader reads the multiprocess preference store, which the interval test edits as
        // well.
        StormLoader loader = new StormLoader(com.gdubina.multiprocesspreferences.MultiprocessPreferenceManager.getDefaultSharedPreferences(context));
        loader.setListener(listener);
        // Holding the loader's private lock from the test makes refresh meet a load already in
        // progress.
        Field f = StormLoader.class.getDeclaredField("lock");
        f.setAccessible(true);
        Lock running = (Lock) f.get(loader);
        running.lock();
        refreshAndWait(loader, 2);
        // Only showLoading arrives. The refresh that finds the lock held delivers neither data nor
        // an error, so the wait for a second call runs out.
        assertEquals(List.of("loading"), calls);

        running.unlock();
        refreshAndWait(loader, 3);
        // After unlocking, the next refresh reaches the closed port and reports an error.
        assertEquals(List.of("loading", "loading", "error"), calls);
    }

    @Test
    public void rasterAndIntervalChangesRequestRefresh() {
        StormLoader loader = new StormLoader(com.gdubina.multiprocesspreferences.MultiprocessPreferenceManager.getDefaultSharedPreferences(context));
        loader.setListener(listener);
        // 90 is the interval when no interval_duration is stored.
        assertEquals(90, loader.getIntervalDuration());
        // The preference is stored as a string. The loader parses it to 30 and calls
        // onRefreshRequested once.
        com.gdubina.multiprocesspreferences.MultiprocessPreferenceManager.getDefaultSharedPreferences(context).edit().putString("interval_duration", "30").apply();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30, loader.getIntervalDuration());
        assertEquals(List.of("refresh"), calls);

        // The two further edits, applied before a single idle, add exactly one more refresh.
        com.gdubina.multiprocesspreferences.MultiprocessPreferenceManager.getDefaultSharedPreferences(context).edit().putString("raster_size", "5000").apply();
        com.gdubina.multiprocesspreferences.MultiprocessPreferenceManager.getDefaultSharedPreferences(context).edit().putString("query_period", "120").apply();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("refresh", "refresh"), calls);
    }

    @Test
    public void dataSourceFallsBackToNextMirrorAndFailsWhenNoneAnswers() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        java.nio.file.Path strikes = Files.createTempFile("strikes", ".csv");
        Files.writeString(strikes, "52.23,21.01," + (now - 60) + "\n");
        server = new StandInServer(0, strikes);
        server.start();
        AppHost.proxyTo(server.getPort());
        // http.nonProxyHosts makes the default ProxySelector connect to that host directly,
        // bypassing the proxy to the server. One stroke still arrives, so loading went through a
        // host that is proxied.
        System.setProperty("http.nonProxyHosts", "zeus.mirror.example");
        StormDataSource source = new StormDataSource();
        source.open();
        // 90 and 10000 match the loader's default interval and raster size.
        assertEquals(1, source.loadStrokes(90, 10000).size());
        assertNotNull(source.getParameters());

        // With every proxied request refused, loadStrokes throws a RuntimeException that wraps the
        // underlying failure as its cause.
        AppHost.proxyToClosedPort();
        try {
            source.loadStrokes(90, 10000);
            fail();
        } catch (RuntimeException expected) {
            assertNotNull(expected.getCause());
        }
    }
}
