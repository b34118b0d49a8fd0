/*
 * Builds ad adapter instances by reflection from a provider config and rejects any whose versions
 * fall outside the configured bounds. createAdProvider resolves the class through
 * getProviderClass, retrying once with a rewritten package prefix, then invokes its (Context, int)
 * constructor with the shared main activity and the config id. The new adapter goes to
 * validateVersion, which checks its adapter, provider and required SDK versions against the config
 * and the running SDK version. Only an adapter that passes receives the remaining config values,
 * and every failure path returns null rather than throwing.
 */
package com.peltabex.mediation.ads;

import android.content.Context;
import android.util.Log;

import com.peltabex.mediation.ads.adapters.AdAdapter;
import com.peltabex.mediation.api.model.AdProviderConfig;
import com.peltabex.mediation.fuseapi.FuseAPI;
import com.peltabex.mediation.log.FuseLog;

import java.util.ArrayList;

/**
 * Factory that can instantiate AdAdapter implementations by their class name
 */
public class AdProviderFactory {

	/** String used for logging */
	private static final String TAG = "AdProviderFactory";

	/**
	 * Gets the provider class using its canonical name
	 * 
	 * @param classLoader
	 *            The ClassLoader to load the provider class with
	 * @param canonicalName
	 *            The class' cannonical name
	 * @return The provider class, if found, null if not
	 */
	private Class getProviderClass(final ClassLoader classLoader, final String canonicalName) {
		// Stays null when the class cannot be found, which the caller treats as the provider not
		// being included.
		Class providerClass = null;
		try {
			// Passing true runs the class's static initializers now. Errors other than
			// ClassNotFoundException, such as an initializer failure, are not caught here and
			// reach the Throwable handler in createAdProvider.
			providerClass = Class.forName(canonicalName, true, classLoader);
		} catch (ClassNotFoundException e) {
			// provider class is not found
		}
		return providerClass;
	}

	/**
	 * Tries to validate the current providers versions to ensure they meet advertised minimum API versions
	 * 
	 * @param adapter
	 *            The adapter to use for version checks (provider and adapter versions come from the adapter)
	 * @param apiVersion
	 *            The current SDK version
	 * @param minimumAdapterVersion
	 *            The minimum version the adapter must be at and above
	 * @param maximumAdapterVersion
	 *            The maximum version the adapter must be at and below
	 * @param blackListedAdapterVersions
	 *            An array of specific versions the adapter can't have
	 * @param blackListedProviderVersions
	 *            An array of specific versions the provider SDK can't have
	 * @return True if versions match all criteria listed
	 */
	private boolean validateVersion(final AdAdapter adapter, final APIVersion apiVersion, final APIVersion minimumAdapterVersion,
			final APIVersion maximumAdapterVersion, final ArrayList<APIVersion> blackListedAdapterVersions,
			final ArrayList<APIVersion> blackListedProviderVersions) {
		APIVersion adapterVersion = adapter.adapterVersion();
		APIVersion providerVersion = adapter.providerVersion();
		APIVersion minimumApiVersion = adapter.minimumAPIVersion();

		// get/check the minimum version
		boolean hasMinimum = (minimumAdapterVersion != null ? adapterVersion.compareTo(minimumAdapterVersion) >= 0 : true);
		if (!hasMinimum) {
			FuseLog.e(TAG, "Ad Provider: " + adapter.getId() + " could not be loaded as its adapter version (" + adapterVersion.toString()
					+ ") does not meet the minimum required version (" + minimumAdapterVersion.toString() + ")");
			FuseLog.TOAST("Ad Provider: " + adapter.getName() + " could not be loaded: " + providerVersion.toString() + " < " + minimumAdapterVersion.toString());
		}

		// get/check the maximum version
		boolean hasMaximum = (maximumAdapterVersion != null ? adapterVersion.compareTo(maximumAdapterVersion) <= 0 : true);
		if (!hasMaximum) {
			FuseLog.e(TAG, "Ad Provider: " + adapter.getId() + " could not be loaded as its adapter version (" + adapterVersion.toString()
					+ ") does not meet the maximum required version (" + maximumAdapterVersion.toString() + ")");
			FuseLog.TOAST("Ad Provider: " + adapter.getName() + " could not be loaded: " + providerVersion.toString() + " > " + maximumAdapterVersion.toString());
		}
		// get/check the minimum SDK version
		boolean hasMinimumApi = apiVersion.compareTo(minimumApiVersion) >= 0;
		if (!hasMinimumApi) {
			FuseLog.e(TAG, "Ad Provider: " + adapter.getId() + " could not be loaded as it requires SDK version (" + apiVersion.toString()
					+ ") does not meet the minimum required version (" + minimumApiVersion.toString() + ")");
			FuseLog.TOAST("SDK Version: " + adapter.getName() + " could not be loaded: SDK" + apiVersion.toString() + " < " + minimumApiVersion.toString());
		}

		// get/check black listed adapter versions
		boolean hasBlackListedVersion = (blackListedAdapterVersions != null ? blackListedAdapterVersions.contains(adapterVersion) : false);
		if (hasBlackListedVersion) {
			FuseLog.e(TAG, "Ad Provider: " + adapter.getId() + " could not be loaded as the adapter version is blacklisted("
					+ adapterVersion.toString() + ")");
			FuseLog.TOAST("Ad Adapter version: " + adapter.getName() + apiVersion.toString() + " is blacklisted");
		}

		// get/check black listed provider SDK versions
		boolean hasBlackListedProviderVersion = (blackListedProviderVersions != null ? blackListedProviderVersions.contains(providerVersion) : false);
		if (hasBlackListedProviderVersion) {
			FuseLog.e(TAG, "Ad Provider: " + adapter.getId() + " could not be loaded as the provider version is blacklisted("
					+ providerVersion.toString() + ")");
			FuseLog.TOAST("Ad Provider version: " + adapter.getName() + apiVersion.toString() + " is blacklisted");
		}
		// True only when both bounds hold, the SDK is new enough and neither version is
		// blacklisted.
		return (hasMinimum && hasMaximum) && hasMinimumApi && !hasBlackListedVersion && !hasBlackListedProviderVersion;
	}

