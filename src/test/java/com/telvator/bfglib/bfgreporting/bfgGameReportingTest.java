/*
 * Checks that bfgGameReporting's purchase location follows the pay wall and main menu being shown
 * and closed. It then checks that a level-start event, with no network set, is written to the
 * reporting queue file with its API key path and st1 value.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.*;

import com.telvator.bfglib.bfgTestSupport;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class bfgGameReportingTest {
	@Test
	public void customEventsAndPurchaseLocationFollowingTheScreens() throws Exception {
		// start returns the context whose files directory holds the queue.
		File queue = new File(bfgTestSupport.start().getFilesDir(), "queuedCache.txt");
		bfgGameReporting reporting = bfgGameReporting.sharedInstance();
		reporting.logPurchasePayWallShown("shop");
		// The location is set only while a screen is shown, and closing that screen clears it to
		// null.
		assertEquals("paywall", reporting.getPurchaseLocation());
		reporting.logPurchasePayWallClosed("shop");
		assertNull(reporting.getPurchaseLocation());
		reporting.logPurchaseMainMenuShown();
		assertEquals("mainmenu", reporting.getPurchaseLocation());
		reporting.logPurchaseMainMenuClosed();
		assertNull(reporting.getPurchaseLocation());

		// offline, so the event waits in the reporting queue
		reporting.logLevelStart("L1");
		// The event is written asynchronously, so the test polls until the file holds it.
		bfgTestSupport.await(() -> queue.exists() && read(queue).contains("n=levelStart"));
		String event = read(queue).lines().filter(l -> l.contains("n=levelStart")).findFirst().get();
		// The event line is passed as the failure message so that a mismatch shows it.
		assertTrue(event, event.contains("/YOUR_KT_API_KEY1/evt/?") && event.contains("&st1=L1&"));
	}

	/**
	 * Returns an empty string while the file is missing or cannot be read, so the polling simply
	 * tries again.
	 */
	private static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()));
		} catch (Exception e) {
			return "";
		}
	}
}
