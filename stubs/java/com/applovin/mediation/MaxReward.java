// Stand-in for the AppLovin MAX SDK's reward interface; not the vendor's code.
package com.applovin.mediation;

public interface MaxReward {
    String getLabel();

    int getAmount();
}
