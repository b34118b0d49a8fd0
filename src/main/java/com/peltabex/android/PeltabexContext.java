package com.peltabex.android;

import android.content.Context;

import java.util.HashMap;

/**
 * One analytics session: the Android context it runs in and the user attributes recorded for it.
 */
public class PeltabexContext {

    private final Context context;

    /** User attributes of this session, by name */
    private final HashMap<String, String> userAttributes = new HashMap<String, String>();

    public PeltabexContext(Context context) {
        this.context = context;
    }

    public HashMap<String, String> getUserAttributes() {
        return userAttributes;
    }
}
