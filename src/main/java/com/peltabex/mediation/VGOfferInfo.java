/*
 * Plain holder of an accepted virtual goods offer; toString renders all seven fields as JSON
 * nested under the key VGOfferInfo, with null text fields written as null.
 */
package com.peltabex.mediation;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * A virtual goods offer the player accepted.
 */
public class VGOfferInfo {

    public String purchaseCurrency;
    public float purchasePrice;
    public String itemName;
    public int itemAmount;
    public int currencyID;
    public int virtualGoodID;
    public String metadata;

    /**
     * Represents this <code>VGOfferInfo</code> in a string format.
     *
     * @return A JSON representation of this <code>VGOfferInfo</code>.
     */
    @Override
    public String toString() {
        // Returned when JSONStringer throws while building the JSON below.
        String result = "{ \"VGOfferInfo\" : \"\" }";
        try {
            // For example, currencyID 3 and itemAmount 10 give "currencyID":3 and "itemAmount":10;
            // a NaN or infinite purchasePrice makes value throw, which leads to the fallback
            // string.
            result = new JSONStringer()
                .object()
                    .key("VGOfferInfo")
                    .object()
                        .key("purchaseCurrency").value(purchaseCurrency)
                        .key("purchasePrice").value(purchasePrice)
                        .key("itemName").value(itemName)
                        .key("itemAmount").value(itemAmount)
                        .key("currencyID").value(currencyID)
                        .key("virtualGoodID").value(virtualGoodID)
                        .key("metadata").value(metadata)
                    .endObject()
                .endObject().toString();
        } catch (JSONException e) {};

        return result;
    }
}
