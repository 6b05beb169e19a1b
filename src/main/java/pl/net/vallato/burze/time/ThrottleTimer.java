/*
 * Reports whether a throttle interval has passed since the stored timestamp; with 100 stored and a
 * 30-second throttle, expiry begins at 130.
 */
package pl.net.vallato.burze.time;

public class ThrottleTimer {
    private long lastTimestamp;

    public ThrottleTimer() {
        reset();
    }

    public static long nowSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    public void reset() {
        lastTimestamp = 0;
    }

    public void setTimestamp(long now) {
        this.lastTimestamp = now;
    }

    public boolean isExpired(long now, int throttleTimeSeconds) {
        return now >= lastTimestamp + throttleTimeSeconds;
    }
}
