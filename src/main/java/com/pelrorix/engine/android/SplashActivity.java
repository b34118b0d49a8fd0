package com.pelrorix.engine.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

import java.io.File;

// Launcher: shows the splash image, starts the expansion download when the main expansion file is missing, then the game
public class SplashActivity extends Activity {
	private static final String EXP_PATH = "/Android/obb/";
	
	static {
		System.loadLibrary("engine");
	}
	
	public static native void nativeSetObbPath(String path);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashimage);
		
		// the main expansion file, where NdkBundle looks for it
		try {
			String packageName = getApplicationContext().getPackageName();
			int version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			File expFile = new File(Environment.getExternalStorageDirectory() + EXP_PATH + packageName + File.separator + "main." + version + "." + packageName + ".obb");
			
			if (!expFile.exists()) {
				Log.d("HoEngine", "Expansion file missing: " + expFile);
				DownloaderClientMarshaller.startDownloadServiceIfRequired(this, getIntent(), ObbService.class);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
