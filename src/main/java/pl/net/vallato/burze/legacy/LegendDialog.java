/*
 * Dialog whose content is the legacy legend layout, set when the dialog is created.
 */
package pl.net.vallato.burze.legacy;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import pl.net.vallato.burze.R;

class LegendDialog extends Dialog {

    public LegendDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        setContentView(R.layout.legacy_legenda);
    }

}
