package pl.net.vallato.burze.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import pl.net.vallato.burze.AppHost;
import pl.net.vallato.burze.R;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(0, Paths.get("target/no-strikes.csv"));
        server.start();
        AppHost.proxyTo(server.getPort());
    }

    @After
    public void tearDown() {
        server.stop();
        AppHost.clearProxy();
    }

    /** Places a widget (the host runs onUpdate) and waits for its map. */
    private ImageView place(Class<? extends AppWidgetProvider> provider) throws InterruptedException {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        View view = widgets.getViewFor(widgets.createWidget(provider, R.layout.widget_layout));
        assertEquals(View.VISIBLE, view.findViewById(R.id.progressBar).getVisibility());
        AppHost.idleUntil(() -> view.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE, 200);
        assertEquals(View.VISIBLE, view.findViewById(R.id.widget_refresh).getVisibility());
        return view.findViewById(R.id.widget_map);
    }

    @Test
    public void downloadedMapIsShown() throws Exception {
        Bitmap map = ((BitmapDrawable) place(WidgetProvider.class).getDrawable()).getBitmap();
        assertEquals(300, map.getWidth()); // the stand-in's 300 px GIF, not the bundled 200 px map
        assertEquals(300, map.getHeight());
    }

    @Test
    public void regionMapWhenDownloadFails() throws Exception {
        server.stop();
        assertEquals(R.drawable.burze_de, shadowOf(place(WidgetProvider_de.class).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.burze_it, shadowOf(place(WidgetProvider_it.class).getDrawable()).getCreatedFromResId());
    }
}
