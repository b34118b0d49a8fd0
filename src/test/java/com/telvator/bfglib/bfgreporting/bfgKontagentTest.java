package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Offline, so the events land in the reporting queue instead of going to the events server
@RunWith(RobolectricTestRunner.class)
public class bfgKontagentTest {
	private static final String SERVER = "https://[^/?]+/api/v1/";

	@Before
	public void setUp() throws Exception {
		bfgTestSupport.start();
		Hashtable<String, Object> kt = new Hashtable<>();
		kt.put("api_key1", "K1");
		kt.put("api_key2", "K2");
		kt.put("start_datetime", "2015-01-01 00:00:00 GMT");
		bfgSettings.set("kontagent", kt);
		bfgSettings.set("UID", 42);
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
	public void customEventGoesToBothApiKeys() throws Exception {
		Hashtable<String, Object> data = new Hashtable<>();
		data.put("coins", 10);
		bfgKontagent.logCustomEvent("levelStart", 5, 3, "Level 1", null, null, data);
		List<String> urls = queued(2);
		Pattern event = Pattern.compile(SERVER + "(K1|K2)/evt/\\?s=42&ts=\\d+&n=levelStart&v=5&l=3&st1=Level%201&st2=&st3=&data=(.+)");
		Matcher m1 = event.matcher(urls.get(0)), m2 = event.matcher(urls.get(1));
		assertTrue(urls.get(0), m1.matches() && m2.matches());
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
		assertTrue(urls.get(0), urls.get(0).matches(SERVER + "K[12]/mtu/\\?s=42&ts=\\d+&v=199&tu=direct&st1=sku1&st2=&st3=&data=.+"));
	}
}
