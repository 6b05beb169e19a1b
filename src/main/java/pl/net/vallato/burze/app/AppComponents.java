package pl.net.vallato.burze.app;

import pl.net.vallato.burze.loader.StormListener;
import pl.net.vallato.burze.loader.StormLoader;
import pl.net.vallato.burze.snapshots.ForecastSnapshot;
import pl.net.vallato.burze.holders.StrokeAccumulator;
import pl.net.vallato.burze.color.ColorScale;

/**
 * Holds the app-wide loader and stroke accumulator for the whole life of this object. settings
 * stays null until it is set, which hasSettings reports.
 */
class AppComponents {
    private ForecastSnapshot settings;
    private final StormLoader preferenceStore;
    private final StrokeAccumulator observers;

    public AppComponents(com.gdubina.multiprocesspreferences.d preferences) {
        preferenceStore = new StormLoader(preferences);
        observers = new StrokeAccumulator();
        observers.setSource(new ColorScale());
    }

    public ForecastSnapshot getSettings() {
        return settings;
    }

    public void setSettings(ForecastSnapshot settings) {
        this.settings = settings;
    }

    public StormLoader getPreferenceStore() {
        return preferenceStore;
    }

    public StrokeAccumulator getObservers() {
        return observers;
    }

    public boolean hasSettings() {
        return settings!=null;
    }

    /**
     * Only one listener is held at a time: each call replaces the previous one.
     */
    public void register(StormListener listener) {
        preferenceStore.setListener(listener);
    }
}
