/*
 * Holds one ad zone's id, lower-cased name and provider waterfall, plus mutable settings that
 * callers assign after construction, such as the enabled flag, frequency and reward and offer
 * objects.
 */
package com.peltabex.mediation.ads;

import com.peltabex.mediation.OfferObject;
import com.peltabex.mediation.RewardedObject;

/**
 * Houses attributes for an AdZone
 */
public class AdZone {

	/** Waterfall for the supported AdProviders */
	public final Waterfall waterfall;
	
	/** Whether this ad zone is enabled */
	public boolean enabled;
	
	/** Frequency setting of this ad zone */
	public int frequency = 0;
    
    /** ID of the AdZone */
    public final int id;
    
    /** Name of the AdZone */
    public final String name;
    
    /**
     * Sole constructor.
     * 
     * @param id
     *            A valid AdZone identifier.
     * @param name
     *            The name of this AdZone, stored in lower case.
     * @param providerIds
     *            The ad provider ids making up the Waterfall for this AdZone.
     */
    public AdZone(final int id, final String name, final int [] providerIds) {
        this.id = id;
        // Names that differ only in case end up equal here. A null name stays null instead of
        // throwing.
        this.name = (name != null ? name.toLowerCase() : null);
        // A null providerIds array becomes an empty waterfall rather than a null field.
        waterfall = new Waterfall(providerIds);
    }
    
    /**
     * Provides a string representation of the AdZone.
     * 
     * @return A String representing the AdZone.
     */
    @Override
    public String toString() {
        // For example, id 4, name "main" and providers {2, 5} give "AdZone: 4: main: [2, 5]".
        return "AdZone: " + id + ": " + name + ": " + waterfall.toString();
    }
    
	/** RewardedObject of this ad zone */
	public RewardedObject rewardedObject;
	
	/**	IAP OfferObject of this ad zone */
	public OfferObject IAPOfferObject;
	
	/** Virtual goods OfferObject of this ad zone */
	public OfferObject virtualGoodsOfferObject;
    
}
