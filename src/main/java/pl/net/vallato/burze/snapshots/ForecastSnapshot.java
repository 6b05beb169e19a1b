/*
 * Bundles a stroke list, raster parameters and a Settings2 value into one Serializable snapshot,
 * with all fields fixed at construction. The two shared instances, EMPTY and DEFAULT, both carry
 * only null fields, so callers reading from either must handle null getters.
 */
package pl.net.vallato.burze.snapshots;

import java.io.Serializable;

import pl.net.vallato.burze.holders.RasterParametersHolder;
import pl.net.vallato.burze.holders.Settings2;
import pl.net.vallato.burze.holders.StrokeList;

public class ForecastSnapshot implements Serializable {
    public static final ForecastSnapshot EMPTY = new ForecastSnapshot(null, null, null);
    public static final ForecastSnapshot DEFAULT = new ForecastSnapshot(null, null, null);

    private final StrokeList strokes;
    private final RasterParametersHolder parameters;
    private final Settings2 settings;

    /**
     * The argument order is strokes, settings, parameters, which differs from the field order.
     */
    public ForecastSnapshot(StrokeList strokes, Settings2 settings, RasterParametersHolder p) {
        this.strokes = strokes;
        this.settings = settings;
        this.parameters = p;
    }

    public StrokeList getStrokes() {
        return strokes;
    }

    public RasterParametersHolder getParameters() {
        return parameters;
    }

    public Settings2 getSettings() {
        return settings;
    }
}
