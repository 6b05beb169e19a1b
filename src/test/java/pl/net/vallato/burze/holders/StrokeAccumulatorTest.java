/*
 * Checks that StrokeAccumulator's total is the sum of every stroke's strike count: 0 before any
 * strokes are set, then 3 + 4 = 7.
 */
package pl.net.vallato.burze.holders;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Test;
import pl.net.vallato.burze.strokes.StrokeBase;

public class StrokeAccumulatorTest {
    /**
     * Builds a StrokeBase whose only overridden behavior is a fixed strike count.
     */
    private static StrokeBase stroke(int strikes) {
        return new StrokeBase() {
            @Override
            public int getStrikeCount() {
                return strikes;
            }
        };
    }

    @Test
    public void totalSumsStrikeCounts() {
        StrokeAccumulator acc = new StrokeAccumulator();
        assertEquals(0, acc.getTotalStrokeCount());
        acc.setStrokes(Arrays.asList(stroke(3), stroke(4)));
        assertEquals(7, acc.getTotalStrokeCount());
    }
}
