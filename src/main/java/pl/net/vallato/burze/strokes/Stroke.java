/*
 * One stroke parsed from a four-element JSON array of column, row, strike count and time offset.
 * The grid indexes become coordinates through RasterParameters.
 */
package pl.net.vallato.burze.strokes;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

import com.crashlytics.android.Crashlytics;

public class Stroke extends StrokeBase implements Serializable {
    private int strikeCount;

    public Stroke(RasterParameters rasterParameters, long baseTime, JSONArray data) {
        try {
            setX(rasterParameters.getColumnX(data.getInt(0)));
            setY(rasterParameters.getRowY(data.getInt(1)));
            strikeCount = data.getInt(2);
            // The offset is in seconds and baseTime is in milliseconds, so an offset of 90 gives
            // baseTime + 90000.
            setTime(baseTime + (1000 * data.getInt(3)));
        } catch (JSONException e) {
            Crashlytics.logException(e);
            // Bad input is logged and rethrown unchecked, so the constructor never returns a
            // partly set stroke.
            throw new RuntimeException("error with json format while parsing stroke data", e);
        }
    }

    @Override
    public int getStrikeCount() {
        return strikeCount;
    }

}
