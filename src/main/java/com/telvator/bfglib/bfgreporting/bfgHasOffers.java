/*
 * Sends install, session and purchase events to the Tune attribution SDK on behalf of a lazily
 * created singleton. sharedInstance registers the singleton with the notification center for UDID
 * updates, purchase verifications and app resume. A UDID update starts setup, which creates the
 * Tune tracker on a background thread and sends a one-time install event. Every other path does
 * nothing until that tracker exists and the "hasoffers" settings allow tracking right now. destroy
 * unregisters the singleton and clears it, so the next sharedInstance call builds and registers a
 * fresh one.
 */
package com.telvator.bfglib.bfgreporting;

import android.provider.Settings;
import android.text.TextUtils;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.tune.Tune;
import com.tune.TuneEvent;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

public class bfgHasOffers {

    private static final String HO_PURCHASE_EVENT_NAME = "purchase";
    private static final String TAG = bfgHasOffers.class.getSimpleName();
    private static final String HO_PAY_WALL_PURCHASE_EVENT_NAME = "purchased_pay_wall";

    /**
     * Stays null until the setup thread has run. Every send path checks it, so events that arrive
     * earlier are dropped.
     */
    private Tune mMobileAppTracker = null;
    private static bfgHasOffers z_sharedInstance = null;

    public bfgHasOffers() {
        mMobileAppTracker = null;
    }

    /**
     * Removes the notification registration before clearing the singleton, so the old instance no
     * longer gets callbacks.
     */
    public static void destroy() {
        if (z_sharedInstance != null) {
            NSNotificationCenter.defaultCenter().removeObserver(z_sharedInstance);
            z_sharedInstance.mMobileAppTracker = null;
            z_sharedInstance = null;
        }
    }

    /**
     * Creating and registering the instance is not synchronized, so it is meant to be called from
     * one thread.
     */
    public static bfgHasOffers sharedInstance() {
        if (z_sharedInstance == null) {
            z_sharedInstance = new bfgHasOffers();
            NSNotificationCenter.defaultCenter()
                    .addObserver(z_sharedInstance, "notification_bfgudid_updated",
                            "BFUDID_NOTIFICATION_UPDATED", null);
            NSNotificationCenter.defaultCenter()
                    .addObserver(z_sharedInstance, "notification_verification_succeeded",
                            "NOTIFICATION_VERIFICATION_SUCCEEDED", null);
            NSNotificationCenter.defaultCenter()
                    .addObserver(z_sharedInstance, "notification_on_resume",
                            "bfg_app_resume", null);
        }

        return z_sharedInstance;
    }

    public static void initialize() {
        sharedInstance();
    }

