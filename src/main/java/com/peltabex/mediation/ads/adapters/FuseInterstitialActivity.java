/*
 * Shows the prepared creative full screen by taking the WebView from the shared FuseInterstitial.
 * onCreate first verifies the signature, then reads the extras, takes the WebView (which marks the
 * interstitial not ready), installs its own WebViewClient, works out the ad size and a fixed
 * scale, and reports the display. URL loads in the creative are intercepted: web and market links
 * open elsewhere and count as clicks, and exit links close the activity. onDestroy reports the
 * close back through the interstitial.
 */
package com.peltabex.mediation.ads.adapters;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.peltabex.mediation.ads.OrientationProvider;

public class FuseInterstitialActivity extends Activity {

    // Map of extras constants. These *must* be filled by whomever is constructing
    // the interstitial.
    public static final String EXTRA_AD_ACTION = "AD_ACTION";
    public static final String EXTRA_AD_ID = "AD_ID";
    public static final String EXTRA_AD_HTML = "AD_HTML";
    public static final String EXTRA_AD_ORIENTATION = "o";
    public static final String EXTRA_AD_PHEIGHT = "PH";
    public static final String EXTRA_AD_PWIDTH = "PW";
    public static final String EXTRA_AD_LHEIGHT = "LH";
    public static final String EXTRA_AD_LWIDTH = "LW";

    /**
     * Every access to the shared interstitial goes through this fetcher, and the second
     * constructor lets a different fetcher be supplied.
     */
    private final InterstitialFetcher interstitialFetcher;

    private String action;
    private int adId;
    private int orientation;
    private int pHeight;
    private int pWidth;
    private int lHeight;
    private int lWidth;
    private RelativeLayout layout;
    private WebView webView;
    private RelativeLayout.LayoutParams params;
    private FrameLayout.LayoutParams layoutParams;
    private int webViewScale;

    public FuseInterstitialActivity() {
        this(new InterstitialFetcher());
    }

    /**
     * The default constructor passes a fetcher that returns the FuseInterstitial singleton.
     */
    public FuseInterstitialActivity(InterstitialFetcher interstitialFetcher) {
        this.interstitialFetcher = interstitialFetcher;
    }

