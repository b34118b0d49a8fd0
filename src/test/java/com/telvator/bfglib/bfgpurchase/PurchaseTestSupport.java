package com.telvator.bfglib.bfgpurchase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.android.vending.billing.UnpaidBillingService;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the library as the game does and records the store's notifications ("NAME:object", without NOTIFICATION_). */
final class PurchaseTestSupport {
	static final String SKU = "com.telvator.dmllgoogfull.fullgame";
	static final String[] NAMES = { "BILLING_INITIALIZE_SUCCEEDED", "BILLING_INITIALIZE_FAILED", "PURCHASE_PRODUCTINFORMATION",
			"PURCHASE_PRODUCTINFORMATION_FAILED", "PURCHASE_ASKUSER", "PURCHASE_STARTED", "PURCHASE_FAILED", "PURCHASE_SUCCEEDED",
			"RESTORE_SUCCEEDED", "RESTORE_COMPLETED", "RESTORE_FAILED", "PURCHASE_CONSUMPTION_SUCCEEDED", "PURCHASE_CONSUMPTION_FAILED",
			"VERIFICATION_STARTED", "VERIFICATION_FAILED", "VERIFICATION_SUCCEEDED" };
	static final List<String> log = new ArrayList<String>();

	public static class Rec {
		final String name;

		Rec(String name) {
			this.name = name;
		}

		public void got(NSNotification n) {
			log.add(name + ":" + n.getObject());
		}
	}

	static Activity start() throws Exception {
		bfgTestSupport.restart();
		billingService = UnpaidBillingService.class;
		PaidBillingService.catalogue.clear();
		log.clear();
		for (String name : NAMES) {
			NSNotificationCenter.defaultCenter().addObserver(new Rec(name), "got", "NOTIFICATION_" + name, null);
		}
		bfgTestSupport.network(-1);
		Activity activity = bfgTestSupport.launch();
		bfgTestSupport.network(ConnectivityManager.TYPE_WIFI);
		return activity;
	}

	static void await(String entry) throws InterruptedException {
		bfgTestSupport.await(() -> log.contains(entry));
	}

	/** The Play billing service bound by the next start of billing: the unpaid stand-in unless a test pays. */
	static Class<? extends Service> billingService;

	/** Registers the billing service for the billing service's BIND intent. */
	static void registerBillingService() {
		Intent bind = new Intent(IabHelper.BIND_ACTION).setPackage(IabHelper.BILLING_PACKAGE);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(IabHelper.BILLING_PACKAGE, billingService.getName()),
				Robolectric.setupService(billingService).onBind(bind));
	}

	/**
	 * Google billing behind the key check: the placeholder store key does not decrypt, so the test hands the store a
	 * stand-in key (it opens no purchase signature) as a decrypted key would be handed over.
	 */
	static bfgPurchaseGoogle google() throws Exception {
		await("BILLING_INITIALIZE_FAILED:null");
		registerBillingService();
		bfgPurchaseGoogle google = (bfgPurchaseGoogle) bfgPurchase.sharedInstance();
		google.notification_iab_key_decrypt(NSNotification.notificationWithName(bfgPurchaseGoogle.NOTIFICATION_IAB_KEY_DECRYPT_SUCCEEDED, "stand-in key"));
		await("BILLING_INITIALIZE_SUCCEEDED:null");
		log.clear();
		return google;
	}
}
