/*
 * Holds integer resource identifiers grouped in Ids; RateDialog resolves rate_text and
 * menu_item_rate through Resources.getString, so each of those must name a string resource.
 */
package pl.net.vallato.util;

public final class AppResources 
{
    public final static class Ids
    {
        public final static int action_about = 2131230768;
        public final static int menu_item_rate = 2131230769;
        public final static int rate_text = 2131230770;
        public final static int GPSTracker0 = 2131230826;
        public final static int GPSTracker7 = 2131230827;
        public final static int GPSTracker8 = 2131230828;
        public final static int GPSTracker9 = 2131230829;
        public final static int OpenSourceInfo = 2131230831;
    }
}
