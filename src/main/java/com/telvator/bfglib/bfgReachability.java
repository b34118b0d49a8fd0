/*
 * Maps the active network reported by ConnectivityManager to three status codes. Each
 * reachabilityForInternetConnection call returns a new stateless object, and
 * currentReachabilityStatus reads the network state afresh each time.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network reachability from the ConnectivityManager.
 */
public class bfgReachability {
    public static final int NotReachable = 0;
    public static final int ReachableViaWiFi = 1;
    public static final int ReachableViaWWAN = 2;

    public static bfgReachability reachabilityForInternetConnection() {
        return new bfgReachability();
    }

    public int currentReachabilityStatus() {
        Context context = bfgManager.getBaseContext();
        // Before initializeWithActivity stores the context, every status reads as unreachable.
        if (context == null) {
            return NotReachable;
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            return NotReachable;
        }

        int type = info.getType();
        // Ethernet counts as Wi-Fi; every other connected network type is reported as WWAN.
        if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET) {
            return ReachableViaWiFi;
        }
        return ReachableViaWWAN;
    }
}
