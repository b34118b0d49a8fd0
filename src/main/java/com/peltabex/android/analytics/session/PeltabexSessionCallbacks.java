package com.peltabex.android.analytics.session;

import com.peltabex.android.PeltabexContext;

/**
 * Told when an analytics session starts.
 */
public interface PeltabexSessionCallbacks {

    void onStart(PeltabexContext context);
}
