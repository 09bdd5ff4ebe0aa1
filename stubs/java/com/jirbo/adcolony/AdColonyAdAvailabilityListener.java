// Stand-in for AdColony 2.x's zone availability listener; not the vendor's code.
package com.jirbo.adcolony;

public interface AdColonyAdAvailabilityListener {
    void onAdColonyAdAvailabilityChange(boolean available, String zoneId);
}
