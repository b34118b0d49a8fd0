/*
 * Sits between bfgPurchase and the concrete stores: it adds the abstract operations for buying,
 * restoring, consuming and running the store service, and holds the fields they share. It also has
 * the four connection callbacks of a URL connection listener. Those callbacks only log and let go
 * of mReportingConnection when it fails or finishes. destroy() stops the service, empties the
 * product cache and gives up the shared instance, in that order.
 */
package com.telvator.bfglib.bfgpurchase;

import android.util.Log;

import com.telvator.bfglib.bfgutils.bfgURLConnection;
import com.telvator.bfglib.bfgutils.bfgURLConnectionInterface;

import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * What every store implements, and the state they share: the default product, the product
 * information by product id, the current user and the store's reporting connection.
 */
public abstract class bfgPurchaseInternal extends bfgPurchase {

    private static final String TAG = "bfgPurchase";

    protected String mDefaultProductId = null;
    /**
     * Keyed by product id as each store stores it; bfgPurchaseAmazon keys by lower-cased SKU.
     */
    protected Hashtable<String, Hashtable<String, Object>> mProductInformation = new Hashtable<String, Hashtable<String, Object>>();
    protected String mCurrentUserId = null;
    protected bfgURLConnection mReportingConnection = null;

    /** Asks the user (NOTIFICATION_PURCHASE_ASKUSER) whether to buy productId. */
    public abstract boolean _beginPurchase(String productId);

    public abstract boolean acquireProductInformation(List<String> productIds);

    public abstract boolean beginPurchase();

    public abstract boolean beginPurchase(String productId);

    public abstract boolean canStartPurchase();

    public abstract boolean canStartPurchase(String productId);

    public abstract void cleanupService();

    public abstract void completePurchase(String productId);

    public abstract void defineConsumableSKUs(Set<String> consumableSkus);

    public abstract void finishPurchase(String productId);

    public abstract PublicInventory getVolatileInventory();

    public abstract boolean postCurrentInventory();

    public abstract Hashtable<String,Object> productInformation();

    public abstract void restorePurchase();

    public abstract void restorePurchase(String productId);

    public abstract void restorePurchase(List<String> productIds);

    public abstract void resumeUsingService();

    public abstract void retry();

    public abstract boolean startUsingService();

    public abstract void stopUsingService();

    @Override
    public String getCurrentUser() {
        return mCurrentUserId;
    }

    /** Drops the store; the next sharedInstance() makes a new one. */
    public void destroy() {
        // Stopping comes first, so the service is shut down before its product cache goes away and
        // before sharedInstance() can hand out a replacement.
        stopUsingService();
        mProductInformation.clear();
        clearSharedInstance(this);
    }

    public void connection(bfgURLConnectionInterface connection, String errorName) {
        Log.e(TAG, "Reporting connection failed: " + errorName);
        // Clears the field only if it still holds this connection, so a callback from an older
        // connection does not drop a newer one.
        if (connection == mReportingConnection) {
            mReportingConnection = null;
        }
    }

    public void connection(bfgURLConnectionInterface connection, int responseCode) {
        Log.d(TAG, "Reporting connection response: " + responseCode);
    }

    /**
     * Response data is ignored.
     */
    public void connection(bfgURLConnectionInterface connection, byte[] data) {
    }

    public void connectionDidFinishLoading(bfgURLConnectionInterface connection) {
        if (connection == mReportingConnection) {
            mReportingConnection = null;
        }
    }
}
