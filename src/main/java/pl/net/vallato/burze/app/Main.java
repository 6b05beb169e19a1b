/*
 * Runs the storm map screen. onCreate builds the app components from the multi-process
 * preferences, gives the legend the stroke accumulator and registers the activity as the loader's
 * listener. A load starts from the refresh button, from onRefreshRequested, or from onResume once
 * the query period has passed. The listener callbacks then drive the UI: showLoading disables
 * refresh, showError flags the indicator and dims the legend, and onLoaded stores the snapshot,
 * fills the accumulator and paints every stroke into a new bitmap. Extras on the launching intent
 * become messages or a warnings dialog, and the menu can switch to the legacy map.
 */
package pl.net.vallato.burze.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import pl.net.vallato.burze.R;
import pl.net.vallato.burze.app.view.LegendView;
import pl.net.vallato.burze.app.view.progress.LoadingIndicator;
import pl.net.vallato.burze.app.widget.ViewRow;
import pl.net.vallato.burze.color.ColorScale;
import pl.net.vallato.burze.dialog.AboutDialog;
import pl.net.vallato.burze.dialog.WarningsDialog;
import pl.net.vallato.burze.legacy.Legacy_MainActivity;
import pl.net.vallato.burze.loader.StormListener;
import pl.net.vallato.burze.snapshots.ForecastSnapshot;
import pl.net.vallato.burze.strokes.RasterParameters;
import pl.net.vallato.burze.strokes.StrokeBase;
import pl.net.vallato.burze.time.ThrottleTimer;
import pl.net.vallato.util.RateDialog;
import pl.net.vallato.util.Utils;

/**
 * The storm map: loads strokes through the app components and draws each one as a raster cell
 * coloured by its age, with the legend, the loading indicator and a refresh button.
 */
public class Main extends FragmentActivity implements StormListener {
    /**
     * Created in onCreate and used by every later callback, so nothing here may run before
     * onCreate.
     */
    private AppComponents components;
    private LegendView legend;
    private LoadingIndicator loadingIndicator;
    private ImageButton refreshButton;
    /**
     * The refresh button is its only member, so enableAll re-enables exactly what showLoading
     * disabled.
     */
    private final ViewRow<ImageButton> buttonRow = new ViewRow<>();
    /**
     * Holds the time of the last refresh that onResume started; button clicks and
     * onRefreshRequested do not update it.
     */
    private final ThrottleTimer refreshTimer = new ThrottleTimer();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Must come before the legend and register calls below, which both read the new
        // components.
        components = new AppComponents(com.gdubina.multiprocesspreferences.MultiprocessPreferenceManager.getDefaultSharedPreferences(this));
        legend = (LegendView) findViewById(R.id.legend);
        // The legend reads the accumulator when it is first measured.
        legend.setStrokesComponent(components.getStrokeAccumulator());
        loadingIndicator = new LoadingIndicator(this);
        // From here the loader's callbacks land on this activity.
        components.register(this);

