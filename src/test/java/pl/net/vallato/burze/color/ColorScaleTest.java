/*
 * Checks both ends of ColorScale's palette and how an age maps to a palette index. With a count of
 * 60 the bins are 10 minutes wide, so 25 minutes gives index 2 and exactly 10 minutes gives index
 * 1. A future time clamps to 0. A day, or 30 days, clamps to 5, and so do colorAt indexes outside
 * 0..5.
 */
package pl.net.vallato.burze.color;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorScaleTest {
    @Test
    public void ageMapsToClampedBinOfDarkenedPalette() {
        ColorScale scale = new ColorScale();
        int[] c = scale.getColors();
        assertEquals(0xFFCC0000, c[0]);
        assertEquals(0xFF0000CC, c[4]);
        long now = 1_700_000_000_000L, min = 60_000L;
        assertEquals(c[2], scale.colorForAge(now, now - 25 * min, 60));
        assertEquals(c[1], scale.colorForAge(now, now - 10 * min, 60));
        assertEquals(c[0], scale.colorForAge(now, now + 5 * min, 60));
        assertEquals(c[5], scale.colorForAge(now, now - 24 * 60 * min, 60));
        // 30 days is 2,592,000,000 ms, which is beyond int range, and it must still land in the
        // last bin.
        assertEquals(c[5], scale.colorForAge(now, now - 30 * 24 * 60 * min, 60));
        assertEquals(c[5], scale.colorAt(99));
        assertEquals(c[0], scale.colorAt(-1));
    }
}
