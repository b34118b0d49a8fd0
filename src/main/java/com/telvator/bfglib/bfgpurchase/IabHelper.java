/*
 * Wraps the store's billing service for in-app products. startSetup binds the service and confirms
 * billing support; after that, queryInventoryAsync, launchPurchaseFlow and consumeAsync each run
 * as the single operation in progress, guarded by flagStartAsync and flagEndAsync. Query and
 * consume call the service on a new thread and post the result to the main thread through
 * mHandler, where the busy flag is cleared before the listener runs. A purchase flow stays in
 * progress across the store's screen until handleActivityResult takes its answer. A purchase read
 * from the service is kept only if its signature checks out against mPublicKey.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * In-app billing (API version 3, in-app products) through the store's billing service.
 * One operation runs at a time; the results reach the listeners on the main thread.
 * Purchases whose signature does not check out with the public key are not accepted.
 */
public class IabHelper {

    private static final String TAG = "IabHelper";

    // Billing service response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // IabHelper's own results
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    static final String BILLING_PACKAGE = "com.android.vending";
    /**
     * The most SKUs sent in one getSkuDetails request; querySkuDetails splits longer lists into
     * batches of this size.
     */
    static final int SKU_DETAILS_BATCH = 20;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, GoogleInventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, GooglePurchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(GooglePurchase purchase, IabResult result);
    }

    private final Context mContext;
    private final String mPublicKey;
    /**
     * Bound to the main looper, so every result posted through it reaches its listener on the main
     * thread, whatever thread produced it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private IInAppBillingService mService = null;
    private ServiceConnection mServiceConn = null;
    /**
     * True only after isBillingSupported answered OK; checkSetupDone makes every operation refuse
     * to start until then.
     */
    private boolean mSetupDone = false;
    private boolean mDisposed = false;
    /**
     * The one-operation-at-a-time flag, read and written only through the synchronized methods
     * below; mAsyncOperation names the running operation for the error message.
     */
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";
    /**
     * Set only when a buy screen was actually launched. A non-null mPurchaseListener marks a flow
     * awaiting handleActivityResult, and mRequestCode tells its result apart from other activity
     * results.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener = null;

    public IabHelper(Context context, String base64PublicKey) {
        // Keeps the application context rather than the one passed in, so the bind in startSetup
        // and the unbind in dispose use the same long-lived context.
        mContext = context.getApplicationContext();
        mPublicKey = base64PublicKey;
    }

    /** Binds the billing service and checks that it sells in-app products. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Setup can be tried again after it reported failure, because mSetupDone is then still
        // false, but not after success or after dispose.
        if (mDisposed || mSetupDone)
            throw new IllegalStateException("IabHelper is disposed or already set up.");

        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is ignored, and its listener is never
                // called.
                if (mDisposed)
                    return;
                mService = IInAppBillingService.Stub.asInterface(service);
                // Stays BILLING_UNAVAILABLE if asInterface gave no service object, so the listener
                // still hears a failure.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null)
                        response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Only an OK answer marks setup done. For example, a remote exception reports
                // IABHELPER_REMOTE_EXCEPTION, and every later operation then throws from
                // checkSetupDone.
                mSetupDone = (response == BILLING_RESPONSE_RESULT_OK);
                listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "Billing v3 is not available."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };

        Intent intent = new Intent(BIND_ACTION);
        intent.setPackage(BILLING_PACKAGE);
        boolean bound = false;
        try {
            // A SecurityException from the bind is logged and treated like a refused bind.
            bound = mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Log.e(TAG, "Binding the billing service is not allowed: " + e);
        }
        // On failure the listener is called at once on the caller's thread, not through mHandler.
        // mServiceConn is cleared so that dispose does not unbind a connection that was never
        // bound.
        if (!bound) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        mSetupDone = false;
        mDisposed = true;
        // Unbinds only when startSetup's bind succeeded. Query and consume results posted later
        // still clear the busy flag but are not delivered, because their runnables check
        // mDisposed.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
        mService = null;
        mPurchaseListener = null;
    }

    protected synchronized boolean isAsyncInProgress() {
        return mAsyncInProgress;
    }

    /**
     * Throws instead of waiting, so a second operation started before the first one's flagEndAsync
     * fails at once.
     */
    protected synchronized void flagStartAsync(String operation) {
        if (mAsyncInProgress)
            throw new IllegalStateException("Can't start " + operation + " because " + mAsyncOperation + " is in progress.");
        mAsyncInProgress = true;
        mAsyncOperation = operation;
    }

    protected synchronized void flagEndAsync() {
        mAsyncInProgress = false;
        mAsyncOperation = "";
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone)
            throw new IllegalStateException("IabHelper is not set up. Can't " + operation + ".");
    }

    /** The owned purchases and the details of those and of moreSkus (when querySkuDetails). */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        // Both checks run on the caller's thread, so a missing setup or a running operation throws
        // here rather than reaching the listener.
        checkSetupDone("refresh inventory");
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final GoogleInventory inventory = new GoogleInventory();
                IabResult queried;
                try {
                    // Owned purchases are read first. SKU details are asked for only when that
                    // succeeded and querySkuDetails is true.
                    queried = queryPurchases(inventory);
                    if (queried.isSuccess() && querySkuDetails)
                        queried = querySkuDetails(inventory, moreSkus);
                } catch (RemoteException e) {
                    queried = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    // A JSON error in any purchase or SKU entry, thrown by the GooglePurchase or
                    // SkuDetails constructor, fails the whole query as IABHELPER_BAD_RESPONSE.
                    queried = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult result = queried;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is cleared on the main thread before the listener runs, so the
                        // listener may start the next operation. After dispose the flag is still
                        // cleared, but the result is dropped.
                        flagEndAsync();
                        // A failed result comes with a null inventory, even if the worker had
                        // already filled part of it.
                        if (!mDisposed)
                            listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null);
                    }
                });
            }
        }).start();
    }

    private IabResult queryPurchases(GoogleInventory inventory) throws RemoteException, JSONException {
        // Pages through the owned purchases. A null token asks for the first page, and each
        // answer's INAPP_CONTINUATION_TOKEN asks for the next, until the token is missing or
        // empty.
        String continueToken = null;
        do {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK)
                return new IabResult(response, "Error refreshing inventory (querying owned items).");

            ArrayList<String> skus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The purchase data and signature lists are read pairwise by index, so a length
            // mismatch rejects the whole page. The SKU list only has to be present.
            if (skus == null || data == null || signatures == null || data.size() != signatures.size())
                return new IabResult(IABHELPER_BAD_RESPONSE, "Bad response refreshing inventory (owned items).");

            for (int i = 0; i < data.size(); i++) {
                GooglePurchase purchase = new GooglePurchase(data.get(i), signatures.get(i));
                // A purchase whose signature fails is logged and left out without failing the
                // query.
                if (purchase.isSignedBy(mPublicKey))
                    inventory.addPurchase(purchase);
                else
                    Log.w(TAG, "Purchase signature verification failed. Not adding item " + purchase.getSku());
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continueToken != null && continueToken.length() > 0);

        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    private IabResult querySkuDetails(GoogleInventory inventory, List<String> moreSkus) throws RemoteException, JSONException {
        // The SKUs from getAllOwnedSkus come first, then each SKU of moreSkus not already in the
        // list, so no SKU is asked for twice.
        ArrayList<String> skus = new ArrayList<String>(inventory.getAllOwnedSkus());
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku))
                    skus.add(sku);
            }
        }

        // Example: 45 SKUs give three requests, for indexes 0 to 19, 20 to 39 and 40 to 44. With
        // no SKUs, no request is made and the result is OK.
        for (int start = 0; start < skus.size(); start += SKU_DETAILS_BATCH) {
            Bundle query = new Bundle();
            // subList is copied into a new ArrayList because putStringArrayList takes an
            // ArrayList.
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus.subList(start, Math.min(skus.size(), start + SKU_DETAILS_BATCH))));
            Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
            int response = getResponseCode(details);
            ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
            // A non-OK code is passed on as is; an OK answer without DETAILS_LIST becomes
            // IABHELPER_BAD_RESPONSE.
            if (response != BILLING_RESPONSE_RESULT_OK || list == null)
                return new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE, "Error refreshing inventory (querying prices of items).");
            for (String json : list)
                inventory.addSkuDetails(new SkuDetails(json));
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Asks the store for the buy screen of sku and shows it; its answer comes back through
     * handleActivityResult with requestCode.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData) {
        // getBuyIntent is called on the caller's thread, unlike the service calls of query and
        // consume.
        checkSetupDone("launch purchase flow");
        flagStartAsync("launch purchase flow");

        int response;
        String message;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            response = getResponseCode(buyIntentBundle);
            message = "Unable to buy item " + sku + ".";
            // Only on an OK answer is the buy screen launched. The method then returns with the
            // busy flag still set, and handleActivityResult clears it.
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Stored before the intent starts, so that handleActivityResult can match the
                // answer.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        } catch (IntentSender.SendIntentException e) {
            // Cleared so that a later activity result with the same request code is not taken for
            // this failed flow.
            mPurchaseListener = null;
            response = IABHELPER_SEND_INTENT_FAILED;
            message = "Failed to send intent.";
        } catch (RemoteException e) {
            response = IABHELPER_REMOTE_EXCEPTION;
            message = "Remote exception while starting purchase flow.";
        }

        // Every failure, including a non-OK getBuyIntent answer, ends here. The result is posted
        // to the main thread, which clears the busy flag and then calls the listener with no
        // purchase.
        final IabResult result = new IabResult(response, message);
        Log.e(TAG, result.toString());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                listener.onIabPurchaseFinished(result, null);
            }
        });
    }

    /**
     * Takes the store's answer to the purchase flow (from the activity's onActivityResult).
     * @return whether the result belonged to the purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or arriving when no flow is pending, are left to the
        // caller. mRequestCode alone is not enough, because it keeps its last value.
        if (requestCode != mRequestCode || mPurchaseListener == null)
            return false;

        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The pending state and the busy flag are cleared before the listener runs. This lets the
        // listener start another operation and makes a repeated result be ignored.
        mPurchaseListener = null;
        flagEndAsync();

        IabResult result;
        GooglePurchase purchase = null;
        // A missing Intent counts as IABHELPER_BAD_RESPONSE. An Intent without extras counts as OK
        // through getResponseCode, and then fails below for lack of purchase data.
        int response = (data != null) ? getResponseCode(data.getExtras()) : IABHELPER_BAD_RESPONSE;
        // Example: RESULT_OK with a null Intent gives IABHELPER_BAD_RESPONSE, which skips this
        // branch and is reported by the next one, so data is never read while null.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                // Missing and unparsable purchase data both leave purchase null and are reported
                // as IABHELPER_BAD_RESPONSE.
                purchase = (purchaseData != null) ? new GooglePurchase(purchaseData, signature) : null;
            } catch (JSONException e) {
                purchase = null;
            }
            if (purchase == null) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned no readable purchase data.");
            } else if (!purchase.isSignedBy(mPublicKey)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku() + ".");
                // A purchase that fails verification is not handed to the listener.
                purchase = null;
            } else {
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            }
        } else if (resultCode == Activity.RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancel is reported as IABHELPER_USER_CANCELLED, whatever response code the Intent
            // carried.
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** Uses up an owned purchase so that it can be bought again. */
    public void consumeAsync(final GooglePurchase purchase, final OnConsumeFinishedListener listener) {
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult consumed;
                String token = purchase.getToken();
                try {
                    // Without a purchase token the service is not called, and the result is
                    // IABHELPER_BAD_RESPONSE.
                    if (token == null || token.length() == 0) {
                        consumed = new IabResult(IABHELPER_BAD_RESPONSE, "Purchase of " + purchase.getSku() + " has no token.");
                    } else {
                        int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
                        // The service's consume code is passed through unchanged, so any non-OK
                        // code reaches the listener as a failure.
                        consumed = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ") + purchase.getSku());
                    }
                } catch (RemoteException e) {
                    consumed = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
                }
                final IabResult result = consumed;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // As in queryInventoryAsync, the flag is cleared on the main thread first,
                        // and the listener is skipped after dispose.
                        flagEndAsync();
                        if (!mDisposed)
                            listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    /** RESPONSE_CODE of a billing answer; an answer without one means OK. */
    private static int getResponseCode(Bundle bundle) {
        // Any Number type is accepted, for example an Integer or a Long. A value of another type
        // is logged and read as IABHELPER_BAD_RESPONSE, and a null bundle counts the same as a
        // missing code.
        Object code = (bundle != null) ? bundle.get("RESPONSE_CODE") : null;
        if (code == null)
            return BILLING_RESPONSE_RESULT_OK;
        if (code instanceof Number)
            return ((Number) code).intValue();
        Log.e(TAG, "Unexpected type for RESPONSE_CODE: " + code.getClass().getName());
        return IABHELPER_BAD_RESPONSE;
    }
}