    // Verifies the APK signature and kills the process if it does not match.
    private void verifySignature() {

        // Compares the hash of the first signing certificate with a fixed value and, on a
        // mismatch, kills the app's own process. Any Throwable, including a missing package entry
        // or an empty signature array, is rethrown unchecked through sneakyThrow, so onCreate does
        // not continue.
        try {
            Signature[] sigs = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_SIGNATURES).signatures;

            if (1961694519 != sigs[0].hashCode()) {

                Process.killProcess(Process.myPid());

                int breakJavaCompiler = 0 / 0;

            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The check runs before super.onCreate, so nothing is set up if it fails.
        verifySignature();

        super.onCreate(savedInstanceState);

        // Remove title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Remove notification bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Grab extras
        Bundle extras = getIntent().getExtras();

        // With no extras the activity finishes without taking the WebView; onDestroy still reports
        // a close.
        if (extras == null) {
            finish();
        }
        else {

            // The Bundle's class loader is set to this activity's class loader before any extras
            // are read.
            extras.setClassLoader(this.getClassLoader());

            action = extras.getString(EXTRA_AD_ACTION);
            // getInt returns 0 for a missing key, so absent sizes become 0 and a missing
            // orientation means ORIENTATION_ANY.
            adId = extras.getInt(EXTRA_AD_ID);
            orientation = extras.getInt(EXTRA_AD_ORIENTATION);
            pWidth = extras.getInt(EXTRA_AD_PWIDTH);
            pHeight = extras.getInt(EXTRA_AD_PHEIGHT);
            lWidth = extras.getInt(EXTRA_AD_LWIDTH);
            lHeight = extras.getInt(EXTRA_AD_LHEIGHT);

            // Create the layout and set its parameters
            layout = new RelativeLayout(this);
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            layout.setGravity(Gravity.CENTER);
            layout.setLayoutParams(params);
            layout.setBackgroundColor(Color.TRANSPARENT);

            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            // Taking the view clears the interstitial's ready flag, even if the activity then
            // finishes below.
            webView = loadWebView();

            // A WebView that still has a parent cannot be added to another layout without an
            // exception, so the activity finishes instead.
            if (webView != null && webView.getParent() == null) {

                // This replaces the FuseInterstitial client, so load callbacks from now on go to
                // this activity's no-op hooks, and link clicks go to shouldOverrideUrlLoading.
                webView.setWebViewClient(new Client(this));

                layout.addView(webView);

                // Get the orientation of the screen we'll eventually end up in.
                OrientationProvider orientationProvider = new OrientationProvider(this);
                // For example, orientation 0 on a landscape screen with lWidth 480 and lHeight 320
                // gives a Size of 480 by 320.
                Size adSize = calculateAdSize(orientation, orientationProvider, pWidth, pHeight,
                        lWidth, lHeight);

                // Set the layout's parameters
                layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                layoutParams.gravity = Gravity.CENTER;

                // Set initial scale here, before we set the content view, so we always set
                // the intended scale.
                webViewScale = calculateWebViewScale(adSize, getResources().getDisplayMetrics());
                // The scale is always 100, since calculateWebViewScale ignores its inputs.
                webView.setInitialScale(webViewScale);

                // Finally set the content view!
                addContentView(layout, layoutParams);

                // Reported only after the content view is added, so the adapter's impression
                // beacon fires only for an ad that is on screen.
                interstitialFetcher.fetchInterstitial().onAdDisplayed();

            } else {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, including the early finish paths, so the adapter sees a close
        // even when nothing was shown.
        interstitialFetcher.fetchInterstitial().onAdClosed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    public WebView loadWebView() {
        return interstitialFetcher.fetchInterstitial().getWebView();
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // Every branch returns true, so the WebView never navigates by itself. Web links open in a
        // new task and count as a click, market links open the store, exit links close the
        // activity, and any other URL is ignored.
        if (url.toLowerCase().contains("http://") || url.toLowerCase().contains("https://")) {

            Intent myIntent = new Intent(Intent.ACTION_VIEW);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myIntent.setData(Uri.parse(url));

            startActivity(myIntent);
            // The click is reported after the external activity has been started.
            interstitialFetcher.fetchInterstitial().onAdClicked();

        } else if (url.toLowerCase().contains("market://")) {
            Intent myIntent = new Intent(Intent.ACTION_VIEW);
            myIntent.setData(Uri.parse(url));
            startActivity(myIntent);
            interstitialFetcher.fetchInterstitial().onAdClicked();
        } else if (url.toLowerCase().contains("exit://")) {
            // finish leads to onDestroy, which reports the close.
            finish();
        }

        return true;

    }

    /**
     * This hook and the two below receive the calls that Client forwards; all of them are empty.
     */
    public void onPageFinished(WebView view, String url) {
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        return;
    }

    public void onReceiveError(WebView view, int errorCode, String description, String failingUrl) {
    }

    /**
     * ORIENTATION_ANY follows the current screen, PORTRAIT always uses the portrait pair, and any
     * other value uses the landscape pair. For example, orientation 2 with pWidth 320 and lWidth
     * 480 gives a width of 480 whatever the screen orientation.
     */
    public Size calculateAdSize(int orientation, OrientationProvider orientationProvider,
                                int pWidth, int pHeight, int lWidth, int lHeight) {
        // Default to portrait
        int width = pWidth;
        int height = pHeight;
        if (orientation == FuseInterstitial.ORIENTATION_ANY) {
            // For any orientation follow the current screen orientation.
            if (!orientationProvider.isPortrait()) {
                width = lWidth;
                height = lHeight;
            }
        } else if (orientation != FuseInterstitial.ORIENTATION_PORTRAIT) {
            width = lWidth;
            height = lHeight;
        }
        return new Size(width, height);
    }

    /**
     * Factored out to encapsulate calculation of scaling. A scale of 100% is used for all sizes.
     * @param displayMetrics The display according to which the scale should be calculated
     * @return The calculated scaling value
     */
    public int calculateWebViewScale(Size size, DisplayMetrics displayMetrics) {
        // The size and the display metrics are not used; every ad is shown at 100.
        return 100;

    }

    /**
     * The cast to T is erased at runtime, so a checked Throwable passes through without being
     * declared or wrapped. The RuntimeException return type only lets callers write "throw
     * sneakyThrow(e)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static class InterstitialFetcher {

        public InterstitialFetcher() {
            super();
        }

        /**
         * Returns the same singleton that FuseAdAdapter prepared, which is how the activity finds
         * the loaded WebView.
         */
        public FuseInterstitial fetchInterstitial() {
            return FuseInterstitial.getInstance();
        }

    }

    /**
     * Forwards each WebView callback to the matching method of the activity it was created with.
     */
    private class Client extends WebViewClient {
        FuseInterstitialActivity activity;

        public Client(FuseInterstitialActivity activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            activity.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            activity.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            activity.onReceiveError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return activity.shouldOverrideUrlLoading(view, url);
        }

    }

    /**
     * This is the activity's own width and height pair, separate from the imported Size used by
     * the adapter; here it only carries the result of calculateAdSize.
     */
    public static class Size {
        public final int width;
        public final int height;

        public Size(int w, int h) {
            this.width = w;
            this.height = h;
        }
    }

}
