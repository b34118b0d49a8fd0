/*
 * Decides portrait versus landscape by comparing the display's pixel height and width. It does
 * this either on demand through the static getOrientation or through an instance holding the
 * DisplayMetrics read at construction. A square display counts as portrait in every method.
 */
package com.peltabex.mediation.ads;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Simple class for keeping track of device orientation
 */
public class OrientationProvider {

	/** Constant for Portrait */
	public static final int PORTRAIT = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	/** Constant for Landscape */
	public static final int LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

	/** cached display metrics to check orientation faster */
	private final DisplayMetrics displayMetrics;
	
	/** Used to prevent using an empty constructor */
	private OrientationProvider() {
		// With null metrics, isLandscape reports false and isPortrait reports true.
		displayMetrics = null;
	}
	
	/**
	 * Constructor that caches the display metrics to check orientation more easily
	 * @param context The context of the running application/activity
	 */
	public OrientationProvider(final Context context) {
		Resources resources = context.getApplicationContext().getResources();
		displayMetrics = resources.getDisplayMetrics();
	}

	/**
	 * Returns the current device orientation
	 * @param context The context of the running application/activity
	 * @return One of two values: PORTRAIT or LANDSCAPE
	 */
	public static int getOrientation(final Context context) {
		Resources resources = context.getApplicationContext().getResources();
		DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		// For example, 1080 wide by 1920 high gives PORTRAIT, and 1080 by 1080 also gives PORTRAIT
		// because the test is >=.
		return (displayMetrics.heightPixels >= displayMetrics.widthPixels ? PORTRAIT : LANDSCAPE);
	}
	
	/**
	 * Returns whether the current display metrics are in landscape mode (width > height)
	 * @return True if landscape, false otherwise
	 */
	public boolean isLandscape() {
		// The test is strictly wider than tall, so this method and isPortrait never return the
		// same value.
		return (displayMetrics == null ? false : displayMetrics.widthPixels > displayMetrics.heightPixels);
	}
	
	/**
	 * Returns whether the current display metrics are in portrait mode (height >= width)
	 * @return True if portrait, false otherwise
	 */
	public boolean isPortrait() {
		return (displayMetrics == null ? true : displayMetrics.heightPixels >= displayMetrics.widthPixels);
	}
	
}
