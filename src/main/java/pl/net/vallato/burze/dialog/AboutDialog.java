/*
 * Shows the about screen: legal and info text read from raw HTML resources, the app version, and a
 * link that loads open-source licence text from Google Play services on a background task and
 * shows it in a web view dialog. onCreate also reads the notification preferences (vibration, LED,
 * ringtone and an hour window) into fields. Tapping the icon shows the Firebase token and those
 * settings, and confirming sends a test notification built from the same fields. The fields are
 * filled only in onCreate, so the test reflects the settings as they were when the dialog was
 * created.
 */
package pl.net.vallato.burze.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.gdubina.multiprocesspreferences.MultiprocessPreferenceManager;
import com.gdubina.multiprocesspreferences.MultiprocessSharedPreferences;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;

import pl.net.vallato.burze.R;
import pl.net.vallato.burze.app.LauncherActivity;
import pl.net.vallato.burze.app.PrefKey;
import pl.net.vallato.util.Utils;

public class AboutDialog extends Dialog {

    private boolean vibrationsEnabled;
    private boolean ledEnabled;
    private String ringtoneUri;
    /**
     * Hour window within which the test notification may sound, vibrate and light up.
     */
    private int fromHour, toHour;

    private Context context = null;

    public AboutDialog(Context ctx) {
        super(ctx);
        context = ctx;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        final MultiprocessSharedPreferences settings = MultiprocessPreferenceManager.getDefaultSharedPreferences(context);
        vibrationsEnabled = settings.getBoolean(PrefKey.VIBRATIONS_ENABLED.toString(), true);
        ledEnabled = settings.getBoolean(PrefKey.LED_ENABLED.toString(), true);

        // Hours are kept as strings in preferences and default to 8 and 21; a non-numeric value
        // makes parseInt throw, so onCreate fails.
        fromHour = Integer.parseInt(settings.getString(PrefKey.FROM_HOUR.toString(), "" + 8));
        toHour = Integer.parseInt(settings.getString(PrefKey.TO_HOUR.toString(), "" + 21));

        ringtoneUri = settings.getString(PrefKey.RINGTONE.toString(), "");

        setContentView(R.layout.about);
        final TextView openSourceInfo = (TextView) findViewById(R.id.open_source_info_text);
        openSourceInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new OpenSourceTask().execute();
            }
        });
        openSourceInfo.setPaintFlags(openSourceInfo.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        final TextView legalText = (TextView) findViewById(R.id.legal_text);
        final TextView infoText = (TextView) findViewById(R.id.info_text);
        final ImageView aboutIcon = (ImageView) findViewById(R.id.aboutIcon);
        // Starts as the text "null", so a failed lookup prints the same way as a null token does
        // when it is concatenated into the message below.
        String _token = "null";
        try {
            _token = FirebaseInstanceId.getInstance().getToken();
        } catch (Exception e) {
            // the token stays "null"
        }
        // Copied to a final local so the click listener below can capture it.
        final String token = _token;

        final Spanned legal, info;
        final String legalStr = Utils.readRawResource(R.raw.legal, context);
        // The version name is appended to the info HTML before parsing, so it renders as part of
        // that text.
        final String infoStr = Utils.readRawResource(R.raw.info, context) + Utils.getVersionName(context);

        // Android N and later take an explicit parsing mode; older versions only have the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            legal = Html.fromHtml(legalStr, Html.FROM_HTML_MODE_LEGACY);
            info = Html.fromHtml(infoStr, Html.FROM_HTML_MODE_LEGACY);
        } else {
            legal = Html.fromHtml(legalStr);
            info = Html.fromHtml(infoStr);
        }
        legalText.setText(legal);
        infoText.setText(info);
        infoText.setLinkTextColor(Color.WHITE);
        // Turns web addresses, e-mail addresses, phone numbers and map addresses in the info text
        // into links, drawn in white.
        Linkify.addLinks(infoText, Linkify.ALL);

        aboutIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds three lines: the token, then the ringtone URI or the marker "eMpTy", then
                // the hour window, for example "8-21" with the defaults.
                String msg = token + "\r\n";
                if (ringtoneUri != null && !ringtoneUri.isEmpty()) {
                    msg += ringtoneUri;
                } else {
                    msg += "eMpTy";
                }
                msg += "\r\n" + fromHour + "-" + toHour;
                new AlertDialog.Builder(context)
                        .setTitle("Token")
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the OK button sends a test notification; dismissing the
                                // dialog sends none.
                                sendTestNotification();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        });

        setTitle(context.getString(R.string.action_about));

    }

    private void sendTestNotification() {
        final NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Bitmap bitmap;
        bitmap = BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_launcher);

        // Tapping the notification opens the launcher activity with a "special" extra set to
        // "Test!".
        Intent notificationIntent = new Intent(context, LauncherActivity.class);
        notificationIntent.putExtra("special", "Test!");
        // Request code 8 with FLAG_CANCEL_CURRENT cancels any earlier pending intent with that
        // code, so the newest extras are delivered.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 8,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        final NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context).setAutoCancel(true)
                .setGroup("specialMessage").setContentTitle(context.getString(R.string.Main6))
                .setSmallIcon(R.mipmap.ic_launcher);
        notifBuilder.setContentText("Test!");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notifBuilder.setPriority(Notification.PRIORITY_HIGH);
        }
        // This replaces the launcher small icon set above; the launcher bitmap is used as the
        // large icon instead.
        notifBuilder.setSmallIcon(R.drawable.notif_storm);
        notifBuilder.setLargeIcon(bitmap);

        // sound, vibration and light only within the configured hours
        if (Utils.isInTimeWindow(fromHour, toHour)) {
            if (ringtoneUri != null && !ringtoneUri.isEmpty()) {
                final Uri notifSound = Uri.parse(ringtoneUri);
                notifBuilder.setSound(notifSound, AudioManager.STREAM_NOTIFICATION);
            }
            // Outside the window no sound, defaults or lights are set on the builder; inside it,
            // passing 0 leaves out default vibration while a custom ringtone is still set.
            notifBuilder.setDefaults(vibrationsEnabled ? Notification.DEFAULT_VIBRATE : 0);

            // The LED blinks 100 ms on and 1500 ms off.
            if (ledEnabled)
                notifBuilder.setLights(0x66CCFF, 100, 1500);
        }

        notifBuilder.setContentIntent(pendingIntent);
        // Public visibility lets the full content show on the lock screen.
        notifBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

        Notification notification = notifBuilder.build();

        // Id 8 means a new test notification replaces a previous one that is still shown.
        notificationManager.notify(8, notification);
    }

    /**
     * Fetches the licence text off the main thread in doInBackground and shows it on the main
     * thread in onPostExecute.
     */
    private class OpenSourceTask extends AsyncTask<Void, Void, String> {

        @Override
        @SuppressLint("SetTextI18n")
        protected void onPostExecute(final String result) {
            showLicenses(result);
        }

        @Override
        protected String doInBackground(final Void... params) {
            return loadLicenses(params);
        }

        /**
         * Returns null unless Play services report SUCCESS and the licence call completes without
         * throwing.
         */
        protected String loadLicenses(Void... voids) {
            String licenses = null;
            try {
                final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
                int status = googleApiAvailability.isGooglePlayServicesAvailable(context);
                if (status == ConnectionResult.SUCCESS) {
                    licenses = googleApiAvailability.getOpenSourceSoftwareLicenseInfo(context);
                }
            } catch (Exception e) {
                // no licenses are shown then
            }
            return licenses;
        }

        @SuppressLint("SetTextI18n")
        protected void showLicenses(final String licenses) {
            // A null result skips the dialog entirely.
            if (licenses != null) {

                final WebView webView = (WebView) LayoutInflater.from(context).inflate(R.layout.dialog_licenses, null);
                // The licence text is rendered as HTML with UTF-8 encoding; unlike loadData, this
                // takes the text as it is, so "%" and "#" need no escaping.
                webView.loadDataWithBaseURL(null, licenses, "text/html", "UTF-8", null);

                // Any failure to build or show the dialog is printed and otherwise ignored.
                try {
                    final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.OpenSourceInfo))
                            .setView(webView)
                            .setPositiveButton(android.R.string.ok, null);
                    dialogBuilder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
