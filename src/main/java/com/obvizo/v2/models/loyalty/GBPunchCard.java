/*
 * Builds a punch card from the loyalty API's JSON: an absent id gives "", absent punches give 0,
 * and a reward that is absent or not an object gives null. Only the reward can be changed
 * afterwards, through setGBReward.
 */
package com.obvizo.v2.models.loyalty;

import org.json.JSONObject;

/**
 * Punch card of a loyalty section: its punches and its reward.
 */
public class GBPunchCard extends GBBaseModel {

    private String mId;
    private int mPunches;
    private GBReward mGBReward;

    public GBPunchCard(JSONObject object) {
        mId = object.optString("id");
        mPunches = object.optInt("punches");
        JSONObject reward = object.optJSONObject("reward");
        mGBReward = reward == null ? null : new GBReward(reward);
    }

    public String getId() {
        return mId;
    }

    public int getPunches() {
        return mPunches;
    }

    public GBReward getGBReward() {
        return mGBReward;
    }

    public void setGBReward(GBReward gbReward) {
        mGBReward = gbReward;
    }
}
