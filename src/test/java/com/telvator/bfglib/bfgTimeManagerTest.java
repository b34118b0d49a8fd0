/*
 * Checks that `bfgTimeManager`, started offline, waits for connectivity. It then sends one HEAD
 * request to the "time_server" URL. From the reply's Date header it posts a did-update
 * notification carrying the delta, stores that delta in settings and marks itself updated for the
 * session.
 */
package com.telvator.bfglib;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class bfgTimeManagerTest {
	private final List<String> requests = new CopyOnWriteArrayList<>();
	private HttpServer server;
	private Hashtable<?, ?> update;

	public void updated(NSNotification n) {
		update = (Hashtable<?, ?>) n.getObject();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void offlineWaitsForReachabilityThenHeadDateSetsDelta() throws Exception {
		server = bfgTestSupport.serve(ex -> {
			requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		// the library starts offline: the time manager waits for the network
		bfgTestSupport.start();
		// The server address is set while the library is still offline, so the first request made
		// must come after the network arrives.
		bfgSettings.set("time_server", bfgTestSupport.url(server));
		NSNotificationCenter.defaultCenter().addObserver(this, "updated", bfgTimeManager.NOTIFICATION_DID_UPDATE, null);

		bfgTestSupport.network(ConnectivityManager.TYPE_WIFI);
		// Turning the network on alone posts nothing. It is the broadcast that makes reachability
		// notify the time manager.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		bfgTestSupport.await(() -> update != null);
		// Exactly one HEAD request was made, to the server's root.
		assertEquals("[HEAD /]", requests.toString());
		long delta = (Long) update.get(bfgTimeManager.NOTIFICATION_TIME_MANAGER_DELTA_KEY);
		// the server's Date has whole seconds
		assertTrue(delta > -1000 && delta < 2000);
		// The stored delta must equal the posted one. The 99999 default falls outside the allowed
		// range, so a missing value fails.
		assertEquals(delta, bfgSettings.getLong(bfgSettings.BFG_SETTING_TIME_MANAGER_DELTA_IN_MILLISECONDS, 99999));
		assertTrue(bfgTimeManager.sharedInstance().getDidUpdateThisSession());
	}
}
