/*
 * Hosts the native game: loading the class loads the engine library, and onCreate records this
 * activity as the shared instance, starts bfgManager, the notification observers,
 * PelrorixReporting and the NDK bundle, then shows a DemoGLSurfaceView. Lifecycle calls are passed
 * on to the GL view, bfgManager and PelrorixReporting. A purchase runs through three
 * notifications: billing ready asks for product information, its arrival stores price and currency
 * in static fields, and a success is reported only once a price is known. Methods the engine calls
 * post their work to the UI thread.
 */
package com.pelrorix.engine.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;

import java.io.File;
import java.util.Hashtable;

public class MainActivity extends Activity {
	private static final String TAG = "HoEngine";
	
	static {
		System.loadLibrary("engine");
	}
	
	/**
	 * Set in onCreate and never cleared; static code such as VersionHelper.getTellAFriendGameName
	 * dereferences it, so calling that before the first onCreate throws.
	 */
	public static MainActivity _Instance = null;
	/**
	 * Stays null until product information arrives; purchaseSucceeded reports nothing while it is
	 * null.
	 */
	public static String _ProductPrice = null;
	public static String _ProductCurrency = null;
	public static String rateFilePath = null;
	public static RateFileWriter wtf = new RateFileWriter();
	
	// set while one of the game's own screens (dialog, rating, mail...) is about to cover the game
	public boolean ActivityWillBeShown = false;
	
	private DemoGLSurfaceView mGLView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_Instance = this;
		rateFilePath = new File(getFilesDir(), "rate.txt").toString();
		
		bfgManager.initializeWithActivity(this, savedInstanceState);
		// Each string names the public method of this class, taking an NSNotification, that
		// handles the notification; keep them in step when renaming a method.
		NSNotificationCenter.defaultCenter().addObserver(this, "billingInitialized", "NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "productInformationReceived", "NOTIFICATION_PURCHASE_PRODUCTINFORMATION", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "purchaseSucceeded", "NOTIFICATION_PURCHASE_SUCCEEDED", null);
		
		PelrorixReporting.sharedInstance().initialize(this);
		
		NdkBundle.initNDK(this);
		NdkBundle.startNDK(this);
		
		mGLView = new DemoGLSurfaceView(this);
		mGLView.getScreenResolution();	// the screen size that pinch centres are scaled from
		setContentView(mGLView);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		PelrorixReporting.sharedInstance().start();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ActivityWillBeShown = false;
		mGLView.onResume();
		bfgManager.activityResumed(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mGLView.onPause();
		// While one of the game's own screens is about to cover the game, bfgManager is not told
		// of the pause; onResume clears the flag again.
		if (!ActivityWillBeShown)
			bfgManager.activityPaused(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		PelrorixReporting.sharedInstance().stop();
		bfgManager.activityStopped(this);
	}
	
	@Override
	protected void onDestroy() {
		// Removed before super.onDestroy, so no notification calls into this activity after it is
		// gone.
		NSNotificationCenter.defaultCenter().removeObserver(this);
		PelrorixReporting.sharedInstance().shutdown();
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that bfgPurchase does not take up fall through to the default handling.
		if (!bfgPurchase.sharedInstance().handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}
	
	//==========================================================================
	// PURCHASES
	
	public String getProductID() {
		return bfgSettings.getString(bfgSettings.BFG_SETTING_DEFAULT_IAP_APPID, null);
	}
	
	public void billingInitialized(NSNotification notification) {
		if (getProductID() != null)
			bfgPurchase.sharedInstance().acquireProductInformation(getProductID());
	}
	
	public void productInformationReceived(NSNotification notification) {
		Hashtable<String,Object> info = bfgPurchase.sharedInstance().productInformation(getProductID());
		if (info != null) {
			// the price in units of the currency, preferably from the store's micro-units like the reporters
			String micros = (String) info.get("priceMicros");
			// For example, priceMicros "1990000" gives 1.99 and the price "1.99"; without
			// priceMicros, the store's own price string is kept.
			_ProductPrice = (micros != null) ? String.valueOf(Double.parseDouble(micros) / 1000000) : (String) info.get("price");
			_ProductCurrency = (String) info.get("currency");
		}
	}
	
	public void purchaseSucceeded(NSNotification notification) {
		if (_ProductPrice != null)
			PelrorixReporting.sharedInstance().reportPurchase();
	}
	
	//==========================================================================
	// CALLED BY THE ENGINE
	
	public void KeyboardTextField(final int key) {
		Log.d(TAG, "KeyboardTextField " + key);
		runOnUiThread(new Runnable() {
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// The key is only logged; the soft keyboard is shown for the whole window's decor
				// view.
				imm.showSoftInput(getWindow().getDecorView(), 0);
			}
		});
	}
	
	// lets the sensor turn the game to either landscape
	public void setAutoOrientationEnabled() {
		runOnUiThread(new Runnable() {
			public void run() {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
		});
	}
}
