package com.telvator.bfglib.bfgpurchase;

import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase of the store's billing service, read from the purchase data (JSON) the service returns
 * with its signature.
 */
public class GooglePurchase extends Purchase {
    private static final String TAG = "GooglePurchase";
    private final String mToken;

    public GooglePurchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mSku = o.getString("productId");
        mToken = o.optString("purchaseToken");
        mDeveloperPayload = o.optString("developerPayload");
    }

    public String getToken() {
        return mToken;
    }

    /**
     * @return whether the signature is an SHA1withRSA signature of the purchase data by the key
     *         base64PublicKey (an X.509 RSA public key in Base64).
     */
    public boolean isSignedBy(String base64PublicKey) {
        if (mSignature == null || mSignature.length() == 0 || base64PublicKey == null) {
            Log.e(TAG, "Purchase of " + mSku + " has no signature or there is no key to check it.");
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(mOriginalJson.getBytes("UTF-8"));
            return sig.verify(Base64.decode(mSignature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Signature of the purchase of " + mSku + " cannot be checked: " + e);
            return false;
        }
    }

    @Override
    public String toString() {
        return "GooglePurchase: " + mOriginalJson;
    }
}
