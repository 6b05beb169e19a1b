/*
 * Mutable container for the current strokes, plus a count and a colour scale that callers set
 * independently. getTotalStrokeCount sums getStrikeCount over the held strokes, so it can differ
 * from count, which is just whatever value was last stored.
 */
package pl.net.vallato.burze.holders;

import java.util.ArrayList;
import java.util.List;

import pl.net.vallato.burze.color.ColorScale;
import pl.net.vallato.burze.strokes.StrokeBase;

public class StrokeAccumulator {
    private List<StrokeBase> strokes = new ArrayList<StrokeBase>();
    private int count;
    private ColorScale colorScale;

    public void setStrokes(List<StrokeBase> loadedData) {
        // The list is kept by reference, not copied; if it is set to null, getTotalStrokeCount
        // throws NullPointerException.
        this.strokes = loadedData;
    }

    public void clearStrokes() {
        this.strokes = new ArrayList<StrokeBase>();
    }

    public ColorScale getColorScale() {
        return colorScale;
    }

    public void setColorScale(ColorScale colorScale) {
        this.colorScale = colorScale;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getTotalStrokeCount() {
        int strikeCount = 0;
        for (StrokeBase stroke :
                strokes) {
            strikeCount += stroke.getStrikeCount();
        }
        return strikeCount;
    }
}
