// Stand-in for AdColony 2.x's reward; not the vendor's code.
package com.jirbo.adcolony;

public class AdColonyV4VCReward {
    private final boolean success;

    AdColonyV4VCReward(boolean success) {
        this.success = success;
    }

    public boolean success() {
        return success;
    }
}
