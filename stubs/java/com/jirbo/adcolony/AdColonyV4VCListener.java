// Stand-in for AdColony 2.x's video-for-virtual-currency reward listener; not the vendor's code.
package com.jirbo.adcolony;

public interface AdColonyV4VCListener {
    void onAdColonyV4VCReward(AdColonyV4VCReward reward);
}
