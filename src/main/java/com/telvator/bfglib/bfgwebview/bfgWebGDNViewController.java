package com.telvator.bfglib.bfgwebview;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgActivity;
import com.telvator.bfglib.bfgLibPrefix;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity that loads the GDN page from the local cache and shows it in a WebView.
 */
public class bfgWebGDNViewController extends bfgActivity implements bfgWebViewClient.OnWebClientInteraction {

    /**
     * The type of page the web view is attempting to be loaded.
     */
    public enum PageType {
        NONE,
        STATIC,
        DYNAMIC
    }

    /**
     * The single WebView for the shown page.
     */
    protected WebView mWebView;

    /**
     * The WebView for the background page.
     */
    protected WebView mBackgroundWebView;

    /**
     * The timer for loading a page and the cancel point.
     */
    protected Timer mTimer;

    /**
     * A WebView used in the background to check if the cache has the page.
     */
    protected WebView mCacheCheckWebView;

    /**
     * The progress dialog shown when attempting to load the web pages.
     */
    private ProgressDialog mProgressDialog;

    /**
     * The log tag.
     */
    private static final String TAG = "bfgWebGDN";

    /**
     * The name of the javascript interface which is used to send native messages from javascript. 
     */
    private static final String NAME_CONTROLLER_INTERFACE_FOR_JAVASCRIPT = "bfgWebGDNViewControllerInterface";

    /**
     * The appstore query name parameter.
     */
    private static final String BFG_QUERY_PARAM_APP_STORE = "appStore";

    /**
     * The appVersion query name parameter.
     */
    private static final String BFG_QUERY_PARAM_APP_VERSION = "appVersion";

    /**
     * The countryCode query name parameter.
     */
    private static final String BFG_QUERY_PARAM_COUNTRY_CODE = "countryCode";

    /**
     * The bfglib query name parameter.
     */
    private static final String BFG_QUERY_PARAM_BFGLIB = "bfglib";

    /**
     * The bfgudid query name parameter.
     */
    private static final String BFG_QUERY_PARAM_BFGUDID = "bfgudid";

    /**
     * The bundleID query name parameter.
     */
    private static final String BFG_QUERY_PARAM_BUNDLE_ID = "bundleID";

    /**
     * The deviceCarrier query name parameter.
     */
    private static final String BFG_QUERY_PARAM_DEVICE_CARRIER = "deviceCarrier";

    /**
     * The language query name parameter.
     */
    private static final String BFG_QUERY_PARAM_LANGUAGE = "language";

    /**
     * The osVersion query name parameter.
     */
    private static final String BFG_QUERY_PARAM_OS_VERSION = "osVersion";

    /**
     * The apiLevel query name parameter.
     */
    private static final String BFG_QUERY_PARAM_API_LEVEL = "apiLevel";

    /**
     * The platform query name parameter.
     */
    private static final String BFG_QUERY_PARAM_PLATFORM = "platform";

    /**
     * The resolution query name parameter.
     */
    private static final String BFG_QUERY_PARAM_RESOLUTION = "resolution";

    /**
     * The userId query name parameter.
     */
    private static final String BFG_QUERY_PARAM_USER_ID = "userID";

    /**
     * The deviceBrand query name parameter.
     */
    private static final String BFG_QUERY_PARAM_DEVICE_BRAND = "deviceBrand";

    /**
     * The deviceModel query name parameter.
     */
    private static final String BFG_QUERY_PARAM_DEVICE_MODEL = "deviceModel";

    /**
     * The type of page attempting to be loaded.
     */
    private static PageType _attempted_page_type = PageType.NONE;

    /**
     * Constructor
     */
    public bfgWebGDNViewController() {
        super();
    }

