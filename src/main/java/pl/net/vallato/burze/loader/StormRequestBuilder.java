/*
 * Collects raster size, timestamp, stroke samples and raster parameters, then wraps them in
 * StrokeList, Settings2 and RasterParametersHolder to form a ForecastSnapshot. StormLoader sets
 * all four before calling build.
 */
package pl.net.vallato.burze.loader;

import java.util.List;

import pl.net.vallato.burze.holders.RasterParametersHolder;
import pl.net.vallato.burze.holders.Settings2;
import pl.net.vallato.burze.holders.StrokeList;
import pl.net.vallato.burze.snapshots.ForecastSnapshot;
import pl.net.vallato.burze.strokes.RasterParameters;
import pl.net.vallato.burze.strokes.StrokeBase;

public class StormRequestBuilder {
    private int rasterSize;
    private long timestamp;
    private List<StrokeBase> samples;
    private RasterParameters rasterParameters;

    /**
     * Fields that were never set reach the holders as 0 or null; the samples list reference is
     * handed to StrokeList as given.
     */
    public ForecastSnapshot build() {
        StrokeList strokes = new StrokeList(samples);
        Settings2 settings = new Settings2(rasterSize, timestamp);
        RasterParametersHolder parameters = new RasterParametersHolder(rasterParameters);

        return new ForecastSnapshot(strokes, settings, parameters);
    }

    public StormRequestBuilder setRasterSize(int size) {
        this.rasterSize = size;
        return this;
    }

    /**
     * Unlike the other setters, this one returns void, so a fluent chain must end with it.
     */
    public void setRasterParameters(RasterParameters rasterParameters) {
        this.rasterParameters = rasterParameters;
    }

    public StormRequestBuilder setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public StormRequestBuilder setSamples(List<StrokeBase> samples) {
        this.samples = samples;
        return this;
    }
}