    private void setup(boolean setup_for_purchase_tracking) {
        if (isEnabled() && this.mMobileAppTracker == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs on a new thread, so mMobileAppTracker is only set once this runs. Calls
                    // that come in before then still see null.
                    Tune.init(bfgManager.getBaseContext(), ADVERTISER_ID, CONVERSION_KEY);
                    mMobileAppTracker = Tune.getInstance();

                    // The user ID falls back from the Rave ID to the UDID. When both are empty, no
                    // user ID is set.
                    String raveId = bfgReporting.sharedInstance().getRaveId();
                    if (TextUtils.isEmpty(raveId)) {
                        raveId = bfgUtils.bfgUDID();
                    }

                    if (!TextUtils.isEmpty(raveId)) {
                        mMobileAppTracker.setUserId(raveId);
                    }

                    try
                    {
                        // If the advertising ID lookup throws for any reason, the device's
                        // ANDROID_ID is sent instead.
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(bfgManager.getBaseContext());

                        mMobileAppTracker.setGoogleAdvertisingId(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
                    } catch (Exception e) {
                        mMobileAppTracker.setAndroidId(Settings.Secure.getString(bfgManager
                                .getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID));
                    }

                    mMobileAppTracker.setReferralSources(bfgManager.getParentViewController());

                    // The flag is written before the event is sent, so the install event goes out
                    // at most once for each settings store. sendEvent can send it because
                    // mMobileAppTracker was assigned above.
                    if (!bfgSettings.getBoolean(HO_FIRST_LAUNCH_KEY, false)) {
                        bfgSettings.set(HO_FIRST_LAUNCH_KEY, true);
                        bfgHasOffers.sharedInstance().sendEvent(HO_INSTALL_EVENT);
                    }

                    mMobileAppTracker.measureSession();
                }
            }).start();
        }
    }

    /**
     * Sends nothing unless the tracker exists, a BFGUDID is stored and tracking is enabled. The
     * UDID is sent both as the advertiser reference ID and as attribute 1.
     */
    private void trackSimplePurchase(double priceInCents, String currency) {
        String bfgudid = (String) bfgSettings.get("BFGUDID");
        String raveId = bfgReporting.sharedInstance().getRaveId();

        if (this.mMobileAppTracker != null && bfgudid != null && isEnabled()) {
            TuneEvent event =
                    new TuneEvent(HO_PURCHASE_EVENT_NAME).withRevenue(priceInCents)
                            .withCurrencyCode(currency).withAdvertiserRefId(bfgudid)
                            .withAttribute1(bfgudid);
            if (!TextUtils.isEmpty(raveId)) {
                event = event.withAttribute2(raveId);
            }
            mMobileAppTracker.measureEvent(event);

            // add paywall step
            if ("paywall".equals(bfgGameReporting.sharedInstance().getPurchaseLocation())) {
                event =
                        new TuneEvent(HO_PAY_WALL_PURCHASE_EVENT_NAME).withRevenue(priceInCents)
                                .withCurrencyCode(currency).withAdvertiserRefId(bfgudid)
                                .withAttribute1(bfgudid).withAttribute2(raveId);
                if (!TextUtils.isEmpty(raveId)) {
                    event = event.withAttribute2(raveId);
                }
                mMobileAppTracker.measureEvent(event);
            }
        }
    }

    /**
     * Returns false when no "hasoffers" settings exist. A missing bound is replaced by a date one
     * year from now in that direction, so a settings entry with no dates gives a window around the
     * current time.
     */
    public boolean isEnabled() {
        boolean enabledFlag = false;

        Hashtable<String, Object> settingsDict =
                (Hashtable<String, Object>) bfgSettings.get("hasoffers");
        if (settingsDict != null) {
            String startDateText, endDateText;

            DateFormat simpleDateFormatter =
                    bfgUtils.sharedInstance().getDateFormatterCurrentZone();

            if (settingsDict.containsKey("start_datetime")) {
                startDateText = (String) settingsDict.get("start_datetime");
            } else {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 1);
                startDateText =
                        simpleDateFormatter.format(new Date(calendar.getTimeInMillis()));
            }

            if (settingsDict.containsKey("end_datetime")) {
                endDateText = (String) settingsDict.get("end_datetime");
            } else {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1);
                endDateText = simpleDateFormatter.format(new Date(calendar.getTimeInMillis()));
            }

            enabledFlag = bfgUtils.isDateEnabled(startDateText, endDateText);
        }

        return enabledFlag;
    }

    // -------------------------------------------------------------------------------//

    public void notification_bfgudid_updated(NSNotification n) {
        final Boolean setupForPurchaseTracking = (Boolean) n.getObject();

        setup(setupForPurchaseTracking.booleanValue());
    }

    /**
     * Only works once setup has created the tracker. It refreshes the user ID and referral source,
     * then records a new session.
     */
    public void notification_on_resume(NSNotification n) {
        if (this.mMobileAppTracker != null) {
            String raveId = bfgReporting.sharedInstance().getRaveId();
            if (TextUtils.isEmpty(raveId)) {
                raveId = bfgUtils.bfgUDID();
            }

            if (!TextUtils.isEmpty(raveId)) {
                mMobileAppTracker.setUserId(raveId);
            }

            mMobileAppTracker.setReferralSources(bfgManager.getParentViewController());
            mMobileAppTracker.measureSession();
        }
    }

    /**
     * The price is chosen in this order: a price override from settings, then priceMicros divided
     * by one million, then price. Example: with no override and priceMicros "990000", 0.99 is
     * sent. With no product information, currency is an empty string and, without an override,
     * nothing is tracked.
     */
    public void notification_verification_succeeded(NSNotification n) {
        final String productId = (String) n.getObject();
        Hashtable<String, Object> productInformation =
                bfgPurchase.sharedInstance().productInformation(productId);
        final String price =
                productInformation != null ? (String) productInformation.get("price")
                        : null;
        final String priceMicro =
                productInformation != null ? (String) productInformation.get("priceMicros") : null;
        final String currency = productInformation!=null ? (String) productInformation.get("currency") : "";

        final String price_override = bfgSettings.getString("reporting_price_override", null);
        if (price_override != null) {
            // The override string is parsed as given. A value that is not a number throws
            // NumberFormatException.
            trackSimplePurchase(Double.parseDouble(price_override), currency);
        } else {
            if (priceMicro != null) {
                trackSimplePurchase(Double.parseDouble(priceMicro) / 1000000L, currency);
            } else if (price != null) {
                trackSimplePurchase(Double.parseDouble(price), currency);
            }
        }
    }

    // -------------------------------------------------------------------------------//

    public void sendEvent(String eventAction) {
        if (isEnabled() && eventAction != null && this.mMobileAppTracker != null) {
            String bfgudid = (String) bfgSettings.get("BFGUDID");
            if (TextUtils.isEmpty(bfgudid)) {
                bfgudid = "";
            }
            String raveId = bfgReporting.sharedInstance().getRaveId();
            if (TextUtils.isEmpty(raveId)) {
                raveId = "";
            }

            TuneEvent event =
                    new TuneEvent(eventAction).withAdvertiserRefId(bfgudid)
                            .withAttribute1(bfgudid).withAttribute2(raveId);
            mMobileAppTracker.measureEvent(event);
        }
    }

    // -------------------------------------------------------------------------------//

    public static final String HO_INSTALL_EVENT = "bfginstall";
    public static final String HO_FIRST_LAUNCH_KEY = "HO_FIRST_LAUNCH_KEY";

    /**
     * Passed to Tune.init along with CONVERSION_KEY when the tracker is set up.
     */
    public static final String ADVERTISER_ID = "YOUR_ADVERTISER_ID";
    public static final String CONVERSION_KEY = "YOUR_CONVERSION_KEY";
}
