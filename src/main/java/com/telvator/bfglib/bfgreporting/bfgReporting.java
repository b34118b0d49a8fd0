/*
 * Builds one GET URL per event by filling the event name and value into EVENT_PATH and passing it,
 * with the server from settings, to bfgUtils.standardizeGetURL. Each send runs on its own new
 * thread, so callers do not wait on the network. The GDN methods differ only in event name and
 * value.
 */
package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgUtils;

/**
 * Reports the GDN events to the reporting service (setting "reporting_service") through the cached
 * reporting queue.
 */
public class bfgReporting {

    public static final String BFG_SETTING_RAVE_ID = "rave_id";

    private static final String DEFAULT_REPORTING_SERVICE = "https://reporting.example";
    private static final String EVENT_PATH = "VAR_SERVER/event/?name=VAR_EVENT_NAME&value=VAR_EVENT_VALUE&";

    private static bfgReporting z_sharedInstance = null;

    public static synchronized bfgReporting sharedInstance() {
        if (z_sharedInstance == null) {
            z_sharedInstance = new bfgReporting();
        }
        return z_sharedInstance;
    }

    /**
     * There is no sign-in service here: the stored id, or null.
     */
    public String getRaveId() {
        return bfgSettings.getString(BFG_SETTING_RAVE_ID, null);
    }

    public void recordGDNNotShown() {
        reportEvent("gdn_not_shown", "");
    }

    public void recordGDNDynamicShown() {
        reportEvent("gdn_dynamic_shown", "");
    }

    public void recordGDNStaticShown() {
        reportEvent("gdn_static_shown", "");
    }

    /**
     * The event id becomes part of the name: logData(7, "x") reports event data_7 with value x.
     */
    public void logData(int eventId, String value) {
        reportEvent("data_" + eventId, value);
    }

    public void incrementGDNFeatureTapCount() {
        // Each tap is sent as its own event with value 1; no count is kept here.
        reportEvent("gdn_feature_tap", "1");
    }

    public void incrementGDNIconTapCount() {
        reportEvent("gdn_icon_tap", "1");
    }

    public void incrementGDNTabTapCount() {
        reportEvent("gdn_tab_tap", "1");
    }

    public void setStaticInProgress() {
        reportEvent("gdn_static_in_progress", "");
    }

    public void setDynamicInProgress() {
        reportEvent("gdn_dynamic_in_progress", "");
    }

    public void setGDNStaticResponseCode(int responseCode) {
        reportEvent("gdn_static_response", String.valueOf(responseCode));
    }

    public void setGDNDynamicResponseCode(int responseCode) {
        reportEvent("gdn_dynamic_response", String.valueOf(responseCode));
    }

    private void reportEvent(String name, String value) {
        // The setting overrides the server; when it is unset, DEFAULT_REPORTING_SERVICE is used.
        String server = bfgSettings.getString(bfgSettings.BFG_SETTING_REPORTING_SERVICE_DBG, DEFAULT_REPORTING_SERVICE);
        // Plain text replacement; an empty value leaves the value parameter empty.
        String path = EVENT_PATH.replace("VAR_EVENT_NAME", name).replace("VAR_EVENT_VALUE", value);
        final String url = bfgUtils.standardizeGetURL(null, server, path);

        // A new thread is started per event, so events reported close together may be sent in any
        // order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                bfgCachedQueueRunner.sendURLAndCacheOnFailure(url, bfgManager.getBaseContext());
            }
        }).start();
    }
}
