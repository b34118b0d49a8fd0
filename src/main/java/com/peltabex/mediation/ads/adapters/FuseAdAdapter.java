/*
 * Mediates ads that are HTML creatives shown through the shared FuseInterstitial.
 * onSettingsUpdated collects the ad id, action, HTML body, size, orientation, beacons and
 * activity. loadAd checks them and passes them to FuseInterstitial.prepare, which loads the HTML
 * into a WebView. The interstitial then calls back through the Listener methods here, which start
 * expiry, forward events to the AdAdapterListener and fire the tracking beacons. The factory
 * returns a process-wide singleton, so every instance shares one interstitial, and that
 * interstitial notifies whichever adapter called loadAd most recently.
 */
package com.peltabex.mediation.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.peltabex.mediation.ads.APIVersion;
import com.peltabex.mediation.ads.Size;
import com.peltabex.mediation.util.FuseProviderError;

import java.util.HashMap;

/**
 * Represents a Fuse Ad
 */
public class FuseAdAdapter extends AdAdapter implements FuseInterstitial.Listener {

    /** The log tag identifier */
    private static final String TAG = "FuseAdAdapter";

    /** The display name associated with provider */
    public static final String name = "Fuse";

    /** Fuse specific ad ID */
    private Integer adId = -1;

    /** The Fuse action that will cause the ad click/dismiss */
    private String action;

    /** The composed Html that will be displayed in the interstitial webview */
    private String htmlBody;

    /**
     * Starts at -1. The first settings update always replaces it with 0, 1 or 2, because -1
     * differs from every accepted value.
     */
    private Integer orientation = -1;

    /**
     * Used as the Context for prepare, which later starts the display activity from it.
     */
    private Activity activity;

    private Size size;

    /**
     * Both are overwritten on every settings update and become null when their key is absent, in
     * which case no beacon request is sent.
     */
    private String clickBeacon;
    private String impressionBeacon;

    /**
     * Every call goes through the factory so that another factory can supply a different
     * interstitial.
     */
    private final FuseInterstitialFactory interstitialFactory = new FuseInterstitialFactory();

    /**
     * Class constructor.
     * @param context The calling ap context
     */
    public FuseAdAdapter(Context context, int id) {
        super(context, id);
    }

    @Override
    public APIVersion adapterVersion() {
        return new APIVersion(2,0,0);
    }


    @Override
    public APIVersion providerVersion() {
        return new APIVersion(1,3,7);
    }

    @Override
    public APIVersion minimumAPIVersion() {
        return new APIVersion(2,0,0);
    }

    @Override
    public FuseProviderError loadAd() {
        // Uses the same conditions as isCapableOfLoading. An adId at or below 0 fails here, as
        // prepare would reject it with an IllegalArgumentException.
        if (adId == null || adId <= 0 || action == null || action.length() == 0 || htmlBody == null ||
                htmlBody.length() == 0 || activity == null || size == null || orientation == null) {
            return FuseProviderError.PROVIDER_ADAPTER_ERROR;
        }
        // Clear error
        error = null;

        // Initialize the interstitial
        FuseInterstitial interstitial = interstitialFactory.showMeTheInterstitial();
        // The listener must be set before prepare so the asynchronous onFuseAdReady or
        // onFuseAdError reaches this adapter.
        interstitial.setListener(this);
        interstitial.prepare(adId, action, htmlBody, size, orientation, activity);
        // Null out the body field so we can load a new ad next time
        htmlBody = null;
        return null;
    }

    @Override
    public boolean isAdAvailable() {
        // Requires both an unexpired ad and a ready interstitial. The interstitial stops being
        // ready once the activity takes its WebView, so each prepared ad can be shown only once.
        if (super.isAdAvailable() && interstitialFactory != null) {

            final FuseInterstitial interstitial = interstitialFactory.showMeTheInterstitial();

            if (interstitial != null) {

                return interstitial.isReady();

            }

        }

        return false;

    }

    @Override
    public boolean displayAd() {
        // The availability check and the NO_FILL error are recorded here, before anything is
        // shown.
        if (!isAdAvailable()) {
            // The ad may not be ready or may be missing values
            error = FuseProviderError.PROVIDER_NO_FILL;
            return false;
        }
        // The singleton's displayAd starts FuseInterstitialActivity with the extras built by
        // prepare.
        FuseInterstitial interstitial = interstitialFactory.showMeTheInterstitial();
        // Serve the ad
        return interstitial.displayAd();
    }

