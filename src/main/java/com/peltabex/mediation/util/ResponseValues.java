package com.peltabex.mediation.util;

import com.peltabex.mediation.OfferObject;
import com.peltabex.mediation.RewardedObject;

/**
 * Values read from a server response.
 */
public class ResponseValues {

	public int preloadAdTimeout;
	public int showAdTimeout;
	public OfferObject[] zoneOffers;
	public RewardedObject[] zoneRewards;

	/** The actions whose response times are reported */
	public ActionType[] reportResponseTimeActions;
}
