package com.telvator.bfglib.bfgPush;

import com.telvator.bfglib.bfgreporting.bfgKontagent;
import com.peltabex.android.PeltabexContext;

/**
 * Starts the analytics session that push messaging reports to, with the user attributes bfgKontagent gives it.
 * Push registration itself needs a messaging service this build does not have.
 */
public class bfgPushManager {

    public static void setupPeltabexPush() {
        PeltabexContext session = new PeltabexContext();
        bfgKontagent.sharedInstance().onStart(session);
        session.start();
    }
}
