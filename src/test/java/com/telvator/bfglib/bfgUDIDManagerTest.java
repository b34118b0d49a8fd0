/*
 * Starts the library twice and checks that the UDID is made once, as 40 lowercase hex digits, and
 * is kept for the second start. The first start posts true on the UDID-updated notification. The
 * explicit `initialize` and the next start each post false.
 */
package com.telvator.bfglib;

import static org.junit.Assert.*;

import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class bfgUDIDManagerTest {
	private final List<Object> posted = new ArrayList<>();

	public void updated(NSNotification n) {
		posted.add(n.getObject());
	}

	/**
	 * The observer is added between `restart` and `launch`. It must come after `restart` because
	 * that clears the notification center, and before `launch` because the start posts the
	 * notification.
	 */
	private void startApp() throws Exception {
		bfgTestSupport.restart();
		NSNotificationCenter.defaultCenter().addObserver(this, "updated", "BFUDID_NOTIFICATION_UPDATED", null);
		bfgTestSupport.launch();
	}

	@Test
	public void createsTheUdidOnceAndPostsTheUpdate() throws Exception {
		bfgTestSupport.network(-1);
		startApp();
		String udid = bfgUtils.bfgUDID();
		assertTrue(udid, udid.matches("[0-9a-f]{40}"));
		// Creating the UDID on the first start posts true once.
		assertEquals(List.of(true), posted);

		bfgUDIDManager.initialize();
		startApp();
		assertEquals(udid, bfgUtils.bfgUDID());
		// The UDID is unchanged, and the explicit `initialize` plus the second start each add
		// false.
		assertEquals(List.of(true, false, false), posted);
	}
}
