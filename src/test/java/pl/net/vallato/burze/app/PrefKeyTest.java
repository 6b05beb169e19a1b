/*
 * Checks that every PrefKey round-trips through its stored string, and that fromKey accepts only
 * that string, returning null for the enum name or unknown text.
 */
package pl.net.vallato.burze.app;

import static org.junit.Assert.*;

import org.junit.Test;

public class PrefKeyTest {
    @Test
    public void storedStringsMapBack() {
        for (PrefKey key : PrefKey.values()) assertSame(key, PrefKey.fromKey(key.toString()));
        assertEquals("sentTokenToServer", PrefKey.SENT_TOKEN_TO_SERVER.toString());
        assertNull(PrefKey.fromKey("SENT_TOKEN_TO_SERVER"));
        assertNull(PrefKey.fromKey("nope"));
    }
}
