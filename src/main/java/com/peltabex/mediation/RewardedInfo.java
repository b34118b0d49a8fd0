package com.peltabex.mediation;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * The reward given to the player after a rewarded ad.
 */
public class RewardedInfo {

    public String preRollMessage;
    public String rewardMessage;
    public String rewardItem;
    public int rewardAmount;
    public int rewardItemId;

    /**
     * Represents this <code>RewardedInfo</code> in a string format.
     *
     * @return A JSON representation of this <code>RewardedInfo</code>.
     */
    @Override
    public String toString() {
        String result = "{ \"RewardedInfo\" : \"\" }";
        try {
            result = new JSONStringer()
                .object()
                    .key("RewardedInfo")
                    .object()
                        .key("preRollMessage").value(preRollMessage)
                        .key("rewardMessage").value(rewardMessage)
                        .key("rewardItem").value(rewardItem)
                        .key("rewardAmount").value(rewardAmount)
                        .key("rewardItemId").value(rewardItemId)
                    .endObject()
                .endObject().toString();
        } catch (JSONException e) {};

        return result;
    }
}
