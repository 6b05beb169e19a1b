package pl.net.vallato.burze.holders;

import java.io.Serializable;

/**
 * Raster size and load time of one snapshot; held by the Serializable ForecastSnapshot.
 */
public class Settings2 implements Serializable {
    private final int rasterSize;
    /**
     * The reference time that Main.drawMap ages every stroke against.
     */
    private final long timestamp;

    public Settings2(int rasterSize, long timestamp) {
        this.rasterSize = rasterSize;
        this.timestamp = timestamp;
    }

    public int getRasterSize() {
        return rasterSize;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
