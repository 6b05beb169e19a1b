package pl.net.vallato.burze;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import pl.net.vallato.burze.app.BurzeApp;
import pl.net.vallato.burze.app.LauncherActivity;
import pl.net.vallato.burze.app.Main;
import pl.net.vallato.burze.holders.StrokeAccumulator;

/**
 * Starts the app as Android would, with Robolectric as the host: Play services are marked as
 * installed, the launcher runs, and the screen it starts loads from the stand-in server (port in
 * -Dstandin.port, reached through the JVM's proxy setting). -Dlegacy=true picks the old map type.
 * Saves a PNG of the screen under target/screens/ and prints what it loaded. Not a test: run it
 * with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // 8080 is used when -Dstandin.port is not set.
        AppHost.proxyTo(Integer.getInteger("standin.port", 8080));
        BurzeApp app = (BurzeApp) RuntimeEnvironment.getApplication();
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Without this package the launcher shows its error dialog and starts no screen, and next
        // would be null.
        shadowOf(app.getPackageManager()).installPackage(playServices);
        // -Dlegacy=true stores the old map type, which the launcher then follows.
        app.setNewMapType(!Boolean.getBoolean("legacy"));

        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Lets the launcher post the start of its next screen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        System.out.println("launcher started " + next.getComponent().getClassName());

        Class<? extends Activity> screenClass =
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        // The launcher's intent is passed on, so its extras reach the screen.
        Activity screen = Robolectric.buildActivity(screenClass, next).setup().get();
        // About 10 s of wall time for the background load; each idle delivers what has been posted
        // to the main thread.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        if (screen instanceof Main) {
            // Read by reflection, since the field is private.
            Field components = Main.class.getDeclaredField("components");
            components.setAccessible(true);
            Object appComponents = components.get(screen);
            java.lang.reflect.Method getStrokeAccumulator = appComponents.getClass().getDeclaredMethod("getStrokeAccumulator");
            getStrokeAccumulator.setAccessible(true);
            StrokeAccumulator strokes = (StrokeAccumulator) getStrokeAccumulator.invoke(appComponents);
            System.out.println("map loaded: " + app.isDataLoaded() + ", strikes: " + strokes.getTotalStrokeCount());
        }

        View view = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + screenClass.getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to " + file);
    }
}
