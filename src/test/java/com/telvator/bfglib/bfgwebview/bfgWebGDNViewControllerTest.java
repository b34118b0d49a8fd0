package com.telvator.bfglib.bfgwebview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTestSupport;

import java.net.ResponseCache;
import java.util.ArrayList;
import java.util.List;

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
			mWebView = new WebView(this);
			setContentView(mWebView);
			return true;
		}
	}

	private final List<ActivityController<Screen>> shown = new ArrayList<>();

	private Screen show() {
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
		bfgTestSupport.await(screen::isFinishing);
	}

	@Test
	public void messageUrlsCloseTheScreenOrOpenLinks() throws Exception {
		Screen screen = show();
		bfgWebViewClient client = new bfgWebViewClient(screen);
		assertTrue(client.shouldOverrideUrlLoading(screen.mWebView, "http://bfg_android_sdk/bfgOpenUrl?url=http%3A%2F%2Fgames.example%2Fa"));
		assertEquals("http://games.example/a", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		assertTrue(client.shouldOverrideUrlLoading(screen.mWebView, "http://bfg_android_sdk/bfgTapListHeader?list=new"));
		assertFalse(client.shouldOverrideUrlLoading(screen.mWebView, "https://gdn.portal.example/page"));
		assertFalse(screen.isFinishing());
		assertTrue(client.shouldOverrideUrlLoading(screen.mWebView, "http://bfg_android_sdk/bfgTapContinue"));
		assertTrue(screen.isFinishing());

		Screen other = show();
		assertTrue(new bfgWebViewClient(other).shouldOverrideUrlLoading(other.mWebView, "http://bfg_android_sdk/bfgTapResume"));
		assertTrue(other.isFinishing());
	}
}
