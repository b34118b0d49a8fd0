/*
 * Drives FuseAdAdapter through settings, load, display and the interstitial's callbacks. The
 * WebView and display activity are never run; the test calls the shared FuseInterstitial
 * singleton's callbacks directly instead. A local HttpServer on a free loopback port receives the
 * impression and click beacons, recording their paths and counting down a latch. The adapter's
 * listener is a proxy that records each callback name in order. settings points the beacons at
 * that server, so it must run after setUp.
 */
package com.peltabex.mediation.ads.adapters;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.peltabex.mediation.util.FuseProviderError;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FuseAdAdapterTest {

    private final List<String> events = new ArrayList<>();
    /**
     * Synchronized because the server's handler thread appends while the test thread reads.
     */
    private final List<String> beacons = Collections.synchronizedList(new ArrayList<>());
    /**
     * Reaches zero after two beacon requests, so the test can wait for hits that arrive on another
     * thread.
     */
    private final CountDownLatch twoBeacons = new CountDownLatch(2);
    private HttpServer server;
    private Activity activity;
    private FuseAdAdapter adapter;
    /**
     * Singleton shared across tests; the tests call its callbacks in place of the WebView and the
     * display activity.
     */
    private final FuseInterstitial interstitial = FuseInterstitial.getInstance();

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port, and backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            beacons.add(exchange.getRequestURI().getPath());
            // Status 204 with length -1 sends no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            twoBeacons.countDown();
        });
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter = new FuseAdAdapter(activity, 3);
        adapter.setListener((AdAdapterListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {AdAdapterListener.class}, (proxy, method, args) -> { events.add(method.getName()); return null; }));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void settings(String script) {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        HashMap<String, String> settings = new HashMap<>();
        // These values become intent extras at display: id 42, action close, orientation 2 and lw
        // 480 are checked there.
        for (String[] kv : new String[][] {{"id", "42"}, {"action", "close"}, {"script", script}, {"ph", "480"},
                {"pw", "320"}, {"lh", "320"}, {"lw", "480"}, {"o", "2"}, {"beacon-impression", base + "/impression"},
                {"beacon-click", base + "/click"}}) {
            settings.put(kv[0], kv[1]);
        }
        adapter.onSettingsUpdated(activity, settings);
    }

    @Test
    public void loadsAndDisplaysAnAd() throws Exception {
        settings("<html><body>ad</body></html>");
        // loadAd returns null when there is no error, but the ad becomes available only once the
        // creative page has finished.
        assertNull(adapter.loadAd());
        assertFalse(adapter.isAdAvailable());
        // the WebView reports its pages: the factory's blank page, then the creative
        interstitial.onPageFinished(null, "about:blank");
        assertFalse(adapter.isAdAvailable());
        interstitial.onPageFinished(null, "https://ads.example/creative");
        assertTrue(adapter.isAdAvailable());

        assertTrue(adapter.displayAd());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FuseInterstitialActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(42, started.getIntExtra(FuseInterstitialActivity.EXTRA_AD_ID, 0));
        assertEquals("close", started.getStringExtra(FuseInterstitialActivity.EXTRA_AD_ACTION));
        assertEquals(2, started.getIntExtra(FuseInterstitialActivity.EXTRA_AD_ORIENTATION, 0));
        assertEquals(480, started.getIntExtra(FuseInterstitialActivity.EXTRA_AD_LWIDTH, 0));

        // the display activity reports back through the interstitial
        assertNotNull(interstitial.getWebView());
        // Displaying uses the ad up, so it is no longer available.
        assertFalse(adapter.isAdAvailable());
        interstitial.onAdDisplayed();
        interstitial.onAdClicked();
        interstitial.onAdClosed();
        // A click reports onAdClicked, then onWillLeaveApp.
        assertEquals(Arrays.asList("onAdAvailable", "onAdDisplayed", "onAdClicked", "onWillLeaveApp", "onAdClosed"), events);
        assertTrue(twoBeacons.await(10, TimeUnit.SECONDS));
        // The beacons may arrive in either order, so they are sorted before comparing.
        assertEquals(Arrays.asList("/click", "/impression"), beacons.stream().sorted().toList());
    }

    @Test
    public void loadErrorsGiveNoFill() {
        settings("<html>ad</html>");
        assertNull(adapter.loadAd());
        // A WebView error reports onAdFailedToLoad and records PROVIDER_NO_FILL.
        interstitial.onReceivedError(null, -2, "host lookup", "https://ads.example/creative");
        assertEquals(Arrays.asList("onAdFailedToLoad"), events);
        assertEquals(FuseProviderError.PROVIDER_NO_FILL, adapter.error);
        // Clearing the error shows that displayAd sets PROVIDER_NO_FILL again itself and starts no
        // activity.
        adapter.error = null;
        assertFalse(adapter.displayAd());
        assertEquals(FuseProviderError.PROVIDER_NO_FILL, adapter.error);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // the body is used up by a load: another load needs a new script
        assertEquals(FuseProviderError.PROVIDER_ADAPTER_ERROR, adapter.loadAd());
        // A new adapter that never got settings gives the same adapter error.
        assertEquals(FuseProviderError.PROVIDER_ADAPTER_ERROR, new FuseAdAdapter(activity, 4).loadAd());
    }

    @Test
    public void settingsWithoutAnIdGiveAnAdapterError() {
        HashMap<String, String> settings = new HashMap<>();
        for (String[] kv : new String[][] {{"action", "close"}, {"script", "<html>ad</html>"}, {"ph", "480"},
                {"pw", "320"}, {"lh", "320"}, {"lw", "480"}}) {
            settings.put(kv[0], kv[1]);
        }
        adapter.onSettingsUpdated(activity, settings);
        // Without an id the adapter cannot load, and loadAd returns the adapter error.
        assertFalse(adapter.isCapableOfLoading());
        assertEquals(FuseProviderError.PROVIDER_ADAPTER_ERROR, adapter.loadAd());
    }
}
