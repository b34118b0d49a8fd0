// Stand-in for the com.gameanalytics.sdk analytics SDK (not on any registry here): design and
// business events are accepted once initializeWithGameKey has run (the collector they would go to
// is not rebuilt) and written to the log when info or verbose logging is on.
package com.gameanalytics.sdk;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class GameAnalytics {
    private static final String TAG = "GameAnalytics";

    private static String sBuild;
    private static boolean sInitialized;
    private static boolean sInfoLog;
    private static boolean sVerboseLog;

    private GameAnalytics() {
    }

    public static synchronized void configureBuild(String build) {
        sBuild = build;
    }

    public static synchronized void initializeWithGameKey(Activity activity, String gameKey, String secretKey) {
        // The activity is ignored in this stub, unlike the GameAnalytics SDK, which takes it as
        // the Android context for its storage and device data; here only the two keys are checked
        // for being non-empty.
        if (TextUtils.isEmpty(gameKey) || TextUtils.isEmpty(secretKey)) {
            Log.w(TAG, "not initialized: game key and secret key are required");
            return;
        }
        sInitialized = true;
    }

    public static synchronized void setEnabledInfoLog(boolean enabled) {
        sInfoLog = enabled;
    }

    public static synchronized void setEnabledVerboseLog(boolean enabled) {
        sVerboseLog = enabled;
    }

    public static synchronized void addDesignEventWithEventId(String eventId, double value) {
        JSONObject event = new JSONObject();
        try {
            event.put("category", "design");
            event.put("event_id", eventId);
            event.put("value", value);
        } catch (JSONException e) {
            Log.w(TAG, "design event " + eventId + " not recorded: " + e.getMessage());
            return;
        }
        record(event);
    }

    public static synchronized void addBusinessEventWithCurrency(String currency, int amount, String itemType,
            String itemId, String cartType, String cartId, String store, String receipt) {
        JSONObject event = new JSONObject();
        try {
            event.put("category", "business");
            event.put("event_id", itemType + ":" + itemId);
            event.put("currency", currency);
            event.put("amount", amount);
            event.put("cart_type", cartType);
            event.put("cart_id", cartId);
            event.put("store", store);
            event.put("receipt", receipt);
        } catch (JSONException e) {
            Log.w(TAG, "business event " + itemId + " not recorded: " + e.getMessage());
            return;
        }
        record(event);
    }

    private static void record(JSONObject event) {
        if (!sInitialized) {
            Log.w(TAG, "not initialized, event dropped: " + event.optString("event_id"));
            return;
        }
        try {
            event.put("build", sBuild);
        } catch (JSONException e) {
            // a String value cannot be refused
        }
        if (sInfoLog || sVerboseLog) {
            Log.i(TAG, "Add " + event.optString("category") + " event: " + event.optString("event_id"));
        }
        if (sVerboseLog) {
            Log.v(TAG, "Event JSON: " + event);
        }
    }
}
