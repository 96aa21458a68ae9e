package com.obvizo.v2.models.loyalty;

import org.json.JSONObject;

/**
 * Reward of a punch card, and how its punches are validated.
 */
public class GBReward extends GBBaseModel {

    public enum GBRewardValidationType {
        /** a punch is added when the beacon of the reward is near **/
        AUTO_CHECK_IN_VALIDATION
    }

    /** null when the validation type is not one the app knows **/
    private GBRewardValidationType mValidationType;
    private String mAutomaticUUID;
    private String mAutomaticMajorId;
    private String mAutomaticMinorId;

    public GBReward(JSONObject object) {
        try {
            mValidationType = GBRewardValidationType.valueOf(object.optString("validation_type"));
        } catch (IllegalArgumentException e) {
            mValidationType = null;
        }
        mAutomaticUUID = object.optString("automatic_uuid");
        mAutomaticMajorId = object.optString("automatic_major_id");
        mAutomaticMinorId = object.optString("automatic_minor_id");
    }

    public GBRewardValidationType getValidationType() {
        return mValidationType;
    }

    public String getAutomaticUUID() {
        return mAutomaticUUID;
    }

    public String getAutomaticMajorId() {
        return mAutomaticMajorId;
    }

    public String getAutomaticMinorId() {
        return mAutomaticMinorId;
    }
}
