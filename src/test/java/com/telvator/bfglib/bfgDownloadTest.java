/*
 * Runs `bfgDownload` against a local HTTP server that serves a 20-byte body for any path and
 * records each request's URI and Range header. `beginDownload` only queues a start of
 * `bfgDownloadService`. Each test then runs that service itself and polls the download's status
 * until the expected end state. The server always writes the first 5 bytes, flushes, and can hold
 * at a latch before the rest. This lets a test act between the two parts, or make a reply end
 * early.
 */
package com.telvator.bfglib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class bfgDownloadTest {
	/**
	 * This is the body every reply draws from, 20 bytes long.
	 */
	private static final byte[] DATA = "0123456789abcdefghij".getBytes();
	/**
	 * Entries have the form "URI Range", with "null" when there is no Range header. Server threads
	 * add entries while the test thread reads them.
	 */
	private final List<String> ranges = new CopyOnWriteArrayList<>();
	/**
	 * When `holdAfterFirstPart` is set, a handler waits here after its first 5 bytes until the
	 * test or `tearDown` counts down.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Both flags are volatile because the server's handler threads read them.
	 */
	private volatile boolean holdAfterFirstPart;
	private volatile boolean ignoreRange;
	private HttpServer server;
	private File file;
	/**
	 * This counts calls to the download status callback registered in `setUp`.
	 */
	private int callbacks;

	@Before
	public void setUp() throws Exception {
		server = bfgTestSupport.serve(ex -> {
			String range = ex.getRequestHeaders().getFirst("Range");
			ranges.add(ex.getRequestURI() + " " + range);
			String name = ex.getRequestURI().getPath();
			if (name.endsWith("/missing.pak")) {
				ex.sendResponseHeaders(404, 9);
				ex.getResponseBody().write("not found".getBytes());
				ex.close();
				return;
			}
			// Every non-digit is stripped, so "bytes=7-" gives 7. With no header, or with
			// `ignoreRange` set, the reply starts at byte 0 with status 200; otherwise it uses
			// 206.
			int from = range == null || ignoreRange ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			// cut.pak: the reply ends after 5 of its 20 bytes
			ex.sendResponseHeaders(from == 0 ? 200 : 206, name.endsWith("/cut.pak") ? DATA.length : 0);
			// For a normal file the declared length of 0 means a chunked reply of unknown size.
			// `cut.pak` declares 20 bytes, so closing after 5 leaves the client short.
			OutputStream out = ex.getResponseBody();
			// From offset 7 this writes bytes 7 to 11. The later write then sends the remaining 20
			// - 7 - 5 = 8 bytes, 12 to 19.
			out.write(DATA, from, 5);
			out.flush();
			if (name.endsWith("/cut.pak")) {
				ex.close();
				return;
			}
			if (holdAfterFirstPart) {
				// An interrupt is swallowed and the rest of the body is still sent.
				try { release.await(); } catch (InterruptedException e) { }
			}
			out.write(DATA, from + 5, DATA.length - from - 5);
			ex.close();
		});
		// `start` gives a fresh, offline library, so the network is set to Wi-Fi afterwards to let
		// downloads begin.
		Activity activity = bfgTestSupport.start();
		bfgTestSupport.network(ConnectivityManager.TYPE_WIFI);
		bfgSettings.set("data_url", bfgTestSupport.url(server));
		bfgDownload.setDownloadStatusChangeCallback(() -> callbacks++);
		file = new File(activity.getFilesDir(), "level.pak");
	}

	@After
	public void tearDown() {
		// The latch is released first so that a handler held at it can finish before the server
		// stops without waiting.
		release.countDown();
		server.stop(0);
	}

	/**
	 * Robolectric does not run started services by itself. This takes the start `beginDownload`
	 * queued, checks that it targets the download service, and creates and starts the service with
	 * that intent.
	 */
	private void runService() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(bfgDownloadService.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(bfgDownloadService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void downloadsIntoFileWithStatusSizeNameAndCallback() throws Exception {
		// A name that has never been passed to `beginDownload` reports the unlisted status.
		assertEquals(bfgDownload.DOWNLOAD_STATUS_UNLISTED, bfgDownload.getDownloadStatus("level.pak"));
		assertTrue(bfgDownload.beginDownload("level.pak", file.getPath(), false));
		runService();
		bfgTestSupport.await(() -> bfgDownload.getDownloadStatus("level.pak") == bfgDownload.DOWNLOAD_STATUS_COMPLETED_SUCCESS);
		String path = "/" + RuntimeEnvironment.getApplication().getPackageName() + "/level.pak";
		// With no file on disk there was exactly one request, and it carried no Range header.
		assertEquals("[" + path + " null]", ranges.toString());
		assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
		assertEquals(DATA.length, bfgDownload.getDownloadSize("level.pak"));
		assertEquals(file.getPath(), bfgDownload.getDownloadFilename("level.pak"));
		// The callback may come after the status change, so the test waits for it.
		bfgTestSupport.await(() -> callbacks > 0);
	}

	@Test
	public void existingFileResumesWithRange() throws Exception {
		// Seven bytes that match the start of DATA are already there. The request must therefore
		// ask for "bytes=7-", and appending the 13 bytes received completes the file.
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
		// A size of 5 means the first part is written and the server is held at the latch. The
		// stop therefore lands between the two parts.
		bfgTestSupport.await(() -> bfgDownload.getDownloadSize("level.pak") == 5);
		bfgDownload.stopDownload("level.pak");
		release.countDown();
		bfgTestSupport.await(() -> bfgDownload.getDownloadStatus("level.pak") == bfgDownload.DOWNLOAD_STATUS_INTERRUPTED_BY_USER);
	}

	@Test
	public void errorReplyAndIgnoredRangeKeepTheFileWhole() throws Exception {
		Files.write(file.toPath(), new byte[] { '0', '1', '2', '3', '4', '5', '6' });
		assertTrue(bfgDownload.beginDownload("missing.pak", file.getPath(), false));
		runService();
		// The 404 reply ends in an error, and the 7 bytes already in the file stay as they were.
		bfgTestSupport.await(() -> bfgDownload.getDownloadStatus("missing.pak") == bfgDownload.DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR);
		assertEquals("0123456", new String(Files.readAllBytes(file.toPath())));
		// a server that ignores Range sends the whole file with 200
		ignoreRange = true;
		// The request still asks for "bytes=7-" but gets all 20 bytes with status 200. Appending
		// them would give 27 bytes, so the file must equal DATA to pass.
		assertTrue(bfgDownload.beginDownload("level.pak", file.getPath(), false));
		runService();
		bfgTestSupport.await(() -> bfgDownload.getDownloadStatus("level.pak") == bfgDownload.DOWNLOAD_STATUS_COMPLETED_SUCCESS);
		assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void failedReadClosesTheFileAndDestroyEndsTheThread() throws Exception {
		assertTrue(bfgDownload.beginDownload("cut.pak", file.getPath(), false));
		runService();
		bfgTestSupport.await(() -> bfgDownload.getDownloadStatus("cut.pak") == bfgDownload.DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR);
		// Every open descriptor of this process under /proc/self/fd is checked: none may still
		// point at the file after the failed read. Entries that vanish between listing and reading
		// are skipped.
		Path path = file.toPath().toRealPath();
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				assertNotEquals(path, Files.readSymbolicLink(fd.toPath()));
			} catch (NoSuchFileException e) { }
		}
		ServiceController<bfgDownloadService> service = Robolectric.buildService(bfgDownloadService.class).create();
		// The service's handler thread is reached through its `m_downloadHandler` field. It must
		// end within 5 seconds of `destroy`.
		Thread thread = ((Handler) ReflectionHelpers.getField(service.get(), "m_downloadHandler")).getLooper().getThread();
		service.destroy();
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void mobileNetworkNeedsCellularPermission() {
		bfgTestSupport.network(ConnectivityManager.TYPE_MOBILE);
		// On a mobile network with the last argument false, the download is refused and no service
		// start is queued. With true, it is accepted.
		assertFalse(bfgDownload.beginDownload("level.pak", file.getPath(), false));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertTrue(bfgDownload.beginDownload("level.pak", file.getPath(), true));
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}
}
