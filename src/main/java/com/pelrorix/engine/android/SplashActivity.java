package com.pelrorix.engine.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

// Launcher: shows the splash image, starts the expansion download when the main expansion file is missing, then the game
public class SplashActivity extends Activity {
	static {
		System.loadLibrary("engine");
	}
	
	public static native void nativeSetObbPath(String path);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashimage);
		
		// starts the download only while the main expansion file (where NdkBundle looks for it) is missing
		try {
			DownloaderClientMarshaller.startDownloadServiceIfRequired(this, getIntent(), ObbService.class);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
