/*
 * Tests bfgCachedQueueRunner against a local server whose reply status the test sets through the
 * status field. A send that fails or happens offline is appended to queuedCache.txt.
 * onHandleIntent resends the queue only when online, drops lines that are not URIs without
 * stopping, and deletes runningCache.txt at the end. When the file is full it drops heartbeat
 * lines to make room for a new line.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;
import com.telvator.bfglib.bfgTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class bfgCachedQueueRunnerTest {
	/**
	 * The server's handler thread writes this list while the test reads it, hence the
	 * copy-on-write list.
	 */
	private final List<String> received = new CopyOnWriteArrayList<>();
	/**
	 * Volatile because the server thread reads the status that the test changes between sends.
	 */
	private volatile int status = 200;
	private HttpServer server;
	private Context context;
	private File queue;

	@Before
	public void setUp() throws Exception {
		server = bfgTestSupport.serve(ex -> {
			received.add(ex.getRequestURI().toString());
			// A length of -1 sends the status with no body.
			ex.sendResponseHeaders(status, -1);
			ex.close();
		});
		bfgTestSupport.start();
		context = RuntimeEnvironment.getApplication();
		queue = new File(context.getFilesDir(), "queuedCache.txt");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Returns the non-blank lines of the queue file, or an empty list when the file does not
	 * exist.
	 */
	private List<String> queued() throws Exception {
		List<String> lines = new ArrayList<>();
		if (queue.exists()) {
			for (String line : Files.readAllLines(queue.toPath())) {
				if (!line.isEmpty()) lines.add(line);
			}
		}
		return lines;
	}

	@Test
	public void sendQueueOnFailureAndResend() throws Exception {
		String url = bfgTestSupport.url(server);
		bfgTestSupport.network(ConnectivityManager.TYPE_WIFI);
		bfgCachedQueueRunner.sendURLAndCacheOnFailure(url + "a", context);
		assertEquals("[/a]", received.toString());
		// A send that succeeds does not create the queue file.
		assertFalse(queue.exists());
		status = 500;
		// A 500 reply counts as a failure, so "b" is queued after its request.
		bfgCachedQueueRunner.sendURLAndCacheOnFailure(url + "b", context);
		bfgTestSupport.network(-1);
		// Offline, "c" is queued without any request.
		bfgCachedQueueRunner.sendURLAndCacheOnFailure(url + "c", context);
		assertEquals("[/a, /b]", received.toString());
		assertEquals(Arrays.asList(url + "b", url + "c"), queued());

		// still offline: the runner keeps the queue
		bfgCachedQueueRunner runner = Robolectric.setupService(bfgCachedQueueRunner.class);
		// While still offline the pass sends nothing and keeps both lines.
		runner.onHandleIntent(new Intent());
		assertEquals(2, received.size());
		assertEquals(2, queued().size());

		bfgTestSupport.network(ConnectivityManager.TYPE_WIFI);
		status = 200;
		runner.onHandleIntent(new Intent());
		List<String> resent = new ArrayList<>(received.subList(2, received.size()));
		// Sorting makes the check independent of the order in which the two resends reach the
		// server.
		Collections.sort(resent);
		assertEquals("[/b, /c]", resent.toString());
		assertEquals(0, queued().size());
		// The pass leaves neither its working file nor any queued line.
		assertFalse(new File(context.getFilesDir(), "runningCache.txt").exists());
	}

	@Test
	public void lineThatIsNoUriDoesNotStopTheQueue() throws Exception {
		String url = bfgTestSupport.url(server);
		// The first line holds a space, so it is not a valid URI; the line after it must still be
		// sent.
		Files.write(queue.toPath(), (url + "a b\n" + url + "c\n").getBytes());
		bfgTestSupport.network(ConnectivityManager.TYPE_WIFI);
		bfgCachedQueueRunner runner = Robolectric.setupService(bfgCachedQueueRunner.class);
		runner.onHandleIntent(new Intent());
		assertEquals("[/c]", received.toString());
		// The bad line is dropped and not kept for a later pass.
		assertEquals(0, queued().size());
		// the next pass runs too
		Files.write(queue.toPath(), (url + "d\n").getBytes());
		runner.onHandleIntent(new Intent());
		assertEquals("[/c, /d]", received.toString());
	}

	@Test
	public void fullQueueDropsHeartbeatsOnly() throws Exception {
		bfgTestSupport.network(-1);
		// 99 heartbeats of 10,000 bytes: the next 10,000-byte line needs room for one more
		StringBuilder content = new StringBuilder("http://kt.example/evt/?n=first\n");
		for (int i = 0; i < 99; i++) {
			content.append(String.format("http://kt.example/pgr/?ts=%09973d\n", i));
		}
		Files.write(queue.toPath(), content.toString().getBytes());
		// The prefix is 25 characters plus 9,974 digits plus the newline, which is also 10,000
		// bytes.
		String last = String.format("http://kt.example/evt/?n=%09974d", 0);
		bfgCachedQueueRunner.sendURLAndCacheOnFailure(last, context);

		List<String> lines = queued();
		assertTrue(queue.length() < 1000000);
		assertEquals("http://kt.example/evt/?n=first", lines.get(0));
		assertEquals(last, lines.get(lines.size() - 1));
		// One heartbeat is dropped, which leaves 31 + 98 × 10,000 + 10,000 = 990,031 bytes. The
		// first event line stays first, the new line comes last, and 98 heartbeats remain between
		// them.
		assertEquals(98, lines.size() - 2);
	}
}
