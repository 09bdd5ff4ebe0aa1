/*
 * Result of the activity completion call: besides the client storage handling of AdEngineResult,
 * it reads an optional "reward" object with type and value into an IncentivizedReward, left null
 * when absent.
 */
package com.meldelix.sdk.mobileads.adengine;

import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import org.json.JSONObject;

public class CompleteActivityResult extends AdEngineResult {
    interface CompleteActivityResultKey {
        static final String Reward = "reward";
    }

    interface IncentivizedRewardJsonKey {
        static final String Type = "type";
        static final String Value = "value";
    }

    private IncentivizedReward mReward;

    public CompleteActivityResult(SimpleHttpResponse resp) {
        super(resp);
        mReward = processData(getData());
    }

    private IncentivizedReward processData(Object data) {
        IncentivizedReward reward = null;

        if (data instanceof JSONObject) {
            JSONObject jsonReward = ((JSONObject) data).optJSONObject(CompleteActivityResultKey.Reward);

            if (jsonReward != null) {
                // optString gives an empty string for a missing type or value.
                reward = new IncentivizedReward(jsonReward.optString(IncentivizedRewardJsonKey.Type),
                        jsonReward.optString(IncentivizedRewardJsonKey.Value));
            }
        }

        return reward;
    }

    public IncentivizedReward getReward() {
        return mReward;
    }

    /**
     * Both reward getters dereference mReward, so callers need a non-null getReward first.
     */
    public String getRewardType() {
        return mReward.getType();
    }

    public String getRewardValue() {
        return mReward.getValue();
    }
}
