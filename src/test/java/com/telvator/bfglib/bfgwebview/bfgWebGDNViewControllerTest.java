/*
 * Tests the GDN web screen and its web view clients under Robolectric without reaching the GDN
 * host. Screen replaces attemptToLoadWeb with a blank WebView that reports success. Cache is an
 * HTTP ResponseCache holding at most one page. Each test opens screens through show(), which
 * records their controllers so that tearDown can destroy them; tearDown also clears the default
 * ResponseCache. The tests cover page-valid and page-invalid reports from JavaScript, a screen
 * finishing on its own after setUp sets gdnt to "100", message URLs on the bfg_android_sdk host,
 * closing a connection after a 404, and a 304 reply served from the cache.
 */
package com.telvator.bfglib.bfgwebview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTestSupport;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.InetAddress;
import java.net.ResponseCache;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class bfgWebGDNViewControllerTest {
	/** The GDN screen with its page taken as cached: the cache check would need the GDN host. */
	public static class Screen extends bfgWebGDNViewController {
		@Override
		public boolean attemptToLoadWeb() {
			// The tests pass mWebView to the JavaScript interface and to the clients, so it must
			// be set here and not left to the real loader.
			mWebView = new WebView(this);
			setContentView(mWebView);
			return true;
		}
	}

	/** An HTTP cache holding one page with an ETag; as the platform's, it leaves a request with its own conditions to the server. */
	static class Cache extends ResponseCache {
		String page;

		@Override
		public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
			// A miss happens when no page is set or the request carries its own If-None-Match. In
			// that case the request goes to the server; otherwise the cached page is the answer.
			return page == null || headers.containsKey("If-None-Match") ? null : new CacheResponse() {
				@Override
				public Map<String, List<String>> getHeaders() {
					Map<String, List<String>> map = new HashMap<>();
					// The null key holds the status line, as in HttpURLConnection header maps.
					map.put(null, List.of("HTTP/1.1 200 OK"));
					// "v1" is the ETag to which the server in
					// unchangedCachedResourceComesFromTheCache answers 304.
					map.put("ETag", List.of("\"v1\""));
					map.put("Content-Type", List.of("text/html"));
					return map;
				}

				@Override
				public InputStream getBody() {
					return new ByteArrayInputStream(page.getBytes());
				}
			};
		}

		@Override
		public CacheRequest put(URI uri, URLConnection connection) {
			// Nothing is ever stored, so the cache only ever holds the page a test sets.
			return null;
		}
	}

	private final List<ActivityController<Screen>> shown = new ArrayList<>();

	private Screen show() {
		// Only create() is run: the activity is never started or resumed.
		ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).create();
		shown.add(controller);
		return controller.get();
	}

	// offline: the screen's reports wait in the reporting queue
	@Before
	public void setUp() throws Exception {
		bfgTestSupport.start();
		bfgSettings.set("gdnt", "100");
	}

	@After
	public void tearDown() {
		for (ActivityController<Screen> controller : shown) controller.destroy(); // stops each screen's timeout timer
		ResponseCache.setDefault(null); // the screen installs the HTTP cache of this test's files
	}

	@Test
	public void javaScriptReportsValidOrInvalidPage() throws Exception {
		Screen valid = show();
		new bfgControllerInterfaceForJavaScript(valid, valid.mWebView).ReportPageValid();
		assertEquals(View.VISIBLE, valid.mWebView.getVisibility());
		// The last URL loaded into the view must be the sdkReady call.
		assertEquals("javascript:sdkReady();", shadowOf(valid.mWebView).getLastLoadedUrl());
		assertNull(valid.mTimer); // the valid page cancelled the timeout
		assertFalse(valid.isFinishing());

		Screen invalid = show();
		new bfgControllerInterfaceForJavaScript(invalid, invalid.mWebView).ReportPageInvalid();
		assertTrue(invalid.isFinishing());
	}

	@Test
	public void timeoutFinishesTheScreen() throws Exception {
		Screen screen = show();
		assertFalse(screen.isFinishing());
		// No timer is advanced here. The screen has to finish by itself while await polls
		// isFinishing.
		bfgTestSupport.await(screen::isFinishing);
	}

	@Test
	public void messageUrlsCloseTheScreenOrOpenLinks() throws Exception {
		Screen screen = show();
		bfgWebViewClient client = new bfgWebViewClient(screen);
		// The url parameter is percent-decoded and becomes the data of the started activity, while
		// the screen stays open.
		assertTrue(client.shouldOverrideUrlLoading(screen.mWebView, "http://bfg_android_sdk/bfgOpenUrl?url=http%3A%2F%2Fgames.example%2Fa"));
		assertEquals("http://games.example/a", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		// A list-header tap is consumed but does not finish the screen; the line after next checks
		// this.
		assertTrue(client.shouldOverrideUrlLoading(screen.mWebView, "http://bfg_android_sdk/bfgTapListHeader?list=new"));
		// A URL on any other host returns false and is left to the WebView.
		assertFalse(client.shouldOverrideUrlLoading(screen.mWebView, "https://gdn.portal.example/page"));
		assertFalse(screen.isFinishing());
		assertTrue(client.shouldOverrideUrlLoading(screen.mWebView, "http://bfg_android_sdk/bfgTapContinue"));
		assertTrue(screen.isFinishing());

		Screen other = show();
		assertTrue(new bfgWebViewClient(other).shouldOverrideUrlLoading(other.mWebView, "http://bfg_android_sdk/bfgTapResume"));
		assertTrue(other.isFinishing());
	}

	@Test
	public void failedRequestClosesItsConnection() throws Exception {
		// The cache has no page, so every lookup is a miss and the request goes to the socket.
		ResponseCache.setDefault(new Cache());
		// Port 0 picks a free port. The socket listens on loopback only with a backlog of 1.
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			// The request blocks on the network, so it runs on its own thread while this thread
			// plays the server. No screen and no view are passed in.
			Thread client = new Thread(() -> new bfgWebViewClient(null).shouldInterceptRequest(null, "http://127.0.0.1:" + listener.getLocalPort() + "/a"));
			client.start();
			try (Socket socket = listener.accept()) {
				// Content-Length 9 matches the nine characters of "not found", so the client can
				// read the whole body.
				socket.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 9\r\n\r\nnot found".getBytes());
				// After 5000 ms without the client closing, read throws SocketTimeoutException and
				// the test fails.
				socket.setSoTimeout(5000);
				InputStream in = socket.getInputStream();
				while (in.read() != -1); // until the client closes the connection: a timeout fails the test
			}
			// The join waits for the client thread to end before the listener is closed.
			client.join();
		}
	}

	@Test
	public void unchangedCachedResourceComesFromTheCache() throws Exception {
		HttpServer server = bfgTestSupport.serve(ex -> {
			// Only If-None-Match "v1" gets 304, and anything else gets 500. The length -1 sends no
			// body.
			ex.sendResponseHeaders("\"v1\"".equals(ex.getRequestHeaders().getFirst("If-None-Match")) ? 304 : 500, -1);
			ex.close();
		});
		Cache cache = new Cache();
		cache.page = "<p>page</p>";
		ResponseCache.setDefault(cache);
		// The test passes only if the request reaches the server with If-None-Match "v1", and the
		// type and body then come from the cached page.
		WebResourceResponse response = new bfgCacheWebViewClient().shouldInterceptRequest(null, bfgTestSupport.url(server) + "a");
		// stop(0) closes the server at once, so the assertions read a response whose server is
		// gone.
		server.stop(0);
		assertEquals("text/html", response.getMimeType());
		assertEquals("<p>page</p>", new String(response.getData().readAllBytes()));
	}
}