        refreshButton = (ImageButton) findViewById(R.id.refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refresh();
            }
        });
        buttonRow.add(refreshButton);
        buttonRow.layoutViews();

        // Runs on every creation, so a notification's extras are shown even when the screen is
        // rebuilt.
        showLaunchExtras(getIntent());
    }

    /**
     * Shows what the notification that opened the app carried, and the rating prompt that the
     * launcher asked for.
     */
    private void showLaunchExtras(Intent intent) {
        // Each extra is optional; a missing string is null and that part is skipped.
        if (intent.getStringExtra("piorun") != null) {
            Utils.showMessage(this, intent.getStringExtra("piorun"));
        }
        if (intent.getStringExtra("special") != null) {
            Utils.showMessage(this, intent.getStringExtra("special"));
        }
        // The warnings dialog opens only when the weather text is present, and the int flags below
        // only tune that dialog.
        if (intent.getStringExtra("weather") != null) {
            WarningsDialog warnings = new WarningsDialog(this);
            warnings.setLegalText(intent.getStringExtra("weather"));
            // A flag is on when its extra is positive; a missing extra reads as 0 and leaves that
            // warning off.
            warnings.setTornadoWarning(intent.getIntExtra("traba", 0) > 0);
            // Thunder can only be switched on here, unlike the other warnings, which are set
            // either way.
            if (intent.getIntExtra("burza", 0) > 0) {
                warnings.enableThunderWarning();
            }
            warnings.setWindWarning(intent.getIntExtra("wiatr", 0) > 0);
            warnings.setRainWarning(intent.getIntExtra("opad", 0) > 0);
            warnings.setHeatWarning(intent.getIntExtra("upal", 0) > 0);
            warnings.setColdWarning(intent.getIntExtra("mroz", 0) > 0);
            warnings.show();
        }
        // Static flag set by LauncherActivity; this screen only reads it.
        if (LauncherActivity.showRatingPrompt) {
            showRateDialog();
        }
    }

    private void showRateDialog() {
        RateDialog rateDialog = new RateDialog(this);
        rateDialog.setRateUri(MapDefaults.PLAY_STORE_URI);
        rateDialog.showRateDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The stored period is a string, default "60", and is parsed on each resume, so a
        // non-numeric value throws NumberFormatException.
        final int queryPeriod = Integer.parseInt(com.gdubina.multiprocesspreferences.MultiprocessPreferenceManager.getDefaultSharedPreferences(this)
                .getString(PrefKey.QUERY_PERIOD.toString(), "60"));
        // Refreshes only when isExpired reports that the period has passed since the stored
        // timestamp; a quick pause and resume inside the period loads nothing.
        if (refreshTimer.isExpired(ThrottleTimer.nowSeconds(), queryPeriod)) {
            refresh();
            // The timestamp is taken after the refresh call, so the next period counts from this
            // resume.
            refreshTimer.setTimestamp(ThrottleTimer.nowSeconds());
        }
    }

    private void refresh() {
        components.getLoader().refresh();
    }

    @Override
    public void showLoading() {
        loadingIndicator.showProgress();
        // Blocks another request until showError or onLoaded re-enables the button through
        // buttonRow.
        refreshButton.setEnabled(false);
    }

    @Override
    public void showError() {
        loadingIndicator.hideProgress();
        loadingIndicator.showError(true);
        legend.dimSwatches();
        legend.invalidate();
        // Re-enables refresh so the user can retry after a failure.
        buttonRow.enableAll();
    }

    @Override
    public void onLoaded(ForecastSnapshot snapshot) {
        // The snapshot is stored first so that anything reading the components during the steps
        // below already sees the new data.
        components.setSnapshot(snapshot);
        // The accumulator must be filled before legend.invalidate below, because the legend draws
        // from it.
        components.getStrokeAccumulator().setStrokes(snapshot.getStrokes().getStrokes());
        components.getStrokeAccumulator().setCount(components.getLoader().getIntervalDuration());
        ((BurzeApp) getApplication()).markDataLoaded();
        loadingIndicator.hideProgress();
        loadingIndicator.showError(false);
        legend.invalidate();
        buttonRow.enableAll();
        drawMap(snapshot);
    }

    /**
     * Draws each stroke as a cell of the raster, placed within the raster bounds and coloured by
     * its age at the time of the load.
     */
    private void drawMap(ForecastSnapshot snapshot) {
        final RasterParameters raster = snapshot.getParameters().getParameters();
        // Width runs from the origin eastward to maxX; height runs from originY at the top down to
        // minY, so y grows downward on the bitmap.
        final float width = raster.getMaxX() - raster.getOriginX();
        final float height = raster.getOriginY() - raster.getMinY();
        final int pixelsX = 600;
        // The bitmap is always 600 pixels wide and keeps the raster's aspect ratio; with width 10
        // and height 6, pixelsY is round(600 * 6 / 10) = 360. Math.max stops a zero height, which
        // createBitmap rejects.
        final int pixelsY = Math.max(1, Math.round(pixelsX * height / width));
        final Bitmap map = Bitmap.createBitmap(pixelsX, pixelsY, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(map);
        final Paint paint = new Paint();
        final ColorScale colorScale = components.getStrokeAccumulator().getColorScale();
        final int interval = components.getLoader().getIntervalDuration();

        for (StrokeBase stroke : snapshot.getStrokes().getStrokes()) {
            // Stroke coordinates are cell centres, so half a step is taken off to reach the cell
            // edge. With originX 14, maxX 24, stepX 0.5 and x 15, left is (15 - 0.25 - 14) / 10 *
            // 600 = 45 and the cell is 0.5 / 10 * 600 = 30 pixels wide.
            final float left = (stroke.getX() - raster.getStepX() / 2 - raster.getOriginX()) / width * pixelsX;
            // Measured downward from originY. With originY 55, height 6, stepY 0.5, 360 rows and y
            // 54, top is (55 - 54 - 0.25) / 6 * 360 = 45 and the cell is 30 pixels tall.
            final float top = (raster.getOriginY() - stroke.getY() - raster.getStepY() / 2) / height * pixelsY;
            // Age is measured from the snapshot's load time rather than the current time, so
            // colours match the moment of the load.
            paint.setColor(colorScale.colorForAge(snapshot.getSettings().getTimestamp(), stroke.getTime(), interval));
            canvas.drawRect(left, top, left + raster.getStepX() / width * pixelsX,
                    top + raster.getStepY() / height * pixelsY, paint);
        }
        ((ImageView) findViewById(R.id.map)).setImageBitmap(map);
    }

    @Override
    public void onRefreshRequested() {
        refresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The string resource ids double as item ids, so onOptionsItemSelected matches on the same
        // constants.
        menu.add(Menu.NONE, R.string.action_about, Menu.NONE, R.string.action_about);
        menu.add(Menu.NONE, R.string.menu_item_rate, Menu.NONE, R.string.menu_item_rate);
        menu.add(Menu.NONE, R.string.menu_legacy_map, Menu.NONE, R.string.menu_legacy_map);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.string.action_about) {
            new AboutDialog(this).show();
        } else if (item.getItemId() == R.string.menu_item_rate) {
            showRateDialog();
        } else if (item.getItemId() == R.string.menu_legacy_map) {
            ((BurzeApp) getApplication()).setNewMapType(false);
            startActivity(new Intent(this, Legacy_MainActivity.class));
            // Finishing this screen keeps Back from returning to the new map after the switch.
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
