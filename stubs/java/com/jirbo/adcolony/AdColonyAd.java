// Stand-in for an AdColony 2.x ad; not the vendor's code. Knows its zone and whether it was shown.
package com.jirbo.adcolony;

public class AdColonyAd {
    final String zoneId;
    volatile boolean shown;

    AdColonyAd(String zoneId) {
        this.zoneId = zoneId;
    }

    public boolean shown() {
        return shown;
    }
}
