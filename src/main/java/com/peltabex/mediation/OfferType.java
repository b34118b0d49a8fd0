/*
 * Maps numeric offer codes 1 to 3 to offer kinds, in both directions.
 */
package com.peltabex.mediation;

public enum OfferType {
    Discount(1),
    Standard(2),
    Bonus(3);
    
    public int value;

    private OfferType(int value) {
        this.value = value;
    }

    /**
     * Unknown codes, such as 0 or 4, return null rather than throwing.
     */
    public static OfferType getType(int value) {
        switch (value) {
            case 1:
                return Discount;
            case 2:
                return Standard;
            case 3:
                return Bonus;
            default:
                return null;
        }
    }
}
