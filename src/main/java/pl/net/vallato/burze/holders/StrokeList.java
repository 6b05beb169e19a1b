/*
 * Holder whose stroke list reference is fixed at construction; the list itself is not copied and
 * can still change.
 */
package pl.net.vallato.burze.holders;

import java.util.List;

import pl.net.vallato.burze.strokes.StrokeBase;

public class StrokeList {
    private final List<StrokeBase> strokes;

    public StrokeList(List<StrokeBase> strokes) {
        this.strokes = strokes;
    }

    public List<StrokeBase> getStrokes() {
        return strokes;
    }
}
