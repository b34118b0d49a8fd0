package com.peltabex.mediation.util;

/**
 * Why an ad provider could not load or show an ad.
 */
public enum FuseProviderError {

	/** The adapter lacks what it needs to load an ad. */
	PROVIDER_ADAPTER_ERROR,

	/** The provider has no ad to show. */
	PROVIDER_NO_FILL
}
