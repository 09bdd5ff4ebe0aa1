// Test controls for the AdColony stand-in; not the vendor's code and not part of its API. By
// default no zone has an ad.
package com.jirbo.adcolony;

public final class AdColonyStandIn {
    private AdColonyStandIn() {
    }

    /** Makes a zone's ad (un)available and tells the availability listeners. */
    public static void setZoneAvailable(final String zoneId, final boolean available) {
        if (available) {
            AdColony.availableZones.add(zoneId);
        } else {
            AdColony.availableZones.remove(zoneId);
        }
        AdColony.post(() -> {
            for (AdColonyAdAvailabilityListener listener : AdColony.availabilityListeners) {
                listener.onAdColonyAdAvailabilityChange(available, zoneId);
            }
        });
    }

    /** Ends the showing video: reward listeners hear the result, then the ad's attempt finishes. */
    public static boolean finishShowingAd(final boolean rewarded) {
        final AdColonyV4VCAd ad = AdColonyV4VCAd.showing;
        if (ad == null) {
            return false;
        }
        AdColonyV4VCAd.showing = null;
        AdColony.post(() -> {
            for (AdColonyV4VCListener listener : AdColony.rewardListeners) {
                listener.onAdColonyV4VCReward(new AdColonyV4VCReward(rewarded));
            }
            if (ad.listener != null) {
                ad.listener.onAdColonyAdAttemptFinished(ad);
            }
        });
        return true;
    }

    public static void reset() {
        AdColony.availabilityListeners.clear();
        AdColony.rewardListeners.clear();
        AdColony.availableZones.clear();
        AdColonyV4VCAd.showing = null;
    }
}
