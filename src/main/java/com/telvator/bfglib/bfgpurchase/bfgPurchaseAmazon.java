/*
 * Runs in-app purchases against PurchasingService, whose requests are answered later through the
 * on... callback methods here. A purchase goes beginPurchase, then the ASKUSER notification, then
 * completePurchase, PurchasingService.purchase and finally onPurchaseTaskComplete. Only one
 * purchase may be open at a time, held in mActivePurchase. Restores record their SKUs in
 * mActiveRestores until the last update batch or a failed batch clears them. Product ids passed in
 * are lower-cased with the default locale before they are looked up, stored or posted, so callers
 * may use any case.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Purchases through the store client PurchasingService. Its answers arrive through
 * bfgPurchasingObserver and are posted as the same notifications bfgPurchaseGoogle posts.
 */
public class bfgPurchaseAmazon extends bfgPurchaseInternal {

    private static final String TAG = "bfgPurchase";
    public static final String appstoreName = "Amazon";

    /**
     * Non-null only between setupService and cleanupService. startUsingService,
     * resumeUsingService, canStartPurchase and restorePurchase treat null as not set up.
     */
    private bfgPurchasingObserver mObserver = null;
    /**
     * Holds the lower-cased SKU of the one purchase sent to the store and not yet answered. It is
     * volatile so the value written by completePurchase is visible to whichever thread runs
     * onPurchaseTaskComplete.
     */
    private volatile String mActivePurchase = null;
    /**
     * Holds the lower-cased SKUs of restores asked for and not yet finished. A SKU in here makes
     * canStartPurchase refuse that SKU only.
     */
    private final Set<String> mActiveRestores = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Not final, because defineConsumableSKUs swaps in a new set rather than clearing this one.
     */
    private Set<String> mConsumableSKUs = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Holds consumable SKUs bought and not yet consumed. As a set it holds each SKU at most once,
     * so two purchases of one consumable before consuming leave a single entry.
     */
    private final Set<String> mUnconsumedSKUs = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Both values come from saved settings, so the default product and the last user set survive a
     * restart. Either may be null.
     */
    bfgPurchaseAmazon() {
        mDefaultProductId = bfgSettings.getString(bfgSettings.BFG_SETTING_DEFAULT_IAP_APPID, null);
        mCurrentUserId = bfgSettings.getString(bfgSettings.BFGSETTING_AMZN_USERID, null);
    }

