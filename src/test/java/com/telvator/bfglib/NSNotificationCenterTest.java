/*
 * Tests the default notification center. Posts are delivered later on the main looper by calling
 * the named method on each observer. The test checks the name and sender filters, the post delay,
 * and both forms of removal. Observer records the object of each notification it receives, so
 * delivery is checked by comparing lists.
 */
package com.telvator.bfglib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NSNotificationCenterTest {
	/**
	 * The center calls received by name, so it must stay public and take one NSNotification.
	 */
	public static class Observer {
		final List<Object> seen = new ArrayList<>();

		public void received(NSNotification n) {
			seen.add(n.getObject());
		}
	}

	private static void post(String name, Object object, long delay) {
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(name, object), delay);
	}

	@Test
	public void deliversByMethodNameOnMainThreadAfterDelayUntilRemoved() throws Exception {
		bfgTestSupport.restart();
		NSNotificationCenter center = NSNotificationCenter.defaultCenter();
		Observer any = new Observer(), fromA = new Observer();
		// A null object means any sender. The observer any takes n1 and n2 from anyone, while
		// fromA takes n1 only when the object is "A".
		center.addObserver(any, "received", "n1", null);
		center.addObserver(any, "received", "n2", null);
		center.addObserver(fromA, "received", "n1", "A");

		// n1 from B reaches only any, and n3 has no observers.
		post("n1", "A", 0);
		post("n1", "B", 0);
		post("n2", "late", 500);
		post("n3", "other", 0);
		assertTrue(any.seen.isEmpty()); // never delivered inside postNotification
		bfgTestSupport.idle();
		assertEquals(List.of("A", "B"), any.seen);
		assertEquals(List.of("A"), fromA.seen);
		// At 499 ms the delayed post is still pending. One more millisecond reaches its 500 ms
		// delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
		assertEquals(2, any.seen.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(List.of("A", "B", "late"), any.seen);

		// Removing with a name drops only the n1 registration, so any still gets n2, and fromA is
		// unaffected.
		center.removeObserver(any, "n1", null);
		post("n1", "A", 0);
		post("n2", "still", 0);
		bfgTestSupport.idle();
		assertEquals(List.of("A", "B", "late", "still"), any.seen);
		assertEquals(List.of("A", "A"), fromA.seen);

		// Removing without a name drops every registration of that observer.
		center.removeObserver(any);
		center.removeObserver(fromA);
		post("n1", "A", 0);
		post("n2", "gone", 0);
		bfgTestSupport.idle();
		assertEquals(4, any.seen.size());
		assertEquals(2, fromA.seen.size());
	}
}
