package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTestSupport;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// The events server is a local one: offline, the events wait in the reporting queue; online, they reach it
@RunWith(RobolectricTestRunner.class)
public class bfgKontagentTest {
	private final List<String> received = new CopyOnWriteArrayList<>();
	private HttpServer server;
	private String api;

	@Before
	public void setUp() throws Exception {
		server = bfgTestSupport.serve(ex -> {
			received.add(ex.getRequestURI().toString());
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		bfgTestSupport.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		((Hashtable<String, Object>) bfgSettings.get("kontagent")).put("server", url);
		api = Pattern.quote(url) + "/api/v1/";
		bfgSettings.set("UID", 42);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	// each send ends by starting the queue runner
	private List<String> queued(int count) throws Exception {
		File queue = new File(RuntimeEnvironment.getApplication().getFilesDir(), "queuedCache.txt");
		List<String> lines = new ArrayList<>();
		int[] runs = { 0 };
		bfgTestSupport.await(() -> {
			while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) runs[0]++;
			return runs[0] == count;
		});
		lines.addAll(Files.readAllLines(queue.toPath()));
		assertEquals(count, lines.size());
		for (String line : lines) URI.create(line);
		return lines;
	}

	@Test
	public void startWithTheServicesAppStartsAPushSessionWithTheStoredUdid() {
		String session = ShadowLog.getLogsForTag("PeltabexContext").get(0).msg;
		assertTrue(session, session.contains("bfgUDID=" + bfgSettings.getString("BFGUDID", null)));
	}

	@Test
	public void customEventReachesTheServerForBothApiKeys() throws Exception {
		bfgTestSupport.network(ConnectivityManager.TYPE_WIFI);
		Hashtable<String, Object> data = new Hashtable<>();
		data.put("coins", 10);
		bfgKontagent.logCustomEvent("levelStart", 5, 3, "Level 1", null, null, data);
		bfgTestSupport.await(() -> received.size() == 2);
		Pattern event = Pattern.compile("/api/v1/(YOUR_KT_API_KEY[12])/evt/\\?s=42&ts=\\d+&n=levelStart&v=5&l=3&st1=Level%201&st2=&st3=&data=(.+)");
		Matcher m1 = event.matcher(received.get(0)), m2 = event.matcher(received.get(1));
		assertTrue(received.get(0), m1.matches() && m2.matches());
		assertNotEquals(m1.group(1), m2.group(1));
		JSONObject json = new JSONObject(new String(Base64.getUrlDecoder().decode(m1.group(2))));
		assertEquals(10, json.getInt("coins"));
		assertEquals("android", json.getString("platform"));
		assertEquals(bfgSettings.getString("BFGUDID", null), json.getString("bfgudid"));
	}

	@Test
	public void tooLongUrlIsReplacedByAReport() throws Exception {
		Hashtable<String, Object> data = new Hashtable<>();
		data.put("pad", new String(new char[1330]).replace('\0', 'x'));
		bfgKontagent.logCustomEvent("levelStart", 5, 3, null, null, null, data);
		for (String url : queued(2)) {
			assertTrue(url, url.contains("/evt/?") && url.contains("&st1=Event%20URL%20is%20too%20long.%20levelStart"));
			assertFalse(url.contains("xxxxxxxx"));
		}
	}

	@Test
	public void verifiedPurchaseSendsRevenue() throws Exception {
		bfgSettings.set("reporting_price_override", "199");
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_VERIFICATION_SUCCEEDED", "sku1"), 0);
		List<String> urls = queued(2);
		assertTrue(urls.get(0), urls.get(0).matches(api + "YOUR_KT_API_KEY[12]/mtu/\\?s=42&ts=\\d+&v=199&tu=direct&st1=sku1&st2=&st3=&data=.+"));
	}
}
