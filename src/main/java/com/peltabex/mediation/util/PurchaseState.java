package com.peltabex.mediation.util;

/**
 * State of an in-app purchase.
 */
public enum PurchaseState
{
	PURCHASED, CANCELED, REFUNDED;

	/** Maps an index to a state; out-of-range indices yield CANCELED. */
	public static PurchaseState valueOf(int index) {
		PurchaseState[] states = values();
		if (index < 0 || index>=states.length) return CANCELED;
		return states[index];
	}
}
