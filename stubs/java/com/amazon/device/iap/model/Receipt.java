// Stand-in for the com.amazon.device.iap in-app purchasing SDK (not on any registry here):
// the proof of one purchase. The stand-in store sells nothing, so no Receipt is made and the
// getters the library calls have nothing to return.
package com.amazon.device.iap.model;

public final class Receipt {
    public String getReceiptId() {
        return null;
    }

    public ProductType getProductType() {
        return null;
    }
}
