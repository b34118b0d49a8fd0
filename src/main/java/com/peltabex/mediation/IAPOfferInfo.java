/*
 * Plain holder of an accepted in-app purchase offer; toString renders it as JSON nested under the
 * key IAPOfferInfo, with null fields written as null.
 */
package com.peltabex.mediation;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * An in-app purchase offer the player accepted.
 */
public class IAPOfferInfo {

    public String productId;
    public float productPrice;
    public String itemName;
    public int itemAmount;
    public String metadata;

    /**
     * Represents this <code>IAPOfferInfo</code> in a string format.
     *
     * @return A JSON representation of this <code>IAPOfferInfo</code>.
     */
    @Override
    public String toString() {
        // Returned when JSONStringer throws.
        String result = "{ \"IAPOfferInfo\" : \"\" }";
        try {
            // For example, a productPrice of 2.5 gives "productPrice":2.5, while a NaN or infinite
            // price makes value throw, so the fallback string above is returned.
            result = new JSONStringer()
                .object()
                    .key("IAPOfferInfo")
                    .object()
                        .key("productId").value(productId)
                        .key("productPrice").value(productPrice)
                        .key("itemName").value(itemName)
                        .key("itemAmount").value(itemAmount)
                        .key("metadata").value(metadata)
                    .endObject()
                .endObject().toString();
        } catch (JSONException e) {};

        return result;
    }
}
