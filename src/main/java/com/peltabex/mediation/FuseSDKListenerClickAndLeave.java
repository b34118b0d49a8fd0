package com.peltabex.mediation;

/**
 * A listener that is also told when an ad is clicked and when the app is left for it.
 */
public interface FuseSDKListenerClickAndLeave extends FuseSDKListener {

    void adClicked();

    void adWillLeaveApp();
}
