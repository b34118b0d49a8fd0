/*
 * Prepares one HTML creative in an off-screen WebView and tracks whether it has loaded and can be
 * shown. prepare builds a WebView through WebViewFactory, loads the HTML, and stores the ad values
 * in a Bundle. When the page finishes loading, ready becomes true and the Listener is told.
 * displayAd then starts FuseInterstitialActivity, which takes the WebView through getWebView and
 * so clears ready again. The display activity calls back into onAdDisplayed, onAdClicked and
 * onAdClosed, and the single shared instance forwards these to its Listener.
 */
package com.peltabex.mediation.ads.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.peltabex.mediation.ads.Size;

import java.util.HashMap;
import java.util.Map;

 /**
 * Fuse interstitial ad object that will display a single html creative. Once loaded (ready)
 * the ad can only be displayed once; a new webview must be loaded to be able
 * to display another ad.
 */
public class FuseInterstitial extends WebViewClient {

    /**
     * Created lazily by getInstance and shared by every caller for the life of the process.
     */
    private static FuseInterstitial sInstance = null;

    /**
     * These are the only orientation values FuseAdAdapter keeps; calculateAdSize picks portrait or
     * landscape sizes based on them.
     */
    public static final int ORIENTATION_ANY = 0;
    public static final int ORIENTATION_PORTRAIT = 1;
    public static final int ORIENTATION_LANDSCAPE = 2;

    // Webview params
    private static final String MIME_TYPE = "text/html";
    /**
     * Passed as the encoding to loadDataWithBaseURL together with MIME_TYPE.
     */
    private static final String ENCODING = "UTF-8";
    // Put the base url as our host so the creative's code can do
    // the same origin domain check.
    private static final String BASE_URL = "http://www.fuseboxx.com";

    /**
     * Used by prepare to build a fresh WebView for every ad.
     */
    private final WebViewFactory webViewFactory;

    // The ad webview for the creative, ready for display
    private WebView webView;
    // The listener that will get notified for ad events
    private Listener listener;
    /**
     * Rebuilt by every prepare call and passed to the display activity as the intent's extras.
     */
    private Bundle adExtras;
    private Context context;
    /**
     * Set false by prepare, true on the first non-blank page finish, and false again on a load
     * error or when getWebView hands out the view.
     */
    private boolean ready;

    /**
     * Rejects a null factory because prepare depends on it.
     */
    public FuseInterstitial(WebViewFactory factory) throws IllegalArgumentException {

        if (factory == null) {
            throw new IllegalArgumentException("Factory may not be null");
        }

        webViewFactory = factory;

        ready = false;

    }

    public static FuseInterstitial getInstance() {
        // Any instance created directly with the constructor is not the one the adapter and the
        // activity share.
        if (sInstance == null) {
            sInstance = new FuseInterstitial(new WebViewFactory());
        }
        return sInstance;
    }

    /**
     * Starts the interstitial activity if the ad is ready
     * @return true if the activity was started
     */
    public boolean displayAd() {
        // Without a loaded creative nothing is started and false is returned.
        if (!isReady()) {
            return false;
        }
        // Start the next activity with only the bundle.
        Intent intent = new Intent(context, FuseInterstitialActivity.class);
        // The intent carries only the scalar extras; the activity gets the WebView itself from the
        // singleton.
        intent.putExtras(adExtras);
        context.startActivity(intent);
        return true;
    }

    /**
     * Page has finished loading
     */

