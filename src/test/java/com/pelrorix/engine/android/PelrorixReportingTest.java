/*
 * Checks that game events, a purchase and the game's stop reach both analytics, by reading what
 * they log through ShadowLog after driving MainActivity and the publisher library's notification
 * center. post sends a notification with no delay and drains the main looper, so anything it
 * schedules has run before the checks.
 */
package com.pelrorix.engine.android;

import static org.junit.Assert.*;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Hashtable;

public class PelrorixReportingTest extends GameTestBase {

	static void post(String name, Object object) {
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(name, object), 0);
		idle();
	}

	@Test
	public void reportsPurchaseAndStopReachTheAnalytics() {
		MainActivity main = startGame();
		// a first launch: both analytics report it
		assertTrue(log("GameAnalytics").contains("Add design event: deviceName:"));
		assertTrue(log("DDNA").contains("\"eventName\":\"newPlayer\""));
		assertTrue(log("DDNA").contains("\"eventName\":\"clientDevice\""));
		// The event name and value are joined with a colon in the design event,
		// "taskCompleted:level1".
		PelrorixReporting.sharedInstance().report("taskCompleted", "level1");
		assertTrue(log("GameAnalytics").contains("Add design event: taskCompleted:level1"));
		assertTrue(log("DDNA").contains("\"eventName\":\"taskCompleted\""));

		// the store's information on the default product arrives (the store key stays undecryptable, so it is put in place),
		// then the purchase succeeds
		Hashtable<String, Object> info = new Hashtable<>();
		info.put("price", "$1.99");
		info.put("priceMicros", "1990000");
		info.put("currency", "USD");
		// The purchase singleton's product table is reached by reflection and filled for the
		// game's product ID, so the information notification finds a price for it.
		Hashtable<String, Hashtable<String, Object>> products = ReflectionHelpers.getField(bfgPurchase.sharedInstance(), "mProductInformation");
		products.put(main.getProductID(), info);
		post("NOTIFICATION_PURCHASE_PRODUCTINFORMATION", null);
		// The product information leaves _ProductPrice as the numeric string for 1.99.
		assertEquals(1.99, Double.parseDouble(MainActivity._ProductPrice), 0.001);
		post("NOTIFICATION_PURCHASE_SUCCEEDED", main.getProductID());
		String ga = log("GameAnalytics");
		assertTrue(ga.contains("Add business event: item:" + main.getProductID()));
		// Both analytics get the amount in cents, 1.99 USD becoming 199, together with the
		// currency code.
		assertTrue(ga.contains("\"amount\":199") && ga.contains("\"currency\":\"USD\""));
		assertTrue(log("DDNA").contains("\"transactionType\":\"PURCHASE\""));
		assertTrue(log("DDNA").contains("\"productsSpent\":{\"realCurrency\":{\"realCurrencyType\":\"USD\",\"realCurrencyAmount\":199}}"));

		game.pause().stop().destroy();
		// Destroying the activity is what stops DDNA.
		assertTrue(log("DDNA").contains("stopped, "));
	}
}
