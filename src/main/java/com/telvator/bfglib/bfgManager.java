/*
 * Holds the library's process-wide state in static fields: the application context, the game's
 * current activity, the list of open library screens and a main-thread handler. One shared
 * instance, always a bfgManagerInternal, carries per-run state such as the first-launch flag and
 * the download database. initializeWithActivity must run first, because reachability, receivers
 * and URL navigation all use the stored context. It loads settings before starting the utilities,
 * time, reporting, UDID and purchase services. Life-cycle calls become NSNotificationCenter
 * notifications, and one broadcast receiver turns connectivity and download broadcasts into
 * reachability notifications or download status updates.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgpurchase.bfgPurchaseGoogle;
import com.telvator.bfglib.bfgreporting.bfgHasOffers;
import com.telvator.bfglib.bfgreporting.bfgKontagent;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.bfgwebview.bfgCacheWebViewClient;
import com.telvator.bfglib.bfgwebview.bfgWebGDNViewController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The library's entry point. The game calls initializeWithActivity from its activity's onCreate and
 * reports its life cycle through activityResumed / activityPaused / activityStopped.
 */
public class bfgManager {
    private static final String TAG = "bfgManager";

    public static final String BFG_NOTIFICATION_REACHABILITY_CHANGED = "kBFGReachabilityChangedNotification";
    public static final String BFG_NOTIFICATION_APP_RESUME = "bfg_app_resume";
    public static final String BFG_NOTIFICATION_APP_PAUSE = "bfg_app_pause";
    public static final String BFG_NOTIFICATION_APP_STOP = "bfg_app_stop";
    public static final String BFG_NOTIFICATION_CONTINUE = "bfg_continue";

    static final String DOWNLOAD_NOTIFY_ACTION = "com.telvator.bfglib.bfgDownloadService.NOTIFY";
    static final String GDN_BASE_URL = "https://gdn.portal.example/";
    private static final String PRIVACY_URL = "http://www.publisher.example/privacy.html";
    private static final String TERMS_URL = "http://www.publisher.example/terms.html";
    private static final String BFG_SETTING_LAUNCHED = "bfg_launched";

    /**
     * Declared with the subclass type, so the object sharedInstance hands out is always a
     * bfgManagerInternal.
     */
    private static bfgManagerInternal z_sharedInstance = null;
    private static Context mBaseContext = null;
    private static Activity mParentViewController = null;
    private static boolean mInitialized = false;
    /**
     * Filled by bfgActivity.onCreate and emptied by onDestroy in creation order, so the last
     * element is the newest live library screen.
     */
    private static final List<Activity> mActivities = new ArrayList<Activity>();
    private static final Handler mMainHandler = new Handler(Looper.getMainLooper());

    protected bfgDownloadDb mDownloadDb = null;
    private boolean mFirstTime = false;
    private boolean mWindowed = false;
    private BroadcastReceiver mReceiver = null;
    private WebView mGDNCacheWebView = null;

    protected bfgManager() {
    }

    public static synchronized bfgManager sharedInstance() {
        if (z_sharedInstance == null) {
            z_sharedInstance = new bfgManagerInternal();
        }
        return z_sharedInstance;
    }

