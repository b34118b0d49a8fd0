package com.peltabex.android;

import android.util.Log;

import java.util.HashMap;

/**
 * One analytics session and the user attributes recorded for it. The push service behind it is not part of
 * this build, so starting the session logs its attributes.
 */
public class PeltabexContext {

    private static final String TAG = "PeltabexContext";

    /** User attributes of this session, by name */
    private final HashMap<String, String> userAttributes = new HashMap<String, String>();

    public HashMap<String, String> getUserAttributes() {
        return userAttributes;
    }

    public void start() {
        Log.d(TAG, "Session started with user attributes " + userAttributes);
    }
}
