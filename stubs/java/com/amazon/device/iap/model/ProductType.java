// Stand-in for the com.amazon.device.iap in-app purchasing SDK (not on any registry here):
// the kind of an item or receipt.
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE,
    ENTITLED,
    SUBSCRIPTION
}
