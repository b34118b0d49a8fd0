/*
 * Tests bfgURLConnection with the test class as its listener, recording each callback as a string.
 * The local server records method, path, body and Content-type. It answers HEAD with 200 and
 * /missing with 404, both without a body, and every other path with "reply". The tests cover GET,
 * form POST and HEAD, a 404 and refused connections.
 */
package com.telvator.bfglib.bfgutils;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import com.telvator.bfglib.bfgTestSupport;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class bfgURLConnectionTest implements bfgURLConnectionListener {
	private final List<String> events = new CopyOnWriteArrayList<>();
	private final List<String> requests = new CopyOnWriteArrayList<>();
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		server = bfgTestSupport.serve(ex -> {
			// getFirst gives null when no Content-type was sent, which appears as "null".
			requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + new String(ex.getRequestBody().readAllBytes())
					+ " " + ex.getRequestHeaders().getFirst("Content-type"));
			// The header name is normalized by the JDK server's Headers, so the client sees
			// "X-reply".
			ex.getResponseHeaders().set("X-Reply", "yes");
			if (ex.getRequestURI().getPath().equals("/missing") || ex.getRequestMethod().equals("HEAD")) {
				ex.sendResponseHeaders(ex.getRequestMethod().equals("HEAD") ? 200 : 404, -1);
			} else {
				ex.sendResponseHeaders(200, 5);
				ex.getResponseBody().write("reply".getBytes());
			}
			ex.close();
		});
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Clears both lists, starts the connection and waits for either completion or an error
	 * callback.
	 */
	private bfgURLConnection run(bfgURLConnection connection) throws Exception {
		events.clear();
		requests.clear();
		connection.start();
		bfgTestSupport.await(() -> events.contains("done") || events.toString().contains("error"));
		return connection;
	}

	@Test
	public void getPostAndHead() throws Exception {
		String url = bfgTestSupport.url(server);
		run(new bfgURLConnection(url + "get", this));
		assertEquals("[GET /get  null]", requests.toString());
		// Callbacks arrive as status code, then data, then completion.
		assertEquals("[code 200, data reply, done]", events.toString());

		bfgURLConnection post = new bfgURLConnection(url + "post", this);
		post.setHTTPBody("name=a b&x=1");
		run(post);
		// The body is form-encoded with a space turned into "+", and the form content type is set.
		assertEquals("[POST /post name=a+b&x=1 application/x-www-form-urlencoded; charset=utf-8]", requests.toString());

		bfgURLConnection head = new bfgURLConnection(url + "head", this);
		head.setHEADOnly();
		run(head);
		assertEquals("[HEAD /head  null]", requests.toString());
		assertEquals("yes", head.getHeaders().get("X-reply"));
		// The Date header is added by the server, not by the handler.
		assertNotNull(head.getHeaders().get("Date"));
	}

	@Test
	public void errorStatusAndRefusedConnection() throws Exception {
		String url = bfgTestSupport.url(server);
		run(new bfgURLConnection(url + "missing", this));
		// A 404 still reports completion, with null data.
		assertEquals("[code 404, data null, done]", events.toString());
		// Stopping the server makes the next connections fail.
		server.stop(0);
		bfgURLConnection head = new bfgURLConnection(url + "head", this);
		head.setHEADOnly();
		for (bfgURLConnection refused : new bfgURLConnection[] { new bfgURLConnection(url + "get", this), head }) {
			run(refused);
			// A refused connection gives only the error callback and no completion.
			assertEquals(1, events.size());
			assertTrue(events.get(0).startsWith("error "));
		}
	}

	@Override
	public void connection(bfgURLConnectionInterface connection, String errorName) {
		events.add("error " + errorName);
	}

	@Override
	public void connection(bfgURLConnectionInterface connection, int responseCode) {
		events.add("code " + responseCode);
	}

	@Override
	public void connection(bfgURLConnectionInterface connection, byte[] data) {
		events.add("data " + (data == null ? null : new String(data)));
	}

	@Override
	public void connectionDidFinishLoading(bfgURLConnectionInterface connection) {
		events.add("done");
	}
}
