package pl.net.vallato.burze.time;

import static org.junit.Assert.*;

import java.time.Instant;
import java.util.TimeZone;
import org.junit.Test;

public class TimeTest {
    @Test
    public void parseUtcIgnoresZoneAndMillis() {
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Warsaw"));
        try {
            long expected = Instant.parse("2024-07-02T03:04:05Z").toEpochMilli();
            assertEquals(expected, UtcTimeParser.parseUtc("20240702T03:04:05"));
            assertEquals(expected, UtcTimeParser.parseUtc("20240702T03:04:05.678"));
            assertThrows(IllegalArgumentException.class, () -> UtcTimeParser.parseUtc("2024-07-02"));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void throttleExpiresAtBoundary() {
        ThrottleTimer timer = new ThrottleTimer();
        assertTrue(timer.isExpired(ThrottleTimer.nowSeconds(), 60));
        timer.setTimestamp(100);
        assertFalse(timer.isExpired(129, 30));
        assertTrue(timer.isExpired(130, 30));
    }
}
