package com.telvator.bfglib.bfgPush;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgreporting.bfgKontagent;
import com.peltabex.android.PeltabexContext;

/**
 * Starts the analytics session that push messaging reports to. Push registration itself needs a
 * messaging service this build does not have.
 */
public class bfgPushManager {

    public static void setupPeltabexPush() {
        PeltabexContext context = new PeltabexContext(bfgManager.getBaseContext());
        bfgKontagent.sharedInstance().onStart(context);
    }
}
