/*
 * Drives the newsletter dialog of `bfgSplash` against a local server that records each request's
 * method, URI and body. An empty address and one with nothing after the @ are both refused with an
 * alert. A full address is posted form-encoded to the configured "newsletter_service" URL,
 * together with a "bfgudid" field.
 */
package com.telvator.bfglib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class bfgSplashTest {
	/**
	 * This opens the dialog, types the address into its text field, presses the positive button
	 * and runs the main looper so the result shows.
	 */
	private static void subscribe(Activity activity, String address) {
		bfgSplash.displayNewsletter(activity);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(address);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		bfgTestSupport.idle();
	}

	@Test
	public void validAddressIsSentAndOthersRefused() throws Exception {
		List<String> bodies = new CopyOnWriteArrayList<>();
		HttpServer server = bfgTestSupport.serve(ex -> {
			bodies.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + new String(ex.getRequestBody().readAllBytes()));
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		try {
			Activity activity = bfgTestSupport.start();
			bfgSettings.set("newsletter_service", bfgTestSupport.url(server) + "subscribe");
			for (String bad : new String[] { "", "player@" }) {
				subscribe(activity, bad);
				// Each refused address leaves a new alert with this message as the latest dialog.
				assertEquals("Please enter a valid e-mail address.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			}

			subscribe(activity, "player@mail.example");
			// Sending happens off the main thread, so the test polls for the sent flag.
			bfgTestSupport.await(bfgSplash::getNewsletterSent);
			// The two refused addresses sent nothing, so only one request arrived.
			assertEquals(1, bodies.size());
			// The @ is form-encoded as %40.
			assertTrue(bodies.get(0), bodies.get(0).startsWith("POST /subscribe email=player%40mail.example&bfgudid="));
		} finally {
			server.stop(0);
		}
	}
}