    /**
     * Starts the library for the game's activity: settings, utilities, UDID, server time,
     * reporting, purchases, the connectivity and download receivers and the GDN page cache.
     */
    public static void initializeWithActivity(Activity activity, Bundle savedInstanceState) {
        // Updated before the early return, so a recreated game activity becomes the parent even
        // when initialization is skipped.
        mParentViewController = activity;
        // A repeat call with the same application context (compared with ==) only updates the
        // parent; a different context runs the whole setup again.
        if (mInitialized && mBaseContext == activity.getApplicationContext()) {
            return;
        }
        mBaseContext = activity.getApplicationContext();
        bfgManager manager = sharedInstance();

        bfgSettings.initialize();
        bfgSettings.loadDefaultFile("bfg_default_settings");
        // True only when the launched flag was not yet stored; the flag is set right after it is
        // read, so the next check in this process sees it as set.
        manager.mFirstTime = !bfgSettings.getBoolean(BFG_SETTING_LAUNCHED, false);
        bfgSettings.set(BFG_SETTING_LAUNCHED, true);

        bfgUtils.initialize();
        // Opened here and kept open in mDownloadDb, which bfgManagerInternal.getDownloadDb
        // returns.
        manager.mDownloadDb = new bfgDownloadDb(mBaseContext);
        manager.mDownloadDb.open();

        bfgTimeManager.initialize();
        bfgReporting.sharedInstance();
        bfgKontagent.initialize();
        bfgHasOffers.initialize();
        bfgUDIDManager.initialize();

        bfgPurchase purchase = bfgPurchase.sharedInstance();
        purchase.setupService(activity);
        String storeKey = bfgSettings.getString(bfgSettings.BFG_SETTING_STORE_KEY, null);
        // Key decryption runs only for the Google purchase implementation, and only when a store
        // key setting exists; otherwise it is skipped silently.
        if (purchase instanceof bfgPurchaseGoogle && storeKey != null) {
            bfgPurchaseGoogle.decryptStoreKeyAsync(storeKey);
        }

        bfgTimeManager.sharedInstance().startService();
        manager.registerReceivers();
        // Set only after the receivers are registered; the GDN preload then runs only when
        // reachable, and passing false means no offline alert is shown.
        mInitialized = true;

        if (manager.checkForInternetConnection(false)) {
            manager.preloadGDN(activity);
        }
    }

    public static void activityResumed(Activity activity) {
        mParentViewController = activity;
        // Only resume updates the parent, so the parent stays the last resumed activity across
        // pause and stop.
        postAppNotification(BFG_NOTIFICATION_APP_RESUME);
    }

    public static void activityPaused(Activity activity) {
        postAppNotification(BFG_NOTIFICATION_APP_PAUSE);
    }

    public static void activityStopped(Activity activity) {
        postAppNotification(BFG_NOTIFICATION_APP_STOP);
    }

