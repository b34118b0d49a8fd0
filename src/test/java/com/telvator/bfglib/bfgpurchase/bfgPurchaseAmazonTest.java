/*
 * Runs the Amazon store path against a store that will not sell. The Google instance is destroyed
 * and app_store is set, so the next sharedInstance gives an Amazon store. Its setup succeeds and
 * saves the user "local_user" in settings. A purchase is then asked for, started and failed, a
 * restore completes with nothing restored, product information stays empty and consumption fails.
 */
package com.telvator.bfglib.bfgpurchase;

import static com.telvator.bfglib.bfgpurchase.PurchaseTestSupport.SKU;
import static com.telvator.bfglib.bfgpurchase.PurchaseTestSupport.await;
import static com.telvator.bfglib.bfgpurchase.PurchaseTestSupport.log;
import static com.telvator.bfglib.bfgpurchase.PurchaseTestSupport.start;
import static org.junit.Assert.*;

import android.app.Activity;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class bfgPurchaseAmazonTest {

	@Test
	public void unpaidAmazonStore() throws Exception {
		// The activity returned by start is the one setupService needs.
		Activity activity = start();
		((bfgPurchaseInternal) bfgPurchase.sharedInstance()).destroy();
		bfgSettings.set("app_store", "Amazon");
		// The cast relies on the current instance being destroyed and app_store being changed
		// before this call.
		bfgPurchaseAmazon amazon = (bfgPurchaseAmazon) bfgPurchase.sharedInstance();
		amazon.setupService(activity);
		await("BILLING_INITIALIZE_SUCCEEDED:null");
		// The current user is set asynchronously after setup, so the test polls for it.
		bfgTestSupport.await(() -> "local_user".equals(amazon.getCurrentUser()));
		assertEquals("local_user", bfgSettings.getString(bfgSettings.BFGSETTING_AMZN_USERID, null));

		amazon.acquireProductInformation(SKU);
		amazon.beginPurchase(SKU);
		await("PURCHASE_ASKUSER:" + SKU);
		amazon.completePurchase(SKU);
		await("PURCHASE_FAILED:" + SKU);
		// The store reports the purchase as started before it reports the failure.
		assertTrue(log.indexOf("PURCHASE_STARTED:" + SKU) < log.indexOf("PURCHASE_FAILED:" + SKU));
		// After the failure a new purchase can start, so nothing is left pending.
		assertTrue(amazon.canStartPurchase(SKU));

		// the purchase updates bring no receipt: the restore completes with nothing restored
		amazon.restorePurchase(SKU);
		await("RESTORE_COMPLETED:null");
		assertFalse(log.contains("RESTORE_SUCCEEDED:" + SKU));
		// the store knew none of the SKUs (its answers came in order, before the updates)
		assertNull(amazon.productInformation(SKU));
		assertFalse(log.contains("PURCHASE_PRODUCTINFORMATION:" + SKU));

		amazon.consumePurchase(SKU);
		// The consumption failure is matched only by its prefix, whatever object it carries.
		bfgTestSupport.await(() -> log.stream().anyMatch(s -> s.startsWith("PURCHASE_CONSUMPTION_FAILED:")));
	}
}
