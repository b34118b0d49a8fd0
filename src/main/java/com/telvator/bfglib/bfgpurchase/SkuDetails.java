/*
 * Parses one JSON product entry from getSkuDetails into read-only fields.
 */
package com.telvator.bfglib.bfgpurchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product as the billing service describes it (an entry of the DETAILS_LIST of getSkuDetails).
 */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;
    private final String mPriceMicros;
    private final String mCurrencyCode;
    private final String mTitle;
    private final String mDescription;

    public SkuDetails(String json) throws JSONException {
        // productId is required, so getString throws JSONException when it is missing, and
        // querySkuDetails then fails the query. Every other field is read with optString and
        // becomes an empty string when absent.
        JSONObject o = new JSONObject(json);
        mSku = o.getString("productId");
        mPrice = o.optString("price");
        // The micro-unit price stays text; nothing here parses it into a number.
        mPriceMicros = o.optString("price_amount_micros");
        mCurrencyCode = o.optString("price_currency_code");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getPriceMicros() {
        return mPriceMicros;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }
}
