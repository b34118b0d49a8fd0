package com.peltabex.mediation;

import java.util.Date;

/**
 * An offer of an ad zone as the server sends it (zone_offers).
 */
public class OfferObject {

    public int id;
    public int adZoneID;
    public String zoneName;
    public int contentId;
    public OfferType type;
    public String itemId;
    public String itemName;
    public float purchasePrice;
    public String purchaseCurrency;
    public int itemQuantity;
    public int vg_virtualGoodID;
    public int vg_currencyID;
    public Date startTime;
    public Date endTime;
    public int t;
    public String offerHtml;
    public String metadata;
}
