/*
 * Picks one store object for the process and keeps it. The first sharedInstance() call reads the
 * app store setting and builds the matching subclass. Later calls return that same object until
 * clearSharedInstance drops it.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Intent;

import com.telvator.bfglib.bfgSettings;

import java.util.Hashtable;

/**
 * The store the game buys from. sharedInstance() is bfgPurchaseAmazon when the setting app_store
 * says "Amazon", else bfgPurchaseGoogle. Results are posted as NOTIFICATION_... notifications.
 */
public abstract class bfgPurchase {

    private static bfgPurchase z_sharedInstance = null;

    public static synchronized bfgPurchase sharedInstance() {
        if (z_sharedInstance == null) {
            // The setting's default is null, so a missing app_store setting picks
            // bfgPurchaseGoogle. equals is called on the constant, so the null is never
            // dereferenced.
            if (bfgPurchaseAmazon.appstoreName.equals(bfgSettings.getString(bfgSettings.BFG_SETTING_APP_STORE, null))) {
                z_sharedInstance = new bfgPurchaseAmazon();
            } else {
                z_sharedInstance = new bfgPurchaseGoogle();
            }
        }
        return z_sharedInstance;
    }

    /**
     * Clears only when the caller is still the held instance, so destroying an old store cannot
     * drop a newer one that already replaced it.
     */
    static synchronized void clearSharedInstance(bfgPurchase instance) {
        if (z_sharedInstance == instance) {
            z_sharedInstance = null;
        }
    }

    public abstract String getCurrentUser();

    public abstract void setCurrentUser(String userId);

    public abstract void setupService(Activity activity);

    public abstract boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    public abstract boolean acquireProductInformation(String productId);

    public abstract Hashtable<String,Object> productInformation(String productId);

    public abstract void consumePurchase(String productId);

    public abstract String getAppstoreName();

    public abstract String getSupportURL();
}
