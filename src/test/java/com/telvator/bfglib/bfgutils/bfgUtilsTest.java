/*
 * Tests, under Robolectric, the bfgUtils helpers: URL keyword substitution and GET query building,
 * the POST body, a pasteboard file round trip with its version counter, writes and deletes that
 * report success, and a localized lookup that must leave the app locale alone. setUp sets the user
 * id to 42 and reads the BFGUDID setting after bfgTestSupport.start(). The expected strings are
 * built from those values, so the udid never has to be known.
 */
package com.telvator.bfglib.bfgutils;

import static org.junit.Assert.*;

import android.os.Environment;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class bfgUtilsTest {
	/**
	 * The BFGUDID setting as read in setUp. If the setting is absent it is null, and the
	 * concatenations below then expect the text "null".
	 */
	private String udid;

	@Before
	public void setUp() throws Exception {
		bfgTestSupport.start();
		// 42 is what VAR_USERID and the userID parameter must turn into below.
		bfgSettings.set("UID", 42);
		udid = bfgSettings.getString("BFGUDID", null);
	}

	@Test
	public void urlKeywords() {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		// Example: for a package "com.a.b", VAR_BUNDLE_ID becomes "com.a.b" and
		// VAR_BUNDLE_ID_SUFFIX becomes "b". VAR_SERVER takes the server argument, and "en" is the
		// test environment's language.
		String url = bfgUtils.replaceURLKeywords(null, "http://127.0.0.1", "VAR_SERVER/p?u=VAR_UDID&b=VAR_BUNDLE_ID&s=VAR_BUNDLE_ID_SUFFIX&user=VAR_USERID&l=VAR_LANGUAGE", null);
		// If the package name has no dot, lastIndexOf gives -1 and the suffix is the whole name.
		assertEquals("http://127.0.0.1/p?u=" + udid + "&b=" + pkg + "&s=" + pkg.substring(pkg.lastIndexOf('.') + 1) + "&user=42&l=en", url);
		String get = bfgUtils.standardizeGetURL(null, "http://127.0.0.1", "VAR_SERVER/evt?");
		// bfgudid must come first and bfglib second. The bfglib value is not checked.
		assertTrue(get, get.startsWith("http://127.0.0.1/evt?bfgudid=" + udid + "&bfglib="));
		// Each parameter is matched with its surrounding '&', so a parameter with a longer name
		// cannot match by accident. No VAR_ keyword may be left unreplaced.
		assertTrue(get, get.contains("&platform=android&") && get.contains("&userID=42&") && !get.contains("VAR_"));
	}

	@Test
	public void postBody() throws Exception {
		// With false and no data, the payload is an empty JSON object.
		assertEquals("apiKey=KEY&payload={}", bfgUtils.standardizePostBody("KEY", false, null));
		Hashtable<String, Object> data = new Hashtable<>();
		data.put("platform", "mine");
		String body = bfgUtils.standardizePostBody("KEY", true, data);
		assertTrue(body.startsWith("apiKey=KEY&payload={"));
		JSONObject payload = new JSONObject(body.substring("apiKey=KEY&payload=".length()));
		assertEquals(udid, payload.getString("bfgudid"));
		assertEquals("42", payload.getString("userID"));
		// The caller's "platform" is kept at the top level, and deviceInfo still holds "android".
		assertEquals("mine", payload.getString("platform"));
		assertEquals("android", payload.getJSONObject("deviceInfo").getString("platform"));
	}

	@Test
	public void pasteboardRoundTrip() throws Exception {
		// With storage mounted, the item goes to the public Downloads directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Hashtable<String, Object> item = new Hashtable<>();
		item.put("score", "10");
		bfgUtils.setPasteboardItem("pb", item);
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "pb");
		// Reading as ISO-8859-1 maps every byte to one character. The key must not appear as plain
		// text in the stored bytes.
		assertFalse(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").contains("score"));
		Hashtable<String, Object> read = bfgUtils.getPasteboardItem("pb");
		assertEquals("10", read.get("score"));
		// The first write gives version 1. Writing back the map that was read gives 2, so the
		// version counts the writes of a map that carries it.
		assertEquals(1, read.get(bfgUtils.PB_VERSION_KEY));
		bfgUtils.setPasteboardItem("pb", read);
		assertEquals(2, bfgUtils.getPasteboardItem("pb").get(bfgUtils.PB_VERSION_KEY));
		bfgUtils.deletePasteboard("pb");
		assertFalse(file.exists());

		// without external storage the item is kept in the app's own files
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		bfgUtils.setPasteboardItem("pb2", item);
		assertEquals("10", bfgUtils.getPasteboardItem("pb2").get("score"));
	}

	@Test
	public void writesAndDeletesReportTheirResult() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		assertTrue(bfgUtils.writeDataToExternalFile("x".getBytes(), new File(dir, "x").getPath()));
		// An empty map still reports true.
		assertTrue(bfgUtils.writeToPrefs(RuntimeEnvironment.getApplication(), "p", new Hashtable<>()));
		File tree = new File(dir, "tree/sub");
		// This builds tree/sub/f, so deleteDirectory has to remove a non-empty subdirectory as
		// well as its parent.
		assertTrue(tree.mkdirs() && new File(tree, "f").createNewFile());
		assertTrue(bfgUtils.deleteDirectory(tree.getParentFile()));
		assertFalse(tree.getParentFile().exists());
	}

	@Test
	public void localizedStringLeavesAppLocale() {
		// The lookup asks for "fr" yet expects "OK". The next line checks that the base context is
		// still in English afterwards.
		assertEquals("OK", bfgUtils.getLocalizedStringFromRes("ok", "fr"));
		assertEquals("en", bfgManager.getBaseContext().getResources().getConfiguration().locale.getLanguage());
	}
}
