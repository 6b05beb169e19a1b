package pl.net.vallato.util;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import java.util.zip.GZIPOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.net.vallato.burze.R;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final TimeZone savedZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void timeWindowIsLocalPlainOrAcrossMidnight() {
        long day = 24 * 3600_000L;
        // a zone in which the local clock now reads 12:30
        TimeZone.setDefault(new SimpleTimeZone((int) (day / 2 + 1800_000 - System.currentTimeMillis() % day), "T"));
        assertTrue(Utils.isInTimeWindow(10, 14));
        assertFalse(Utils.isInTimeWindow(13, 15));
        assertFalse(Utils.isInTimeWindow(8, 11));
        assertTrue(Utils.isInTimeWindow(22, 13));
        assertTrue(Utils.isInTimeWindow(11, 3));
        assertFalse(Utils.isInTimeWindow(22, 11));
        assertFalse(Utils.isInTimeWindow(12, 12));
    }

    @Test
    public void md5AndParseDigits() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.md5("abc"));
        assertEquals(1230, Utils.parseDigits("v12:3-0"));
    }

    @Test
    public void queryStringEncodesAndJoins() throws Exception {
        HashMap<String, String> map = new HashMap<>();
        assertEquals("", Utils.buildQueryString(map));
        map.put("k y", "a&b=ż");
        assertEquals("k+y=a%26b%3D%C5%BC", Utils.buildQueryString(map));
        map.put("n", null);
        assertEquals(new HashSet<>(Arrays.asList("k+y=a%26b%3D%C5%BC", "n=")),
                new HashSet<>(Arrays.asList(Utils.buildQueryString(map).split("&"))));
    }

    @Test
    public void countersPersistAndAdWrapsEveryNthCall() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals(0, Utils.getRunCount(ctx));
        Utils.setRunCount(ctx, 5);
        assertEquals(5, Utils.getRunCount(ctx));
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < 6; i++) shown.append(Utils.shouldShowAd(ctx, 3) ? 'y' : 'n');
        assertEquals("nnynny", shown.toString());
    }

    @Test
    public void gunzipRoundTripAndInvalidGivesNull() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
            gz.write("{\"burza\":\"zażółć\"}".getBytes("UTF-8"));
        }
        assertEquals("{\"burza\":\"zażółć\"}", Utils.gunzip(bytes.toByteArray()));
        assertNull(Utils.gunzip(new byte[] {1, 2, 3}));

        bytes.reset();
        try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
            gz.write("one\r\ntwo\n".getBytes("UTF-8"));
        }
        assertEquals("one\r\ntwo\n", Utils.gunzip(bytes.toByteArray()));
    }

    @Test
    public void rawResourceKeepsLineBreaksAndFreeMemoryIsBelowTotal() throws Exception {
        String legal = Utils.readRawResource(R.raw.legal, RuntimeEnvironment.getApplication());
        assertTrue(legal, legal.contains("</p>\n<p>"));

        String total = Files.readAllLines(Paths.get("/proc/meminfo")).get(0).replaceAll("\\D", "");
        double free = Utils.getFreeMemoryMb();
        assertTrue(free > 0 && free < Double.parseDouble(total) / 1024);
    }

    @Test
    public void getDoubleReadsLongBits() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("p", 0);
        prefs.edit().putLong("lat", Double.doubleToLongBits(51.25)).commit();
        assertEquals(51.25, Utils.getDouble(prefs, "lat", 0), 0);
        assertEquals(7.5, Utils.getDouble(prefs, "lon", 7.5), 0);
    }
}
