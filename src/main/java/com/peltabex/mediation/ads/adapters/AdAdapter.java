/*
 * Base class for every ad provider adapter: it holds the per-ad settings parsed in
 * onSettingsUpdated, the expiry deadline started by didLoadAd, and the listener that subclasses
 * notify about ad events. A subclass first receives settings, then loads with loadAd, then calls
 * didLoadAd when the ad is ready, so that isAdAvailable can reject it once the deadline passes.
 * The external storage check records its result in static flags, so one check serves every adapter
 * in the process. sendRequestToBeacon gives subclasses a fire-and-forget GET used for tracking
 * URLs.
 */
package com.peltabex.mediation.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.peltabex.mediation.ads.APIVersion;
import com.peltabex.mediation.fuseapi.FuseAPI;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.FuseProviderError;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;

/**
 * Base for all ad providers
 *
 */
public abstract class AdAdapter {

    /** The log tag identifier */
    public static String TAG = "AdAdapter";

    /** A handle to the context the adapter was created with */
    protected final Context context;

    /** The listener to which ad callbacks will be sent */
    protected AdAdapterListener listener;


    /** Flag denoting if the external storage check has already run */
    public static boolean didCheckExternalStorageAccessible = false;

    /** Flag denoting if not only the video, but all creative files are cached, then displayed. */
    public boolean isRTN;

    /** Flag denoting if instanstiated ad is supported by Fuse. */
    public boolean isFuseAd = false;

    /** Expiry, if any, in seconds, until an ad becomes invalid after it has loaded, or -1 if no expiry */
    public  long expiresAfterSeconds = -1; //set to a default value

    /** The absolute date and time given as an offset from this device's clock */
    public Date expiresAt;

    /** Fuse specific ad ID */
    private int fuseAdId;

    /** Flag denoting if external storage is accessible */
    public static boolean isExternalStorageAccessible = false;

    /** Health based timeout  for preloading asset */
    public int timeout = 0;

    /** The adapter's identifier */
    public final int id;

    /**
     * Filled from the "cb_ms" setting in onSettingsUpdated. It stays 0 when the key is absent, and
     * an unparsable value leaves the previous value in place.
     */
    public long closeButtonDelay = 0;  // Ultra delay for VAST - should show close button

    public String maxVastFileSize; // Ultra max file size for VAST

    public String baseUrl; // Ultra

    //MRAID related stuff
    public boolean isMraid;
    public boolean shouldPreload;
    public boolean isVideo;  // Ultra specific
    public boolean isVast;
    public boolean shouldValidateSchema; //Ultra specific
    public int preloadAdTimeout;
    public int showAdTimeout;  // Ultra Specific
    public int otherLoadingTimeout;
    public boolean returnToInterstitial;

    public int rewardTimer = 0;  // Specific to Ultra Vast ads
    public boolean isRewarded = false;

    public int rotateMode;
    public int backgroundColor;

    /**
     * Defaults to 0 and changes only through setMediaType; nothing in this class reads it.
     */
    private int mediaType = 0;

    /**
     * Both stay -1 until onSettingsUpdated parses "id" and "campaign_id". They share one try
     * block, so if "id" parses but "campaign_id" does not, assetId updates while campaignId keeps
     * its old value.
     */
    private int assetId = -1;
    private int campaignId = -1;

    /**
     * Subclasses set this to report why the last load or display failed. FuseAdAdapter clears it
     * at the start of loadAd and sets it on errors.
     */
    public FuseProviderError error = null;

    /**
     * The id is fixed for the adapter's lifetime and appears in toString.
     */
    public AdAdapter(Context context, int id) {
        this.context = context;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public abstract String getName();

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }


    public int getAssetId() {
        return assetId;
    }

    public int getCampaignId() {
        return campaignId;
    }

    /**
     * Sets the current listener for callbacks
     * @param listener
     */
    public void setListener(AdAdapterListener listener) {
        this.listener = listener;
    }

    public AdAdapterListener getListener() {
        return listener;
    }

    /**
     * Denotes if this adapter is in a state where it can actually attempt
     * to load and ad or not.
     */
    public abstract boolean isCapableOfLoading();

    /**
     * Sets the expiry date from expiresAfterSeconds, or clears it if there is no expiry.
     */
    private void startExpiryTimer() {
        // Cleared first so that a reload under settings with no expiry drops a deadline left over
        // from an earlier load.
        expiresAt = null;
        if (expiresAfterSeconds > 0) {
            Date dt = new Date();
            // expiresAfterSeconds is a long, so the multiplication is done in long arithmetic. For
            // example, 300 seconds adds 300000 ms to the current time.
            dt.setTime(dt.getTime() + expiresAfterSeconds * 1000);
            expiresAt = dt;
        }
    }

    /**
     * Aggregates the hierarchy of versions that this provider supports. This might be
     * major, minor, build; who nows?  As such, there is a separate
     * version list method.
     */
    public abstract APIVersion providerVersion();

    /**
     * Returns the oldest API available within this adapter
     */
    public abstract APIVersion minimumAPIVersion();

    /**
     * Returns the newest API available within this adapter
     */
    public abstract APIVersion adapterVersion();

    /**
     * Attempts to load an ad; returns the error, or null on success
     */
    public abstract FuseProviderError loadAd();

