package com.telvator.bfglib.bfgpurchase;

/**
 * A purchase as a store hands it over: the product, the store's purchase data as given, its
 * signature and the developer payload the purchase was started with.
 */
public class Purchase {
    protected String mSku;
    protected String mOriginalJson;
    protected String mSignature;
    protected String mDeveloperPayload;

    public String getSku() {
        return mSku;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }
}
