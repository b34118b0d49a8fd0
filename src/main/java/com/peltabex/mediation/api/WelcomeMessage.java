/*
 * Holds the server's welcome text and the newest SDK version it reports. Logging prints the text
 * and, when the running SDK is older, an error-level notice naming the newer version.
 */
package com.peltabex.mediation.api;

import android.util.Log;

import com.peltabex.mediation.ads.APIVersion;
import com.peltabex.mediation.fuseapi.FuseAPI;

public class WelcomeMessage {
    
    public final String message;
    public final APIVersion latestVersion;
    public final boolean isUpToDate;

    public WelcomeMessage(String message, APIVersion latestVersion) {
        this.message = message;
        this.latestVersion = latestVersion;
        // This is computed once at construction by comparing the running SDK version to the
        // reported one, and equal versions count as up to date.
        this.isUpToDate = FuseAPI.sdkVersion.compareTo(latestVersion)>=0;
    }
    
    /**
     * This method prints the welcome message and version update
     * related information to the log.
     */
    public void logItLikeItsHot() {
        Log.i("FuseAPI", this.message);
        if(!this.isUpToDate) {
            Log.e("FuseAPI", "A newer version of the SDK is available (" + latestVersion.toString() + ")");
        }
    }
}
