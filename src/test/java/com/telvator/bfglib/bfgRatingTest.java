/*
 * Checks the rating prompt and the feedback link. A significant event shows a dialog only while
 * the "ratings_prompt" setting is on. Declining opens nothing and keeps the main menu rate button.
 * Accepting opens the store page and ends both the button and later prompts. Feedback opens the
 * support page unless a review URL is set, in which case "VAR_BUNDLE_ID" becomes the package name.
 */
package com.telvator.bfglib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class bfgRatingTest {
	private static String nextView() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// This gives null when no activity was started, so a test can check that a click opened
		// nothing.
		return intent == null ? null : intent.getDataString();
	}

	/**
	 * A button of 0 means no dialog is expected. Otherwise that button of the prompt is clicked
	 * and the main looper is run so the click's result takes effect.
	 */
	private static void prompt(Activity activity, int button) {
		ShadowAlertDialog.reset();
		bfgRating.sharedInstance().userDidSignificantEvent(activity);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		if (button != 0) {
			dialog.getButton(button).performClick();
			bfgTestSupport.idle();
		} else {
			assertNull(dialog);
		}
	}

	@Test
	public void promptRatesOnceWhenAllowed() throws Exception {
		Activity activity = bfgTestSupport.start();
		bfgRating rating = bfgRating.sharedInstance();
		bfgSettings.set("ratings_prompt", false);
		// With the setting off, the event shows no dialog.
		prompt(activity, 0);

		bfgSettings.set("ratings_prompt", true);
		prompt(activity, AlertDialog.BUTTON_NEGATIVE);
		// Declining starts no activity and leaves the menu's rate button available.
		assertNull(nextView());
		assertTrue(rating.canShowMainMenuRateButton());

		prompt(activity, AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=" + activity.getPackageName(), nextView());
		assertFalse(rating.canShowMainMenuRateButton());
		prompt(activity, 0);
	}

	@Test
	public void feedbackOpensTheReviewPageElseSupport() throws Exception {
		Activity activity = bfgTestSupport.start();
		bfgRating.sharedInstance().mainMenuGiveFeedback(activity);
		// With no "review_url" set, feedback opens the support page.
		assertTrue(nextView().contains(".example/help/index.html?rn=google"));

		bfgSettings.set("review_url", "http://review.example/VAR_BUNDLE_ID");
		bfgRating.sharedInstance().mainMenuGiveFeedback(activity);
		// "VAR_BUNDLE_ID" is replaced by the package name.
		assertEquals("http://review.example/" + activity.getPackageName(), nextView());
	}
}
