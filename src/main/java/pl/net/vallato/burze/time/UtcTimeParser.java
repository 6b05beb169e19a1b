/*
 * Converts compact UTC timestamps into epoch milliseconds; both formats are fixed to UTC once, in
 * the static block.
 */
package pl.net.vallato.burze.time;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

@SuppressWarnings("WeakerAccess")
public class UtcTimeParser {
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat MILLIS_FORMAT = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss.SSS");
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat SECONDS_FORMAT = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");

    static {
        MILLIS_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        SECONDS_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Parses with the seconds pattern only; DateFormat.parse ignores trailing text, so a
     * fractional-seconds suffix is dropped, and an unparseable string becomes an
     * IllegalArgumentException that quotes the input.
     */
    public static long parseUtc(String timeString) {
        try {
            return SECONDS_FORMAT.parse(timeString).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException(String.format("Unable to parse time string '%s'", timeString), e);
        }
    }
}
