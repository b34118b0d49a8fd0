/*
 * Builds analytics events as HTTPS GET URLs and sends them to a remote reporting service. Each
 * event starts from a URL template full of VAR_ placeholders. _logDetailedEvent checks the
 * parameters, wraps the caller's data plus standard device and session fields in Base64-encoded
 * JSON, fills the placeholders through replaceKTKeywords, and sends one copy per configured API
 * key through an AsyncTask that hands the URL to bfgCachedQueueRunner. A lazily created singleton
 * listens for app notifications: settings and UDID updates run setup, pause logs the one-time
 * install event and user info, purchase verification logs revenue, and resume and pause start and
 * stop a background heartbeat. The UDID and advertising ID live in static fields shared by the
 * event builders and the session callback.
 */
package com.telvator.bfglib.bfgreporting;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgPush.bfgPushManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.Base64;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.peltabex.android.PeltabexContext;
import com.peltabex.android.analytics.provider.PeltabexUserAttributes;
import com.peltabex.android.analytics.session.PeltabexSessionCallbacks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class bfgKontagent implements PeltabexSessionCallbacks {

    private static final String TAG = "bfgKontagent";

    private static final String KT_SERVER = "https://api.geo.kontagent.net";

    private static final String DEBUG_KT_SERVER = "http://test-server.kontagent.com";

    /**
     * Placeholder names that replaceKTKeywords swaps for real values; VAR_KT_API_KEY is left in
     * place there and filled per key in _logDetailedEvent.
     */
    private static final String VAR_KT_SERVER = "VAR_KT_SERVER";
    private static final String VAR_KT_API_KEY = "VAR_KT_API_KEY";
    private static final String VAR_KT_START_TIME_EPOCH = "VAR_KT_START_TIME_EPOCH";
    private static final String VAR_KT_DATA = "VAR_KT_DATA";
    private static final String VAR_KT_VALUE = "VAR_KT_VALUE";
    private static final String VAR_KT_TIME_EPOCH = "VAR_KT_TIME_EPOCH";
    private static final String VAR_KT_NAME = "VAR_KT_NAME";
    private static final String VAR_KT_LEVEL = "VAR_KT_LEVEL";
    private static final String VAR_KT_ST1 = "VAR_KT_ST1";
    private static final String VAR_KT_ST2 = "VAR_KT_ST2";
    private static final String VAR_KT_ST3 = "VAR_KT_ST3";

    //event types
    private static final String KT_REVENUE = "VAR_KT_SERVER/api/v1/VAR_KT_API_KEY/mtu/?s=VAR_USERID&ts=VAR_KT_TIME_EPOCH&v=VAR_KT_VALUE&tu=direct&st1=VAR_KT_ST1&st2=VAR_KT_ST2&st3=VAR_KT_ST3&data=VAR_KT_DATA";
    /**
     * Event URL templates, where the path segment after the API key picks the event kind and each
     * query value is a placeholder. A template without a given placeholder ignores that argument,
     * so the heartbeat's value and level of 0 never reach its URL.
     */
    private static final String KT_CUSTOM = "VAR_KT_SERVER/api/v1/VAR_KT_API_KEY/evt/?s=VAR_USERID&ts=VAR_KT_TIME_EPOCH&n=VAR_KT_NAME&v=VAR_KT_VALUE&l=VAR_KT_LEVEL&st1=VAR_KT_ST1&st2=VAR_KT_ST2&st3=VAR_KT_ST3&data=VAR_KT_DATA";
    private static final String KT_INSTALL = "VAR_KT_SERVER/api/v1/VAR_KT_API_KEY/apa/?s=VAR_USERID&ts=VAR_KT_START_TIME_EPOCH&data=VAR_KT_DATA";
    private static final String KT_USER_INFO = "VAR_KT_SERVER/api/v1/VAR_KT_API_KEY/cpu/?s=VAR_USERID&ts=VAR_KT_START_TIME_EPOCH&v_maj=VAR_APP_VERSION&os=Android&d=VAR_DEVICE_MODEL&m=VAR_DEVICE_BRAND&data=VAR_KT_DATA";
    private static final String KT_HEARTBEAT = "VAR_KT_SERVER/api/v1/VAR_KT_API_KEY/pgr/?s=VAR_USERID&ts=VAR_KT_TIME_EPOCH&data=VAR_KT_DATA";

    /**
     * Range checked for a level in verifyEventParams; a level outside it is only logged and the
     * event is still sent.
     */
    private static final int KT_MAX_LEVEL_VALUE = 255;
    private static final int KT_MIN_LEVEL_VALUE = 0;
    /**
     * Length above which st1, st2 or st3 draw a warning in verifyEventParams, and the length a
     * too-long event's name is cut to when that event is reported.
     */
    private static final int KT_MAX_STRING = 32;
    /**
     * Serves as two limits: the Base64 data parameter and the whole filled event URL must each be
     * at most this many characters.
     */
    private static final int KT_MAX_DATA_JSON =  2000;

    public  static final String KT_HEARTBEAT_TAG = "heartbeat";
    /**
     * Delay between heartbeats; the runnable posts itself again after 90 * 1000 = 90000 ms.
     */
    private static final int KT_HEARTBEAT_INTERVAL_SECONDS = 90;

    private static final String KT_SETTING_APP_VERSION = "appVersion";
    private static final String KT_SETTING_APP_BUILD_VERSION = "build";
    private static final String KT_SETTING_API_KEY1 = "api_key1";
    private static final String KT_SETTING_API_KEY2 = "api_key2";

    /**
     * Persistent settings flag; once it is true, later pauses do not log the install event again.
     */
    private static final String KT_FIRST_LAUNCH_KEY = "KTInstall";

    //PeltabexUserAttributes names
    private static final String PELTABEX_RAVE = "RaveID";
    private static final String PELTABEX_BFGUDID = "bfgUDID";

    /**
     * Singleton created by sharedInstance and cleared by destroy; the static logCustomEvent does
     * nothing while it is null.
     */
    private static bfgKontagent z_sharedInstance = null;

    private List<String> heartBeatTags = new ArrayList<String>();

    private HeartbeatThread heartbeatThread;

    /**
     * Static and shared by every event: verifyEventParams refuses to send while currBFGUDID is
     * null, and addStandardParamsToTable copies it and the advertising ID into each payload.
     */
    private static String currBFGUDID;
    private static String googleAdvertisingId;
    private static Boolean isLimitAdTrackingEnabled;
    private boolean readyForPeltabex = false;

    /**
     * Fetches the advertising ID off the main thread. An AsyncTask instance can execute only once,
     * so setup starts it only while its status is still PENDING. A failed lookup leaves the static
     * fields unchanged, and payloads then leave out the GAID key.
     */
    AsyncTask<Void, Void, Void> getGoogleAidTask = new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... params) {
            AdvertisingIdClient.Info adInfo = null;
            try {
                bfgManager.sharedInstance();
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(bfgManager.getBaseContext());
            } catch (GooglePlayServicesNotAvailableException |GooglePlayServicesRepairableException | IOException e) {
                e.printStackTrace();
            }
            try {
                // A missing result or ID returns early, so a null ID never overwrites a value
                // already held.
                if (adInfo == null || adInfo.getId() == null) {
                    return null;
                }

                googleAdvertisingId = adInfo.getId();
                isLimitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();

            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            return null;
        }
    };

    /**
     * Runs the heartbeat on its own looper thread, so the periodic logging stays off the main
     * thread.
     */
    private class HeartbeatThread extends HandlerThread {
        private Handler handler;
        /**
         * Volatile because cancel runs on another thread while the posted runnable reads the flag
         * on this one.
         */
        private volatile boolean cancelled = false;

        public HeartbeatThread() {
            super("KT Heartbeat");
        }

        /**
         * Posts a runnable that logs a heartbeat and then reposts itself, so heartbeats continue
         * until cancel sets the flag.
         */
        private void startHeartbeat() {
            handler.post( new Runnable() {
                @Override
                public void run() {
                    if( !cancelled ) {
                        _logSimpleEvent(KT_HEARTBEAT);
                        // The next run is scheduled only after this heartbeat was logged, and each
                        // run checks the flag again first.
                        handler.postDelayed(this, KT_HEARTBEAT_INTERVAL_SECONDS * 1000);
                    }
                }
            });
        }

        /**
         * Setting the flag first keeps a runnable that is already running from rescheduling; quit
         * then ends the looper so the thread finishes.
         */
        public void cancel() {
            cancelled = true;
            quit();
        }

        @Override
        protected void onLooperPrepared() {
            // Created here because the looper exists only from this point. The no-argument Handler
            // binds to the current thread's looper, which is this thread's, so the runnables run
            // here.
            handler = new Handler();
            startHeartbeat();
        }
    }

    /**
     * Unregisters the singleton from all notifications and drops it; a later sharedInstance call
     * builds a new instance and registers it again.
     */
    public static void destroy() {
        if (z_sharedInstance != null) {
            NSNotificationCenter.defaultCenter().removeObserver(z_sharedInstance);
            z_sharedInstance = null;
        }
    }

    /**
     * Convenience method to retrieve a Kontagent setting
     *
     * @param key           The key for the preference you want to get.
     * @param defaultValue  What to return if the preference requested is nil.
     * @return              The value of the setting.
     */
    public static Object getKTSetting(String key, Object defaultValue) {
        // Settings sit under the "kontagent" entry as a nested table. A missing table or key falls
        // back to the given default, so getKTSetting("server", KT_SERVER) returns KT_SERVER when
        // no server is configured.
        Hashtable<String, Object> kontagentSettings = (Hashtable<String, Object>) bfgSettings.get("kontagent");
        if (kontagentSettings != null && kontagentSettings.get(key) != null) {
            defaultValue = kontagentSettings.get(key);
        }
        return defaultValue;
    }

    public static void initialize() {
        sharedInstance();
    }

    public static void logCustomEvent(String name, Integer value, Integer level, String st1, String st2, String st3, Hashtable<String, Object> customData) {
        if( z_sharedInstance != null)
            z_sharedInstance._logCustomEvent(name, value, level, st1, st2, st3, customData);
    }

    private void _logCustomEvent(String name, Integer value, Integer level, String st1, String st2, String st3, Hashtable<String, Object> customData) {
        _logDetailedEvent(KT_CUSTOM, name, value, level, st1, st2, st3, customData);
    }

    private void logInstallEvent() {
        _logSimpleEvent(KT_INSTALL);
    }

    /**
     * Reports a verified purchase, using the price in cents as both value and level and the
     * product ID as st1.
     */
    private void logRevenueEvent(String productId) {
        Hashtable<String, Object> productInformationTable = bfgPurchase.sharedInstance().productInformation(productId);
        String price = null;
        String priceMicros = null;
        if (productInformationTable != null) {
            price = (String)productInformationTable.get("price");
        }
        if (productInformationTable != null) {
            priceMicros = (String)productInformationTable.get("priceMicros");
        }
        String priceOverride = bfgSettings.getString("reporting_price_override", null);

        int priceInCents = 0;

        // Order of preference: the override setting, read as whole cents, then priceMicros, then
        // the price string; with none of them the price stays 0.
        if (priceOverride != null) {
            // Price override specified
            priceInCents = Integer.parseInt(priceOverride);

        } else if (priceMicros != null) {
            // Micros are millionths of a currency unit, so dividing by 10000 gives cents: 1990000
            // micros become 199.
            priceInCents = (int) (Long.parseLong(priceMicros)/10000); // convert micros to cents for KT
        } else if (price != null) {
            // This could be wrong if there is a currency localization issue where the string is not in the
            // correct format, so we prefer priceMicros
            priceInCents = (int) (Double.parseDouble(price) * 100); // convert to cents for KT
        }

        // A price string of "2.50" on the fallback path becomes 250 cents before reaching this
        // call.
        _logDetailedEvent(KT_REVENUE, null, priceInCents, priceInCents, productId, null, null, null);

    }

    private void logUserInfoEvent() {
        _logSimpleEvent(KT_USER_INFO);
    }

    private String replaceKTKeywords(String eventURL, String name, Object value, Object level, String st1, String st2, String st3, String data) {
        // The shared keyword pass runs first; then the server placeholder becomes the configured
        // server, or the default when none is set.
        String strEvent = bfgUtils.replaceURLKeywords(null, null, eventURL, null).replace(VAR_KT_SERVER, (String) getKTSetting("server", KT_SERVER));

        Date date = new Date();
        // The start time comes from the stored session start and falls back to now when none is
        // saved; both epochs are in milliseconds.
        date.setTime(bfgSettings.getLong("session_starttime", date.getTime()));

        strEvent = strEvent.replace(VAR_KT_START_TIME_EPOCH, Long.toString(date.getTime()));
        strEvent = strEvent.replace(VAR_KT_TIME_EPOCH, Long.toString(new Date().getTime()));

        if (name == null)
            name = "";
        strEvent = strEvent.replace(VAR_KT_NAME, Uri.encode(name));

        // Only Integer and Double values are written; any other type, null included, leaves the
        // placeholder text in the URL.
        if (value instanceof Integer) {
            strEvent = strEvent.replace(VAR_KT_VALUE, Integer.toString((Integer) value));
        } else if (value instanceof Double) {
            strEvent = strEvent.replace(VAR_KT_VALUE, Double.toString((Double) value));
        }
        if (level instanceof Integer) {
            strEvent = strEvent.replace(VAR_KT_LEVEL, Integer.toString((Integer) level));
        } else if (level instanceof Double) {
            strEvent = strEvent.replace(VAR_KT_LEVEL, Double.toString((Double) level));
        }
        // The name and subtype strings are URL-encoded, and null or empty ones become empty
        // parameters; the data string is inserted without encoding.
        strEvent = strEvent.replace(VAR_KT_ST1, (st1 != null && st1.length() > 0) ? Uri.encode(st1) : "");
        strEvent = strEvent.replace(VAR_KT_ST2, (st2 != null && st2.length() > 0) ? Uri.encode(st2) : "");
        strEvent = strEvent.replace(VAR_KT_ST3, (st3 != null && st3.length() > 0) ? Uri.encode(st3) : "");
        strEvent = strEvent.replace(VAR_KT_DATA, data != null && data.length() > 0 ? data : "");
        // The user ID is filled last, from the manager's current value at the time the URL is
        // built.
        strEvent = strEvent.replace("VAR_USERID", String.valueOf(bfgManager.sharedInstance().userID()));

        return strEvent;
    }

    /**
     * Runs after startup settings or UDID changes. When reporting is enabled it refreshes the UDID
     * and starts the advertising-ID fetch once. Only with a usable UDID does it set
     * readyForPeltabex, start the heartbeat and set up push if the Play Services check passes.
     * When reporting is disabled it stops the heartbeat.
     */
    private void setup() {
        if( isEnabled() ) {
            if (bfgUtils.bfgUDID() != null)
                currBFGUDID = bfgUtils.bfgUDID();

            if (getGoogleAidTask.getStatus() == AsyncTask.Status.PENDING)
                getGoogleAidTask.execute();

            // A UDID counts as usable when it is non-empty and differs from the fixed string
            // compared here; readyForPeltabex is only ever set to true, so it stays true for this
            // instance.
            if (!TextUtils.isEmpty(currBFGUDID) && !currBFGUDID.equals("0000000000000000000000000000000000000000")){
                readyForPeltabex = true;
                startHeartBeat();
                if (bfgUtils.checkPlayServices(bfgManager.getParentViewController())) {
                    bfgPushManager.setupPeltabexPush();
                }
            }
        } else {
            stopHeartBeat();
        }
    }

    /**
     * Creates the singleton on first call and registers it for six notifications. Each second
     * argument matches the name of one of the public notification_ methods below, so renaming a
     * method means changing its string here.
     */
    public static bfgKontagent sharedInstance() {

        if (z_sharedInstance == null) {
            z_sharedInstance = new bfgKontagent();

            NSNotificationCenter.defaultCenter().addObserver( z_sharedInstance,  "notification_startup_settings_updated",
                    "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);
            NSNotificationCenter.defaultCenter().addObserver( z_sharedInstance,  "notification_verification_succeeded",
                    "NOTIFICATION_VERIFICATION_SUCCEEDED", null);
            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance,   "notification_bfgudid_updated", "BFUDID_NOTIFICATION_UPDATED", null);

            NSNotificationCenter.defaultCenter().addObserver( z_sharedInstance,  "notification_app_resume", "bfg_app_resume", null);
            NSNotificationCenter.defaultCenter().addObserver( z_sharedInstance,  "notification_app_pause", "bfg_app_pause", null);
            NSNotificationCenter.defaultCenter().addObserver( z_sharedInstance,  "notification_reachability_changed", "kBFGReachabilityChangedNotification", null);
        }
        return( z_sharedInstance );
    }

    /**
     @param eventURL    The url base for the request.
     @param name        The event name, subtype, or stage.
     @param value       The numerical value associated with an economic event.
     @param level       The user's current level in the game.
     @param st1         A substitute value for the st1 placeholder used by KontAgent.
     @param st2         A substitute value for the st2 placeholder used by KontAgent.
     @param st3         A substitute value for the st3 placeholder used by KontAgent.
     @param customData  A Hashtable of custom data that should be sent as the data parameter to KontAgent
     */
    private void _logDetailedEvent(String eventURL, String name, Object value, Object level, String st1, String st2, String st3, Hashtable<String, Object> customData) {
        // Nothing is built or sent while reporting is disabled.
        if( isEnabled() ) {
            // Later subtypes require the earlier ones. If st3 is given, a missing st2 becomes
            // empty, and a non-null st2 then fills a missing st1, so null, null, "x" becomes "",
            // "", "x".
            if (st3 != null && st2 == null)
                st2 = "";
            if (st2 != null && st1 == null)
                st1 = "";

            String jsonString = generateStandardParamsJSON(customData);

            // The data parameter is the JSON of the caller's table plus the standard fields,
            // encoded as web-safe Base64.
            String data = Base64.encodeWebSafe(jsonString.getBytes(), true);

            boolean goodToSend = verifyEventParams(name, value, level, st1, st2, st3, data);

            if (goodToSend) {
                String strKTEvent = replaceKTKeywords(eventURL, name, value, level, st1, st2, st3, data);

                // Two api keys exist, Split them into array to generate two strEvent.
                Hashtable<String, String> ktSettings = (Hashtable<String, String>) bfgSettings.get("kontagent", new Hashtable<String, String>());
                // The keys are read again here. Each non-empty key yields its own copy of the URL,
                // so an event is sent up to twice.
                String api_key1 = ktSettings.get(KT_SETTING_API_KEY1);
                String api_key2 = ktSettings.get(KT_SETTING_API_KEY2);
                String[] apiKeys = new String[]{api_key1, api_key2};

                for (String apiKey : apiKeys) {
                    String strEvent;
                    if (!TextUtils.isEmpty(apiKey)) {
                        strEvent = strKTEvent.replace(VAR_KT_API_KEY, apiKey);
                    } else {
                        continue;
                    }

                    // Protect against extremely long eventURLs
                    if (strKTEvent.length() <= KT_MAX_DATA_JSON) {
                        sendEvent(strEvent);
                    } else {
                        // the report keeps at most KT_MAX_STRING of the name, so that it is short enough itself
                        String shortName = name != null && name.length() > KT_MAX_STRING ? name.substring(0, KT_MAX_STRING) : name;
                        // An over-long URL is replaced by a report event. It keeps the same
                        // template and values, cuts the name to KT_MAX_STRING characters, puts the
                        // length message in st1 and drops the custom data. The break ends this
                        // loop, so no further keys are tried here for the original event.
                        _logDetailedEvent(eventURL, shortName, value, level,
                                String.format("Event URL is too long. %s URL length = %d KT_MAX_URL = %d",
                                        shortName, strKTEvent.length(), KT_MAX_DATA_JSON), null, null, null);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Events with no name or subtypes: value and level are 0 and there is no custom data, so only
     * the standard fields go into the data parameter.
     */
    private void _logSimpleEvent(String eventURL) {
        _logDetailedEvent(eventURL, null, 0, 0, null, null, null, null);
    }

    /**
     * Adds the standard fields to every payload. App version and build come from settings when
     * present and otherwise from the package. The UDID is fetched here if it is still null. GAID
     * and raveID are added only when known.
     */
    protected void addStandardParamsToTable(Hashtable<String, Object> paramList) {
        if(paramList != null) {
            paramList.put("sessionId", (String)bfgSettings.get("session_id", ""));

            paramList.put(KT_SETTING_APP_VERSION, (String) getKTSetting(KT_SETTING_APP_VERSION, bfgUtils.getAppVersionName()));
            paramList.put(KT_SETTING_APP_BUILD_VERSION, (String) getKTSetting(KT_SETTING_APP_BUILD_VERSION, bfgUtils.getAppVersionCode()));
            paramList.put("platform", "android");

            if (currBFGUDID == null) {
                currBFGUDID = bfgUtils.bfgUDID();
            }
            paramList.put("bfgudid", currBFGUDID);

            if (googleAdvertisingId != null) {
                paramList.put("GAID", googleAdvertisingId);
            }

            String raveID = bfgReporting.sharedInstance().getRaveId();
            if (raveID != null && !raveID.equals("")) {
                paramList.put("raveID", raveID);
            }
        }
    }

    /**
     * Works on a clone of the caller's table, so the standard fields are not added to the caller's
     * own table. Standard fields overwrite any custom keys with the same name. A null table yields
     * JSON of the standard fields alone.
     */
    protected String generateStandardParamsJSON(Hashtable<String, Object> paramList) {
        if (paramList == null) {
            paramList = new Hashtable<String, Object>();
        } else {
            paramList = (Hashtable<String, Object>) paramList.clone();
        }

        addStandardParamsToTable(paramList);
        return bfgSettings.writeToJSON(paramList);
    }

    /**
     * Enabled only inside the configured date window and when at least one API key is set; an
     * empty-string key passes here but is skipped when sending.
     */
    public boolean isEnabled() {
        String startDate = (String) getKTSetting("start_datetime", null);
        String endDate = (String) getKTSetting("end_datetime", null);

        String keyApi1 = (String) getKTSetting(KT_SETTING_API_KEY1, null);
        String keyApi2 = (String) getKTSetting(KT_SETTING_API_KEY2, null);

        boolean enabled = bfgUtils.isDateEnabled(startDate, endDate) && (keyApi1 != null || keyApi2 != null);

        return enabled;
    }

    public boolean isReadyForPeltabex() {
        return readyForPeltabex;
    }

    public void notification_app_pause (NSNotification notification) {
        // The flag is stored before the install event is logged, so only the first pause sends the
        // install event.
        if ( !bfgSettings.getBoolean(KT_FIRST_LAUNCH_KEY, false)) {
            bfgSettings.set(KT_FIRST_LAUNCH_KEY, true);
            sharedInstance().logInstallEvent();
        }

        // User info is logged on every pause, and the heartbeat stops while the app is in the
        // background.
        sharedInstance().logUserInfoEvent();
        stopHeartBeat();
    }

    /**
     * Re-checks the settings on each resume, so heartbeats restart only while reporting is still
     * enabled.
     */
    public void notification_app_resume(NSNotification notification) {
        if (isEnabled()) {
            startHeartBeat();
        } else {
            stopHeartBeat();
        }
    }

    public void notification_bfgudid_updated(NSNotification notification) {
        setup();
    }

    /**
     * Starts the cached-queue service when connectivity changes; sendEvent does the same start
     * after each attempt.
     */
    public void notification_reachability_changed(NSNotification notification) {
        Intent sendIntent = new Intent(bfgManager.getBaseContext(), bfgCachedQueueRunner.class);
        bfgManager.getBaseContext().startService(sendIntent);
    }

    public void notification_startup_settings_updated(NSNotification notification) {
        setup();
    }

    //** Verification succeeded Event
    public void notification_verification_succeeded(NSNotification notification) {
        // The notification's object is taken as the product ID of the verified purchase.
        logRevenueEvent((String) notification.getObject());
    }

    @Override
    public void onStart(PeltabexContext peltabexContext) {
        // When a session starts, adds the UDID and Rave ID as user attributes, each only when set;
        // the UDID uses the same test as setup.
        if (!TextUtils.isEmpty(currBFGUDID) && !currBFGUDID.equals("0000000000000000000000000000000000000000")) {
            PeltabexUserAttributes.put(peltabexContext, PELTABEX_BFGUDID, currBFGUDID);
        }

        if (!TextUtils.isEmpty(bfgReporting.sharedInstance().getRaveId())) {
            PeltabexUserAttributes.put(peltabexContext, PELTABEX_RAVE, bfgReporting.sharedInstance().getRaveId());
        }
    }

    protected boolean verifyDataJSON(String data) {
        // Measures the encoded data parameter, not the raw JSON. A null string passes. A 1500-byte
        // JSON string already encodes to 2000 Base64 characters.
        return data == null || data.length() <= KT_MAX_DATA_JSON ? true : false;
    }

    /**
     * Only two checks block sending: a null UDID and an over-long data parameter. The level range
     * and subtype lengths are only logged.
     */
    private boolean verifyEventParams(String name, Object value, Object level, String st1, String st2, String st3, String data) {
        boolean goodToSend = true;

        if (currBFGUDID == null) {
            goodToSend = false;
            Log.e(TAG, "Kontagent custom event: Not sent -  BFGUDID not set." );

        } else if (!verifyDataJSON(data)) {
            goodToSend = false;
            Log.e(TAG, "Kontagent custom event: Not sent - JSON representation of data is greater than " + KT_MAX_DATA_JSON + " characters.");

        } else {
            // A level is range-checked only when it is an Integer or Double; other types pass
            // without a message.
            if (level != null) {
                if (level instanceof Integer && (((Integer)level < KT_MIN_LEVEL_VALUE) || ((Integer)level > KT_MAX_LEVEL_VALUE)) ||
                        level instanceof Double && (((Double)level < KT_MIN_LEVEL_VALUE) || ((Double)level > KT_MAX_LEVEL_VALUE))) {
                    Log.e(TAG, "Kontagent custom event: The specified level isn't between 0 and " + KT_MAX_LEVEL_VALUE + ". Defaulting level to 0.");
                }
            }

            if ((st1 != null && st1.length() > KT_MAX_STRING) || (st2 != null && st2.length() > KT_MAX_STRING) || (st3 != null && st3.length() > KT_MAX_STRING)) {
                Log.w(TAG, "details length > KT_MAX_STRING. Details string will be truncated.");
            }
        }

        return  goodToSend;
    }


    protected void sendEvent(final String eventString) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                // Runs on a background thread and passes the URL and the app context to
                // bfgCachedQueueRunner.
                bfgCachedQueueRunner.sendURLAndCacheOnFailure(eventString, bfgManager.getBaseContext());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // onPostExecute runs on the main thread once the attempt is over, and the
                // cached-queue service is started from there.
                Intent sendIntent = new Intent(bfgManager.getBaseContext(), bfgCachedQueueRunner.class);
                bfgManager.getBaseContext().startService(sendIntent);
            }

        }.execute();
    }

    /**
     * At most one heartbeat thread exists, so repeated resumes or setups reuse the running one.
     */
    protected void startHeartBeat() {
        if(heartbeatThread == null) {
            heartbeatThread = new HeartbeatThread();
            heartbeatThread.start();
        }
    }

    /**
     * A finished thread cannot be started again, so the field is cleared and the next start builds
     * a new thread.
     */
    protected void stopHeartBeat() {
        if( heartbeatThread != null ) {
            heartbeatThread.cancel();
            heartbeatThread = null;
        }
    }
}
