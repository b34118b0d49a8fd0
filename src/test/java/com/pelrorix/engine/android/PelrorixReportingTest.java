package com.pelrorix.engine.android;

import static org.junit.Assert.*;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;

import org.junit.Test;

public class PelrorixReportingTest extends GameTestBase {

	@Test
	public void reportsPurchaseAndStopReachTheAnalytics() {
		MainActivity main = startGame();
		PelrorixReporting.sharedInstance().report("taskCompleted", "level1");
		assertTrue(log("GameAnalytics").contains("Add design event: taskCompleted:level1"));
		assertTrue(log("DDNA").contains("\"eventName\":\"taskCompleted\""));

		// a purchase of the default product at 1.99 USD
		MainActivity._ProductPrice = "1.99";
		MainActivity._ProductCurrency = "USD";
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_SUCCEEDED", main.getProductID()), 0);
		idle();
		String ga = log("GameAnalytics");
		assertTrue(ga.contains("Add business event: item:" + main.getProductID()));
		assertTrue(ga.contains("\"amount\":199") && ga.contains("\"currency\":\"USD\""));
		assertTrue(log("DDNA").contains("\"transactionType\":\"PURCHASE\""));

		game.pause().stop().destroy();
		assertTrue(log("DDNA").contains("stopped, "));
	}
}
