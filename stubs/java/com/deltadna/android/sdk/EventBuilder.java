// Stand-in for the com.deltadna.android.sdk analytics SDK (not on any registry here):
// the parameters of one event, kept as JSON.
package com.deltadna.android.sdk;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class EventBuilder {
    private final JSONObject params = new JSONObject();

    public void addParam(String key, Object value) {
        try {
            params.put(key, value);
        } catch (JSONException e) {
            Log.w("DDNA", "parameter " + key + " left out: " + e.getMessage());
        }
    }

    JSONObject toJSON() {
        return params;
    }
}