    /**
     * Build the full GDN url with parameters.
     * @param url: The base GDN url.
     * @return string: The full GDN url with parameters.
     */
    public static String buildFullUrl(String url) {

        Uri uri = Uri.parse(url);
        Uri.Builder b = uri.buildUpon();
        b.appendQueryParameter(BFG_QUERY_PARAM_APP_STORE, bfgPurchase.sharedInstance().getAppstoreName().toLowerCase(Locale.getDefault()));
        b.appendQueryParameter(BFG_QUERY_PARAM_APP_VERSION, bfgUtils.getAppVersionCode());
        b.appendQueryParameter(BFG_QUERY_PARAM_COUNTRY_CODE, Locale.getDefault().getCountry());
        b.appendQueryParameter(BFG_QUERY_PARAM_BFGLIB, String.format("%08x", bfgLibPrefix.BFGLIB_VERSION_CURRENT));
        b.appendQueryParameter(BFG_QUERY_PARAM_BFGUDID, bfgUtils.bfgUDID());
        b.appendQueryParameter(BFG_QUERY_PARAM_BUNDLE_ID, bfgUtils.getAppIdentifier());
        b.appendQueryParameter(BFG_QUERY_PARAM_DEVICE_CARRIER, bfgUtils.getDeviceCarrier());
        b.appendQueryParameter(BFG_QUERY_PARAM_LANGUAGE, bfgUtils.userPreferredLanguage());
        b.appendQueryParameter(BFG_QUERY_PARAM_OS_VERSION, String.valueOf(android.os.Build.VERSION.RELEASE));
        b.appendQueryParameter(BFG_QUERY_PARAM_API_LEVEL, String.valueOf(Build.VERSION.SDK_INT));
        b.appendQueryParameter(BFG_QUERY_PARAM_PLATFORM, "android");
        b.appendQueryParameter(BFG_QUERY_PARAM_RESOLUTION, bfgUtils.getResolution());
        b.appendQueryParameter(BFG_QUERY_PARAM_USER_ID, String.valueOf(bfgManager.sharedInstance().userID()));
        b.appendQueryParameter(BFG_QUERY_PARAM_DEVICE_BRAND, Build.MANUFACTURER);
        b.appendQueryParameter(BFG_QUERY_PARAM_DEVICE_MODEL, Build.MODEL);
        return b.build().toString();
    }

    /**
     * Checks if a desired URL is available in the local cache.
     * @param url: The URL of target request.
     * @return bool: Whether the target cache is in the local cache.
     */
    private boolean isCached(String url) {

        HttpURLConnection connection = null;
        boolean isCached = false;

        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.addRequestProperty("Cache-Control", "only-if-cached");
            connection.setUseCaches(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            input.close();
            isCached = true;
        } catch(FileNotFoundException ignored) {
        } catch(Exception err) {

            err.printStackTrace();
            Log.e(TAG, "isCached() Exception: " + err);

        } finally {
            if (null != connection) {
                connection.disconnect();
            }
        }
        return isCached;
    }

