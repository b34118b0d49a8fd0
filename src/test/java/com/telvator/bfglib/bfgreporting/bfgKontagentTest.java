/*
 * Tests bfgKontagent against a local server written into the kontagent settings, with UID 42
 * giving s=42. Online, events reach the server once for each API key. With no network set, they
 * are queued, and queued() counts runner starts before it reads them. The tests cover the push
 * session's UDID, data encoding, replacing too-long URLs with a report, the heartbeat thread's
 * lifecycle and purchase revenue.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTestSupport;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;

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
import org.robolectric.util.ReflectionHelpers;

// The events server is a local one: offline, the events wait in the reporting queue; online, they reach it
@RunWith(RobolectricTestRunner.class)
public class bfgKontagentTest {
	private final List<String> received = new CopyOnWriteArrayList<>();
	private HttpServer server;
	/**
	 * Regex prefix for queued URLs, quoted so that the dots and colon of the address match
	 * literally.
	 */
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
		// Polls until the queue runner has been started count times, then requires exactly count
		// queue lines and that each one parses as a URI.
		File queue = new File(RuntimeEnvironment.getApplication().getFilesDir(), "queuedCache.txt");
		List<String> lines = new ArrayList<>();
		// A one-element array lets the lambda keep its count across polls.
		int[] runs = { 0 };
		bfgTestSupport.await(() -> {
			while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) runs[0]++;
			return runs[0] == count;
		});
		lines.addAll(Files.readAllLines(queue.toPath()));
		assertEquals(count, lines.size());
		// URI.create throws on a line that is not a valid URI, which fails the test.
		for (String line : lines) URI.create(line);
		return lines;
	}

	private static void post(String name, Object object) {
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(name, object), 0);
		bfgTestSupport.idle();
	}

	@Test
	public void startWithTheServicesAppStartsAPushSessionWithTheStoredUdid() {
		// The first log line under this tag is the session start, and it carries the stored UDID.
		String session = ShadowLog.getLogsForTag("PeltabexContext").get(0).msg;
		assertTrue(session, session.contains("bfgUDID=" + bfgSettings.getString("BFGUDID", null)));
	}

	@Test
	public void customEventReachesTheServerForBothApiKeys() throws Exception {
		bfgTestSupport.network(ConnectivityManager.TYPE_WIFI);
		Hashtable<String, Object> data = new Hashtable<>();
		data.put("coins", 10);
		bfgKontagent.logCustomEvent("levelStart", 5, 3, "Level 1", null, null, data);
		// One custom event gives two requests, one for each API key.
		bfgTestSupport.await(() -> received.size() == 2);
		Pattern event = Pattern.compile("/api/v1/(YOUR_KT_API_KEY[12])/evt/\\?s=42&ts=\\d+&n=levelStart&v=5&l=3&st1=Level%201&st2=&st3=&data=(.+)");
		Matcher m1 = event.matcher(received.get(0)), m2 = event.matcher(received.get(1));
		assertTrue(received.get(0), m1.matches() && m2.matches());
		// The two requests use different keys.
		assertNotEquals(m1.group(1), m2.group(1));
		// The data parameter is URL-safe Base64 of a JSON object that holds the event data plus
		// platform and bfgudid.
		JSONObject json = new JSONObject(new String(Base64.getUrlDecoder().decode(m1.group(2))));
		assertEquals(10, json.getInt("coins"));
		assertEquals("android", json.getString("platform"));
		assertEquals(bfgSettings.getString("BFGUDID", null), json.getString("bfgudid"));
	}

	@Test
	public void tooLongUrlIsReplacedByAReport() throws Exception {
		Hashtable<String, Object> data = new Hashtable<>();
		// 1,330 padding characters make the event URL too long.
		data.put("pad", new String(new char[1330]).replace('\0', 'x'));
		bfgKontagent.logCustomEvent("levelStart", 5, 3, null, null, null, data);
		// a name too long for the report as well: the report keeps its first 32 characters
		String name = new String(new char[2000]).replace('\0', 'n');
		bfgKontagent.logCustomEvent(name, 5, 3, null, null, null, null);
		// Four lines are two events times two keys. Each line is a report naming the event,
		// levelStart or the first 32 characters of the name, and the padding and the 33-character
		// prefix are absent.
		for (String url : queued(4)) {
			assertTrue(url, url.contains("/evt/?") && url.matches(".*&st1=Event%20URL%20is%20too%20long.%20(levelStart|n{32})%20URL.*"));
			assertFalse(url.contains("xxxxxxxx") || url.contains(name.substring(0, 33)));
		}
	}

	@Test
	public void pauseEndsTheHeartbeatThreadAndAnotherSetupStartsOne() throws Exception {
		// The heartbeat thread is read by reflection before the pause.
		Thread beat = ReflectionHelpers.getField(bfgKontagent.sharedInstance(), "heartbeatThread");
		post("bfg_app_pause", null);
		beat.join(5000);
		// After the pause the thread has ended within five seconds.
		assertFalse(beat.isAlive());
		post("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);
		// A settings update sets the heartbeat thread field again.
		assertNotNull(ReflectionHelpers.getField(bfgKontagent.sharedInstance(), "heartbeatThread"));
	}

	@Test
	public void verifiedPurchaseSendsRevenue() throws Exception {
		// no override: the store's price in micros, here beyond the int range
		Hashtable<String, Object> info = new Hashtable<>();
		// 25,000,000,000 micros is beyond the int maximum of 2,147,483,647; the revenue sent is
		// 25,000,000,000 / 10,000 = 2,500,000.
		info.put("priceMicros", "25000000000");
		ReflectionHelpers.<Hashtable<String, Object>>getField(bfgPurchase.sharedInstance(), "mProductInformation").put("sku2", info);
		post("NOTIFICATION_VERIFICATION_SUCCEEDED", "sku2");
		bfgSettings.set("reporting_price_override", "199");
		post("NOTIFICATION_VERIFICATION_SUCCEEDED", "sku1");
		List<String> urls = queued(4);
		assertTrue(urls.get(0), urls.get(0).matches(api + "YOUR_KT_API_KEY[12]/mtu/\\?s=42&ts=\\d+&v=2500000&tu=direct&st1=sku2&st2=&st3=&data=.+"));
		// An override is sent as v=199 unchanged and replaces the store price.
		assertTrue(urls.get(2), urls.get(2).matches(api + "YOUR_KT_API_KEY[12]/mtu/\\?s=42&ts=\\d+&v=199&tu=direct&st1=sku1&st2=&st3=&data=.+"));
	}
}
