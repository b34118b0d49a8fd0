/*
 * Checks the debug store after a fresh library start. Product lookups return only SKUs the store
 * knows. A consumable can be bought again only after it is consumed. Each failure switch is a
 * getter over the store's shared `_storeState` map, so writing a key there changes what the getter
 * reports.
 */
package com.telvator.bfglib;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class bfgDebugStoreTest {
	/**
	 * These are SKUs the debug store knows. The consume results below show that HINTS is
	 * consumable and FULL is not.
	 */
	static final String FULL = "com.telvator.dmllgoogfull.fullgame";
	static final String HINTS = "com.telvator.dmllgoogfull.hints";

	@Test
	public void purchaseConsumeProductInfoAndFailureSwitches() throws Exception {
		bfgTestSupport.start();
		assertTrue(bfgDebugStore.initialize());
		bfgDebugStore store = bfgDebugStore.sharedInstance();

		// The unknown SKU is dropped rather than returned empty, so two SKUs asked for give one
		// result.
		List<bfgDebugStoreProductInfo> info = store.get_product_information(Arrays.asList(FULL, "unknown"));
		assertEquals(1, info.size());
		assertEquals(FULL, info.get(0).sku);
		// The price is in micros: 4990000 micros is 4.99 in the store's currency unit.
		assertEquals(4990000.0, info.get(0).priceMicros, 0);
		assertFalse(info.get(0).consumable);

		assertTrue(store.do_purchase(HINTS));
		// A second purchase of an owned consumable is refused until it has been consumed.
		assertFalse(store.do_purchase(HINTS));
		assertFalse(store.do_purchase("unknown"));
		assertEquals(Collections.singletonList(HINTS), store.get_purchased_product_skus(Arrays.asList(FULL, HINTS, "unknown")));
		assertTrue(store.do_consume(HINTS));
		assertFalse(store.do_consume(HINTS));
		assertTrue(store.do_purchase(FULL));
		// FULL has been bought but cannot be consumed, because consuming applies only to
		// consumables.
		assertFalse(store.do_consume(FULL));

		assertFalse(store.get_begin_purchase_fails() || store.get_complete_purchase_fails() || store.get_consume_purchase_fails()
				|| store.get_acquire_product_info_fails() || store.get_billing_init_fails() || store.get_can_start_purchase_fails()
				|| store.get_restore_purchase_fails());
		// The switches read `_storeState` on each call, so this one key turns the
		// complete-purchase failure on with no other call.
		store._storeState.put("complete_purchase_fails", true);
		assertTrue(store.get_complete_purchase_fails());
	}
}
