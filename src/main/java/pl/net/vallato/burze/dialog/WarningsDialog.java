/*
 * Shows a dialog with a legal text and one icon for each active weather warning. The warning flags
 * and the text are static, so every instance shares them and values set on one dialog carry over
 * to later ones. The setters must run before the dialog is created, because onCreate reads the
 * flags only once, when it builds the layout.
 */
package pl.net.vallato.burze.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import pl.net.vallato.burze.R;

public class WarningsDialog extends Dialog {

    /**
     * Each flag stays as last set until a setter changes it, across all dialogs.
     */
    private static boolean twister = false;
    private static boolean thunder = false;
    private static boolean hail = false;
    private static boolean rain = false;
    private static boolean wind = false;
    private static boolean heat = false;
    private static boolean cold = false;

    private static String legalTextStr;

    public WarningsDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.warnings);
        final TextView legalText = (TextView) findViewById(R.id.legal_text);
        legalText.setText(legalTextStr);

        final ImageView twisterIcon = (ImageView) findViewById(R.id.twister);
        final ImageView thunderIcon = (ImageView) findViewById(R.id.thunder);
        final ImageView windIcon = (ImageView) findViewById(R.id.wind);
        final ImageView rainIcon = (ImageView) findViewById(R.id.rain);
        final ImageView heatIcon = (ImageView) findViewById(R.id.heat);
        final ImageView coldIcon = (ImageView) findViewById(R.id.cold);

        twisterIcon.setVisibility(twister ? View.VISIBLE : View.GONE);
        // Thunder and hail share the thunder icon; either flag shows it.
        thunderIcon.setVisibility(thunder || hail ? View.VISIBLE : View.GONE);
        windIcon.setVisibility(wind ? View.VISIBLE : View.GONE);
        rainIcon.setVisibility(rain ? View.VISIBLE : View.GONE);
        heatIcon.setVisibility(heat ? View.VISIBLE : View.GONE);
        coldIcon.setVisibility(cold ? View.VISIBLE : View.GONE);

    }

    public void setTornadoWarning(boolean s) {
        twister = s;
    }

    /**
     * Only turns the thunder flag on; no member turns it off, so once set it shows on every later
     * dialog.
     */
    public void enableThunderWarning() {
        thunder = true;
    }

    public void setHailWarning(boolean s) {
        hail = s;
    }

    public void setRainWarning(boolean s) {
        rain = s;
    }

    public void setWindWarning(boolean s) {
        wind = s;
    }

    public void setHeatWarning(boolean s) {
        heat = s;
    }

    public void setColdWarning(boolean s) {
        cold = s;
    }

    public void setLegalText(String s) {
        legalTextStr = s;
    }

}
