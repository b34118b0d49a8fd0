/*
 * Drives `bfgManager` after a fresh library start. Online, it opens the more-games web view and
 * the privacy, terms and support pages with every URL placeholder filled in. Offline, an alert
 * appears only when the connection check asks for one. A connectivity broadcast and the three
 * activity life-cycle calls each post a notification. After a pause, a new start no longer counts
 * as the first run.
 */
package com.telvator.bfglib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.telvator.bfglib.bfgwebview.bfgWebGDNViewController;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class bfgManagerTest {
	/**
	 * This holds the object of each notification received, as text, in arrival order.
	 */
	private final List<String> seen = new ArrayList<>();

	public void record(NSNotification n) {
		seen.add(String.valueOf(n.getObject()));
	}

	/**
	 * This takes the next started activity, requires it to be a view intent, and returns its data
	 * URI.
	 */
	private static String nextView() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	@Test
	public void moreGamesPrivacyTermsAndSupportOpenWhenOnline() throws Exception {
		bfgTestSupport.start();
		bfgTestSupport.network(ConnectivityManager.TYPE_WIFI);
		bfgManager manager = bfgManager.sharedInstance();
		assertTrue(manager.checkForInternetConnection(true));

		manager.showMoreGames();
		// More games opens the library's own web view activity rather than a view intent.
		Intent games = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(bfgWebGDNViewController.class.getName(), games.getComponent().getClassName());
		manager.showPrivacy();
		assertEquals("http://www.publisher.example/privacy.html", nextView());
		manager.showTerms();
		assertEquals("http://www.publisher.example/terms.html", nextView());
		manager.showSupport();
		String support = nextView();
		// The support URL must carry the store and style query, and no "VAR_" placeholder may be
		// left unfilled.
		assertTrue(support, support.contains(".example/help/index.html?rn=google&style=mobile"));
		assertFalse(support, support.contains("VAR_"));
		bfgTestSupport.idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void offlineShowsAlertOnlyWhenAsked() throws Exception {
		bfgTestSupport.start();
		bfgManager manager = bfgManager.sharedInstance();
		// With no network the check fails. Because its argument is false, no dialog follows even
		// after the main looper runs.
		assertFalse(manager.checkForInternetConnection(false));
		bfgTestSupport.idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		assertFalse(manager.checkForInternetConnection(true));
		bfgTestSupport.idle();
		ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(string("bfg_offline_title"), alert.getTitle().toString());
		assertEquals(string("bfg_offline_message"), alert.getMessage().toString());
	}

	/**
	 * This looks up a string resource by its name in the app's package and returns its text.
	 */
	private static String string(String name) {
		Application app = RuntimeEnvironment.getApplication();
		return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
	}

	@Test
	public void connectivityAndLifeCycleArePostedAndFirstRunIsRemembered() throws Exception {
		Activity activity = bfgTestSupport.start();
		assertTrue(bfgManager.sharedInstance().isFirstTime());
		NSNotificationCenter center = NSNotificationCenter.defaultCenter();
		// A null object subscribes to these names from any sender.
		for (String name : new String[] { "kBFGReachabilityChangedNotification", "bfg_app_resume", "bfg_app_pause", "bfg_app_stop" }) {
			center.addObserver(this, "record", name, null);
		}

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		bfgTestSupport.idle();
		// The broadcast posts a single reachability notification whose object is 0, the offline
		// status also seen in `bfgReachabilityTest`.
		assertEquals(List.of("0"), seen);
		bfgManager.activityResumed(activity);
		bfgManager.activityPaused(activity);
		bfgManager.activityStopped(activity);
		bfgTestSupport.idle();
		// Resume, pause and stop each post one more notification, giving 1 + 3 = 4.
		assertEquals(4, seen.size());

		// the pause wrote the settings: the next start of the app is not the first
		bfgTestSupport.start();
		assertFalse(bfgManager.sharedInstance().isFirstTime());
	}
}
