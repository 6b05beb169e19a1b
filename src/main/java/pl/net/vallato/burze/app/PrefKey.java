/*
 * Lists the preference keys the app stores settings under, each enum constant paired with the
 * string used in preference files. A static index maps those strings back to constants, and class
 * loading fails if two constants share a string.
 */
package pl.net.vallato.burze.app;

import java.util.HashMap;
import java.util.Map;

public enum PrefKey {

    RASTER_SIZE("raster_size"),
    QUERY_PERIOD("query_period"),
    INTERVAL_DURATION("interval_duration"),
    ODLEGLOSC("odleglosc"),
    FROM_HOUR("from_hour"),
    TO_HOUR("to_hour"),
    LED_ENABLED("led_enabled"),
    RINGTONE("ringtone"),
    REGION("region"),
    WARNINGS_ENABLED("warnings_enabled"),
    LAST_LOCATION("last_location"),
    HOME_LOCATION("home_location"),
    WARNINGS_LOCATION("warnings_location"),
    BACKGROUND_LOCATION_SERVICE("background_location_service"),
    VIBRATIONS_ENABLED("vibrations_enabled"),
    ANALYTICS("analytics"),
    SENT_TOKEN_TO_SERVER("sentTokenToServer"),
    NEW_MAP_TYPE("new_map_type"),
    LOCATION_CHECKED_TIMESTAMP("location_checked_timestamp"),
    LEGENDA("legenda");

    private static final Map<String, PrefKey> keyIndex = new HashMap<>();

    private final String value;

    static {
        // Runs after every constant is built. A repeated key string throws IllegalStateException,
        // so the enum fails to load instead of silently overwriting an index entry.
        for (PrefKey key : PrefKey.values()) {
            String keyValue = key.toString();
            if (keyIndex.containsKey(keyValue)) {
                throw new IllegalStateException(String.format("key value '%s' already defined", keyValue));
            }
            keyIndex.put(keyValue, key);
        }
    }

    private PrefKey(String value) {
        this.value = value;
    }

    /**
     * Returns null for any string that is not a defined key.
     */
    public static PrefKey fromKey(String key) {
        return keyIndex.get(key);
    }

    /**
     * Returns the stored key rather than the constant name, e.g. SENT_TOKEN_TO_SERVER gives
     * "sentTokenToServer".
     */
    @Override
    public String toString() {
        return value;
    }
}
