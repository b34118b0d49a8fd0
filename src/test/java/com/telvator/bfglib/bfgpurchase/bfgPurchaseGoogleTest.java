/*
 * Drives Google billing in three tests. unpaidStore shows billing failing until google() hands
 * over a key; after that the bound service describes no product and refuses to sell. The
 * paid-store test fills PaidBillingService's catalogue and selects that service before google()
 * binds it. It runs the purchase through Robolectric's recorded intent sender and the activity
 * result, and the purchase is refused at the signature check. The helper test shows which query
 * requests a helper accepts after setup succeeds.
 */
package com.telvator.bfglib.bfgpurchase;

import static com.telvator.bfglib.bfgpurchase.PurchaseTestSupport.SKU;
import static com.telvator.bfglib.bfgpurchase.PurchaseTestSupport.await;
import static com.telvator.bfglib.bfgpurchase.PurchaseTestSupport.google;
import static com.telvator.bfglib.bfgpurchase.PurchaseTestSupport.log;
import static com.telvator.bfglib.bfgpurchase.PurchaseTestSupport.start;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.telvator.bfglib.bfgTestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class bfgPurchaseGoogleTest {

	@Test
	public void unpaidStore() throws Exception {
		start();
		// the placeholder store key does not decrypt: billing cannot start
		await("BILLING_INITIALIZE_FAILED:null");
		// Before google() hands over a key, the store reports its service as unavailable.
		assertFalse(((bfgPurchaseGoogle) bfgPurchase.sharedInstance()).isServiceAvailable());
		bfgPurchaseGoogle google = google();
		assertTrue(google.isServiceAvailable());

		// the store describes no product
		google.acquireProductInformation(SKU);
		// Product information is posted with a null object, not with the SKU.
		await("PURCHASE_PRODUCTINFORMATION:null");
		assertNull(google.productInformation(SKU));

		// the user is asked; without product information the purchase fails at once
		google.beginPurchase(SKU);
		await("PURCHASE_ASKUSER:" + SKU);
		// Without an entry in mProductInformation, the purchase fails straight after the user is
		// asked.
		google.completePurchase(SKU);
		await("PURCHASE_FAILED:" + SKU);

		// with product information the store itself refuses to sell
		log.clear();
		Hashtable<String, Object> info = new Hashtable<String, Object>();
		info.put("price", "4.99");
		// Putting a price straight into mProductInformation lets completePurchase go on to the
		// billing service, which then refuses.
		google.mProductInformation.put(SKU, info);
		google.completePurchase(SKU);
		await("PURCHASE_FAILED:" + SKU);
		// The log was cleared just before, so exactly these two entries in this order show the
		// store's refusal, with nothing else posted.
		assertEquals(Arrays.asList("PURCHASE_STARTED:" + SKU, "PURCHASE_FAILED:" + SKU), log);
		assertTrue(google.canStartPurchase(SKU));

		// nothing to restore, nothing to consume
		google.restorePurchase(SKU);
		await("RESTORE_COMPLETED:null");
		assertFalse(log.contains("RESTORE_SUCCEEDED:" + SKU));
		google.consumePurchase(SKU);
		bfgTestSupport.await(() -> log.stream().anyMatch(s -> s.startsWith("PURCHASE_CONSUMPTION_FAILED:")));
	}

	@Test
	public void unsignedPurchaseOfPaidStoreIsRefused() throws Exception {
		Activity activity = start();
		// The service is chosen before google(), because registerBillingService reads
		// billingService when it binds.
		PurchaseTestSupport.billingService = PaidBillingService.class;
		PaidBillingService.catalogue.put(SKU, "{\"productId\":\"" + SKU
				+ "\",\"price\":\"$4.99\",\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\",\"title\":\"Full game\"}");
		bfgPurchaseGoogle google = google();
		google.acquireProductInformation(SKU);
		await("PURCHASE_PRODUCTINFORMATION:null");
		// price_amount_micros from the catalogue JSON is kept as the string "4990000" under
		// "priceMicros".
		assertEquals("4990000", google.productInformation(SKU).get("priceMicros"));

		google.completePurchase(SKU);
		await("PURCHASE_STARTED:" + SKU);
		// Robolectric records the intent sender that the store asked the activity to start, and
		// sending it starts the buy activity.
		shadowOf(activity).getLastIntentSenderRequest().send();
		// The intent of that activity is passed back as the result data, in the way the platform
		// would return it.
		Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// handleActivityResult returns true for the store's request code, so the result is
		// handled.
		assertTrue(google.handleActivityResult(bfgPurchaseGoogle.RC_REQUEST, Activity.RESULT_OK, answer));
		await("PURCHASE_FAILED:" + SKU);
		// refused by the signature check, not for unreadable purchase data
		assertTrue(ShadowLog.getLogsForTag("bfgPurchase").stream()
				.anyMatch(item -> item.msg.equals("Purchase failed. Signature verification failed for sku " + SKU + ". (response -1003)")));
		// A refused purchase is not queued for server verification.
		assertTrue(bfgGoogleVerification.sharedInstance().isVerificationQueueEmpty());

		// the store owns it now, but an unsigned purchase is not restored
		google.restorePurchase(SKU);
		await("RESTORE_COMPLETED:null");
		assertFalse(log.contains("RESTORE_SUCCEEDED:" + SKU));
	}

	@Test
	public void helperQueuesRequestsUpToItsLimit() throws Exception {
		Activity activity = start();
		PurchaseTestSupport.registerBillingService();
		// The helper is built directly, with a key and a last argument of 1, and bound to the
		// service registered just before.
		bfgIabHelper helper = new bfgIabHelper(activity, "stand-in key", 1);
		List<IabResult> results = new ArrayList<IabResult>();
		helper.startSetup(results::add);
		bfgTestSupport.await(() -> results.size() == 1);
		assertTrue(results.get(0).isSuccess());

		IabHelper.QueryInventoryFinishedListener listener = (result, inventory) -> results.add(result);
		helper.queryInventoryAsync(false, null, listener);
		helper.queryInventoryAsync(false, null, listener);
		// With that helper, two queries are accepted and a third throws IllegalStateException.
		assertThrows(IllegalStateException.class, () -> helper.queryInventoryAsync(false, null, listener));
		// Three results means the setup result plus one result for each of the two accepted
		// queries.
		bfgTestSupport.await(() -> results.size() == 3);
		assertTrue(results.get(2).isSuccess());
	}
}
