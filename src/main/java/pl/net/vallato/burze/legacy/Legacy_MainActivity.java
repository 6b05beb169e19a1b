/*
 * Shows the old storm map as one downloaded image. onResume reads the stored region and starts a
 * MapTask, which fetches that region's image on a background thread and, on the main thread, shows
 * it or falls back to the bundled drawable with the same index. The menu opens the legacy settings
 * or the legend dialog, or switches back to the new map.
 */
package pl.net.vallato.burze.legacy;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.logging.util.Logger;

import java.io.InputStream;
import java.net.URL;

import pl.net.vallato.burze.R;
import pl.net.vallato.burze.app.BurzeApp;
import pl.net.vallato.burze.app.Main;

/**
 * The old map type: shows the storm map image of the region chosen in Legacy_SettingsActivity,
 * or the bundled image of that region when the download fails.
 */
public class Legacy_MainActivity extends AppCompatActivity {

    /**
     * Indexed by the stored region: 0 to 6 are Poland, then Europe, the Czech Republic, Germany
     * and Slovakia, from the same addresses as the matching widgets.
     */
    private static final String[] MAP_URLS = {
            "http://burze.dzis.net/burze.gif", "http://burze.dzis.net/burze.gif",
            "http://burze.dzis.net/burze.gif", "http://burze.dzis.net/burze.gif",
            "http://burze.dzis.net/burze.gif", "http://burze.dzis.net/burze.gif",
            "http://burze.dzis.net/burze.gif", "http://burze.dzis.net/burze_europa.gif",
            "http://burze.dzis.net/stormy_mapa_ceska_republika.gif",
            "http://burze.dzis.net/sturm_deutschland.gif",
            "http://burze.dzis.net/burka_mapa_slovensko.gif"
    };
    /**
     * Parallel to MAP_URLS with the same 11 entries, so a failed download still shows a map of the
     * same region.
     */
    private static final int[] MAP_DRAWABLES = {
            R.drawable.burze_pl, R.drawable.burze_pl, R.drawable.burze_pl, R.drawable.burze_pl,
            R.drawable.burze_pl, R.drawable.burze_pl, R.drawable.burze_pl, R.drawable.burze_eu,
            R.drawable.burze_cz, R.drawable.burze_de, R.drawable.burze_sk
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.legacy_main);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on every resume, so returning from the settings screen reloads the map for any
        // newly chosen region.
        final int region = com.gdubina.multiprocesspreferences.MultiprocessPreferenceManager.getDefaultSharedPreferences(this).getInt("region", 0);
        // A new task per resume, since an AsyncTask can be executed only once.
        new MapTask(region).execute();
    }

    /**
     * Downloads the region's map off the main thread and shows it when done.
     */
    private class MapTask extends AsyncTask<Void, Void, Bitmap> {
        /**
         * Captured when the task is built, so a region change during the download does not affect
         * which fallback is shown.
         */
        private final int region;

        MapTask(int region) {
            this.region = region;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Try-with-resources closes the stream whether decoding succeeds or throws.
            try (InputStream stream = new URL(MAP_URLS[region]).openStream()) {
                // decodeStream gives null for data it cannot decode, which onPostExecute treats
                // the same as a failed download.
                return BitmapFactory.decodeStream(stream);
            } catch (Exception e) {
                Logger.error("Download failed: " + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap map) {
            // onPostExecute runs on the main thread, so touching the view here is allowed.
            final ImageView mapView = (ImageView) findViewById(R.id.legacy_map);
            if (map != null) {
                mapView.setImageBitmap(map);
            } else {
                mapView.setImageResource(MAP_DRAWABLES[region]);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.string.menu_settings, Menu.NONE, R.string.menu_settings);
        menu.add(Menu.NONE, R.string.menu_legend, Menu.NONE, R.string.menu_legend);
        menu.add(Menu.NONE, R.string.menu_new_map, Menu.NONE, R.string.menu_new_map);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.string.menu_settings) {
            startActivity(new Intent(this, Legacy_SettingsActivity.class));
            // Replaces the default animation for opening the settings screen.
            overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
        } else if (item.getItemId() == R.string.menu_legend) {
            new LegendDialog(this).show();
        } else if (item.getItemId() == R.string.menu_new_map) {
            ((BurzeApp) getApplication()).setNewMapType(true);
            startActivity(new Intent(this, Main.class));
            // Finishing keeps Back from returning to the old map.
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
