// Stand-in for the com.amazon.device.iap in-app purchasing SDK (not on any registry here):
// what the app reports about a receipt it was given.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED
}