	/**
	 * Handles creating a new Ad Provider
	 * 
	 * @param adProviderConfig
	 *            The config object for the adapter which specifies the class name and additional config settings
	 * @return An Ad Provider or null if an error occurred (or the provider is not included)
	 */
	public AdAdapter createAdProvider(final AdProviderConfig adProviderConfig) {
		AdAdapter createdAdAdapter = null;
		try {
			ClassLoader classLoader = this.getClass().getClassLoader();
			// Loads through the same class loader that loaded this factory.
			Class providerClass = getProviderClass(classLoader, adProviderConfig.className);
			if (providerClass == null) { // Try again now checking for the com.peltabex provider class
				// A second attempt with the config's package prefix swapped for this SDK's own
				// package. If the name lacks that prefix, replace leaves it unchanged and the same
				// lookup simply repeats.
				providerClass = getProviderClass(classLoader, adProviderConfig.className.replace("com.fusepowered", "com.peltabex.mediation"));
			}
			if (providerClass == null) { // If provider class not found anywhere, skip
				FuseLog.d(TAG, "Ad provider not included in this build: " + adProviderConfig.className);
			} else {
				// The adapter class must have a public constructor taking (Context, int). A
				// missing constructor or one that throws is caught below and yields null.
				AdAdapter newAdAdapter = (AdAdapter) providerClass.getConstructor(Context.class, int.class).newInstance(FuseAPI.mainActivity, adProviderConfig.id);

				// Check to see if the provider should be initialized
				if (!validateVersion(newAdAdapter, FuseAPI.sdkVersion, adProviderConfig.minimumAdapterVersion, adProviderConfig.maximumAdapterVersion,
						adProviderConfig.blacklistedAdapterVersions, adProviderConfig.blacklistedProviderVersions)) {
					// The constructed adapter is discarded, and validateVersion has already logged
					// why.
					createdAdAdapter = null;
				} else {
					createdAdAdapter = newAdAdapter;
					// Config values are copied onto the adapter only after it passes validation.
					createdAdAdapter.isFuseAd = adProviderConfig.isFuseAd;
					createdAdAdapter.isMraid = adProviderConfig.isMRaid;
					createdAdAdapter.timeout = adProviderConfig.timeout;
					createdAdAdapter.isRewarded = adProviderConfig.isRewarded;
					createdAdAdapter.isRTN = adProviderConfig.isRTN;
					createdAdAdapter.closeButtonDelay = adProviderConfig.closeButtonDelay;
					createdAdAdapter.returnToInterstitial = adProviderConfig.returnToInterstitial;
					createdAdAdapter.rotateMode = adProviderConfig.rotateMode;
					createdAdAdapter.rewardTimer = adProviderConfig.rewardTimer;
					createdAdAdapter.maxVastFileSize = adProviderConfig.maxVastFileSize;
					createdAdAdapter.shouldValidateSchema = adProviderConfig.shouldValidateSchema;
					createdAdAdapter.isVideo = adProviderConfig.isVideo;
					createdAdAdapter.shouldPreload = adProviderConfig.shouldPreload;
					createdAdAdapter.backgroundColor = adProviderConfig.backgroundColor;
					createdAdAdapter.preloadAdTimeout = adProviderConfig.preloadAdTimeout;
					createdAdAdapter.showAdTimeout = adProviderConfig.showAdTimeout;
					createdAdAdapter.otherLoadingTimeout = adProviderConfig.otherLoadingTimeout;

					// Set the base URL only if the adapter did not set it
					if (createdAdAdapter.baseUrl == null && adProviderConfig.baseUrl != null) {
						createdAdAdapter.baseUrl = adProviderConfig.baseUrl;
					}
					// Set media type from the config
					createdAdAdapter.setMediaType(adProviderConfig.mediaType);

					FuseLog.i(TAG, "Loading Ad Adapter: (" + adProviderConfig.id + ") " + adProviderConfig.className + " | " + adProviderConfig.toString());
				}
			}
		} catch (Throwable t) {
			// Any failure, including reflection errors and exceptions from the adapter's
			// constructor or version getters, is logged with its stack trace and turned into a
			// null result.
			FuseLog.i(TAG, "Ad Provider could not be initialized due to an error: " + adProviderConfig.className + "\n" + Log.getStackTraceString(t));
			createdAdAdapter = null;
		}
		return createdAdAdapter;
	}
}