    @Override
    public void onSettingsUpdated(Activity activity, HashMap<String,String> settings) {

        // The activity is replaced only by a different non-null one, so passing null keeps the
        // current one.
        if (activity != null && activity != this.activity) {
            this.activity = activity;
        }

        if (settings != null) {
            // Get the latest values based on the raw values in the settings. If any are missing, the
            // id will be -1 and the other values 0.
            int newId = parseInt(settings.get("id"), -1);
            String newAction = settings.get("action");
            String newHtml = settings.get("script");
            Size newSize = new Size(parseInt(settings.get("ph"), 0), parseInt(settings.get("pw"), 0),
                    parseInt(settings.get("lh"), 0), parseInt(settings.get("lw"), 0));
            int newOrientation = parseInt(settings.get("o"), 0);
            // Update the ivars so long as the new values are not null/0 and differ from the current
            // values. Otherwise keep the current values.
            // Note that orientation uses the FuseInterstitial orientation values. Any other
            // value is treated as ORIENTATION_ANY.
            if (newId > 0 && newId != adId) {
                // Only positive ids replace the current one, so a missing id (-1) keeps the
                // previous id.
                adId = newId;
            }
            // The comparison is by reference, so an equal string coming from a new map is simply
            // reassigned, which has no effect on the value.
            if (newAction != null && newAction.length() > 0 && newAction != action) {
                action = newAction;
            }
            // A missing or empty script keeps the current body, so a body that loadAd cleared
            // stays null until the settings send a script again.
            if (newHtml != null && newHtml.length() > 0 && newHtml != htmlBody) {
                htmlBody = newHtml;
            }
            // A size lacking any dimension leaves the previous size in place.
            if (newSize != null && newSize.hasAllDimensions() && !newSize.equals(size))
                size = newSize;
            // Only 1 and 2 survive this filter. For example, "o" = 5 becomes 0, which is treated
            // as ORIENTATION_ANY.
            if (newOrientation != 0 && newOrientation != FuseInterstitial.ORIENTATION_LANDSCAPE &&
                    newOrientation != FuseInterstitial.ORIENTATION_PORTRAIT)
                newOrientation = 0;
            // orientation is an Integer and newOrientation an int, so this compares numeric values
            // after unboxing.
            if (newOrientation != orientation)
                orientation = newOrientation;

            clickBeacon = settings.get("beacon-click");
            impressionBeacon = settings.get("beacon-impression");

        }
    }

    /**
     * Parses a string and returns an int with the specified default value
     */
    public int parseInt(String string, int defaultVal) {
        // For example, parseInt(null, 0) and parseInt("abc", -1) return their defaults, while
        // parseInt("12", -1) returns 12.
        int val = defaultVal;
        try {
            val = Integer.parseInt(string);
        } catch (NumberFormatException e) {/* ignore */}
        return val;
    }

    @Override
    public int getFuseAdId() {
        // The Integer field is unboxed; it is -1 until a positive id arrives in settings.
        return adId;
    }

    @Override
    public String getName() {
        return name;
    }

    // FuseInterstitial.Listener delegates

    @Override
    public void onFuseAdReady(FuseInterstitial interstitial) {
        // Starts the expiry window at the moment the creative has actually finished loading in the
        // WebView.
        didLoadAd();
        if (listener != null) {
            listener.onAdAvailable(this);
        }
    }

    @Override
    public void onFuseAdError(FuseInterstitial interstitial) {
        // On error notify the listener of the failure.
        error = FuseProviderError.PROVIDER_NO_FILL;

        // The error is recorded before the listener runs, so the listener can read it.
        if (listener != null) {
            listener.onAdFailedToLoad(this);
        }
    }

    @Override
    public void onFuseAdDisplayed(FuseInterstitial interstitial) {
        if (listener != null) {
            listener.onAdDisplayed(this);
        }
        // The impression beacon fires after the listener is told about the display.
        if (impressionBeacon != null) {
            sendRequestToBeacon(impressionBeacon);
        }
    }

    @Override
    public void onFuseAdClosed(FuseInterstitial interstitial) {
        if (listener != null) {
            listener.onAdClosed(this);
        }
    }

    @Override
    public void onFuseAdClicked(FuseInterstitial interstitial) {
        if (listener != null) {
            // Each click is also reported as leaving the app, because the display activity opens
            // clicked links in another app.
            listener.onAdClicked(this);
            listener.onWillLeaveApp(this);
        }
        if (clickBeacon != null) {
            sendRequestToBeacon(clickBeacon);
        }
    }

    @Override
    public boolean isCapableOfLoading() {
        // A true result says the inputs are present and the id is positive, as prepare requires.
        return (adId != null && adId > 0 && action != null && action.length() != 0 && htmlBody != null &&
                htmlBody.length() != 0 && activity != null && size != null && orientation != null);
    }

    /**
     * A simple factory class for creating ad interstitials.  Primarily exists so
     * that unit tests may inject their own mocks to the creation factory method.
     */
    public static class FuseInterstitialFactory {
        /**
         * Returns the process-wide singleton, not a new interstitial.
         */
        public FuseInterstitial showMeTheInterstitial() {
            return FuseInterstitial.getInstance();
        }
    }
}
