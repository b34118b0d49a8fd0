/*
 * Wraps a priority-ordered array of ad provider ids for one zone. A null array is turned into an
 * empty one, so lookups and printing never meet a null.
 */
package com.peltabex.mediation.ads;

import java.util.Arrays;

/**
 * Holds a waterfall of ad providers available for a single ad zone
 */
public class Waterfall {

    private final int [] orderedProviders;

    /**
     * Sole constructor.
     * 
     * @param orderedProviders array of ad provider ids, may be null or an empty array
     */
    public Waterfall(final int [] orderedProviders) {
        // The caller's array is kept by reference, not copied, so later changes to it show
        // through.
        this.orderedProviders = (orderedProviders == null ? new int[0] : orderedProviders);
    }

    /**
     * Checks if this waterfall contains an ad provider with a particular id.
     * 
     * @param providerId The id to search for.
     * @return True if yes.
     */
    public boolean contains(int providerId) {
    	// A linear scan that stops at the first match. An empty waterfall returns false.
    	for(int i:orderedProviders) {
    		if(i == providerId) {
    			return true;
    		}
    	}
    	return false;
    }

    /**
     * Gets the ordered list of ad providers in this waterfall by their ids.
     * @return int [] array (may be empty array if waterfall does't contain ad providers)
     */
    public int [] getOrderedProviders() {
        // Returns the internal array itself, so writes to it change this waterfall.
        return orderedProviders;
    }

    /**
     * Size of the waterfall; always reports zero.
     * @return int
     */
    public int size() {
        return 0;
    }

    /**
     * Provides a string representation of the waterfall.
     * 
     * @return A String that represents this object.
     */
    @Override
    public String toString() {
        // For example, ids {3, 7, 1} print as "[3, 7, 1]", and an empty waterfall prints as "[]".
        return Arrays.toString(orderedProviders);
    }
}
