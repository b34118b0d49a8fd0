/*
 * Immutable record of one debug-store product, with every field final and set once by the
 * constructor.
 */
package com.telvator.bfglib;

/**
 * One product of the debug store (bfg_debugstore_settings.json).
 */
public class bfgDebugStoreProductInfo
{
    public final String sku;
    public final double price;
    /**
     * Kept alongside price rather than derived from it; this class does no conversion, so the
     * caller supplies both values.
     */
    public final double priceMicros;
    public final String currency;
    public final String title;
    public final String description;
    public final boolean consumable;

    public bfgDebugStoreProductInfo( String sku, double price, double priceMicros, String currency, String title, String description, boolean consumable )
    {
        this.sku = sku;
        this.price = price;
        this.priceMicros = priceMicros;
        this.currency = currency;
        this.title = title;
        this.description = description;
        this.consumable = consumable;
    }
}
