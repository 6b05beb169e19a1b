/*
 * Converts sp sizes to pixels by multiplying by the display's scaled density.
 */
package pl.net.vallato.burze.app.util;

public final class DimensionUtils {

    public static float spToPx(android.view.View view, float sp) {
        return sp * view.getContext().getResources().getDisplayMetrics().scaledDensity;
    }

}
