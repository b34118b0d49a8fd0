/*
 * Checks `bfgSettings` from a fresh start. The shipped defaults load, but reloading them keeps
 * values already stored. Each value type written before a pause comes back after the singleton is
 * rebuilt, including numbers stored as text. Setting a key or clearing it posts a change
 * notification.
 */
package com.telvator.bfglib;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class bfgSettingsTest {
	/**
	 * This holds the objects of the change notifications for key "k" only.
	 */
	private final List<Object> changes = new ArrayList<>();

	public void changed(NSNotification n) {
		if ("k".equals(((Hashtable<?, ?>) n.getObject()).get("key"))) changes.add(n.getObject());
	}

	@Before
	public void setUp() throws Exception {
		bfgTestSupport.start();
	}

	@Test
	public void defaultsFromRawFileDoNotOverrideStoredValues() {
		// Both values come from the raw default file read at start-up.
		assertEquals("Google", bfgSettings.getString("app_store", null));
		assertEquals(6000, bfgSettings.getInteger("gdnt", 0));
		bfgSettings.set("app_store", "Amazon");
		// Reloading the defaults does not replace a value that has already been stored.
		bfgSettings.loadDefaultFile("bfg_default_settings");
		assertEquals("Amazon", bfgSettings.getString("app_store", null));
	}

	@Test
	public void setGetEachTypeAndPersistAcrossRestart() throws Exception {
		Vector<String> names = new Vector<>();
		names.add("a");
		Hashtable<String, Object> row = new Hashtable<>();
		row.put("sku", "x");
		Vector<Hashtable<String, Object>> rows = new Vector<>();
		rows.add(row);
		bfgSettings.set("s", "text");
		bfgSettings.set("i", 7);
		// This long is above the int range, so it must round-trip as a long.
		bfgSettings.set("l", 5000000000L);
		bfgSettings.set("d", 2.5);
		bfgSettings.set("b", true);
		bfgSettings.set("v", names);
		bfgSettings.set("rows", rows);
		// numbers that arrive as text
		bfgSettings.set("sl", "6000000000");
		bfgSettings.set("sd", "0.25");
		// values written when the app pauses come back in a new process
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("bfg_app_pause", null), 0);
		bfgTestSupport.idle();
		// Setting the private static `sharedInstance` to null makes `initialize` build the
		// settings again from what was written, as a new process would.
		Field instance = bfgSettings.class.getDeclaredField("sharedInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		bfgSettings.initialize();

		assertEquals("text", bfgSettings.getString("s", null));
		assertEquals(7, bfgSettings.getInteger("i", 0));
		assertEquals(5000000000L, bfgSettings.getLong("l", 0));
		assertEquals(2.5, bfgSettings.getDouble("d", 0), 0);
		assertTrue(bfgSettings.getBoolean("b", false));
		assertEquals(names, bfgSettings.getStringVector("v", null));
		assertEquals("x", bfgSettings.getDictionaryArray("rows", null).get(0).get("sku"));
		assertEquals(6000000000L, bfgSettings.getLong("sl", 0));
		assertEquals(0.25, bfgSettings.getDouble("sd", 0), 0);
		// A missing key returns the default passed in.
		assertEquals("none", bfgSettings.get("missing", "none"));
	}

	@Test
	public void changeNotification() {
		NSNotificationCenter.defaultCenter().addObserver(this, "changed", bfgSettings.NOTIFICATION_BFGSETTING_CHANGED, null);
		bfgSettings.set("k", "v");
		bfgSettings.set("k", null);
		bfgTestSupport.idle();
		// A `TreeMap` sorts the keys, so the text no longer depends on `Hashtable` order.
		assertEquals("{key=k, value=v}", new java.util.TreeMap<>((Hashtable<?, ?>) changes.get(0)).toString());
		assertEquals("{key=k}", changes.get(1).toString());
		assertNull(bfgSettings.get("k"));
	}
}