    @Override
    public void onPageFinished(WebView view, String url) {
        // The base WebViewClient runs first, then the ready state is updated.
        super.onPageFinished(view, url);
        // The factory's initial about:blank load also triggers this callback, so it is skipped;
        // ready then reflects only the creative page.
        if (!url.equals("about:blank")) {
            // There's a chance that we can get called twice. Once by the
            // either the client or public setter, and then by the event.
            if (!ready) {
                // Now we should be ready
                ready = true;
                // Notify the listener
                if (listener != null) {
                    listener.onFuseAdReady(FuseInterstitial.this);
                }
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // After an error the ad stays unavailable until prepare is called again.
        ready = false;
        if (listener != null) {
            listener.onFuseAdError(FuseInterstitial.this);
        }
    }

    /**
     * User clicked on the ad.
     */
    public void onAdClicked() {
        if (listener != null) {
            listener.onFuseAdClicked(this);
        }
    }

    /**
     * Scheme/Interstitial has been closed.
     */
    public void onAdClosed() {
        if (listener != null) {
            listener.onFuseAdClosed(this);
        }
    }

    public void onAdDisplayed() {
        if (listener != null) {
            listener.onFuseAdDisplayed(this);
        }
    }

    /**
     * Each call discards the previous WebView and extras. Orientation and context are not checked
     * here.
     */
    public void prepare(int adId, final String action, String html, final Size size, int orientation,
                        Context context) {
        // Validate all the inputs
        if (!(adId > 0)) {
            throw new IllegalArgumentException("Ad id must not be null or empty");
        }
        if (!(action != null && action.length() > 0)) {
            throw new IllegalArgumentException("Action must not be null or empty");
        }
        if (!(html != null && html.length() > 0)) {
            throw new IllegalArgumentException("Html body must not be null or empty");
        }
        if (!(size != null)) {
            throw new IllegalArgumentException("Size must not be null");
        }
        // Set not ready until webview has loaded.
        ready = false;
        // Kept so displayAd can start the activity from the same context that owns the WebView.
        this.context = context;
        // Create the webview
        webView = webViewFactory.createWebView(context);
        // The client is attached before loading so the creative's onPageFinished and
        // onReceivedError reach this object.
        webView.setWebViewClient(this);
        // Loading is asynchronous, so the method returns while ready is still false; readiness
        // arrives later through onPageFinished.
        webView.loadDataWithBaseURL(BASE_URL, html, MIME_TYPE, ENCODING, null);

        // Copy data we'll need to send with the intent to fuse interstitial activity
        adExtras = new Bundle();
        // These keys are the ones FuseInterstitialActivity.onCreate reads back.
        adExtras.putString(FuseInterstitialActivity.EXTRA_AD_ACTION, action);
        adExtras.putInt(FuseInterstitialActivity.EXTRA_AD_ID, adId);
        adExtras.putInt(FuseInterstitialActivity.EXTRA_AD_ORIENTATION, orientation);
        adExtras.putInt(FuseInterstitialActivity.EXTRA_AD_PHEIGHT, size.portraitHeight);
        adExtras.putInt(FuseInterstitialActivity.EXTRA_AD_PWIDTH, size.portraitWidth);
        adExtras.putInt(FuseInterstitialActivity.EXTRA_AD_LHEIGHT, size.landscapeHeight);
        adExtras.putInt(FuseInterstitialActivity.EXTRA_AD_LWIDTH, size.landscapeWidth);
    }

    /**
     * FuseAdAdapter.isAdAvailable relies on this flag.
     */
    public boolean isReady() {
        return ready;
    }

    /**
     * Returns the Bundle from the latest prepare, or null before any prepare.
     */
    public Bundle getAdExtras() {
        return adExtras;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Gets the webview and sets its state to not ready. Once the webview is obtained it
     * cannot be assumed to be available for another display.
     */
    public WebView getWebView() {

        // Handing out the view marks the ad as used, so isReady and isAdAvailable turn false and
        // another display needs a new prepare.
        ready = false;
        return webView;

    }

    /**
     * Implemented by FuseAdAdapter. Ready and error come from WebView loading; displayed, closed
     * and clicked come from the display activity.
     */
    public interface Listener {
         void onFuseAdReady(FuseInterstitial ad);
         void onFuseAdError(FuseInterstitial ad);
         void onFuseAdDisplayed(FuseInterstitial ad);
         void onFuseAdClosed(FuseInterstitial ad);
         void onFuseAdClicked(FuseInterstitial ad);
    }

    /**
     * Kept separate so another factory can be passed to the constructor.
     */
    public static class WebViewFactory {

        public WebViewFactory() {
            super();
        }

        @SuppressLint("NewApi")
        public WebView createWebView(Context context) {

            // The WebView is built on the given context, which is the activity passed to prepare.
            WebView webView = new WebView(context);

            // Need to set a referrer at the very least. Make it the default one.
            Map<String, String> headers = new HashMap<String, String>();
            // Loads about:blank with a Referer header; onPageFinished ignores this page load.
            headers.put("Referer", "about:blank");
            webView.loadUrl("about:blank", headers);
            // Color 0 is fully transparent, so only the creative's own pixels are visible.
            webView.setBackgroundColor(Color.TRANSPARENT);
            // The view id is fixed at 1 for every WebView this factory builds.
            webView.setId(1);
            // TODO: Probably want to only enable the settings here we care about
            // e.g. JS and override the rest.
            final WebSettings settings = webView.getSettings();
            // JavaScript is enabled so the creative's scripts run; the wide viewport and overview
            // mode make the page fit the view's width.
            settings.setJavaScriptEnabled(true);
            settings.setUseWideViewPort(true);
            settings.setSupportZoom(false);
            settings.setLoadWithOverviewMode(true);
            webView.setWebChromeClient(new WebChromeClient());
            // LayoutParams might not be the best way to go, since
            // it may force us eventually to setup the view dynamically. Yet we might need
            // the parent layout param when we display.
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
                    (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            // Centres the view when it is added to a RelativeLayout such as the display activity's
            // layout.
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            webView.setLayoutParams(params);

            // Disable scrollbar fading and scrollbars
            webView.setHorizontalFadingEdgeEnabled(false);
            webView.setVerticalFadingEdgeEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
            webView.setVerticalScrollBarEnabled(false);
            // Use a software layer on Ice Cream Sandwich devices
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH
                    || Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                // Only API levels 14 and 15 get a software layer; all other versions keep the
                // default layer type.
                webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            }

            return webView;

        }

    }

}
