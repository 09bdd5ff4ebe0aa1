/*
 * Builds a completeActivity call from one incentivized credit. It adds the credit's slot name,
 * impression id, reward claim and provider payload, each with its signature, to the parameters the
 * base call sets. The answer becomes a CompleteActivityResult.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;

import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Completes an incentivized activity: sends the credit's signed claim, and the answer carries the
 * reward.
 */
public class CompleteActivityCall extends AdEngineMethodCall<CompleteActivityResult> {
    /**
     * The keys the server reads from the call's parameters.
     */
    interface CompleteActivityParameter {
        static final String AdSlotName = "adSlotName";
        static final String ImpressionId = "impressionId";
        static final String RewardClaim = "rewardClaim";
        static final String RewardClaimSignature = "rewardClaimSignature";
        static final String ProviderPayload = "providerPayload";
        static final String ProviderPayloadSignature = "providerPayloadSignature";
    }

    private static final String METHOD = "completeActivity";

    /**
     * The credit is read only when getParameters runs, so the values sent are those it holds at
     * that time.
     */
    private final IncentivizedCredit mCredit;

    public CompleteActivityCall(Context context, IncentivizedCredit credit, int clientId) {
        super(context, METHOD, clientId);
        mCredit = credit;
    }

    @Override
    public CompleteActivityResult createResult(SimpleHttpResponse resp) {
        return new CompleteActivityResult(resp);
    }

    @Override
    public JSONObject getParameters() throws JSONException {
        // These keys are added to the base parameters and would replace a base key of the same
        // name. In org.json, putting a null value removes the key, so a null credit field is left
        // out.
        JSONObject parameters = super.getParameters();
        parameters.put(CompleteActivityParameter.AdSlotName, mCredit.getSlotName());
        parameters.put(CompleteActivityParameter.ImpressionId, mCredit.getImpressionId());
        parameters.put(CompleteActivityParameter.RewardClaim, mCredit.getRewardClaim());
        parameters.put(CompleteActivityParameter.RewardClaimSignature, mCredit.getRewardClaimSignature());
        parameters.put(CompleteActivityParameter.ProviderPayload, mCredit.getProviderPayload());
        parameters.put(CompleteActivityParameter.ProviderPayloadSignature, mCredit.getProviderPayloadSignature());
        return parameters;
    }
}