    /**
     * Reports a page passed validation and show the passed in webview or a cleanup if invalid page.
     *
     * @param valid: The page is valid.
     * @param reportedWebView: The WebView to show or clean up.
     */
    final void ReportPageVerification(final boolean valid, final WebView reportedWebView) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelLoadingState();
                if(valid) {

                    createViews(reportedWebView);
                    reportedWebView.loadUrl("javascript:sdkReady();");

                } else {

                    onInvalidPageLoaded(reportedWebView);
                }

            }
        });

    }

    @SuppressWarnings( "deprecation" )
    @SuppressLint("NewApi")
    public boolean attemptToLoadWeb() {

        boolean success = false;
        try {

            bfgWebViewClient client = new bfgWebViewClient(this);
            String fullDynamicUrl;
            String fullStaticUrl;
            RelativeLayout rl;
            RelativeLayout.LayoutParams params;

            mWebView = new WebView(this);
            mWebView.setWebViewClient(client);
            mWebView.setVisibility(View.INVISIBLE);
            mWebView.setBackgroundColor(bfgUtils.getColorFromRes("transparent"));
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.addJavascriptInterface(new bfgControllerInterfaceForJavaScript(this, mWebView), NAME_CONTROLLER_INTERFACE_FOR_JAVASCRIPT);

            fullDynamicUrl = buildFullUrl("https://gdn.portal.example/");
            fullStaticUrl = buildFullUrl("https://gdn.portal.example/" + "static/");

            if(isCached(fullDynamicUrl)) {

                _attempted_page_type = PageType.DYNAMIC;
                mWebView.loadUrl(fullDynamicUrl);
                setContentView(mWebView);

            } else if(isCached(fullStaticUrl)){

                _attempted_page_type = PageType.STATIC;
                mWebView.loadUrl(fullStaticUrl);
                rl = new RelativeLayout(this);
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                rl.addView(mWebView, params);

                mBackgroundWebView = new WebView(this);
                mBackgroundWebView.setWebViewClient(client);
                mBackgroundWebView.setVisibility(View.INVISIBLE);
                mBackgroundWebView.setBackgroundColor(bfgUtils.getColorFromRes("transparent"));
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    mBackgroundWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                } else {
                    mBackgroundWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
                }
                mBackgroundWebView.getSettings().setJavaScriptEnabled(true);
                mBackgroundWebView.addJavascriptInterface(new bfgControllerInterfaceForJavaScript(this, mBackgroundWebView), NAME_CONTROLLER_INTERFACE_FOR_JAVASCRIPT);
                mBackgroundWebView.loadUrl(fullDynamicUrl);
                rl.addView(mBackgroundWebView, params);

                setContentView(rl);

            } else {

                _attempted_page_type = PageType.NONE;
                bfgReporting.sharedInstance().recordGDNNotShown();
                finish();
                return success;
            }

            success = true;

        } catch (Exception e) {
            //success is already false, the caller finishes the screen
            Log.e(TAG, "attemptToLoadWeb() Exception: " + e);
            bfgReporting.sharedInstance().recordGDNNotShown();
        }

        return success;
    }

    public void attemptToShow() {

        if(attemptToLoadWeb()) {

            try {

                int progressLayoutId = bfgUtils.getResourceId(this, "layout", "centered_progress_layout");

                mProgressDialog = ProgressDialog.show(this, null, null, true, false);
                mProgressDialog.setContentView(progressLayoutId);

            } catch(Exception ignored) {
            }

            String gdnTimeoutStr;
            if("bfg_gdn" != null) {

                gdnTimeoutStr = (String) bfgSettings.get("gdnt", "6000");

            } else {

                gdnTimeoutStr = "6000";
            }
            int timeout;

            try {
                timeout = Integer.parseInt(gdnTimeoutStr);
            } catch(NumberFormatException ex) {
                timeout = Integer.parseInt("6000");
            }

            mTimer = new Timer();
            mTimer.schedule( new TimerTask() {
                                 @Override
                                 public void run() {
                                     runOnUiThread(new Runnable() { public void run() { onTimerFinishedNotification(); } });
                                 }
                             },
                    timeout);

        } else {
            finish();
        }
    }

    /**
     * Cancel the loading state of the activity.
     */
    void cancelLoadingState() {

        if(null != mTimer) {
            mTimer.purge();
            mTimer.cancel();
            mTimer = null;
        }

        if(null != mProgressDialog) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Creates the views for the web view and perform GUI adjustments.
     *
     * @param view: The reported page view to deal with.
     */
    protected void createViews(WebView view) {

        if (bfgManager.sharedInstance().isFirstTime()) {
            //showing continue button, hide resume button
            view.loadUrl("javascript:$('#btn-resume').removeClass('active');");
            view.loadUrl("javascript:$('#btn-continue').addClass('active');");
            view.setBackgroundColor(bfgUtils.getColorFromRes("bfgbluegdn"));
        } else {
            //showing resume button, hide continue button
            view.loadUrl("javascript:$('#btn-continue').removeClass('active');");
            view.loadUrl("javascript:$('#btn-resume').addClass('active');");
        }

        if (view == mBackgroundWebView) {
            //dynamic log here
            mWebView.setVisibility(View.GONE);
            mWebView.stopLoading();
            mWebView.removeAllViews();
            bfgReporting.sharedInstance().recordGDNDynamicShown();
        }

        view.setVisibility(View.VISIBLE);

        if (mWebView.getVisibility() == View.VISIBLE) {
            //static log here
            if(_attempted_page_type == PageType.STATIC) {
                bfgReporting.sharedInstance().recordGDNStaticShown();
            } else if(_attempted_page_type == PageType.DYNAMIC) {
                bfgReporting.sharedInstance().recordGDNDynamicShown();
            }
        }

    }

    /**
     * Closes all activities and returns the integrating application back to its foreground state.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        bfgManager.closeAllActivities();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if(!bfgManager.isInitialized()) {
            finish();
        } else {

            bfgUtils.initialize();

            if(getResources().getBoolean(R.bool.is_tablet)){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }

            _attempted_page_type = PageType.NONE;
            try {
                File httpCacheDir = new File(getCacheDir(), "http");
                long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
                HttpResponseCache.install(httpCacheDir, httpCacheSize);
            } catch (IOException e) {

            }

            setContentView(R.layout.web_loading);
            this.onInit();
            attemptToShow();

        }
    }

    @Override
    public void onDestroy () {

        super.onDestroy();

        if(null != mProgressDialog) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        if(null != mWebView) {
            mWebView.stopLoading();
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }

        if(null != mBackgroundWebView) {
            mBackgroundWebView.stopLoading();
            mBackgroundWebView.removeAllViews();
            mBackgroundWebView.destroy();
            mBackgroundWebView = null;
        }

        if(null != mCacheCheckWebView) {
            mCacheCheckWebView.stopLoading();
            mCacheCheckWebView.removeAllViews();
            mCacheCheckWebView.destroy();
            mCacheCheckWebView = null;
        }

        if(null != mTimer) {
            mTimer.purge();
            mTimer.cancel();
            mTimer = null;
        }

        bfgManager manager = bfgManager.sharedInstance();
        if (manager != null && manager.getTopMostViewController() != null) {
            ((bfgManagerInternal)manager).sendContinueMessage();
        }

    }

    /**
     * Performs initialization functions common to all subclassed web views.
     * Called from onCreate.
     */
    public void onInit() {

        bfgManager.sharedInstance().setWindowed(!bfgManager.sharedInstance().isFirstTime());
        if (bfgManager.sharedInstance().isWindowed()){
            bfgReporting.sharedInstance().logData(17, "pm");
        }else{
            bfgReporting.sharedInstance().logData(17, "fs");
        }

    }

    /**
     * Invoked when an invalid page is loaded.
     *
     * @param view: The reported invalid page view.
     */
    void onInvalidPageLoaded(WebView view) {

        if(mBackgroundWebView != view) {
            finish();
            bfgReporting.sharedInstance().recordGDNNotShown();
        }
    }

    /**
     * Deals with a failure to load a webpage.
     *
     * @param view: The reported failed page view.
     */
    void onPageLoadFailure(WebView view) {

        if(mBackgroundWebView != view) {
            bfgReporting.sharedInstance().recordGDNNotShown();
            finish();
        }
    }

    @Override
    public void onPageLoadFinishedNotification(final WebView reportedWebView) {
        reportedWebView.loadUrl("javascript:(document.getElementsByClassName('gdn-webview').length != 0) ? bfgWebGDNViewControllerInterface.ReportPageValid(): bfgWebGDNViewControllerInterface.ReportPageInvalid()");
    }

    @Override
    public void onReceivedError(WebView view) {

        onPageLoadFailure(view);

    }

    /**
     * Invoked if the timer has finished without the page being fully loaded.
     */
    public void onTimerFinishedNotification() {

        cancelLoadingState();
        bfgReporting.sharedInstance().recordGDNNotShown();

        finish();
    }

    @Override
    public void onWebViewRequestsClose() {

        finish();
    }

}
