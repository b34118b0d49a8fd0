/*
 * Checks that GDN-not-shown and logData events reach the reporting service set in settings. Each
 * one is sent as /event/?name=...&value=... followed by the bfgudid parameter.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.*;

import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTestSupport;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class bfgReportingTest {
	@Test
	public void gdnEventsGoToTheReportingService() throws Exception {
		List<String> requests = new CopyOnWriteArrayList<>();
		// The requests list is copy-on-write because the server thread adds to it while the test
		// reads it.
		HttpServer server = bfgTestSupport.serve(ex -> {
			requests.add(ex.getRequestURI().toString());
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		try {
			bfgTestSupport.start();
			bfgTestSupport.network(ConnectivityManager.TYPE_WIFI);
			// The service address is set after start and with the network up, so both events go
			// straight to the local server.
			bfgSettings.set("reporting_service", "http://127.0.0.1:" + server.getAddress().getPort());
			bfgReporting.sharedInstance().recordGDNNotShown();
			bfgReporting.sharedInstance().logData(17, "pm");
			bfgTestSupport.await(() -> requests.size() == 2);
			String udid = "bfgudid=" + bfgUtils.bfgUDID() + "&";
			// An event with no value sends an empty value parameter.
			assertTrue(requests.stream().anyMatch(r -> r.startsWith("/event/?name=gdn_not_shown&value=&" + udid)));
			// logData(17, "pm") becomes the name data_17 with the value pm.
			assertTrue(requests.stream().anyMatch(r -> r.startsWith("/event/?name=data_17&value=pm&" + udid)));
		} finally {
			// The server is stopped even when an assertion fails.
			server.stop(0);
		}
	}
}
