/*
 * Extends IabHelper so that an operation asked for while another runs is kept as a Runnable.
 * flagEndAsync starts it when the running operation ends, in the order the operations were asked
 * for. Each queued Runnable calls the IabHelper method directly, so flagStartAsync and
 * checkSetupDone apply only when it runs.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * An IabHelper that queues up to requestQueueSize operations asked for while another one runs,
 * instead of refusing them; each starts when the one before has finished. A full queue refuses
 * with IllegalStateException.
 */
public class bfgIabHelper extends IabHelper {

    private final int mRequestQueueSize;
    private final LinkedList<Runnable> mRequests = new LinkedList<Runnable>();

    public bfgIabHelper(Activity activity, String publicKey, int requestQueueSize) {
        super(activity, publicKey);
        mRequestQueueSize = requestQueueSize;
    }

    /** @return whether the request was queued because another operation is running. */
    private synchronized boolean queueIfBusy(Runnable request) {
        // isAsyncInProgress locks the same object as this method, so the check and the add happen
        // under one lock. With requestQueueSize 2, one operation running and two waiting, a third
        // request throws.
        if (!isAsyncInProgress())
            return false;
        if (mRequests.size() >= mRequestQueueSize)
            throw new IllegalStateException("The billing request queue is full (" + mRequestQueueSize + ").");
        mRequests.add(request);
        return true;
    }

    @Override
    protected void flagEndAsync() {
        super.flagEndAsync();
        Runnable next;
        synchronized (this) {
            // The next request runs outside the lock, on the thread that ended the operation. In
            // IabHelper that is before the finished operation's listener is called.
            next = mRequests.poll();
        }
        if (next != null)
            next.run();
    }

    @Override
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        if (!queueIfBusy(new Runnable() {
            @Override
            public void run() {
                bfgIabHelper.super.queryInventoryAsync(querySkuDetails, moreSkus, listener);
            }
        }))
            super.queryInventoryAsync(querySkuDetails, moreSkus, listener);
    }

    @Override
    public void launchPurchaseFlow(final Activity activity, final String sku, final int requestCode, final OnIabPurchaseFinishedListener listener, final String extraData) {
        if (!queueIfBusy(new Runnable() {
            @Override
            public void run() {
                bfgIabHelper.super.launchPurchaseFlow(activity, sku, requestCode, listener, extraData);
            }
        }))
            super.launchPurchaseFlow(activity, sku, requestCode, listener, extraData);
    }

    @Override
    public void consumeAsync(final GooglePurchase purchase, final OnConsumeFinishedListener listener) {
        if (!queueIfBusy(new Runnable() {
            @Override
            public void run() {
                bfgIabHelper.super.consumeAsync(purchase, listener);
            }
        }))
            super.consumeAsync(purchase, listener);
    }

    @Override
    public void dispose() {
        synchronized (this) {
            // Queued requests are dropped first, so that a result posted after dispose, whose
            // flagEndAsync still runs, starts none of them.
            mRequests.clear();
        }
        super.dispose();
    }
}
