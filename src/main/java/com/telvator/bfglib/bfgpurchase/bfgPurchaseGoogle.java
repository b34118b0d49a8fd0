/*
 * Implements the Google Play side of the purchase layer on top of an IabHelper, and reports most
 * outcomes as named NSNotifications rather than return values. Start-up runs in a fixed order:
 * setupService stores the Activity, decryptStoreKeyAsync decrypts the store key off the main
 * thread, the decrypt notification stores that key and calls startUsingService, and a successful
 * setup triggers a first inventory query. beginPurchase hands a lowercased SKU to
 * bfgGoogleVerification, and completePurchase launches the store flow; its listener passes the
 * result to verification and refreshes inventory. Restores and consumption also go through
 * updateInventory, which merges query results into mInventory and mProductInformation. Sets of
 * active purchases and restores reject overlapping requests, and consumable SKUs stay in a
 * persisted jailed list until finishPurchase removes them.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgConsts;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgURLConnectionListener;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class bfgPurchaseGoogle extends bfgPurchaseInternal implements bfgURLConnectionListener {

    /**
     * Created lazily in startUsingService. It is null before that and again after cleanupService
     * or destroy, which is why handleActivityResult checks it.
     */
    private IabHelper mHelper;
    /**
     * Request code passed to launchPurchaseFlow; the matching activity result reaches the helper
     * through handleActivityResult.
     */
    static final int RC_REQUEST = 10001;
    public static final String appstoreName = "Google";
    /**
     * Decrypted store key, set only by notification_iab_key_decrypt. startUsingService will not
     * build the helper while this is null.
     */
    private String mPublicKey = null;
    private Activity mActivity = null;
    /**
     * Set from the setup result, so canStartPurchase reports false until billing setup has
     * succeeded.
     */
    private boolean mServiceAvailable = false;
    static final int BFG_IAB_HELPER_REQUEST_QUEUE_SIZE = 20;
    /**
     * Null until the first successful inventory query. Later queries merge into this same object,
     * so callers of getVolatileInventory see it change.
     */
    private GoogleInventory mInventory;
    /**
     * Synchronized set of lowercased SKUs whose store purchase flow has been launched and not yet
     * finished; canStartPurchase refuses any SKU in it.
     */
    private Set<String> mActivePurchases;
    /**
     * Synchronized set of lowercased SKUs with a restore query in flight. restorePurchase and
     * canStartPurchase use it to reject overlapping requests, and updateInventory empties it when
     * the query ends.
     */
    private Set<String> mActiveRestores;
    public static final String NOTIFICATION_IAB_KEY_DECRYPT_SUCCEEDED = "NOTIFICATION_IAB_KEY_DECRYPT_SUCCEEDED";
    public static final String NOTIFICATION_IAB_KEY_DECRYPT_FAILED = "NOTIFICATION_IAB_KEY_DECRYPT_FAILED";

    /**
     * SKUs stored exactly as passed to defineConsumableSKUs. This set decides whether a purchase,
     * restore or consumption takes the jailed consumable path.
     */
    Set<String> _consumableSKUs;
    /**
     * Loaded from the "jailed_skus" setting, and a new empty vector is registered under that key
     * when none exists. Consumable SKUs are added after a purchase or restore and removed by
     * finishPurchase.
     */
    Vector<String> _jailedSKUs;

    /**
     * Decodes the Base64 input, derives a key from the app identifier and device UDID, and
     * decrypts in the background. onPostExecute then posts success with the plaintext, or failure
     * with null, on the main thread.
     */
    public static class DecryptIABTask extends AsyncTask<Void,Void,String> {
        private String mBase64EncData = null;

        DecryptIABTask(String base64EncData)
        {
            mBase64EncData = base64EncData;
        }

        @Override
        protected String doInBackground(Void... params) {
            String decryptedData = null;

            // Base64 Decode incoming data
            byte[] byteEncData = android.util.Base64.decode(mBase64EncData, android.util.Base64.DEFAULT);

            // Get decryption key
            bfgCrypto bfg = new bfgCrypto();
            String appIdentifier = bfgUtils.getAppIdentifier();
            // The app identifier is lowercased before key derivation, so a difference only in
            // letter case yields the same key.
            appIdentifier = appIdentifier.toLowerCase(Locale.getDefault());
            byte[] publicKey = bfg.genPublicKey(appIdentifier.getBytes(), bfgUtils.bfgUDID().getBytes(), bfgConsts.CONST_BYTE_KEY);
            char[] tempKey = new String(publicKey).toCharArray();

            // Decrypt key
            byte[] byteDecryptedData = bfgCrypto.decryptData(byteEncData, tempKey);
            // A null result from decryptData means decryption failed; it stays null, and
            // onPostExecute turns it into the failure notification.
            if (byteDecryptedData != null) {
                decryptedData = new String(byteDecryptedData);
            }
            return decryptedData;
        }

        @Override
        protected void onPostExecute(String decryptedData) {
            String notficationName = NOTIFICATION_IAB_KEY_DECRYPT_FAILED;
            if (decryptedData != null) {
                notficationName = NOTIFICATION_IAB_KEY_DECRYPT_SUCCEEDED;
            }
            // Without a default notification center the result is dropped and nobody is told.
            if (NSNotificationCenter.defaultCenter() != null) {
                NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(notficationName, decryptedData), 0);
            }
        }
    }

    /**
     * The result comes back only through the two decrypt notifications that the constructor
     * subscribes to, never as a return value.
     */
    public static void decryptStoreKeyAsync(String base64EncData)
    {
        DecryptIABTask task = new DecryptIABTask(base64EncData);
        task.execute();
    }

    /**
     * The observer is the method named by the string "notification_iab_key_decrypt", so renaming
     * that method would cut the link from key decryption to service start.
     */
    bfgPurchaseGoogle() {
        // Subscribe to purchase key decryption notifications
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_iab_key_decrypt", NOTIFICATION_IAB_KEY_DECRYPT_SUCCEEDED, null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_iab_key_decrypt", NOTIFICATION_IAB_KEY_DECRYPT_FAILED, null);
        mActivePurchases = Collections.synchronizedSet(new HashSet<String>());
        mActiveRestores = Collections.synchronizedSet(new HashSet<String>());
        mDefaultProductId = bfgSettings.getString("iap_default_product_id", null);
        mPublicKey = null;
        // The default product id is lowercased so it matches the lowercased ids used as keys
        // everywhere else.
        if (mDefaultProductId != null) {
            mDefaultProductId = mDefaultProductId.toLowerCase(Locale.getDefault());
        }

        _consumableSKUs = Collections.synchronizedSet(new HashSet<String>());

        _jailedSKUs = bfgSettings.getStringVector("jailed_skus", null);
        if (_jailedSKUs == null) {
            _jailedSKUs = new Vector<String>();
            bfgSettings.set("jailed_skus", _jailedSKUs);
        }
    }

    /**
     * Same as the five-argument form with returnInventoryData false, so notifications carry the
     * context object.
     */
    private void updateInventory(List<String> moreSkus, String notificationSuccessName, String notificationFailureName, Object context) {
        updateInventory(moreSkus, notificationSuccessName, notificationFailureName, context, false);
    }

    /**
     * Starts an asynchronous inventory query for the extra SKUs and handles the result in one of
     * two modes. When moreSkus and context are both non-null (restorePurchase passes the same list
     * as both) it runs the restore path. Otherwise it posts the success or failure name, if either
     * is given. Passing null for both names makes the refresh silent.
     */
    private void updateInventory(List<String> moreSkus, final String notificationSuccessName, final String notificationFailureName, final Object context, final boolean returnInventoryData) {
        try {
            List<String> list = moreSkus;
            mHelper.queryInventoryAsync(true, list, new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, GoogleInventory inventory) {
                    if (!result.isFailure()) {
                        if (inventory != null) {
                            // The first result is adopted whole. Later results add their SKU
                            // details to the existing object and replace its set of purchases.
                            if (mInventory == null) {
                                mInventory = inventory;
                            } else {
                                for (String skuKey : inventory.getSkuDetailsKeySet()) {
                                    SkuDetails skuDetail = inventory.getSkuDetails(skuKey);
                                    mInventory.addSkuDetails(skuDetail);
                                }

                                // Update inventory with new data
                                mInventory.eraseAllPurchases();
                                for (String s : inventory.getAllOwnedSkus()) {
                                    GooglePurchase p = inventory.getPurchase(s);
                                    mInventory.addPurchase(p);
                                }
                            }
                        }

                        // Package up any new items in mProductInformation...
                        if(moreSkus != null) {
                            for (String key : mInventory.getSkuDetailsKeySet()) {
                                if (mInventory.hasDetails(key)) {
                                    Hashtable<String, Object> productInformationTableForKey = new Hashtable<String, Object>();
                                    SkuDetails sku = mInventory.getSkuDetails(key);
                                    productInformationTableForKey.put("price", sku.getPrice());
                                    productInformationTableForKey.put("priceMicros", sku.getPriceMicros());

                                    productInformationTableForKey.put("currency", sku.getCurrencyCode());

                                    productInformationTableForKey.put("title", sku.getTitle());

                                    productInformationTableForKey.put("description", sku.getDescription());
                                    mProductInformation.put(key, productInformationTableForKey);
                                }
                            }
                        }
                    }

                    // Restore mode also needs mInventory, because owned SKUs are read from it
                    // below.
                    if (moreSkus != null && context != null && mInventory != null)
                    {
                        // This is a purchase restore query result
                        List<String> restoreSkus = moreSkus;

                        // Remove restoring products from active list
                        for (String restoreSku : restoreSkus)
                        {
                            // Restore SKUs are released before anything is posted, so listeners
                            // may start a new restore straight away.
                            mActiveRestores.remove(restoreSku);
                        }

                        // A failed query posts the failure with the restore list as its object,
                        // yet processing continues with the inventory already held, and
                        // RESTORE_COMPLETED is still posted afterwards.
                        if (result.isFailure())
                        {
                            NSNotification nsNotification = NSNotification.notificationWithName(notificationFailureName, context);
                            NSNotificationCenter.defaultCenter().postNotification(nsNotification, 0);
                        }

                        // And now process all the skus that we have.
                        List<String> purchaseList = mInventory.getAllOwnedSkus();
                        // Of the owned SKUs, only those in the restore list are handled:
                        // consumables are jailed and each non-consumable gets its own
                        // RESTORE_SUCCEEDED. For example, restoring ["gold","levels"] with gold
                        // consumable jails gold and posts RESTORE_SUCCEEDED for levels.
                        for (String s : purchaseList) {
                            if (restoreSkus.contains(s)) {
                                if (_consumableSKUs.contains(s)) {
                                    // Any consumable purchase that has still not been consumed, then the user has not yet been delivered the item, jail it.
                                    if (!_jailedSKUs.contains(s)) {
                                        _jailedSKUs.add(s);
                                    }
                                }
                                else
                                {
                                    NSNotification nsNotification = NSNotification.notificationWithName("NOTIFICATION_RESTORE_SUCCEEDED", s);
                                    NSNotificationCenter.defaultCenter().postNotification(nsNotification, 0);
                                }
                            }
                        }

                        // Get all consumables from restore list and start consuming them.
                        for (String s : _consumableSKUs)
                        {
                            if (restoreSkus.contains(s)) {
                                consumePurchase(s);
                            }
                        }

                        NSNotification nsNotification = NSNotification.notificationWithName("NOTIFICATION_RESTORE_COMPLETED", null);
                        NSNotificationCenter.defaultCenter().postNotification(nsNotification, 0);
                    }
                    else if (notificationSuccessName != null || notificationFailureName != null)
                    {
                        // With returnInventoryData (postCurrentInventory), the object is the
                        // queried inventory on success and null on failure. Otherwise it is the
                        // context, for example the SKU for a consumption refresh.
                        String notifier = (!result.isFailure()) ? notificationSuccessName : notificationFailureName;
                        NSNotification nsNotification = NSNotification.notificationWithName(notifier, (returnInventoryData) ? ((!result.isFailure()) ? inventory : null) : context);
                        NSNotificationCenter.defaultCenter().postNotification(nsNotification, 0);
                    }
                }
            });
        } catch(Exception e) {
            // This handles failures thrown before the query starts, such as IllegalStateException
            // while the helper is busy, or a NullPointerException when mHelper is null. It
            // releases the restore SKUs and posts the failure with the context.
            if(moreSkus != null && context != null)
            {
                List<String> restoreSkus = moreSkus;

                // Remove restoring products from active list
                for (String restoreSku : restoreSkus)
                {
                    mActiveRestores.remove(restoreSku);
                }
            }

            if (e instanceof IllegalStateException)
            {
                // Currently underway.
                Log.e("bfgPurchase", "Couldn't acquire product information. Another purchase task is already running.");
            } else {
                Log.e("bfgPurchase", "Couldn't acquire product information. Unexpected error has occurred :" + e.toString());
            }

        	if (notificationFailureName != null) {
        		NSNotification nsNotification = NSNotification.notificationWithName(notificationFailureName, context);
        		NSNotificationCenter.defaultCenter().postNotification(nsNotification, 0);
        	}
        } 
    }

    /**
     * A null key means decryption failed, so billing start fails. A repeat of the same key is
     * ignored so setup does not run again. A new key is stored and the service started, but
     * startUsingService builds a helper only if none exists yet.
     */
    public void notification_iab_key_decrypt(NSNotification nsNotification)
    {
        String publicKey = (String)nsNotification.getObject();
        if (publicKey == null)
        {
            Log.e("bfgPurchase", "Decryption of purchase key failed. Cannot start billing service.");
            NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_BILLING_INITIALIZE_FAILED", null);
            NSNotificationCenter.defaultCenter().postNotification(notification, 0);
        }
        else if (mPublicKey == null || !mPublicKey.equals(publicKey))
        {
            mPublicKey = publicKey;
            startUsingService();
        }
    }

    /**
     * Only asks the UI to confirm via NOTIFICATION_PURCHASE_ASKUSER with the lowercased id; it
     * returns true in every case.
     */
    @Override
    public boolean _beginPurchase(String productId)
    {
        NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_ASKUSER", productId.toLowerCase(Locale.getDefault()));
        NSNotificationCenter.defaultCenter().postNotification(notification, 0);
        return true;
    }

	@Override
	public boolean acquireProductInformation(String productId) {
		List<String> skuList = new ArrayList<String>();
        skuList.add(productId);
        return acquireProductInformation(skuList);
	}
	
	/**
	 * Returns false with no notification when offline. Otherwise it returns true once the query is
	 * requested, and the result arrives as a PRODUCTINFORMATION or PRODUCTINFORMATION_FAILED
	 * notification with a null object.
	 */
	@Override
	public boolean acquireProductInformation(List<String> productIds) {
        boolean success = true;

        if (!bfgManager.sharedInstance().checkForInternetConnection(true)) {
            success = false;
        }
        else
        {
            List<String> productNames = null;
            if (productIds != null)
            {
                productNames = new ArrayList<String>();
                for (String name : productIds) {
                    name = name.toLowerCase(Locale.getDefault());
                    productNames.add(name);
                }
            }
            // A null context keeps this out of restore mode. A null productIds list also skips the
            // rebuild of mProductInformation.
            updateInventory(productNames, "NOTIFICATION_PURCHASE_PRODUCTINFORMATION", "NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED", null);
        }
		return success;
	}

	@Override
	public boolean beginPurchase() {
        boolean success = true;
        if (!bfgManager.sharedInstance().checkForInternetConnection(true)) {
            success = false;
        }
        else
        {
            if (mDefaultProductId == null)
            {
                success = false;
                Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
            }
            else
            {
                success = beginPurchase(mDefaultProductId);
            }
        }
        return success;
	}

	/**
	 * Returns true once verification has been started for the lowercased SKU; this does not launch
	 * the store flow itself.
	 */
	@Override
	public boolean beginPurchase(String productId) {
        boolean success = true;

        if (!bfgManager.sharedInstance().checkForInternetConnection(true)) {
            success = false;
        }
        else
        {
            productId = productId.toLowerCase(Locale.getDefault());
            bfgGoogleVerification.sharedInstance().start(productId);
        }
        return success;
	}

	@Override
	public boolean canStartPurchase() {
        boolean canPurchase = false;

        if (mDefaultProductId == null)
        {
            Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
        }
        else
            canPurchase = canStartPurchase(mDefaultProductId);

		return canPurchase;
	}

	@Override
	public boolean canStartPurchase(String productId) {
		boolean canPurchase = false;
		bfgReachability r = bfgReachability.reachabilityForInternetConnection();

		if (r.currentReachabilityStatus() == 0
				)
			Log.d("bfgPurchase", "The device is not connected to the internet.");
		else if (!isServiceAvailable())
			Log.d("bfgPurchase", "The device has purchase disabled.");
		else {
            productId = productId.toLowerCase(Locale.getDefault());
			if (mActivePurchases.contains(productId))
				Log.d("bfgPurchase", "bfgPurchase is actively purchasing " + productId);
			else if (mActiveRestores.contains(productId))
				Log.d("bfgPurchase", "bfgPurchase is actively restoring " + productId);
			else if (!mProductInformation.containsKey(productId))
				Log.d("bfgPurchase", "No product information for " + productId);
			else if (!bfgGoogleVerification.sharedInstance().isVerificationQueueEmpty()) {
				Log.d("bfgPurchase", "bfgPurchase is actively in purchase right now.");
			} else {
				Log.d("bfgPurchase", "Can purchase: " + productId);
				canPurchase = true;
			}
		}
		return canPurchase;
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false, meaning the result was not handled, when no helper exists.
		if (this.mHelper == null)
			return false;
		else
			return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Only forgets the SKU locally and does not stop a running store flow. The id is not
	 * lowercased here, so it matches only when passed in lowercase.
	 */
	public void cancelPurchase(String productId) {
        if (mActivePurchases.contains(productId))
        {
            mActivePurchases.remove(productId);
        }
	}

	/**
	 * Drops the helper reference without calling dispose, unlike destroy.
	 */
	@Override
	public void cleanupService() {
        mHelper = null;
	}

	@Override
	public void completePurchase(String forProductId) {
        // An empty payload leaves the "game" field out of the developer payload.
        completePurchase(forProductId, "");
	}

	/**
	 * Each failed precondition posts NOTIFICATION_PURCHASE_FAILED with the SKU and returns. On
	 * success it builds a JSON payload whose "bfg" value is the SHA-1 hex of UDID plus SKU, with
	 * an optional "game" value, and launches the store flow.
	 */
	public void completePurchase(String forProductId, String additionalDeveloperPayload) {
        // Purchase the item.
        forProductId = forProductId.toLowerCase(Locale.getDefault());

		if (!bfgManager.sharedInstance().checkForInternetConnection(true)) {
			Log.e("bfgPurchase", "BfgManager returned offline status. Purchase event for " + forProductId + " failed.");
			NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", forProductId), 0);
		}
        else if (!mProductInformation.containsKey(forProductId))
        {
            Log.e("bfgPurchase", "Could not find product info. Purchase event for " + forProductId + " failed.");
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", forProductId), 0);
        }
        else if (!canStartPurchase(forProductId))
        {
            Log.e("bfgPurchase", "Purchase or restore already underway, or connectivity unavailable.  Purchase event for " + forProductId + " failed.");
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", forProductId), 0);
        }
        else
        {
            Log.d("bfgPurchase", "Purchasing " + forProductId);
            JSONObject developerPayload = new JSONObject();
            String developerData = null;

            // The limit counts characters: a 129-character payload fails here, before any state
            // changes.
            if (additionalDeveloperPayload != null && additionalDeveloperPayload.length() > 128)
            {
                Log.e("bfgPurchase", "Additional Developer Payload too long. Must be under 128 in size");
                NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", forProductId), 0);
                return;
            }

            // The SKU is marked active before launch so that canStartPurchase reports busy during
            // the flow. Every catch below removes it again.
            mActivePurchases.add(forProductId);

            try
            {
                developerPayload.put("bfg", bfgUtils.sha1StringAsHex(bfgUtils.bfgUDID() + forProductId));

                if (additionalDeveloperPayload != null && additionalDeveloperPayload.length() > 0)
                {
                    developerPayload.put("game", additionalDeveloperPayload);
                }

                developerData = developerPayload.toString();
                mHelper.launchPurchaseFlow(mActivity, forProductId, RC_REQUEST,
                        createPurchaseListener(forProductId, developerData),
                        developerData);
            }
            catch (NoSuchAlgorithmException e) {
                Log.e("bfgPurchase", "Could not generate developer data for purchase event. Purchase event for " + forProductId + " failed.");
                mActivePurchases.remove(forProductId);
                NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", forProductId), 0);
                return;
            } catch (IllegalStateException e)
            {
                Log.e("bfgPurchase", "Another task (purchase, inventory update, or consume sku) is still running. Purchase event for " + forProductId + " failed.");
                mActivePurchases.remove(forProductId);
                NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", forProductId), 0);
                return;
            } catch (JSONException je) {
                Log.e("bfgPurchase", "Error in creating developer payload. Purchase of " + forProductId + " failed.");
                mActivePurchases.remove(forProductId);
                NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", forProductId), 0);
                return;
            }

            // STARTED means the flow was launched, not that it finished; the outcome comes from
            // the purchase listener.
            NSNotification nsNotification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_STARTED", forProductId);
            NSNotificationCenter.defaultCenter().postNotification(nsNotification, 0);
        }
	}

	@Override
	public void consumePurchase(String productId) {
        productId = productId.toLowerCase(Locale.getDefault());
        try {
            if (mInventory.getPurchase(productId) == null)
            {
                String resultMsg = "Purchase info for " + productId + " doesn't exist. Can't consume the item.";
                NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", resultMsg), 0);
            }
            else
                mHelper.consumeAsync(mInventory.getPurchase(productId),
                    createConsumeListener(productId));
        } catch (IllegalStateException e) {
            String resultMsg = "Another task (purchase, inventory update, or consume sku) is still running. Consumption of " + productId + " failed.";
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", resultMsg), 0);
        }
	}

    /**
     * For consumables, a successful consumption refreshes inventory silently and then reports the
     * purchase. For other SKUs, success clears the old "PURCHASEKEY-" setting and the refresh
     * reports consumption success or failure, while a failed consumption is reported at once.
     */
    public IabHelper.OnConsumeFinishedListener createConsumeListener(final String productid) {
        return new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(GooglePurchase purchase, IabResult result) {
                if (_consumableSKUs.contains(productid)) {
                    // A failed consumption is ignored; the purchase stays jailed.
                    if (result.isSuccess()) {
                        updateInventory(null, null, null, productid);
                        // A consumable bought through the purchase listener is jailed, so a later
                        // successful consumption posts PURCHASE_SUCCEEDED. If finishPurchase has
                        // already removed it, PURCHASE_FAILED is posted instead.
                        NSNotification nsNotification = NSNotification.notificationWithName((_jailedSKUs.contains(productid)) ? "NOTIFICATION_PURCHASE_SUCCEEDED" : "NOTIFICATION_PURCHASE_FAILED", productid);
                        NSNotificationCenter.defaultCenter().postNotification(nsNotification, 0);
                    }
                } else {
                    if (result.isSuccess()) {
                        // Consume the old save key, and cleanup.
                        String oldSaveKey = "PURCHASEKEY-" + productid;
                        bfgSettings.set(oldSaveKey, null);// Basically remove the key

                        updateInventory(null, "NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED", "NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", productid);
                    } else {
                        Log.e("bfgPurchase", "Failed to consume purchase " + productid);
                        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", productid), 0);
                    }
                }
            }
        };
    }

    /**
     * Removes the SKU from the active set whatever the outcome. On success it reads the cached
     * price data, using empty strings when no product information exists, jails consumables, and
     * passes the purchase and expected payload to verification.
     */
    public IabHelper.OnIabPurchaseFinishedListener createPurchaseListener(final String productid, final String expectedDeveloperPayload) {
        return new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, GooglePurchase purchase) {
                Log.d("bfgPurchase", "Purchase finished: " + result + ", purchase: " + purchase);
                mActivePurchases.remove(productid);
                if (result.isFailure()) {
                    Log.e("bfgPurchase", "Purchase failed. " + result.getMessage());
                    NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productid), 0);
                    return;
                }

                Hashtable<String,Object> table1 = mProductInformation.get(productid);
                String productPrice = (table1 != null) ? (String) table1.get("price") : "";
                String productPriceMicros = (table1 != null) ? (String) table1.get("priceMicros") : "";
                String productCurrencyCode = (table1 != null) ? (String) table1.get("currency") : "";

                // Jail consumable purchases until they are verified
                if (_consumableSKUs.contains(productid) && !_jailedSKUs.contains(productid)) {
                    _jailedSKUs.add(productid);
                }

                bfgGoogleVerification.sharedInstance().onPurchaseFinished(purchase, productPrice, productPriceMicros, productCurrencyCode, expectedDeveloperPayload);

                // Silent refresh: no notification names are given and moreSkus is null, so restore
                // mode is not entered.
                updateInventory(null, null, null, purchase.getSku());
            }
        };
    }

    @Override
    public void defineConsumableSKUs(Set<String> consumableSkus) {
        _consumableSKUs = Collections.synchronizedSet(new HashSet<String>());
        if (consumableSkus != null) {
            for (String s : consumableSkus) {
                _consumableSKUs.add(s);
            }
        }
    }

    @Override
	public void destroy() {
		super.destroy();
		if (mActivePurchases != null) {
			mActivePurchases.clear();
			mActivePurchases = null;
		}
        if (mActiveRestores != null)
        {
            mActiveRestores.clear();
            mActiveRestores = null;
        }
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
        NSNotificationCenter.defaultCenter().removeObserver(this);
	}

	@Override
	public void finishPurchase(String productId) {
		if (_jailedSKUs.contains(productId)) {
			_jailedSKUs.remove(productId);
		}
	}

	@Override
	public String getAppstoreName() {
		return appstoreName;
	}

	@Override
	public String getSupportURL() {
		String url = "http://www.publisher.VAR_COUNTRY_CODE.example/help/index.html?rn=VAR_SUPPORT_ID&style=mobile";
		return url.replace("VAR_SUPPORT_ID", bfgUtils.getStringFromRes("BFGCONST_GOOGLE_SUPPORT_ID"));
	}

	@Override
	public PublicInventory getVolatileInventory() {
		return mInventory;
	}

	public boolean isServiceAvailable() {
		return mServiceAvailable;
	}

	@Override
	public boolean postCurrentInventory() {
        boolean success = true;
        if (!bfgManager.sharedInstance().checkForInternetConnection(true)) {
            success = false;
        }
        else
        {
            updateInventory(null, "NOTIFICATION_POST_CURRENT_INVENTORY_SUCCEEDED", "NOTIFICATION_POST_CURRENT_INVENTORY_FAILED", null, true);
        }
		return success;
	}

	@Override
	public Hashtable<String,Object> productInformation() {
        if (mDefaultProductId == null) {
            Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
        }
		return productInformation(mDefaultProductId);
	}

	@Override
	public Hashtable<String,Object> productInformation(String productId) {
		Hashtable<String,Object> result = null;
        if (productId != null) {
            productId = productId.toLowerCase(Locale.getDefault());
            result = mProductInformation.get(productId);
        }
		return result;
	}

	@Override
	public void restorePurchase() {
		if (mDefaultProductId == null)
		{
			Log.e("bfgPurchase", "iap_default_product_id not defined in bfg_default_settings.json");
		}
		else
			restorePurchase(mDefaultProductId);
	}

	@Override
	public void restorePurchase(String productId) {
        if (productId != null)
        {
            List<String> skuList = new ArrayList<String>();
            skuList.add(productId);
            restorePurchase(skuList);
        }
	}

	@Override
	public void restorePurchase(List<String> productIds) {
        if (productIds != null)
        {
            List<String> restoreList = new ArrayList<String>();

            // Ensure none of these restores are already underway
            for (String s : productIds)
            {
                String tempString = s.toLowerCase(Locale.getDefault());
                if (mActiveRestores.contains(tempString))
                {
                    Log.e("bfgPurchase", "Ignoring restore request.  Restore list contains a SKU (" + tempString + ") that is already being restored.");
                    return;
                }
                restoreList.add(tempString);
            }

            // Add restoring products to active list
            for (String s : restoreList)
            {
                mActiveRestores.add(s);
            }
            // The list is passed as both moreSkus and context, which selects restore mode in
            // updateInventory; no success name is needed there.
            updateInventory(restoreList, null, "NOTIFICATION_RESTORE_FAILED", restoreList);
        }
	}

	@Override
	public void resumeUsingService() {
		
	}

	@Override
	public void retry() {
		bfgGoogleVerification.sharedInstance().retry();
	}

	@Override
	public void setCurrentUser(String userId) {
		mCurrentUserId = userId;
	}

	@Override
	public void setupService(Activity activity) {
		mActivity = activity;
	}

	@Override
	public boolean startUsingService() {
		boolean result = false;
		
		if (this.mActivity != null && this.mPublicKey != null)
		{	
			if (mHelper == null)
			{
				mHelper = new bfgIabHelper(mActivity, mPublicKey, BFG_IAB_HELPER_REQUEST_QUEUE_SIZE);

                if (mHelper != null) {
					// Start setup. This is asynchronous and the specified listener
					// will be called once setup completes.
					mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
						@Override
						public void onIabSetupFinished(IabResult result) {
							mServiceAvailable = result.isSuccess();
							if (mServiceAvailable) {
                                // Grab all available product information.
                                updateInventory(null, "NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", "NOTIFICATION_BILLING_INITIALIZE_FAILED", null);

                            } else {
                                NSNotification nsNotification = NSNotification.notificationWithName("NOTIFICATION_BILLING_INITIALIZE_FAILED", null);
                                NSNotificationCenter.defaultCenter().postNotification(nsNotification, 0);
							}
						}
					});
				}
			}
			
			if (mHelper != null)
				result = true;
		}
		
		return result;
	}

	@Override
	public void stopUsingService() {
		if (mReportingConnection != null)
		{	
			mReportingConnection.cancelConnection();
			mReportingConnection = null;
		}
	}

}
