package com.peltabex.mediation;

import com.peltabex.mediation.fuseapi.FuseAPI;

/**
 * The SDK's public static API. FuseBridgeHandler reaches every method declared here by reflection,
 * so this class declares nothing else.
 */
public class FuseSDK {

    /**
     * Installs the listener that receives the SDK's callbacks.
     */
    public static void setListener(FuseSDKListener listener) {
        FuseAPI.callback = new FuseCallbackWrapper(listener);
    }

    /**
     * Records a custom event with a number value.
     * @return 1 if recorded, 0 for an event number below 1
     */
    public static int registerCustomEvent(int eventNumber, int value) {
        if (eventNumber < 1) {
            return 0;
        }
        FuseAPI.customEvents.put(eventNumber, value);
        return 1;
    }

    /**
     * Records a custom event with a text value.
     * @return 1 if recorded, 0 for an event number below 1
     */
    public static int registerCustomEvent(int eventNumber, String value) {
        if (eventNumber < 1) {
            return 0;
        }
        FuseAPI.customEvents.put(eventNumber, value);
        return 1;
    }
}
