package com.peltabex.android.analytics.provider;

import com.peltabex.android.PeltabexContext;

/**
 * Stores user attributes into an analytics session.
 */
public class PeltabexUserAttributes {

    public static void put(PeltabexContext context, String key, String value) {
        context.getUserAttributes().put(key, value);
    }
}
