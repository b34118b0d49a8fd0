/*
 * Makes sure a persistent device identifier exists. initialize creates one a single time by SHA-1
 * hashing a random UUID followed by the nanosecond clock, then stores it, writes settings and
 * announces it through NSNotificationCenter. getDeviceServiceData builds a table of platform and
 * build fields on its first call and returns that same table afterwards.
 */
package com.telvator.bfglib;

import android.os.Build;
import android.util.Log;

import com.telvator.bfglib.bfgutils.bfgUtils;

import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.UUID;

/**
 * Creates and keeps the 40-hex-digit BFGUDID and the device table sent with standard payloads.
 */
public class bfgUDIDManager {
    private static final String TAG = "bfgUDIDManager";

    public static final String BFUDID_NOTIFICATION_UPDATED = "BFUDID_NOTIFICATION_UPDATED";

    private static bfgUDIDManager z_sharedInstance = null;

    /**
     * Stays null until the first getDeviceServiceData call, which fills it with no lock around the
     * build.
     */
    private Hashtable<String, Object> mDeviceServiceData;

    public static synchronized bfgUDIDManager sharedInstance() {
        if (z_sharedInstance == null) {
            z_sharedInstance = new bfgUDIDManager();
        }
        return z_sharedInstance;
    }

    /**
     * Creates the BFGUDID when none is stored yet, then posts BFUDID_NOTIFICATION_UPDATED with
     * Boolean.TRUE when it was created now, Boolean.FALSE when it already existed.
     */
    public static void initialize() {
        sharedInstance();

        boolean created = false;
        String udid = bfgSettings.getString(bfgSettings.BFG_SETTING_BFGUDID, null);
        if (udid == null) {
            try {
                // SHA-1 yields 20 bytes, shown as 40 hex digits.
                udid = bfgUtils.sha1StringAsHex(UUID.randomUUID().toString() + System.nanoTime());
                bfgSettings.set(bfgSettings.BFG_SETTING_BFGUDID, udid);
                bfgSettings.write();
                created = true;
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, "Cannot create BFGUDID", e);
                // On failure nothing is stored and no notification is posted.
                return;
            }
        }

        // Posted on every successful call, including when the identifier already existed, so
        // observers can tell a new one by the Boolean payload.
        NSNotificationCenter.defaultCenter().postNotification(
                NSNotification.notificationWithName(BFUDID_NOTIFICATION_UPDATED, Boolean.valueOf(created)), 0L);
    }

    public Hashtable<String, Object> getDeviceServiceData() {
        if (mDeviceServiceData == null) {
            Hashtable<String, Object> data = new Hashtable<String, Object>();
            data.put("platform", "android");
            data.put("deviceBrand", Build.MANUFACTURER);
            data.put("deviceModel", Build.MODEL);
            data.put("osVersion", String.valueOf(Build.VERSION.RELEASE));
            // String.valueOf stores the integer API level as text, for example "33".
            data.put("apiLevel", String.valueOf(Build.VERSION.SDK_INT));
            mDeviceServiceData = data;
        }
        return mDeviceServiceData;
    }
}
