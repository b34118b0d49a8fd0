// Stand-in for the com.amazon.device.iap in-app purchasing SDK (not on any registry here):
// the store's description of one SKU. The stand-in store describes no SKU, so no Product is made
// and the getters the library calls have nothing to return.
package com.amazon.device.iap.model;

public final class Product {
    public String getSku() {
        return null;
    }

    public ProductType getProductType() {
        return null;
    }

    public String getTitle() {
        return null;
    }

    public String getDescription() {
        return null;
    }

    public String getPrice() {
        return null;
    }
}
