/*
 * Static state of the SDK: the game's main activity, the SDK version, whether the session has
 * started, the callback wrapper FuseSDK.setListener installs, the ad zones by lower-case name and
 * the custom events registered through FuseSDK.
 */
package com.peltabex.mediation.fuseapi;

import android.app.Activity;

import com.peltabex.mediation.FuseCallbackWrapper;
import com.peltabex.mediation.ads.APIVersion;
import com.peltabex.mediation.ads.AdZone;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.ActionType;

import java.util.ArrayList;
import java.util.HashMap;

public class FuseAPI {

    private static final String TAG = "FuseAPI";

    /** The game's main activity; ads and toasts are shown on it */
    public static Activity mainActivity;

    /** Version of this SDK */
    public static APIVersion sdkVersion = new APIVersion(2, 0, 0);

    /** Whether the session has started */
    public static boolean sessionStarted = false;

    /** Forwards the SDK's callbacks to the game's listener; set by FuseSDK.setListener */
    public static FuseCallbackWrapper callback;

    /** The ad zones, by lower-case name */
    public static final HashMap<String, AdZone> adZones = new HashMap<String, AdZone>();

    /** Custom events registered through FuseSDK: event number to value */
    public static final HashMap<Integer, Object> customEvents = new HashMap<Integer, Object>();

    /**
     * True when the main activity's smallest width is at least 600dp.
     */
    public static boolean isTabletUI() {
        return mainActivity != null && mainActivity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Logs how long an action took: on this device and on the server.
     */
    public static void reportResponseTime(ActionType type, long timeElapsed, float requestTime) {
        FuseLog.d(TAG, "Response time of " + type + ": " + timeElapsed + " ms, server: " + requestTime + " ms");
    }

    /**
     * @return the ad provider ids in the waterfall of the zone, in order, or null for an unknown zone
     */
    public static Object _getProvidersInWaterfall(String adZone) {
        AdZone zone = adZones.get(adZone.toLowerCase());
        if (zone == null) {
            return null;
        }
        ArrayList<Integer> providers = new ArrayList<Integer>();
        for (int providerId : zone.waterfall.getOrderedProviders()) {
            providers.add(providerId);
        }
        return providers;
    }
}
