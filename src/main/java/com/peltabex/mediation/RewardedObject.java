/*
 * Plain holder of one rewarded ad of a zone, filled from the server's data.
 */
package com.peltabex.mediation;

/**
 * A rewarded ad of an ad zone as the server sends it (zone_rewards).
 */
public class RewardedObject {

    public int offerId;
    public String zoneName;
    public int zoneId;
    public int itemId;
    public String rewardItem;
    public int rewardAmount;
    public String preRollMessage;
    public String postRollMessage;
    public String richMediaPrerollScript;
    public String richMediaPostrollScript;

    @Override
    public String toString() {
        // Lists the fields for logging but leaves out both rich media scripts.
        return "RewardedObject [offerId=" + offerId + ", zoneName=" + zoneName + ", zoneId=" + zoneId + ", itemId=" + itemId
                + ", rewardItem=" + rewardItem + ", rewardAmount=" + rewardAmount + ", preRollMessage=" + preRollMessage
                + ", postRollMessage=" + postRollMessage + "]";
    }
}
