// Stand-in for the com.amazon.device.iap in-app purchasing SDK (not on any registry here):
// the store client. There is no store app on this machine, so every request is answered as for a
// local user who has paid for nothing: the user is known, every SKU is unavailable, a purchase
// FAILS and there are no receipts. Each answer reaches the registered listener on the main thread.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class PurchasingService {
    private static final String TAG = "PurchasingService";
    private static final String LOCAL_USER_ID = "local_user";

    private static PurchasingListener sListener;

    private PurchasingService() {
    }

    public static synchronized void registerListener(Context context, PurchasingListener listener) {
        sListener = listener;
        Log.d(TAG, "listener registered for " + (context != null ? context.getPackageName() : null));
    }

    /**
     * The public PurchasingService.getUserData returns a RequestId. This one returns void.
     */
    public static void getUserData() {
        answer(new Answer() {
            public void deliver(PurchasingListener listener) {
                listener.onUserDataResponse(new UserDataResponse(
                        UserDataResponse.RequestStatus.SUCCESSFUL, localUser()));
            }
        });
    }

    public static void getProductData(Set<String> skus) {
        final Set<String> unavailable = Collections.unmodifiableSet(new HashSet<String>(skus));
        answer(new Answer() {
            public void deliver(PurchasingListener listener) {
                listener.onProductDataResponse(new ProductDataResponse(
                        ProductDataResponse.RequestStatus.SUCCESSFUL, unavailable,
                        Collections.<String, Product>emptyMap()));
            }
        });
    }

    /**
     * Every purchase answers FAILED whatever the sku. Unlike the public service, no RequestId is
     * returned and the store is never asked.
     */
    public static void purchase(final String sku) {
        Log.d(TAG, "purchase of " + sku + " failed: there is no store to pay in");
        answer(new Answer() {
            public void deliver(PurchasingListener listener) {
                listener.onPurchaseResponse(new PurchaseResponse(
                        PurchaseResponse.RequestStatus.FAILED, localUser(), null));
            }
        });
    }

    /**
     * reset is ignored. Every call gets an empty SUCCESSFUL batch with hasMore false.
     */
    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId requestId = new RequestId();
        answer(new Answer() {
            public void deliver(PurchasingListener listener) {
                listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId,
                        PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, localUser(),
                        Collections.<Receipt>emptyList(), false));
            }
        });
        return requestId;
    }

    /**
     * Only logs. The public service forwards the result to the store.
     */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        // No receipt is ever handed out, so there is nothing to mark.
        Log.d(TAG, "fulfillment " + result + " for unknown receipt " + receiptId + " ignored");
    }

    private static UserData localUser() {
        return new UserData(LOCAL_USER_ID);
    }

    private interface Answer {
        void deliver(PurchasingListener listener);
    }

    private static void answer(final Answer answer) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                PurchasingListener listener;
                synchronized (PurchasingService.class) {
                    listener = sListener;
                }
                if (listener == null) {
                    Log.w(TAG, "no listener registered, answer dropped");
                    return;
                }
                answer.deliver(listener);
            }
        });
    }
}
