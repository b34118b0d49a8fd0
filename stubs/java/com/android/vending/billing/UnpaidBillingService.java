// Stand-in for the store app's in-app billing service (bound with the Intent
// "com.android.vending.billing.InAppBillingService.BIND", package "com.android.vending"), which is
// not on this machine. It answers as the store does for a user who has paid for nothing: billing
// is supported (0), no SKU details (an empty DETAILS_LIST), no purchases, getBuyIntent refused with
// 4 (BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: the store knows no item to sell, matching the empty
// details), consumePurchase 8 (ITEM_NOT_OWNED). It is not in the manifest: tests register it with
// Robolectric for the BIND Intent.
//
// Only test code may set `paid`: the service then sells the SKUs a test put in `catalogue`
// (SKU -> details JSON), owns what it sold (getPurchases, consumePurchase) and signs each purchase
// with `signingKey` when a test gave one (else the signature is empty and fails any check).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class UnpaidBillingService extends Service {
    public static volatile boolean paid = false;
    public static final Map<String, String> catalogue = new ConcurrentHashMap<String, String>();
    public static volatile PrivateKey signingKey;

    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int RESULT_ERROR = 6;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final class Owned {
        String type;
        String data;
        String signature;
        String token;
    }

    // SKU -> what this service sold while paid.
    private final Map<String, Owned> owned = new LinkedHashMap<String, Owned>();

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle answer = new Bundle();
            ArrayList<String> skus = skusBundle != null ? skusBundle.getStringArrayList("ITEM_ID_LIST") : null;
            if (skus == null) {
                answer.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
                return answer;
            }
            ArrayList<String> details = new ArrayList<String>();
            for (String sku : skus) {
                String detail = paid ? catalogue.get(sku) : null;
                if (detail != null) {
                    details.add(detail);
                }
            }
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            Bundle answer = new Bundle();
            synchronized (owned) {
                if (!paid || !catalogue.containsKey(sku)) {
                    answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
                    return answer;
                }
                if (owned.containsKey(sku)) {
                    answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
                    return answer;
                }
                Owned purchase = new Owned();
                purchase.type = type;
                purchase.token = UUID.randomUUID().toString();
                try {
                    JSONObject data = new JSONObject();
                    data.put("orderId", UUID.randomUUID().toString());
                    data.put("packageName", packageName);
                    data.put("productId", sku);
                    data.put("purchaseTime", System.currentTimeMillis());
                    data.put("purchaseState", 0);
                    data.put("developerPayload", developerPayload);
                    data.put("purchaseToken", purchase.token);
                    purchase.data = data.toString();
                } catch (JSONException e) {
                    answer.putInt("RESPONSE_CODE", RESULT_ERROR);
                    return answer;
                }
                purchase.signature = sign(purchase.data);
                owned.put(sku, purchase);

                // What the store's purchase screen hands back to onActivityResult.
                Intent result = new Intent("com.android.vending.billing.PURCHASE");
                result.putExtra("RESPONSE_CODE", RESULT_OK);
                result.putExtra("INAPP_PURCHASE_DATA", purchase.data);
                result.putExtra("INAPP_DATA_SIGNATURE", purchase.signature);
                answer.putInt("RESPONSE_CODE", RESULT_OK);
                answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(UnpaidBillingService.this, 0, result,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                return answer;
            }
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<String>();
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            synchronized (owned) {
                for (Map.Entry<String, Owned> entry : owned.entrySet()) {
                    if (paid && entry.getValue().type.equals(type)) {
                        skus.add(entry.getKey());
                        data.add(entry.getValue().data);
                        signatures.add(entry.getValue().signature);
                    }
                }
            }
            // Everything fits in one page, so no INAPP_CONTINUATION_TOKEN.
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (owned) {
                Iterator<Owned> it = owned.values().iterator();
                while (paid && it.hasNext()) {
                    if (it.next().token.equals(purchaseToken)) {
                        it.remove();
                        return RESULT_OK;
                    }
                }
            }
            return RESULT_ITEM_NOT_OWNED;
        }
    };

    private static String sign(String data) {
        PrivateKey key = signingKey;
        if (key == null) {
            return "";
        }
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(key);
            signer.update(data.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            return "";
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
