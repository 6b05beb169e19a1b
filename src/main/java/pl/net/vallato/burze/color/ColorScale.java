/*
 * Maps the age of an event to one of six fixed colors, each darkened to 80% of its HSV value.
 * colorForAge splits the lookback period into equal minute bins, one per color, and every index is
 * clamped into range before the array is read.
 */
package pl.net.vallato.burze.color;

import android.graphics.Color;

public class ColorScale {
    public int colorAt(int colorIndex) {
        final int index = clampIndex(colorIndex);
        return getColors()[index];
    }

    public int colorForAge(long now, long timestamp, int lookbackMinutes) {
        final int index = indexFor(now, timestamp, lookbackMinutes);
        return colorAt(index);
    }

    public int[] getColors() {
        int[] colors = new int[] {
                0xFFFF0000, // red
                0xFFFFF000, // yellow
                0xFF00F000, // green
                0xFF00FFFF, // aqua
                0xFF0000FF, // blue
                0xFFA000FF, // violet
        };
        return darken(colors);
    }

    private int indexFor(long now, long timestamp, int lookbackTime) {
        final int binTime = lookbackTime / getColors().length;
        // Age in whole minutes divided by the bin width: a 60-minute lookback gives 10-minute
        // bins, so an age of 25 minutes lands on index 2, ages past 60 clamp to 5 and future
        // timestamps clamp to 0.
        return clampIndex((int) ((now - timestamp) / 1000 / 60 / binTime));
    }

    public int getColorCount() {
        return getColors().length;
    }

    private int clampIndex(int index) {
        return Math.max(Math.min(index, getColors().length - 1), 0);
    }

    private int[] darken(int[] colors) {
        final int[] darker = new int[colors.length];
        float[] hsv = new float[3];

        for (int i = 0; i < colors.length; i++) {
            Color.colorToHSV(colors[i], hsv);
            hsv[2] = hsv[2] * 0.8f;
            darker[i] = Color.HSVToColor(hsv);
        }
        return darker;
    }
}
