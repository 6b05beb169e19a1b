/*
 * Builds one shared ad request with several registered test devices and turns the ad library's
 * load-failure codes into short English messages for display or logging.
 */
package pl.net.vallato.burze.app;

import com.google.android.gms.ads.AdRequest;

public class AdHelper {

    /**
     * Built once when the class loads; every caller gets the same request object.
     */
    public static final AdRequest adRequest = new AdRequest.Builder()
        .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
        .addTestDevice("39C79031BED79C79102C413A229B329A")
        .addTestDevice("EE35F5E037AF7E2983C7D438FDE0AF96")
        .addTestDevice("77A75646605495D2A3191C14719AD30C")
        .build();

    /**
     * Only the four listed error codes get text; any other code returns an empty string.
     */
    public static String errorMessage(int i) {
        String e = "";
        switch (i) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                e="Internal error";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                e="Invalid request";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                e="Network Error";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                e="No fill";
                break;
            default:

        }
        return e;
    }
}
