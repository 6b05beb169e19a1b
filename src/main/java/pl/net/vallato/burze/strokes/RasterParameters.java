/*
 * Regular grid read from JSON as an origin, a step and a cell count per axis. X grows rightward
 * from originX, while y falls downward from originY, the top edge. The row and column helpers
 * return cell centres.
 */
package pl.net.vallato.burze.strokes;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RasterParameters {
    private final float stepX;
    private final float stepY;
    private final float originX;
    private final float originY;
    private int countX;
    private int countY;

    public float getMinY() {
        // Bottom edge of the grid: with originY 55, countY 20 and stepY 0.5, this gives 55 - 10 =
        // 45.
        return this.originY - (this.countY * this.stepY);
    }

    public float getOriginY() {
        return this.originY;
    }

    public float getOriginX() {
        return this.originX;
    }

    public float getMaxX() {
        return this.originX + (this.stepX * this.countX);
    }

    public float getRowY(int row) {
        // Rows count downward from the top: with originY 55 and stepY 0.5, row 0 gives 54.75 and
        // row 2 gives 53.75.
        return this.originY - (this.stepY * (0.5f + row));
    }

    public float getColumnX(int column) {
        // Column centres sit half a step in: with originX 14 and stepX 0.5, column 2 gives 14 +
        // 1.25 = 15.25.
        return this.originX + (this.stepX * (0.5f + column));
    }

    public float getStepY() {
        return this.stepY;
    }

    public float getStepX() {
        return this.stepX;
    }

    public RasterParameters(JSONObject json) throws JSONException {
        this.originX = (float) json.getDouble("x0");
        // The top edge is read from key y1 and becomes originY.
        this.originY = (float) json.getDouble("y1");
        this.stepX = (float) json.getDouble("xd");
        this.stepY = (float) json.getDouble("yd");
        this.countX = json.getInt("xc");
        this.countY = json.getInt("yc");
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "RasterParameters(%.4f, %.4f; %.4f, %.4f)", this.originX, this.stepX, this.originY, this.stepY);
    }
}
