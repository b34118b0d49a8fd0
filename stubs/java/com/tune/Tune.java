// Stand-in for the com.tune attribution SDK (not on any registry here): the tracker. The
// attribution service is not rebuilt: measureSession and measureEvent write the request that
// would be sent (with the ids the setters gave) to the log.
package com.tune;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

public class Tune {
    private static final String TAG = "Tune";

    private static Tune sInstance;

    private final String packageName;
    private final String advertiserId;
    private String userId;
    private String googleAdvertisingId;
    private boolean limitAdTracking;
    private String androidId;
    private String referralSource;
    private String referralUrl;

    private Tune(Context context, String advertiserId) {
        this.packageName = context != null ? context.getPackageName() : null;
        this.advertiserId = advertiserId;
    }

    // The conversion key would sign requests to the service; nothing is sent, so it is not kept.
    public static synchronized void init(Context context, String advertiserId, String conversionKey) {
        sInstance = new Tune(context, advertiserId);
    }

    public static synchronized Tune getInstance() {
        return sInstance;
    }

    public synchronized void setUserId(String userId) {
        this.userId = userId;
    }

    public synchronized void setGoogleAdvertisingId(String adId, boolean isLATEnabled) {
        googleAdvertisingId = adId;
        limitAdTracking = isLATEnabled;
    }

    public synchronized void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public synchronized void setReferralSources(Activity activity) {
        if (activity == null) {
            return;
        }
        referralSource = activity.getCallingPackage();
        Uri data = activity.getIntent() != null ? activity.getIntent().getData() : null;
        referralUrl = data != null ? data.toString() : null;
    }

    public synchronized void measureSession() {
        measure("session", "");
    }

    public synchronized void measureEvent(TuneEvent event) {
        StringBuilder params = new StringBuilder();
        append(params, "revenue", event.revenue != null ? event.revenue.toString() : null);
        append(params, "currency_code", event.currencyCode);
        append(params, "advertiser_ref_id", event.advertiserRefId);
        append(params, "attribute_sub1", event.attribute1);
        append(params, "attribute_sub2", event.attribute2);
        measure(event.name, params.toString());
    }

    private void measure(String action, String eventParams) {
        StringBuilder request = new StringBuilder("action=").append(Uri.encode(action));
        append(request, "advertiser_id", advertiserId);
        append(request, "package_name", packageName);
        append(request, "user_id", userId);
        append(request, "google_aid", googleAdvertisingId);
        if (googleAdvertisingId != null) {
            append(request, "google_ad_tracking_disabled", limitAdTracking ? "1" : "0");
        }
        append(request, "android_id", androidId);
        append(request, "referral_source", referralSource);
        append(request, "referral_url", referralUrl);
        request.append(eventParams);
        Log.i(TAG, "would send: " + request);
    }

    private static void append(StringBuilder query, String key, String value) {
        if (value != null) {
            query.append('&').append(key).append('=').append(Uri.encode(value));
        }
    }
}
