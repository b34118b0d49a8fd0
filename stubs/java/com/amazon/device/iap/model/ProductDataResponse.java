// Stand-in for the com.amazon.device.iap in-app purchasing SDK (not on any registry here):
// the answer to PurchasingService.getProductData: the SKUs the store knows and those it does not.
package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

public final class ProductDataResponse {
    public enum RequestStatus {
        SUCCESSFUL,
        NOT_SUPPORTED
    }

    private final RequestStatus requestStatus;
    private final Set<String> unavailableSkus;
    private final Map<String, Product> productData;

    public ProductDataResponse(RequestStatus requestStatus, Set<String> unavailableSkus,
            Map<String, Product> productData) {
        this.requestStatus = requestStatus;
        this.unavailableSkus = unavailableSkus;
        this.productData = productData;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public Set<String> getUnavailableSkus() {
        return unavailableSkus;
    }

    public Map<String, Product> getProductData() {
        return productData;
    }
}
