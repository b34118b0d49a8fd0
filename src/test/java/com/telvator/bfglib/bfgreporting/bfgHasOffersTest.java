/*
 * Tests bfgHasOffers through the Tune log lines "would send: action=...&". The tests cover the
 * enabled window read from the hasoffers setting, an install event sent only on the first start,
 * and purchase events sent on verification. These include the pay wall event and the revenue taken
 * from reporting_price_override.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.*;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTestSupport;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// The attribution stand-in logs each request it would send
@RunWith(RobolectricTestRunner.class)
public class bfgHasOffersTest {
	/**
	 * The "&" after the action keeps "purchase" from also matching "purchased_pay_wall".
	 */
	private static List<String> sent(String action) {
		List<String> found = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tune")) {
			if (item.msg.startsWith("would send: action=" + action + "&")) found.add(item.msg);
		}
		return found;
	}

	private static void post(String name, Object object) {
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(name, object), 0);
		// Running pending main-looper work lets observers handle the notification before the test
		// checks the log.
		bfgTestSupport.idle();
	}

	@Test
	public void enabledWindow() throws Exception {
		bfgTestSupport.start();
		bfgHasOffers hasOffers = bfgHasOffers.sharedInstance();
		bfgSettings.set("hasoffers", null);
		// With no hasoffers setting it is disabled, while an empty table counts as enabled.
		assertFalse(hasOffers.isEnabled());
		Hashtable<String, Object> window = new Hashtable<>();
		bfgSettings.set("hasoffers", window);
		assertTrue(hasOffers.isEnabled());
		// A start time in the future disables it.
		window.put("start_datetime", "2999-01-01 00:00:00 GMT");
		assertFalse(hasOffers.isEnabled());
		window.put("start_datetime", "2015-01-01 00:00:00 GMT");
		// A window that has already ended disables it as well.
		window.put("end_datetime", "2016-01-01 00:00:00 GMT");
		assertFalse(hasOffers.isEnabled());
	}

	@Test
	public void installEventOnlyOnFirstStart() throws Exception {
		bfgTestSupport.start();
		bfgTestSupport.await(() -> sent("session").size() == 1);
		String udid = bfgSettings.getString("BFGUDID", null);
		assertEquals(1, sent("bfginstall").size());
		// The install event carries the stored UDID as user_id.
		assertTrue(sent("bfginstall").get(0).contains("&user_id=" + udid + "&"));
		// The pause before the next start lets that start open a second session.
		post("bfg_app_pause", null);

		bfgTestSupport.start();
		bfgTestSupport.await(() -> sent("session").size() == 2);
		// The second start sends a session but no second install event.
		assertEquals(1, sent("bfginstall").size());
	}

	@Test
	public void verifiedPurchaseTracked() throws Exception {
		bfgTestSupport.start();
		bfgTestSupport.await(() -> sent("session").size() == 1);
		String udid = bfgSettings.getString("BFGUDID", null);
		bfgSettings.set("reporting_price_override", "3");
		post("NOTIFICATION_VERIFICATION_SUCCEEDED", "sku1");
		assertEquals(1, sent("purchase").size());
		// An override of "3" is sent as revenue=3.0 with an empty currency code, and the UDID goes
		// into both reference fields.
		assertTrue(sent("purchase").get(0).endsWith("&revenue=3.0&currency_code=&advertiser_ref_id=" + udid + "&attribute_sub1=" + udid));
		// bought at the pay wall: a second event
		bfgGameReporting.sharedInstance().logPurchasePayWallShown("level");
		post("NOTIFICATION_VERIFICATION_SUCCEEDED", "sku1");
		assertEquals(2, sent("purchase").size());
		// With the pay wall shown, a verified purchase sends both a purchase event and a
		// purchased_pay_wall event.
		assertEquals(1, sent("purchased_pay_wall").size());
	}
}