    /**
     * Can be called to determine if the adapter is in a state where
     * an ad is available to be displayed or not
     */
    public boolean isAdAvailable() {
        // A null deadline means either no expiry or no successful load yet; both count as
        // available here, because the base check only concerns time.
        if (expiresAt != null) {
            Date dt = new Date();
            if (expiresAt.before(dt)) {
                Long delta = dt.getTime() - expiresAt.getTime();
                FuseLog.i(TAG, "Ad provider: " + getName() + " not available due to expiry: by " + delta + " seconds");
                return false;
            }
        }
        return true;
    }

    /**
     * Subclasses call this once an ad has actually loaded, so the expiry window starts at load
     * time rather than when the settings arrived.
     */
    public void didLoadAd() {
        startExpiryTimer();
    }

    /**
     * Invoked within listeners where capture of the ad data is someway dependent on the read/write
     * mode of the cached creative information
     */
    public void checkForExternalWritePermissions() {
        // Both flags are static, so after the first call no adapter queries Environment again for
        // the life of the process.
        if (didCheckExternalStorageAccessible) {
            return;
        }

        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts as accessible; read-only mounts and every other state give
        // false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            isExternalStorageAccessible = true;
        } else {
            isExternalStorageAccessible = false;
        }

        FuseLog.i(TAG, "External storage writable: " + isExternalStorageAccessible);
        didCheckExternalStorageAccessible = true;
    }

    /**
     * Attempts to display the loaded ad on the user's device
     */
    public abstract boolean displayAd();

    /**
     * Gives the subclasses a chance to update any values when new
     * settings are received.
     * @param activity
     * @param settings
     */
    public void onSettingsUpdated(Activity activity, HashMap<String, String> settings) {

        // A null map leaves every setting at its current value.
        if (settings != null) {

            try {
                // Long.parseLong throws NumberFormatException for a missing (null) or non-numeric
                // value, which resets the expiry to -1. A value of 0 also means no expiry, because
                // startExpiryTimer requires a value above 0.
                expiresAfterSeconds = Long.parseLong(settings.get("expires"));
            }
            catch (NumberFormatException numberError) {
                expiresAfterSeconds = -1;
            }

            try {
                // Integer.parseInt(null) throws NumberFormatException, so a missing key is ignored
                // just like a malformed one.
                assetId = Integer.parseInt(settings.get("id"));
                campaignId = Integer.parseInt(settings.get("campaign_id"));
            }
            catch (NumberFormatException e) {

            }

            // The null check skips parsing entirely when the key is absent, so no warning is
            // logged in that case.
            String closeButtonDelayStr = settings.get("cb_ms");
            if (closeButtonDelayStr != null) {
                try {
                    closeButtonDelay = Integer.parseInt(closeButtonDelayStr);
                } catch (NumberFormatException numberError) {
                    FuseLog.w(TAG, "Could not parse cb_ms");
                }
            }


        }

    }

    public void onResume() {
        //we only need to override this if we have a wayward activity to return to (somehow lost) during rich media interstitial display
    }

    /**
     * The base always returns true; subclasses may override it.
     */
    public boolean doesAdLoadedActuallyMeanSomething() {
        return true;
    }

    /**
     * Async method to request a fire and forget hit to the associated
     * url target within the Fuse ad to get its bacon.
     * @param beaconUrl
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected void sendRequestToBeacon(final String beaconUrl) {
        // The request runs in AsyncTask.doInBackground, off the calling thread. Only the status
        // code is read and logged, and failures are only printed, so callers never learn the
        // outcome.
        AsyncTask task = new AsyncTask() {
            protected Object doInBackground(Object[] ps) {
                try {
                    // Initialize and config the HTTP connection
                    URL url = new URL(beaconUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setAllowUserInteraction(false);
                    conn.setInstanceFollowRedirects(true);
                    conn.setRequestMethod("GET");
                    // Only a connect timeout of 15 seconds is set on the connection.
                    conn.setConnectTimeout(15000);
                    conn.connect();
                    // getResponseCode blocks the background thread until the status line arrives.
                    int response = conn.getResponseCode();
                    FuseLog.i("AdAdapter", "Request to beacon: " + beaconUrl + " | " + response);
                    conn.disconnect();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
        task.execute();
    }

    /**
     * Used to get bacon.
     */
    protected void sendRequestForBacon() {
        // Writes five verbose log lines under the "BACON" tag; no network request is made here.
        FuseLog.v("BACON", "     __      _.._\n");
        FuseLog.v("BACON", "  .-'__`-._.'.--.'.__.,\n");
        FuseLog.v("BACON", " /--'  '-._.'    '-._./\n");
        FuseLog.v("BACON", "/__.--._.--._.'``-.__/\n");
        FuseLog.v("BACON", "'._.-'-._.-._.-''-..' \n");
    }

    /**
     * Helper to wrap calls to check flag denoting the ability to override tablet size
     */
    public boolean isTablet() {
        // Delegates to the static FuseAPI.isTabletUI.
        return FuseAPI.isTabletUI();
    }

    @Override
    public String toString() {
        // For example, a FuseAdAdapter with id 3 prints "(3) Fuse".
        return "(" + getId() + ") " + getName();
    }

    /**
     * The base always returns -1; FuseAdAdapter overrides this with the ad id it parsed from
     * settings.
     */
    public int getFuseAdId() {
        return -1;
    }
}
