/*
 * Tests the branding activity, which shows the images named in its intent one after another, then
 * finishes. Completion is posted through NSNotificationCenter, and the test class itself observes
 * it by the method name "done", counting posts in completed. Time is driven by idling the main
 * looper, and the completion count is checked only after the activity is destroyed.
 */
package com.telvator.bfglib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class bfgBrandingViewControllerTest {
	private ActivityController<bfgBrandingViewController> controller;
	private ViewGroup content;
	/**
	 * Counts completion notifications; finishAndCheckCompletion expects exactly one after
	 * teardown.
	 */
	private int completed;

	public void done(NSNotification n) {
		completed++;
	}

	@Before
	public void setUp() throws Exception {
		bfgTestSupport.start();
		NSNotificationCenter.defaultCenter().addObserver(this, "done", bfgBrandingViewController.BFGBRANDING_NOTIFICATION_COMPLETED, null);
		// The list has three entries, with bfg_logo repeated.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), bfgBrandingViewController.class)
				.putExtra(bfgBrandingViewController.BRANDING_LIST_EXTRA_KEY, new ArrayList<>(Arrays.asList("bfg_logo", "splash", "bfg_logo")));
		controller = Robolectric.buildActivity(bfgBrandingViewController.class, intent).setup();
		content = controller.get().findViewById(android.R.id.content);
	}

	/**
	 * Turns each ImageView's drawable back into its resource entry name through its Robolectric
	 * shadow, keeping child order.
	 */
	private List<String> images() {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < content.getChildCount(); i++) {
			View v = content.getChildAt(i);
			if (v instanceof ImageView) {
				names.add(v.getResources().getResourceEntryName(shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId()));
			}
		}
		return names;
	}

	/**
	 * Finishing alone posts nothing. The notification arrives only after pause, stop and destroy,
	 * and a main-looper idle.
	 */
	private void finishAndCheckCompletion() {
		assertTrue(controller.get().isFinishing());
		assertEquals(0, completed);
		controller.pause().stop().destroy();
		bfgTestSupport.idle();
		assertEquals(1, completed);
	}

	@Test
	public void imagesInTurnThenCompletion() {
		// At first only the first image is shown. After 500 ms the second is added while the first
		// is still in place.
		assertEquals(Arrays.asList("bfg_logo"), images());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(Arrays.asList("bfg_logo", "splash"), images());
		// each image slides in for a second, then stays half a second
		for (int i = 0; i < 3 && !controller.get().isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		}
		finishAndCheckCompletion();
	}

	@Test
	public void tapSkipsToTheEnd() {
		// The skip button is the last child of the content view.
		View button = content.getChildAt(content.getChildCount() - 1);
		assertTrue(button instanceof Button);
		button.performClick();
		bfgTestSupport.idle();
		finishAndCheckCompletion();
	}
}
