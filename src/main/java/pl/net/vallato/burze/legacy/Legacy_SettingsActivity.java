/*
 * Lets the user pick one region from a radio group and saves its index under the "region" key of
 * the multiprocess default preferences. onCreate reads the stored index into the static
 * selectedRegion and checks the matching button. onRadioButtonClicked updates that field as
 * buttons are clicked, and okButtonClick writes it back and closes the screen, while
 * cancelButtonClick closes without writing. Each handler and onResume reports to the app's
 * analytics tracker only when one exists.
 */
package pl.net.vallato.burze.legacy;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RadioButton;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import pl.net.vallato.burze.R;
import pl.net.vallato.burze.app.BurzeApp;

public class Legacy_SettingsActivity extends AppCompatActivity {

    /**
     * Region index shared by every method here: 1 to 10 match the buttons PL, PL_NW, PL_NE, PL_SW,
     * PL_SE, PL_C, EU, CZ, DE, SK in that order. Being static, it outlives the activity instance,
     * but onCreate always reloads it from preferences.
     */
    private static int selectedRegion = 0;

    /**
     * Closes without saving, so clicks made since onCreate never reach storage, though
     * selectedRegion still holds them until the next onCreate.
     */
    public void cancelButtonClick(View view){
        Tracker tracker = ((BurzeApp) getApplication()).getAnalyticsTracker();
        if(tracker!=null)tracker.send(new HitBuilders.EventBuilder().setCategory("Legacy SettingsActivity").setAction("Click").setLabel("cancel").build());
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
        finish();
    }

    /**
     * Saves selectedRegion and closes. The index is first turned into a region code used only as
     * the analytics label, e.g. 4 gives "PL_SW"; storage keeps the integer, not the code.
     */
    public void okButtonClick(View view){
        Tracker tracker = ((BurzeApp) getApplication()).getAnalyticsTracker();
        if(tracker!=null)tracker.send(new HitBuilders.EventBuilder().setCategory("Legacy SettingsActivity").setAction("Click").setLabel("ok").build());
        // This string stays as the label only when selectedRegion lies outside 0 to 10, since
        // every listed case overwrites it.
        String selectedRegionString = getString(R.string.Legacy_SettingsActivity0);
        switch (selectedRegion) {
            case 0: selectedRegionString = "PL"; break; // nieistniejacy
            case 1: selectedRegionString = "PL"; break;
            case 2: selectedRegionString = "PL_NW"; break;
            case 3: selectedRegionString = "PL_NE"; break;
            case 4: selectedRegionString = "PL_SW"; break;
            case 5: selectedRegionString = "PL_SE"; break;
            case 6: selectedRegionString = "PL_C"; break;
            case 7: selectedRegionString = "EU"; break;
            case 8: selectedRegionString = "CZ"; break;
            case 9: selectedRegionString = "DE"; break;
            case 10: selectedRegionString = "SK"; break;
            default: break;
        }
        if(tracker!=null)tracker.send(new HitBuilders.EventBuilder().setCategory("Legacy SettingsActivity").setAction("Region").setLabel(selectedRegionString).build());
        // Stores the integer under "region", the same key onCreate reads, so the index saved here
        // is the button checked on the next opening.
        com.gdubina.multiprocesspreferences.MultiprocessPreferenceManager.getDefaultSharedPreferences(this).edit().putInt("region", selectedRegion).apply();
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
        finish();
    }

	/**
	 * Loads the stored region with default 0, so a first run with nothing saved behaves like a
	 * stored 0, then checks the matching radio button.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// update to parent
		super.onCreate(savedInstanceState);
		// set the layout
		setContentView(R.layout.legacy_settings_activity);
        // set the radio buttons
        selectedRegion = com.gdubina.multiprocesspreferences.MultiprocessPreferenceManager.getDefaultSharedPreferences(this).getInt("region", 0);
        // find radio button
        RadioButton radio_PL = (RadioButton) findViewById(R.id.PL);
        RadioButton radio_PL_NW = (RadioButton) findViewById(R.id.PL_NW);
        RadioButton radio_PL_NE = (RadioButton) findViewById(R.id.PL_NE);
        RadioButton radio_PL_SW = (RadioButton) findViewById(R.id.PL_SW);
        RadioButton radio_PL_SE = (RadioButton) findViewById(R.id.PL_SE);
        RadioButton radio_PL_C = (RadioButton) findViewById(R.id.PL_C);
        RadioButton radio_EU = (RadioButton) findViewById(R.id.EU);
        RadioButton radio_CZ = (RadioButton) findViewById(R.id.CZ);
        RadioButton radio_DE = (RadioButton) findViewById(R.id.DE);
        RadioButton radio_SK = (RadioButton) findViewById(R.id.SK);
        // Index 0 has no button, so it is shown as PL (1). This also changes selectedRegion, so
        // pressing OK without clicking saves 1, not 0. Values above 10 leave every button
        // unchecked.
        if(selectedRegion==0) selectedRegion=1;
        if(selectedRegion==1) radio_PL.setChecked(true);
        if(selectedRegion==2) radio_PL_NW.setChecked(true);
        if(selectedRegion==3) radio_PL_NE.setChecked(true);
        if(selectedRegion==4) radio_PL_SW.setChecked(true);
        if(selectedRegion==5) radio_PL_SE.setChecked(true);
        if(selectedRegion==6) radio_PL_C.setChecked(true);
        if(selectedRegion==7) radio_EU.setChecked(true);
        if(selectedRegion==8) radio_CZ.setChecked(true);
        if(selectedRegion==9) radio_DE.setChecked(true);
        if(selectedRegion==10) radio_SK.setChecked(true);
	}

    /**
     * Maps the clicked button's id to its index. The cast requires the view to be a RadioButton. A
     * click that leaves the button unchecked, or an id not listed, keeps selectedRegion as it was.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();
        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.PL: if (checked) selectedRegion=1; break;
            case R.id.PL_NW: if (checked) selectedRegion=2; break;
            case R.id.PL_NE: if (checked) selectedRegion=3; break;
            case R.id.PL_SW: if (checked) selectedRegion=4; break;
            case R.id.PL_SE: if (checked) selectedRegion=5; break;
            case R.id.PL_C: if (checked) selectedRegion=6; break;
            case R.id.EU: if (checked) selectedRegion=7; break;
            case R.id.CZ: if (checked) selectedRegion=8; break;
            case R.id.DE: if (checked) selectedRegion=9; break;
            case R.id.SK: if (checked) selectedRegion=10; break;
            default: break;
        }
    }

    @Override
    public void onResume(){
        // Reports a screen view under the same name the click handlers use as their event
        // category; skipped when the app has no tracker.
        super.onResume();
        Tracker tracker = ((BurzeApp)getApplication()).getAnalyticsTracker();
        if(tracker!=null){
            tracker.setScreenName("Legacy SettingsActivity");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

}
