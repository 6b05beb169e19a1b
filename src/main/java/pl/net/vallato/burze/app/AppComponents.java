/*
 * Keeps one storm loader, one stroke accumulator and an optional forecast snapshot together as a
 * single holder object. The constructor wires the loader to the given multiprocess preferences and
 * gives the accumulator a fresh color scale. Callers read the parts through getters, store the
 * latest snapshot, and hand the loader its listener through register.
 */
package pl.net.vallato.burze.app;

import pl.net.vallato.burze.loader.StormListener;
import pl.net.vallato.burze.loader.StormLoader;
import pl.net.vallato.burze.snapshots.ForecastSnapshot;
import pl.net.vallato.burze.holders.StrokeAccumulator;
import pl.net.vallato.burze.color.ColorScale;

/**
 * Holds the app-wide loader and stroke accumulator for the whole life of this object. snapshot
 * stays null until it is set, which hasSnapshot reports.
 */
class AppComponents {
    private ForecastSnapshot snapshot;
    private final StormLoader loader;
    private final StrokeAccumulator strokeAccumulator;

    public AppComponents(com.gdubina.multiprocesspreferences.MultiprocessSharedPreferences preferences) {
        // The loader receives the preferences here, so it reads the same settings store the caller
        // passed in.
        loader = new StormLoader(preferences);
        strokeAccumulator = new StrokeAccumulator();
        // The color scale is attached right away, so the accumulator has one before any getter
        // returns it.
        strokeAccumulator.setColorScale(new ColorScale());
    }

    public ForecastSnapshot getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(ForecastSnapshot snapshot) {
        this.snapshot = snapshot;
    }

    public StormLoader getLoader() {
        return loader;
    }

    public StrokeAccumulator getStrokeAccumulator() {
        return strokeAccumulator;
    }

    public boolean hasSnapshot() {
        return snapshot!=null;
    }

    /**
     * Forwards to the loader's setListener; this class keeps no reference to the listener itself.
     */
    public void register(StormListener listener) {
        loader.setListener(listener);
    }
}
