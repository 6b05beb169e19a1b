/*
 * Keeps each home-screen instance of this widget showing a map image downloaded from a fixed
 * address. onUpdate gives every instance a RemoteViews built from widget_layout and a
 * MapDownloadTask. It also binds the refresh button to an update broadcast back to this provider
 * and the map to LauncherActivity. The task shows a progress bar, loads and decodes the image off
 * the main thread, then brings back the refresh button, fits the image to the screen and pushes
 * the views. If no image is available it falls back to the bundled burze_eu drawable. onEnabled
 * and onDeleted only log and report analytics events labelled EU.
 */
package pl.net.vallato.burze.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import com.logging.util.Logger;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.InputStream;
import java.net.URL;

import pl.net.vallato.burze.R;
import pl.net.vallato.burze.app.BurzeApp;
import pl.net.vallato.burze.app.LauncherActivity;
import pl.net.vallato.util.Utils;

/**
 * Implementation of App Widget functionality.
 */
public class WidgetProvider_eu extends AppWidgetProvider {
    /**
     * Loads one map for one widget instance and pushes it into that widget. onPreExecute and
     * showBitmap share and push one RemoteViews object, so whatever the caller sets on it before
     * the task completes also reaches the widget.
     */
    private class MapDownloadTask extends AsyncTask<Void, Void, Bitmap> {

        private final RemoteViews views;
        private final int widgetId;
        private final AppWidgetManager appWidgetManager;
        private final Context context;
        private final String url;

        MapDownloadTask(Context context, String url, RemoteViews views, int
                widgetId, AppWidgetManager appWidgetManager) {
            this.views = views;
            this.widgetId = widgetId;
            this.appWidgetManager = appWidgetManager;
            this.context = context;
            this.url = url;
        }

        /**
         * Runs on the main thread within execute(), ahead of the download. It replaces the refresh
         * button with the progress bar and pushes that immediately, so loading is visible while
         * the image is fetched.
         */
        @Override
        protected void onPreExecute() {
            views.setViewVisibility(R.id.progressBar, View.VISIBLE);
            views.setViewVisibility(R.id.widget_refresh, View.GONE);

            if (appWidgetManager != null) {
                appWidgetManager.updateAppWidget(widgetId, views);
            }
        }