    private static void post(String name, Object object) {
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(name, object), 0);
    }

    @Override
    public void setupService(Activity activity) {
        // Must be set before startUsingService runs, since that method returns false while
        // mObserver is null. The listener is registered with the application context rather than
        // the activity.
        mObserver = new bfgPurchasingObserver(activity);
        PurchasingService.registerListener(activity.getApplicationContext(), mObserver);
        startUsingService();
    }

    @Override
    public boolean startUsingService() {
        if (mObserver == null) {
            return false;
        }
        // The store client needs no set-up beyond the listener; the user comes with the user data.
        PurchasingService.getUserData();
        // Posted on each call that has an observer, including the one from setupService, without
        // waiting for the user data answer.
        post("NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", null);
        return true;
    }

    @Override
    public void resumeUsingService() {
        if (mObserver != null) {
            PurchasingService.getUserData();
        }
    }

    @Override
    public void stopUsingService() {
    }

    @Override
    public void cleanupService() {
        // After this, startUsingService, canStartPurchase and restorePurchase refuse until
        // setupService runs again.
        mObserver = null;
    }

    @Override
    public void setCurrentUser(String userId) {
        mCurrentUserId = userId;
        // Saved so the constructor picks the user up again next time.
        bfgSettings.set(bfgSettings.BFGSETTING_AMZN_USERID, userId);
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for every request, leaving each activity result to other handlers.
        return false;
    }

    @Override
    public boolean acquireProductInformation(String productId) {
        List<String> skuList = new ArrayList<String>();
        skuList.add(productId);
        return acquireProductInformation(skuList);
    }

    @Override
    public boolean acquireProductInformation(List<String> productIds) {
        // Without a connection, no request is made and false is returned.
        if (!bfgManager.sharedInstance().checkForInternetConnection(true)) {
            return false;
        }
        Set<String> skus = new HashSet<String>();
        for (String s : productIds) {
            // Lower-cased so answers are stored and found under one key: asking for "Gold" stores
            // and finds the entry under "gold".
            skus.add(s.toLowerCase(Locale.getDefault()));
        }
        // Returns true once the request is sent. The information arrives later through
        // onProductInfoRetrieved, one call per known product.
        PurchasingService.getProductData(skus);
        return true;
    }

    /** A product the store knows; SKUs it does not know get no product information. */
    public void onProductInfoRetrieved(Product product) {
        // Only non-null fields are copied because Hashtable rejects null values, so a product with
        // no title has no "title" key.
        Hashtable<String, Object> info = new Hashtable<String, Object>();
        if (product.getPrice() != null)
            info.put("price", product.getPrice());
        if (product.getTitle() != null)
            info.put("title", product.getTitle());
        if (product.getDescription() != null)
            info.put("description", product.getDescription());
        String sku = product.getSku().toLowerCase(Locale.getDefault());
        // Replaces any earlier entry for the same SKU.
        mProductInformation.put(sku, info);
        post("NOTIFICATION_PURCHASE_PRODUCTINFORMATION", sku);
    }

    @Override
    public Hashtable<String, Object> productInformation() {
        return productInformation(mDefaultProductId);
    }

    @Override
    public Hashtable<String, Object> productInformation(String productId) {
        // A null id, such as a missing default product, returns null instead of failing in
        // toLowerCase.
        if (productId == null) {
            return null;
        }
        return mProductInformation.get(productId.toLowerCase(Locale.getDefault()));
    }

    @Override
    public boolean canStartPurchase() {
        // Short-circuits on a missing default, so canStartPurchase(String) never lower-cases null.
        return mDefaultProductId != null && canStartPurchase(mDefaultProductId);
    }

    // The store itself tells whether it knows the SKU (INVALID_SKU), so no product information is needed.
    @Override
    public boolean canStartPurchase(String productId) {
        // Checks in order: reachability status 0 refuses first, then a missing observer, then any
        // open purchase, then an open restore of the same SKU.
        if (bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() == 0) {
            Log.d(TAG, "The device is not connected to the internet.");
            return false;
        }
        if (mObserver == null) {
            Log.d(TAG, "The store is not set up.");
            return false;
        }
        // Any open purchase blocks every SKU, while a restore blocks only its own. With a restore
        // of "gold" open, "gold" is refused and "gems" is allowed.
        if (mActivePurchase != null) {
            Log.d(TAG, "bfgPurchase is actively purchasing " + mActivePurchase);
            return false;
        }
        return !mActiveRestores.contains(productId.toLowerCase(Locale.getDefault()));
    }

    @Override
    public boolean beginPurchase() {
        if (mDefaultProductId == null) {
            Log.e(TAG, "iap_default_product_id not defined in bfg_default_settings.json");
            return false;
        }
        return beginPurchase(mDefaultProductId);
    }

    @Override
    public boolean beginPurchase(String productId) {
        if (!bfgManager.sharedInstance().checkForInternetConnection(true)) {
            return false;
        }
        // Only the connection is checked here; store set-up and open purchases are checked later
        // in completePurchase.
        return _beginPurchase(productId);
    }

    @Override
    public boolean _beginPurchase(String productId) {
        // Only asks the user. Nothing reaches the store until the game calls completePurchase for
        // the posted lower-cased SKU.
        post("NOTIFICATION_PURCHASE_ASKUSER", productId.toLowerCase(Locale.getDefault()));
        return true;
    }

    @Override
    public void completePurchase(String productId) {
        // Lower-cased once, so the check, mActivePurchase and the notifications all use the same
        // key.
        productId = productId.toLowerCase(Locale.getDefault());
        if (!canStartPurchase(productId)) {
            Log.e(TAG, "Purchase or restore already underway, or connectivity unavailable. Purchase event for " + productId + " failed.");
            post("NOTIFICATION_PURCHASE_FAILED", productId);
            return;
        }
        // Set before purchase() is called, so the answer finds the SKU whenever it comes. It also
        // makes canStartPurchase refuse any second purchase until then.
        mActivePurchase = productId;
        PurchasingService.purchase(productId);
        post("NOTIFICATION_PURCHASE_STARTED", productId);
    }

    /** The store's answer to the purchase started by completePurchase (one at a time). */
    public void onPurchaseTaskComplete(PurchaseResponse response) {
        // Taken and cleared first, so an answer with no open purchase is ignored and a new
        // purchase may start as soon as this one ends. The response's own SKU is not read.
        String sku = mActivePurchase;
        mActivePurchase = null;
        if (sku == null) {
            return;
        }
        switch (response.getRequestStatus()) {
        case SUCCESSFUL:
        // An item the user already owns is reported as success too.
        case ALREADY_PURCHASED:
            // Only SKUs named in defineConsumableSKUs are remembered, so consuming any other
            // bought SKU posts the failure.
            if (mConsumableSKUs.contains(sku)) {
                mUnconsumedSKUs.add(sku);
            }
            post("NOTIFICATION_PURCHASE_SUCCEEDED", sku);
            break;
        default:
            Log.e(TAG, "Purchase of " + sku + " failed: " + response.getRequestStatus());
            post("NOTIFICATION_PURCHASE_FAILED", sku);
            break;
        }
    }

    // The store's receipt was fulfilled by bfgPurchasingObserver; consuming hands the item to the game once.
    @Override
    public void consumePurchase(String productId) {
        productId = productId.toLowerCase(Locale.getDefault());
        // remove both tests and takes the entry. Buying "gold" once and consuming it twice posts
        // SUCCEEDED, then FAILED.
        if (mUnconsumedSKUs.remove(productId)) {
            post("NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED", productId);
        } else {
            // The failure carries a message string as its object, not the SKU.
            post("NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", "Purchase info for " + productId + " doesn't exist. Can't consume the item.");
        }
    }

    @Override
    public void defineConsumableSKUs(Set<String> consumableSkus) {
        // A null argument leaves no consumables. The passed set is copied, so later changes to it
        // are not seen.
        mConsumableSKUs = Collections.synchronizedSet(new HashSet<String>());
        if (consumableSkus != null) {
            mConsumableSKUs.addAll(consumableSkus);
        }
    }

    @Override
    public void finishPurchase(String productId) {
    }

    @Override
    public void restorePurchase() {
        if (mDefaultProductId == null) {
            Log.e(TAG, "iap_default_product_id not defined in bfg_default_settings.json");
        } else {
            restorePurchase(mDefaultProductId);
        }
    }

    @Override
    public void restorePurchase(String productId) {
        if (productId != null) {
            List<String> skuList = new ArrayList<String>();
            skuList.add(productId);
            restorePurchase(skuList);
        }
    }

    @Override
    public void restorePurchase(List<String> productIds) {
        // With no observer, nothing is recorded and no restore notification follows.
        if (productIds == null || mObserver == null) {
            return;
        }
        for (String s : productIds) {
            // Recorded before the request so the answers find them. Several calls add to the same
            // set and finish together.
            mActiveRestores.add(s.toLowerCase(Locale.getDefault()));
        }
        mObserver.initiatePurchaseUpdatesRequest(true);
    }

    /** One batch of the user's receipts; the observer has fulfilled them. */
    public void onPurchaseUpdatesTaskComplete(PurchaseUpdatesResponse response) {
        if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL && !mActiveRestores.isEmpty()) {
            // Copied before clear(), so the posted list keeps the SKUs. A successful batch changes
            // nothing here.
            List<String> restoreList = new ArrayList<String>(mActiveRestores);
            mActiveRestores.clear();
            post("NOTIFICATION_RESTORE_FAILED", restoreList);
        }
    }

    public void onPurchaseUpdatesLastBatchProcessed() {
        // Posts only while restores are open. Nothing is posted if a failed batch already cleared
        // them or no restore was asked for.
        if (!mActiveRestores.isEmpty()) {
            mActiveRestores.clear();
            post("NOTIFICATION_RESTORE_COMPLETED", null);
        }
    }

    @Override
    public PublicInventory getVolatileInventory() {
        return null;
    }

    @Override
    public boolean postCurrentInventory() {
        Log.d(TAG, "This store keeps no inventory to post.");
        return false;
    }

    @Override
    public void retry() {
    }

    @Override
    public String getAppstoreName() {
        return appstoreName;
    }

    @Override
    public String getSupportURL() {
        return "http://www.publisher.VAR_COUNTRY_CODE.example/help/index.html?style=mobile";
    }
}
