/*
 * Queues finished purchases and verifies them one at a time. onPurchaseFinished adds a request,
 * and sendNext takes the head of the queue, checks its developer payload locally and posts it to
 * the service URL read from bfgSettings. The head stays queued while it is verified: it is removed
 * only when the payload check fails or the service replies. A missing URL or a connection error
 * leaves it at the head for retry. _verification_in_progress is set under the queue lock in
 * sendNext and cleared by _finishAndCleanup, so a second send cannot start while one runs.
 */
package com.telvator.bfglib.bfgpurchase;

import android.util.Log;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgURLConnection;
import com.telvator.bfglib.bfgutils.bfgURLConnectionInterface;
import com.telvator.bfglib.bfgutils.bfgURLConnectionListener;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Hashtable;
import java.util.LinkedList;

/**
 * Verification of bfgPurchaseGoogle's purchases: each finished purchase is checked against the
 * purchase the game started, then sent to the verification service (setting purchase_service) one at
 * a time. A purchase the service cannot be reached for stays queued until retry().
 */
public class bfgGoogleVerification extends bfgVerification implements bfgURLConnectionListener {

    private static final String TAG = "bfgGoogleVerification";
    private static bfgGoogleVerification z_sharedInstance = null;

    /**
     * Holds what was known of one purchase when it finished, kept until its verification ends.
     */
    private static class Request {
        GooglePurchase purchase;
        String price;
        String priceMicros;
        String currencyCode;
        String developerPayload;
    }

    private final LinkedList<Request> mQueue = new LinkedList<Request>();
    private bfgURLConnection mConnection = null;
    /**
     * volatile, so the status written by one callback is visible to the data callback whatever
     * thread each runs on.
     */
    private volatile int mResponseCode = 0;

    public static synchronized bfgGoogleVerification sharedInstance() {
        if (z_sharedInstance == null) {
            z_sharedInstance = new bfgGoogleVerification();
        }
        return z_sharedInstance;
    }

    private bfgGoogleVerification() {
        setup();
    }

    // The keys that open the service's replies (keyOne..keyFour) belong to the service, which is not
    // part of this build: without them parseResponse accepts no reply.
    @Override
    protected void setup() {
        setVMode();
    }

    /** Asks the user whether to buy productId; the purchase comes back through onPurchaseFinished. */
    public void start(String productId) {
        _current_sku = productId;
        ((bfgPurchaseInternal) bfgPurchase.sharedInstance())._beginPurchase(productId);
    }

    public void onPurchaseFinished(GooglePurchase purchase, String price, String priceMicros, String currencyCode, String developerPayload) {
        Request request = new Request();
        request.purchase = purchase;
        request.price = price;
        request.priceMicros = priceMicros;
        request.currencyCode = currencyCode;
        request.developerPayload = developerPayload;
        synchronized (mQueue) {
            mQueue.add(request);
        }
        sendNext();
    }

    public boolean isVerificationQueueEmpty() {
        synchronized (mQueue) {
            return mQueue.isEmpty();
        }
    }

    /** Sends the purchases still waiting for the service. */
    @Override
    public void retry() {
        // Does nothing while a verification runs or when nothing waits. _retries_running stays
        // true until _finishAndCleanup ends that attempt.
        if (!_verification_in_progress && !isVerificationQueueEmpty()) {
            _retries_running = true;
            sendNext();
        }
    }

    @Override
    protected boolean client_verification(Purchase iab_purchase, String iab_data) {
        // The purchase counts as the one started only when the payload given to onPurchaseFinished
        // equals the one inside the store's purchase data; a null on either side fails.
        return iab_purchase != null && iab_data != null && iab_data.equals(iab_purchase.getDeveloperPayload());
    }

    private void sendNext() {
        Request request;
        synchronized (mQueue) {
            // The check and the marking happen under the queue lock, so two callers cannot both
            // start a send. peek leaves the request queued until finish removes it.
            if (_verification_in_progress || mQueue.isEmpty()) {
                return;
            }
            request = mQueue.peek();
            _verification_in_progress = true;
        }
        _current_purchase = request.purchase;
        _pid_to_server = request.purchase.getSku();

        // A payload mismatch is final: the purchase is reported as failed and dropped, unlike a
        // missing URL or a connection error.
        if (!client_verification(request.purchase, request.developerPayload)) {
            Log.e(TAG, "The purchase of " + _pid_to_server + " is not the purchase that was started.");
            finish(false);
            return;
        }

        String url = bfgSettings.getString(bfgSettings.BFG_SETTING_PURCHASE_SERVICE_DBG, null);
        if (url == null) {
            Log.e(TAG, "purchase_service is not set; the purchase of " + _pid_to_server + " waits.");
            // Clears the in-progress state without removing the request, so it waits at the head
            // until retry or the next onPurchaseFinished calls sendNext.
            _finishAndCleanup();
            return;
        }

        Hashtable<String, Object> data = new Hashtable<String, Object>();
        data.put("sku", _pid_to_server);
        data.put("receipt", request.purchase.getOriginalJson());
        data.put("signature", request.purchase.getSignature());
        data.put("developerPayload", request.developerPayload);
        if (request.price != null)
            data.put("price", request.price);
        if (request.priceMicros != null)
            data.put("priceMicros", request.priceMicros);
        if (request.currencyCode != null)
            data.put("currency", request.currencyCode);

        sendVerificationStartedNotification(_pid_to_server);
        // Reset so that a reply without a status callback fails the 200 check in the data
        // callback.
        mResponseCode = 0;
        mConnection = new bfgURLConnection(url, this);
        mConnection.setHTTPBody("payload=" + bfgUtils.standardizePostPayload(true, data));
        mConnection.start();
    }

    /** Ends the verification of the first queued purchase and goes on with the next one. */
    private void finish(boolean replyHandled) {
        // When replyHandled is true, finish sends no final notification itself.
        if (!replyHandled) {
            sendFinalNotifications(false);
        }
        synchronized (mQueue) {
            mQueue.poll();
        }
        // Cleanup must come before sendNext, which returns at once while _verification_in_progress
        // is still set.
        _finishAndCleanup();
        sendNext();
    }

    @Override
    protected void _finishAndCleanup() {
        mConnection = null;
        _verification_in_progress = false;
        _retries_running = false;
        _current_purchase = null;
        _pid_to_server = null;
    }

    @Override
    public void connection(bfgURLConnectionInterface connection, String errorName) {
        // Callbacks from a connection that is no longer current are ignored, including late calls
        // after finish or cleanup set mConnection to null.
        if (connection != mConnection)
            return;
        Log.e(TAG, "Verification service not reached (" + errorName + "); the purchase of " + _pid_to_server + " waits for a retry.");
        // The request stays queued, so a network failure waits for a retry rather than being
        // reported as a failed purchase.
        _finishAndCleanup();
    }

    @Override
    public void connection(bfgURLConnectionInterface connection, int responseCode) {
        mResponseCode = responseCode;
    }

    @Override
    public void connection(bfgURLConnectionInterface connection, byte[] data) {
        if (connection != mConnection)
            return;
        // Example: status 500, or status 200 with a reply parseResponse rejects, gives handled
        // false. finish then reports failure and drops the purchase, whereas a connection error
        // keeps it queued.
        boolean handled = mResponseCode == 200 && data != null && parseResponse(new String(data));
        if (!handled) {
            Log.e(TAG, "Verification service refused the purchase of " + _pid_to_server + " (response " + mResponseCode + ").");
        }
        finish(handled);
    }

    @Override
    public void connectionDidFinishLoading(bfgURLConnectionInterface connection) {
    }
}