    private static void postAppNotification(String name) {
        // A null object means that only observers registered with a null sender receive these
        // notifications.
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(name, null), 0L);
    }

    public static Context getBaseContext() {
        return mBaseContext;
    }

    public static Context getWorkingContext() {
        return mBaseContext;
    }

    public static Activity getParentViewController() {
        return mParentViewController;
    }

    public static boolean isInitialized() {
        return mInitialized;
    }

    public static void postRunnable(Runnable runnable) {
        // Always enqueues on the main looper, so the runnable runs later even when called from the
        // main thread.
        mMainHandler.post(runnable);
    }

    static void addActivity(Activity activity) {
        synchronized (mActivities) {
            mActivities.add(activity);
        }
    }

    static void removeActivity(Activity activity) {
        synchronized (mActivities) {
            mActivities.remove(activity);
        }
    }

    /**
     * Finishes every library screen that is open.
     */
    public static void closeAllActivities() {
        List<Activity> open;
        synchronized (mActivities) {
            // finish leads to bfgActivity.onDestroy and removeActivity, which change the list, so
            // the loop walks a copy taken under the lock.
            open = new ArrayList<Activity>(mActivities);
        }
        for (Activity activity : open) {
            activity.finish();
        }
    }

    /**
     * @return the newest open library screen, else the game's activity.
     */
    public Activity getTopMostViewController() {
        synchronized (mActivities) {
            if (!mActivities.isEmpty()) {
                // The newest library screen still alive wins over the game's activity.
                return mActivities.get(mActivities.size() - 1);
            }
        }
        return mParentViewController;
    }

    public boolean checkForInternetConnection(boolean showAlert) {
        // Any status other than NotReachable counts as connected, so Wi-Fi and mobile both return
        // true.
        boolean connected = bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() != bfgReachability.NotReachable;
        if (!connected && showAlert) {
            // The alert is built on the main thread; the top-most screen is chosen when the
            // runnable runs, and nothing is shown if there is none.
            postRunnable(new Runnable() {
                @Override
                public void run() {
                    Activity activity = getTopMostViewController();
                    if (activity != null) {
                        bfgUtils.displayAlertWithTitle(activity, bfgUtils.getStringFromRes("bfg_offline_title"),
                                bfgUtils.getStringFromRes("bfg_offline_message"));
                    }
                }
            });
        }
        return connected;
    }

    public void showMoreGames() {
        Activity parent = mParentViewController;
        // From the game's activity the GDN screen opens in the game's task; the
        // application-context fallback needs FLAG_ACTIVITY_NEW_TASK to start an activity.
        if (parent != null) {
            parent.startActivity(new Intent(parent, bfgWebGDNViewController.class));
        } else {
            Intent intent = new Intent(mBaseContext, bfgWebGDNViewController.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mBaseContext.startActivity(intent);
        }
    }

    public void showPrivacy() {
        navigateToURL(PRIVACY_URL);
    }

    public void showTerms() {
        navigateToURL(TERMS_URL);
    }

    public void showSupport() {
        navigateToURL(getSupportURL());
    }

    String getSupportURL() {
        // Takes the purchase service's support URL and replaces its keywords, with the other
        // arguments left null.
        return bfgUtils.replaceURLKeywords(null, null, bfgPurchase.sharedInstance().getSupportURL(), null);
    }

    public void navigateToURL(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Required because mBaseContext is the application context, not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mBaseContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app handles the URL, the error is only logged, and the caller gets no sign
            // of it.
            Log.e(TAG, "No application can open " + url);
        }
    }

    public long userID() {
        // Returns 0 when no user ID is stored.
        return bfgSettings.getLong(bfgSettings.BFG_SETTING_UID, 0);
    }

    public boolean isFirstTime() {
        return mFirstTime;
    }

    public void setWindowed(boolean windowed) {
        mWindowed = windowed;
    }

    public boolean isWindowed() {
        return mWindowed;
    }

    private void registerReceivers() {
        // One receiver serves both actions in the filter. The download action refreshes download
        // status; anything else, which is the connectivity action, re-reads reachability and posts
        // the status as an Integer payload.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (DOWNLOAD_NOTIFY_ACTION.equals(intent.getAction())) {
                    bfgDownload.downloadStatusChanged();
                } else {
                    int status = bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus();
                    NSNotificationCenter.defaultCenter().postNotification(
                            NSNotification.notificationWithName(BFG_NOTIFICATION_REACHABILITY_CHANGED, Integer.valueOf(status)), 0L);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(DOWNLOAD_NOTIFY_ACTION);
        // From API 33 a flag is required when registering for non-system broadcasts;
        // RECEIVER_NOT_EXPORTED keeps other apps from sending to this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mBaseContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mBaseContext.registerReceiver(mReceiver, filter);
        }
    }

    /**
     * Loads the GDN pages once so that they land in the HTTP cache the GDN screen reads from.
     */
    private void preloadGDN(Activity activity) {
        try {
            File httpCacheDir = new File(mBaseContext.getCacheDir(), "http");
            // A 10 * 1024 * 1024 = 10485760-byte cache in the app's cache/http folder, installed
            // as the default response cache for HTTP connections.
            HttpResponseCache.install(httpCacheDir, 10 * 1024 * 1024);
        } catch (Exception e) {
            Log.e(TAG, "Cannot install the HTTP cache", e);
            // Without the cache the preload would store nothing, so no WebView is created.
            return;
        }

        String url = bfgWebGDNViewController.buildFullUrl(GDN_BASE_URL);
        bfgCacheWebViewClient client = new bfgCacheWebViewClient();
        client.setGDNDynamicUrl(url);
        // Built on the given activity and never attached to a layout; it only loads the page,
        // using the cache-aware client set up above.
        mGDNCacheWebView = new WebView(activity);
        mGDNCacheWebView.getSettings().setJavaScriptEnabled(true);
        mGDNCacheWebView.setWebViewClient(client);
        mGDNCacheWebView.loadUrl(url);
    }
}
