// Stand-in for the com.amazon.device.iap in-app purchasing SDK (not on any registry here):
// the id of one request, echoed in its response.
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {
    private final String id = UUID.randomUUID().toString();

    @Override
    public String toString() {
        return id;
    }
}
