/*
 * Events an AdAdapter reports, each passing the adapter itself, so one listener can serve several
 * adapters.
 */
package com.peltabex.mediation.ads.adapters;

/**
 * Receives the ad events of an AdAdapter
 */
public interface AdAdapterListener {

    void onAdAvailable(AdAdapter adapter);

    void onAdFailedToLoad(AdAdapter adapter);

    void onAdDisplayed(AdAdapter adapter);

    void onAdClosed(AdAdapter adapter);

    void onAdClicked(AdAdapter adapter);

    void onWillLeaveApp(AdAdapter adapter);
}
