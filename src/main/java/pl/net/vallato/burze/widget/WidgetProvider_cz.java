/*
 * Home-screen widget that shows a storm map image downloaded from a fixed address. onUpdate
 * creates a fresh RemoteViews for every widget of this provider, starts a MapDownloadTask for it
 * and wires the refresh button and the map tap. The task shows a progress bar, fetches and copies
 * the image on a background thread, then shows the image, a scaled copy or the bundled burze_cz
 * drawable. onEnabled and onDeleted only log and send analytics events labelled "CZ".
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

public class WidgetProvider_cz extends AppWidgetProvider {

    // called when widget instances of this provider are deleted
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Logger.debug("onDeleted");
        // The analytics tracker can be null, hence the guard, while the Answers event below is
        // logged unconditionally.
        Tracker tracker = ((BurzeApp)context.getApplicationContext()).getAnalyticsTracker();
        if(tracker!=null) {
            tracker.send(new HitBuilders.EventBuilder().setCategory("Widget").setAction("deleted").setLabel("CZ").setValue(1).build());
        }
        Answers.getInstance().logCustom(new CustomEvent("Widget")
                .putCustomAttribute("deleted", "CZ"));
    }

    // called every updatePeriodMillis OR on APPWIDGET_UPDATE
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,int[] appWidgetIds) {

        // Walks every widget id the manager holds for this provider, not the appWidgetIds
        // argument, so each update redraws all instances; the argument only ends up in the refresh
        // intent's extras.
        for (int appWidgetId : appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider_cz.class))) {

            // Get the layout for the App Widget and attach an on-click listener to the button
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            // execute() below runs onPreExecute immediately on this thread, before the click
            // intents are set. Those intents ride in the same RemoteViews and reach the widget
            // with the update from onPostExecute, which runs only after onUpdate returns.
            Logger.info("Update");
            // download a picture
            new MapDownloadTask(context, "http://burze.dzis.net/stormy_mapa_ceska_republika.gif", views, appWidgetId, appWidgetManager).execute();

            // the button
            Intent intenta = new Intent(context, WidgetProvider_cz.class);
            intenta.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intenta.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            // Request code 0 with FLAG_UPDATE_CURRENT yields one PendingIntent shared by all
            // widgets of this provider, its extras replaced on each call, so a tap re-sends the
            // update broadcast with the latest ids.
            PendingIntent pendingIntenta = PendingIntent.getBroadcast(context, 0, intenta, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.widget_refresh, pendingIntenta);

            // the map
            Intent intentb = new Intent(context, LauncherActivity.class);
            // Tapping the map opens LauncherActivity.
            PendingIntent pendingIntentb = PendingIntent.getActivity(context, 1, intentb, 0);
            views.setOnClickPendingIntent(R.id.widget_map, pendingIntentb);

        }
    }

    // called the first time the user adds a widget instance
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Logger.debug("onEnabled");
        Tracker tracker = ((BurzeApp)context.getApplicationContext()).getAnalyticsTracker();
        if(tracker!=null) {
            tracker.send(new HitBuilders.EventBuilder().setCategory("Widget").setAction("enabled").setLabel("CZ").setValue(1).build());
        }
        Answers.getInstance().logCustom(new CustomEvent("Widget")
                .putCustomAttribute("enabled", "CZ"));
    }

    /**
     * One download-and-display run for a single widget id. It keeps the RemoteViews built in
     * onUpdate and changes it in both onPreExecute and updateWidgetImage, each followed by a full
     * updateAppWidget push.
     */
    private class MapDownloadTask extends AsyncTask<Void, Void, Bitmap> {

        private final RemoteViews widgetViews;
        private final int appWidgetId;
        private final AppWidgetManager appWidgetManager;
        private final Context context;
        private final String imageUrl;

        MapDownloadTask(Context context, String imageUrl, RemoteViews widgetViews, int appWidgetId, AppWidgetManager appWidgetManager) {
            super();
            this.widgetViews = widgetViews;
            this.appWidgetId = appWidgetId;
            this.appWidgetManager = appWidgetManager;
            this.context = context;
            this.imageUrl = imageUrl;
        }

        @Override
        protected void onPreExecute() {
            widgetViews.setViewVisibility(R.id.progressBar, View.VISIBLE);
            widgetViews.setViewVisibility(R.id.widget_refresh, View.GONE);
            // Pushes the loading state immediately so the progress bar shows during the download.
            if(appWidgetManager!=null) appWidgetManager.updateAppWidget(appWidgetId, widgetViews);
        }

        /**
         * Runs on the background thread and returns null on any failure. The decoded image is
         * copied into a new ARGB_8888 bitmap by drawing it with an identity matrix. If
         * decodeStream cannot decode the data it returns null, getWidth then throws, and the catch
         * turns that into a null result.
         */
        protected Bitmap downloadBitmap(Void... params) {
            Bitmap mutab=null;
            try {
                // download and move to mutable
                URL url = new URL(imageUrl);
                Bitmap immutab;
                // try-with-resources closes the stream even when decoding throws.
                try (InputStream stream = url.openStream()) {
                    immutab = BitmapFactory.decodeStream(stream);
                }
                mutab = Bitmap.createBitmap(immutab.getWidth(), immutab.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(mutab);
                canvas.drawBitmap(immutab, new Matrix(), null);
                Logger.debug("download succeeded");
            } catch (Exception e) {
                Logger.error("Download failed: "+e.getMessage());
            }
            return mutab;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return downloadBitmap();
        }

        /**
         * Runs on the main thread from onPostExecute. It brings back the refresh button, then
         * picks the image. For a 1080x1920 screen minWP is 1080: a 700x600 map has minBitmap 600
         * and is shown as is, while a 1200x1100 map is passed to Utils.scaleBitmap with 1080, and
         * that result is used unless it is null.
         */
        protected void updateWidgetImage(Bitmap mutableBitmap) {
            if(isCancelled()){mutableBitmap = null;}
            widgetViews.setViewVisibility(R.id.progressBar, View.GONE);
            widgetViews.setViewVisibility(R.id.widget_refresh, View.VISIBLE);
            // screen dimensions
            DisplayMetrics dispMetrics = context.getResources().getDisplayMetrics();
            int minWP = 0;
            //noinspection ConstantConditions
            if(dispMetrics!=null){
                int widthPixels = dispMetrics.widthPixels;
                int heightPixels = dispMetrics.heightPixels;
                Logger.debug("width:"+widthPixels+" height:"+heightPixels);
                minWP = Math.min(widthPixels,heightPixels);
            }
            // show map internal in widget
            if(mutableBitmap!=null) {
                int minBitmap = Math.min(mutableBitmap.getHeight(), mutableBitmap.getWidth());
                Logger.debug("minBitmap:" + minBitmap);
                Bitmap scaled = null;
                if(minWP>0 && minWP<=minBitmap)scaled=Utils.scaleBitmap(mutableBitmap,minWP,true);
                if(minWP>0 && minWP<=minBitmap && scaled!=null) {
                    Logger.debug("resized width:" + scaled.getWidth() + " height:" + scaled.getHeight());
                    widgetViews.setImageViewBitmap(R.id.widget_map,scaled);
                } else {
                    widgetViews.setImageViewBitmap(R.id.widget_map, mutableBitmap);
                }
            } else {
                // error loading map
                widgetViews.setImageViewResource(R.id.widget_map, R.drawable.burze_cz);
            }
            // Sends the final layout, with button state, chosen image and the click intents set in
            // onUpdate.
            appWidgetManager.updateAppWidget(appWidgetId, widgetViews);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            updateWidgetImage(result);
        }

    }

}
