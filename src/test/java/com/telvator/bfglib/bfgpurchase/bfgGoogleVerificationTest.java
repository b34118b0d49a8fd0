/*
 * Checks purchase verification against local HTTP servers, using the "NAME:object" log that
 * PurchaseTestSupport fills. A purchase whose payload does not match the one passed in is refused
 * without a request. A purchase sent to a server that cannot be reached stays queued and no
 * failure is posted. A retry against a reachable server ends in refusal and an empty queue. Each
 * step waits for its log entry before it asserts, because the notifications arrive asynchronously.
 */
package com.telvator.bfglib.bfgpurchase;

import static com.telvator.bfglib.bfgpurchase.PurchaseTestSupport.SKU;
import static com.telvator.bfglib.bfgpurchase.PurchaseTestSupport.await;
import static com.telvator.bfglib.bfgpurchase.PurchaseTestSupport.log;
import static com.telvator.bfglib.bfgpurchase.PurchaseTestSupport.start;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTestSupport;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class bfgGoogleVerificationTest {

	@Test
	public void serviceRefusesPurchase() throws Exception {
		start();
		// Waiting for the startup billing failure lets the launch finish its own billing attempt
		// before the log is used for the checks below.
		await("BILLING_INITIALIZE_FAILED:null");
		// The list is synchronized because the server handler adds to it on the server's thread
		// while the test thread reads it.
		List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
		// the service's stand-in answers with a reply this build holds no key for
		HttpServer service = bfgTestSupport.serve(exchange -> {
			bodies.add(IOUtils.toString(exchange.getRequestBody(), "UTF-8"));
			// The reply is fixed, and its byte length is the length declared in the response
			// headers.
			byte[] reply = "{\"receipts\":\"AAAAAAAAAAA=\"}".getBytes();
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		// A server that is started and stopped at once leaves a URL whose port refuses
		// connections, which gives the case where the service cannot be reached.
		HttpServer gone = bfgTestSupport.serve(exchange -> exchange.close());
		gone.stop(0);
		// The purchase data carries token "t1" and payload "dp", and the signature is empty.
		GooglePurchase purchase = new GooglePurchase("{\"productId\":\"" + SKU + "\",\"purchaseToken\":\"t1\",\"developerPayload\":\"dp\"}", "");
		bfgGoogleVerification verification = bfgGoogleVerification.sharedInstance();

		// a purchase that is not the one the game started is refused without asking the service
		verification.onPurchaseFinished(purchase, "4.99", "4990000", "USD", "other");
		// The last argument "other" does not match the purchase's "dp", so the purchase fails.
		await("PURCHASE_FAILED:" + SKU);
		assertTrue(log.contains("VERIFICATION_FAILED:" + SKU));

		// the service cannot be reached: the purchase waits in the queue
		log.clear();
		// Verification is pointed at the closed port, so this attempt cannot reach any service.
		bfgSettings.set("purchase_service", bfgTestSupport.url(gone));
		verification.onPurchaseFinished(purchase, "4.99", "4990000", "USD", "dp");
		await("VERIFICATION_STARTED:" + SKU);
		// Waiting for the in-progress flag to clear makes sure the attempt has ended before the
		// queue is checked.
		bfgTestSupport.await(() -> !verification._verification_in_progress);
		assertFalse(verification.isVerificationQueueEmpty());
		// No verification failure is posted, so a service that cannot be reached is not treated as
		// a refusal.
		assertFalse(log.contains("VERIFICATION_FAILED:" + SKU));

		// a retry reaches the service, which refuses
		bfgSettings.set("purchase_service", bfgTestSupport.url(service));
		((bfgPurchaseGoogle) bfgPurchase.sharedInstance()).retry();
		// The retry sends the queued purchase to the reachable server, and that server's reply
		// leads to failure.
		await("PURCHASE_FAILED:" + SKU);
		assertTrue(log.contains("VERIFICATION_FAILED:" + SKU));
		assertTrue(verification.isVerificationQueueEmpty());
		// Only the retry reached this server: the mismatched purchase and the attempt against the
		// closed port never did, and the request body carries the purchase token.
		assertEquals(1, bodies.size());
		assertTrue(bodies.get(0).contains("t1"));
		service.stop(0);
	}
}
