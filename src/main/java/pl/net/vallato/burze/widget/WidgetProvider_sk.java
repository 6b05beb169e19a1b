/*
 * Shows a downloaded lightning map for the SK region in every home-screen widget instance of this
 * provider, with usage events sent when the widget is enabled or deleted. onUpdate builds one
 * RemoteViews per placed instance and starts a BitmapLoadTask for it. The task shows a progress
 * bar, downloads and decodes the image on a worker thread, then places a downscaled copy, the
 * original, or a bundled drawable into the map view. The refresh button broadcasts an update back
 * to this provider, which reruns the whole cycle. Tapping the map opens LauncherActivity.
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

import pl.net.vallato.util.Utils;
import pl.net.vallato.burze.R;
import pl.net.vallato.burze.app.BurzeApp;
import pl.net.vallato.burze.app.LauncherActivity;

public class WidgetProvider_sk extends AppWidgetProvider {

    /**
     * One task serves one widget id; it mutates the RemoteViews it was given from both UI-thread
     * callbacks, so every push carries that object's full current state.
     */
    private class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {

        /**
         * Shared with onUpdate, which attaches the click handlers to this same object after the
         * task has started.
         */
        private final RemoteViews remoteViews;
        private final int appWidgetId;
        private final AppWidgetManager appWidgetManager;
        private final Context context;
        private final String imageUrl;

        BitmapLoadTask(Context context, String imageUrl, RemoteViews remoteViews, int appWidgetId, AppWidgetManager appWidgetManager) {
            super();
            this.remoteViews = remoteViews;
            this.appWidgetId = appWidgetId;
            this.appWidgetManager = appWidgetManager;
            this.context = context;
            this.imageUrl = imageUrl;
        }

        @Override
        protected void onPreExecute() {
            // AsyncTask runs this synchronously inside execute(), before the download starts, so
            // the loading state appears at once; updateWidget reverses both visibility changes.
            remoteViews.setViewVisibility(R.id.progressBar, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.widget_refresh, View.GONE);
            if (appWidgetManager != null) {
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            }
        }

        /**
         * Returns null on any failure; updateWidget treats null as a request for the fallback
         * drawable.
         */
        protected Bitmap downloadBitmap(Void... args) {
            Bitmap bitmap = null;
            try {
                Bitmap tmp;
                // try-with-resources closes the stream even when decoding throws.
                try (InputStream stream = new URL(imageUrl).openStream()) {
                    tmp = BitmapFactory.decodeStream(stream);
                }
                // If the data cannot be decoded, decodeStream yields null and getWidth throws,
                // which the catch below turns into a null result. Otherwise the image is redrawn
                // unchanged (identity Matrix) onto a new bitmap of the same size, so the result is
                // always ARGB_8888 whatever format was decoded.
                bitmap = Bitmap.createBitmap(tmp.getWidth(), tmp.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawBitmap(tmp, new Matrix(), null);
                Logger.debug("download succeeded");
            } catch (Exception e) {
                // Any exception, from a bad URL, a network error or a failed decode, ends here and
                // the method returns null.
                Logger.error("Download failed: " + e.getMessage());
                bitmap = null;
            }
            return bitmap;
        }

        protected void updateWidget(Bitmap bitmap) {
            // A cancelled task is handled like a failed download.
            if (isCancelled()) {
                bitmap = null;
            }
            remoteViews.setViewVisibility(R.id.progressBar, View.GONE);
            remoteViews.setViewVisibility(R.id.widget_refresh, View.VISIBLE);
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // desired stays 0 when no metrics are available, and 0 turns off the scaling branch
            // below.
            int desired = 0;
            if (metrics != null) {
                int screenWidth = metrics.widthPixels;
                int screenHeight = metrics.heightPixels;
                Logger.debug("width:" + screenWidth + " height:" + screenHeight);
                desired = Math.min(screenWidth, screenHeight);
            }
            if (bitmap != null) {
                int minBitmap = Math.min(bitmap.getHeight(), bitmap.getWidth());
                Logger.debug("minBitmap:" + minBitmap);
                Bitmap resized = null;
                // Scaling happens only when the screen's shorter side fits within the bitmap's
                // shorter side. Example: a 1080x2340 screen gives desired 1080; a 1000x1000 image
                // has minBitmap 1000, so the original is used, while a 1500x1100 image is passed
                // to Utils.scaleBitmap with 1080.
                if (desired > 0 && desired <= minBitmap) {
                    resized = Utils.scaleBitmap(bitmap, desired, true);
                }
                // Falls back to the unscaled bitmap when scaling was skipped or Utils.scaleBitmap
                // returned null.
                if (desired > 0 && desired <= minBitmap && resized != null) {
                    Logger.debug("resized width:" + resized.getWidth() + " height:" + resized.getHeight());
                    remoteViews.setImageViewBitmap(R.id.widget_map, resized);
                } else {
                    remoteViews.setImageViewBitmap(R.id.widget_map, bitmap);
                }
            } else {
                // The bundled SK drawable stands in for a failed or cancelled download.
                remoteViews.setImageViewResource(R.id.widget_map, R.drawable.burze_sk);
            }
            // This push is the first to carry the click handlers, because onPreExecute pushed the
            // views before onUpdate attached them.
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }

        @Override
        protected Bitmap doInBackground(Void[] params) {
            return downloadBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            updateWidget(bitmap);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Logger.debug("onDeleted");
        // The cast requires the application class to be BurzeApp. When no tracker is available,
        // the analytics hit is skipped, but the Answers event is still logged.
        Tracker tracker = ((BurzeApp) context.getApplicationContext()).getAnalyticsTracker();
        if (tracker != null) {
            tracker.send(new HitBuilders.EventBuilder().setCategory("Widget").setAction("deleted").setLabel("SK").setValue(1).build());
        }
        Answers.getInstance().logCustom(new CustomEvent("Widget").putCustomAttribute("deleted", "SK"));
    }

    @Override
    public void onEnabled(Context context) {
        // The framework calls this when the first instance of this provider is placed. It records
        // the same two events as onDeleted, with the action "enabled".
        super.onEnabled(context);
        Logger.debug("onEnabled");
        Tracker tracker = ((BurzeApp) context.getApplicationContext()).getAnalyticsTracker();
        if (tracker != null) {
            tracker.send(new HitBuilders.EventBuilder().setCategory("Widget").setAction("enabled").setLabel("SK").setValue(1).build());
        }
        Answers.getInstance().logCustom(new CustomEvent("Widget").putCustomAttribute("enabled", "SK"));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Iterates over every placed instance of this provider, not only the ids passed in, so a
        // refresh tap reloads all of them.
        for (int appWidgetId : appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider_sk.class))) {
            RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            Logger.info("Update");
            // execute() is called before the click handlers below are set; see updateWidget for
            // when they reach the screen.
            new BitmapLoadTask(context, "http://burze.dzis.net/burka_mapa_slovensko.gif", widgetView, appWidgetId, appWidgetManager).execute();
            // refresh action
            Intent refresh = new Intent(context, WidgetProvider_sk.class);
            refresh.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            // Carries the ids this onUpdate received; the loop above ignores them and looks up all
            // ids again.
            refresh.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            // With FLAG_UPDATE_CURRENT and the fixed request code 0, repeated updates reuse one
            // PendingIntent and replace its extras.
            widgetView.setOnClickPendingIntent(R.id.widget_refresh, PendingIntent.getBroadcast(context, 0, refresh, PendingIntent.FLAG_UPDATE_CURRENT));
            // map click action
            widgetView.setOnClickPendingIntent(R.id.widget_map, PendingIntent.getActivity(context, 1, new Intent(context, LauncherActivity.class), 0));
        }
    }
}
