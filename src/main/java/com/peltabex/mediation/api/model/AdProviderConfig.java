/*
 * Plain, mutable configuration of one ad provider. It holds flags for the ad's kind, its timeouts,
 * the adapter version bounds and the blacklists, and the provider ids by name. toString prints
 * only a subset of the fields, for logging.
 */
package com.peltabex.mediation.api.model;

import com.peltabex.mediation.ads.APIVersion;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Configuration of one ad provider as the server sends it; AdProviderFactory builds its adapter from it.
 */
public class AdProviderConfig {

    public int id;
    public String className;
    public boolean isEnabled;
    public boolean isFuseAd;
    public boolean isLoggingEnabled;
    public boolean isMRaid;
    public boolean isServerToServer;
    public boolean isVast;
    public boolean isVideo;
    public int timeout;
    public boolean isRewarded;
    public boolean isRTN;
    public int rotateMode;
    public int closeButtonDelay;
    public boolean returnToInterstitial;
    public int rewardTimer;
    public String maxVastFileSize;
    public boolean shouldValidateSchema;
    public int backgroundColor;
    public boolean shouldPreload;
    public int mediaType;
    public int showAdTimeout;
    public int preloadAdTimeout;
    public int otherLoadingTimeout;
    public String baseUrl;

    /**
     * The bounds and the blacklists hold APIVersion values, which compare part by part, so 2.10.0
     * is above 2.9.0, and "2" equals 2.0.0.
     */
    public APIVersion minimumAdapterVersion;
    public APIVersion maximumAdapterVersion;
    public ArrayList<APIVersion> blacklistedProviderVersions;
    public ArrayList<APIVersion> blacklistedAdapterVersions;

    /** Ids of the game at the provider, by name */
    public HashMap<String, String> providerIds;

    @Override
    public String toString() {
        // The logging flags, the timeouts other than timeout itself, the display settings and
        // baseUrl are left out; null versions, lists or maps print as null.
        return "AdProviderConfig [id=" + id + ", className=" + className + ", enabled=" + isEnabled + ", fuseAd=" + isFuseAd
                + ", mraid=" + isMRaid + ", vast=" + isVast + ", video=" + isVideo + ", rewarded=" + isRewarded
                + ", mediaType=" + mediaType + ", timeout=" + timeout + ", minVersion=" + minimumAdapterVersion
                + ", maxVersion=" + maximumAdapterVersion + ", blacklistedAdapterVersions=" + blacklistedAdapterVersions
                + ", blacklistedProviderVersions=" + blacklistedProviderVersions + ", providerIds=" + providerIds + "]";
    }
}
