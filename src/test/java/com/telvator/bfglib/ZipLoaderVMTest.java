/*
 * Tests the zip loader on a bundled sample. Initialising copies the zip into the app's files
 * directory. Entries are then read as text, as JSON, or as images, and names are resolved to
 * device-specific variants. checkCacheAndZip looks a name up against the zip or a given directory.
 */
package com.telvator.bfglib;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import java.io.File;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZipLoaderVMTest {
	@Test
	public void readsFilesOfBundledZip() throws Exception {
		File files = bfgTestSupport.start().getFilesDir();
		ZipLoaderVM zip = new ZipLoaderVM();
		// A zip that does not exist makes init return false.
		assertFalse(zip.initFromZipFile("bfgLib/missing.zip"));
		assertTrue(zip.initFromZipFile("bfgLib/sample.zip"));
		assertTrue(new File(files, "sample.zip").exists());

		assertEquals("hello zip", zip.fileAsText("readme.txt"));
		assertNull(zip.fileAsText("none.txt"));
		// JSON objects come back with map-style get, and arrays come back as Vector.
		assertEquals("zip", zip.objectFromJSONFile("data.json").get("name"));
		assertEquals(2, ((Vector<?>) zip.objectFromJSONFile("data.json").get("list")).size());
		// a .jpg name finds the .png of the same name
		Bitmap logo = zip.fileAsImage("logo.jpg");
		assertEquals(1, logo.getWidth());

		// without a language prefix first, then the screen's formats, extensions png, webp, jpg
		assertEquals("title-480.png", zip.findDeviceAppropriateName("title"));
		// A name that already has an extension is returned unchanged.
		assertEquals("title.jpg", zip.findDeviceAppropriateName("title.jpg"));
		// With no directory, the zip entry's name is returned. With the files directory, an entry
		// found only in the zip gives null, while the copied sample.zip there is found.
		assertEquals("readme.txt", zip.checkCacheAndZip("readme.txt", null));
		assertNull(zip.checkCacheAndZip("readme.txt", files.getPath()));
		assertEquals("sample.zip", zip.checkCacheAndZip("sample.zip", files.getPath()));
	}
}
