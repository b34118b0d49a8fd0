package com.telvator.bfglib.bfgpurchase;

/**
 * What a store knows of the user's products (GoogleInventory for bfgPurchaseGoogle).
 */
public interface PublicInventory {
}
