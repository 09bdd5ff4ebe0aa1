package com.meldelix.sdk.mobileads.adengine;

import com.meldelix.sdk.mobileads.model.IncentivizedReward;

/**
 * Told whether completing an incentivized activity earned its reward.
 */
public interface CompleteActivityListener {
    /**
     * The reward the completed activity earned, read from the engine's answer.
     */
    void onCompleteActivitySuccess(IncentivizedReward reward);

    void onCompleteActivityFailure(String errorMessage);
}
