package com.peltabex.mediation;

/**
 * A listener that handles ad click URLs itself.
 */
public interface FuseSDKListenerWithAdClick extends FuseSDKListener {

    void handleAdClickWithUrl(String url);
}