        /**
         * Worker-thread step. Errors such as a bad address, a network failure or an undecodable
         * stream are caught and returned as null, and showBitmap then shows the bundled map.
         */
        @Override
        protected Bitmap doInBackground(Void... voids) {
            Bitmap result;
            try {
                URL url = new URL(this.url);

                Bitmap orig;
                // try-with-resources closes the stream after decoding, including when decoding
                // throws.
                try (InputStream stream = url.openStream()) {
                    orig = BitmapFactory.decodeStream(stream);
                }

                // When decodeStream returns null, orig.getWidth() throws and the catch returns
                // null. Otherwise the image is drawn with an identity Matrix onto a new same-sized
                // bitmap, giving an ARGB_8888 copy whatever format was decoded.
                result = Bitmap.createBitmap(orig.getWidth(), orig.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(result);
                canvas.drawBitmap(orig, new Matrix(), null);
                Logger.debug("download succeeded");
            } catch (Exception e) {
                Logger.error("Download failed: " + e.getMessage());
                result = null;
            }
            return result;
        }

        // Shows the downloaded map, or the bundled one if there is none.
        @Override
        protected void onPostExecute(Bitmap result) {
            showBitmap(result);
        }

        /**
         * A cancelled task falls back to the bundled map, like a failed download.
         */
        protected void showBitmap(Bitmap result) {
            if (isCancelled()) {
                result = null;
            }

            // Restored whatever the outcome, so the user can retry after a failure.
            views.setViewVisibility(R.id.progressBar, View.GONE);
            views.setViewVisibility(R.id.widget_refresh, View.VISIBLE);

            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // Remains 0 without display metrics, which prevents scaling below.
            int minScreen = 0;
            if (dm != null) {
                int width = dm.widthPixels;
                int height = dm.heightPixels;
                Logger.debug("width:" + width + " height:" + height);
                // The smaller screen dimension is the target size of the map
                minScreen = Math.min(width, height);
            }

            if (result != null) {
                int minBitmap = Math.min(result.getHeight(), result.getWidth());
                Logger.debug("minBitmap:" + minBitmap);

                Bitmap resize = null;
                // Only scales when the image's shorter side is at least the screen's, so the map
                // is never enlarged. Example: with a 1080x1920 screen minScreen is 1080; a
                // 1500x1200 map (minBitmap 1200) goes to scaleBitmap with 1080, while a 1200x900
                // map (minBitmap 900) stays as downloaded.
                if (minScreen > 0 && minScreen <= minBitmap) {
                    resize = Utils.scaleBitmap(result, minScreen, true);
                }

                // Also needs scaleBitmap to have produced a bitmap; otherwise the original image
                // is used.
                if (minScreen > 0 && minScreen <= minBitmap && resize != null) {
                    Logger.debug("resized width:" + resize.getWidth() + " height:" +
                            resize
                            .getHeight());
                    views.setImageViewBitmap(R.id.widget_map, resize);

                } else {
                    views.setImageViewBitmap(R.id.widget_map, result);
                }
            } else {
                views.setImageViewResource(R.id.widget_map, R.drawable.burze_eu);
            }

            // Pushes all edits to views since onPreExecute, including the click handlers onUpdate
            // added after the task began.
            appWidgetManager.updateAppWidget(widgetId, views);
        }

    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Logger.debug("onDeleted");
        // The cast depends on the application object being BurzeApp. Lacking a tracker, only the
        // Answers event is sent.
        Tracker tracker = ((BurzeApp) context.getApplicationContext()).getAnalyticsTracker();
        if (tracker != null) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Widget")
                    .setAction("deleted")
                    .setLabel("EU").setValue(1).build());
        }
        Answers.getInstance()
                .logCustom(new CustomEvent("Widget").putCustomAttribute
                        ("deleted", "EU"));
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Logger.debug("onEnabled");
        Tracker tracker = ((BurzeApp) context.getApplicationContext()).getAnalyticsTracker();
        if (tracker != null) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Widget")
                    .setAction("enabled")
                    .setLabel("EU").setValue(1).build());
        }
        Answers.getInstance()
                .logCustom(new CustomEvent("Widget").putCustomAttribute
                        ("enabled", "EU"));
    }

    /**
     * Refreshes every instance of this provider, obtained by class, not only the ids supplied;
     * appWidgetIds only becomes the extra of the refresh broadcast.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        // Get all ids
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName
                (context, WidgetProvider_eu.class));
        for (int widgetId : allWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.widget_layout);
            Logger.info("Update");
            MapDownloadTask task = new MapDownloadTask(context, "http://burze.dzis.net/burze_europa.gif",
                    views, widgetId, appWidgetManager);
            // execute() calls onPreExecute at once on this thread. The click handlers set below go
            // onto the same views afterwards and reach the widget with showBitmap's push.
            task.execute();

            Intent intent = new Intent(context,
                    WidgetProvider_eu.class);
            // Tapping refresh delivers this action to this provider again, which re-enters
            // onUpdate and restarts downloads for all instances.
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                    appWidgetIds);
            // FLAG_UPDATE_CURRENT reuses one PendingIntent for request code 0 and overwrites its
            // extras with the current ids.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                    0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.widget_refresh, pendingIntent);

            // Request code 1 separates this activity intent from the refresh broadcast. Tapping
            // the map launches LauncherActivity.
            PendingIntent pendingIntent2 = PendingIntent.getActivity(context, 1,
                    new Intent(context, LauncherActivity.class), 0);
            views.setOnClickPendingIntent(R.id.widget_map, pendingIntent2);
        }
    }

}
