package com.telvator.bfglib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class bfgDownloadTest {
	private static final byte[] DATA = "0123456789abcdefghij".getBytes();
	private final List<String> ranges = new CopyOnWriteArrayList<>();
	private final CountDownLatch release = new CountDownLatch(1);
	private volatile boolean holdAfterFirstPart;
	private HttpServer server;
	private File file;
	private int callbacks;

	@Before
	public void setUp() throws Exception {
		server = bfgTestSupport.serve(ex -> {
			String range = ex.getRequestHeaders().getFirst("Range");
			ranges.add(ex.getRequestURI() + " " + range);
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			ex.sendResponseHeaders(range == null ? 200 : 206, 0);
			OutputStream out = ex.getResponseBody();
			out.write(DATA, from, 5);
			out.flush();
			if (holdAfterFirstPart) {
				try { release.await(); } catch (InterruptedException e) { }
			}
			out.write(DATA, from + 5, DATA.length - from - 5);
			ex.close();
		});
		Activity activity = bfgTestSupport.start();
		bfgTestSupport.network(ConnectivityManager.TYPE_WIFI);
		bfgSettings.set("data_url", bfgTestSupport.url(server));
		bfgDownload.setDownloadStatusChangeCallback(() -> callbacks++);
		file = new File(activity.getFilesDir(), "level.pak");
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
	}

	private void runService() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(bfgDownloadService.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(bfgDownloadService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void downloadsIntoFileWithStatusSizeNameAndCallback() throws Exception {
		assertEquals(bfgDownload.DOWNLOAD_STATUS_UNLISTED, bfgDownload.getDownloadStatus("level.pak"));
		assertTrue(bfgDownload.beginDownload("level.pak", file.getPath(), false));
		runService();
		bfgTestSupport.await(() -> bfgDownload.getDownloadStatus("level.pak") == bfgDownload.DOWNLOAD_STATUS_COMPLETED_SUCCESS);
		String path = "/" + RuntimeEnvironment.getApplication().getPackageName() + "/level.pak";
		assertEquals("[" + path + " null]", ranges.toString());
		assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
		assertEquals(DATA.length, bfgDownload.getDownloadSize("level.pak"));
		assertEquals(file.getPath(), bfgDownload.getDownloadFilename("level.pak"));
		bfgTestSupport.await(() -> callbacks > 0);
	}

	@Test
	public void existingFileResumesWithRange() throws Exception {
		Files.write(file.toPath(), new byte[] { '0', '1', '2', '3', '4', '5', '6' });
		assertTrue(bfgDownload.beginDownload("level.pak", file.getPath(), false));
		runService();
		bfgTestSupport.await(() -> bfgDownload.getDownloadStatus("level.pak") == bfgDownload.DOWNLOAD_STATUS_COMPLETED_SUCCESS);
		assertTrue(ranges.get(0).endsWith(" bytes=7-"));
		assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void stopRequestInterruptsDownload() throws Exception {
		holdAfterFirstPart = true;
		assertTrue(bfgDownload.beginDownload("level.pak", file.getPath(), false));
		runService();
		bfgTestSupport.await(() -> bfgDownload.getDownloadSize("level.pak") == 5);
		bfgDownload.stopDownload("level.pak");
		release.countDown();
		bfgTestSupport.await(() -> bfgDownload.getDownloadStatus("level.pak") == bfgDownload.DOWNLOAD_STATUS_INTERRUPTED_BY_USER);
	}

	@Test
	public void mobileNetworkNeedsCellularPermission() {
		bfgTestSupport.network(ConnectivityManager.TYPE_MOBILE);
		assertFalse(bfgDownload.beginDownload("level.pak", file.getPath(), false));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertTrue(bfgDownload.beginDownload("level.pak", file.getPath(), true));
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}
}
