// Stand-in for the com.amazon.device.iap in-app purchasing SDK (not on any registry here):
// the proof of one purchase.
package com.amazon.device.iap.model;

public final class Receipt {
    private final String receiptId;
    private final ProductType productType;

    public Receipt(String receiptId, ProductType productType) {
        this.receiptId = receiptId;
        this.productType = productType;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public ProductType getProductType() {
        return productType;
    }
}
