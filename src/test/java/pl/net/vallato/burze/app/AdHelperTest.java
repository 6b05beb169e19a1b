/*
 * Checks the text AdHelper.errorMessage gives for each of the four AdRequest error codes, and that
 * an unknown code such as 42 gives an empty string.
 */
package pl.net.vallato.burze.app;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.ads.AdRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdHelperTest {
    @Test
    public void errorMessagePerCode() {
        assertEquals("Internal error", AdHelper.errorMessage(AdRequest.ERROR_CODE_INTERNAL_ERROR));
        assertEquals("Invalid request", AdHelper.errorMessage(AdRequest.ERROR_CODE_INVALID_REQUEST));
        assertEquals("Network Error", AdHelper.errorMessage(AdRequest.ERROR_CODE_NETWORK_ERROR));
        assertEquals("No fill", AdHelper.errorMessage(AdRequest.ERROR_CODE_NO_FILL));
        assertEquals("", AdHelper.errorMessage(42));
    }
}
