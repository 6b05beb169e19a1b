package pl.net.vallato.burze.strokes;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StrokeParsingTest {
    @Test
    public void rasterFromJson() throws Exception {
        JSONObject json = new JSONObject("{x0:14.0,y1:55.0,xd:0.1,yd:0.2,xc:100,yc:50}");
        RasterParameters raster = new RasterParameters(json);
        assertEquals(24.0f, raster.getMaxX(), 1e-4f);
        assertEquals(45.0f, raster.getMinY(), 1e-4f);
        assertEquals(14.25f, raster.getColumnX(2), 1e-4f);
        assertEquals(54.7f, raster.getRowY(1), 1e-4f);
        json.remove("yc");
        assertThrows(JSONException.class, () -> new RasterParameters(json));
    }

    @Test
    public void strokeFromCellArray() throws Exception {
        RasterParameters raster = new RasterParameters(new JSONObject("{x0:14,y1:55,xd:0.1,yd:0.2,xc:100,yc:50}"));
        Stroke stroke = new Stroke(raster, 1_000_000L, new JSONArray("[2,1,7,-30]"));
        assertEquals(14.25f, stroke.getX(), 1e-4f);
        assertEquals(54.7f, stroke.getY(), 1e-4f);
        assertEquals(7, stroke.getStrikeCount());
        assertEquals(970_000L, stroke.getTime());
        assertThrows(RuntimeException.class, () -> new Stroke(raster, 0, new JSONArray("[2,1,7]")));
    }
}
