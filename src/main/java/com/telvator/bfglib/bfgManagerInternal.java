package com.telvator.bfglib;

import android.content.Intent;

import java.io.File;

/**
 * The library-side part of bfgManager: downloads and the continue message.
 */
public class bfgManagerInternal extends bfgManager {

    /**
     * Starts bfgDownloadService for url into fileName; refused on a mobile network unless
     * cellularOk. A file that already exists is resumed.
     */
    public boolean beginDownload(String dataUrl, String fileName, boolean cellularOk, String component) {
        int status = bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus();
        if (status == bfgReachability.ReachableViaWWAN && !cellularOk) {
            return false;
        }

        Intent intent = new Intent(getBaseContext(), bfgDownloadService.class);
        intent.putExtra("url", dataUrl);
        intent.putExtra("filename", fileName);
        intent.putExtra("component", component);
        intent.putExtra("resume", new File(fileName).exists() ? "yes" : "no");
        return getBaseContext().startService(intent) != null;
    }

    public bfgDownloadDb getDownloadDb() {
        return mDownloadDb;
    }

    /**
     * Tells the game that it may continue (a library screen has closed).
     */
    public void sendContinueMessage() {
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFG_NOTIFICATION_CONTINUE, null), 0L);
    }
}
