/*
 * Carries the values needed to claim an incentivized reward: the slot name, and the reward claim
 * and provider payload, each paired with its signature, all fixed when the object is built.
 */
package com.meldelix.sdk.mobileads.model;

/**
 * The signed claim of an incentivized ad's line item, sent to the ad engine to complete the
 * activity and credit the user.
 */
public class IncentivizedCredit {
    private final String mSlotName;
    private final String mRewardClaim;
    private final String mRewardClaimSignature;
    private final String mProviderPayload;
    private final String mProviderPayloadSignature;
    /**
     * The only mutable field: it stays null until setImpressionId is called, and a later call
     * replaces it.
     */
    private String mImpressionId;

    /**
     * Any argument may be null; none is checked here.
     */
    public IncentivizedCredit(String slotName, String rewardClaim, String rewardClaimSignature,
                              String providerPayload, String providerPayloadSignature) {
        mSlotName = slotName;
        mRewardClaim = rewardClaim;
        mRewardClaimSignature = rewardClaimSignature;
        mProviderPayload = providerPayload;
        mProviderPayloadSignature = providerPayloadSignature;
    }

    public String getSlotName() {
        return mSlotName;
    }

    public String getRewardClaim() {
        return mRewardClaim;
    }

    public String getRewardClaimSignature() {
        return mRewardClaimSignature;
    }

    public String getProviderPayload() {
        return mProviderPayload;
    }

    public String getProviderPayloadSignature() {
        return mProviderPayloadSignature;
    }

    public String getImpressionId() {
        return mImpressionId;
    }

    public void setImpressionId(String impressionId) {
        mImpressionId = impressionId;
    }
}
