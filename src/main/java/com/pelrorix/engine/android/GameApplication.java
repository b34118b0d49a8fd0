package com.pelrorix.engine.android;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.util.Log;

public class GameApplication extends Application {
	
	// Kills the process when the APK is not signed with the expected certificate
	private void verifySignature() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			
			if (info.signatures[0].hashCode() != 1961694519) {
				Process.killProcess(Process.myPid());
				int num = 0 / 0;
			}
		}
		catch(PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void onCreate() {
		verifySignature();
		super.onCreate();
		
		new ProjectVersionHelper();
		
		// game version 1 is the Google build
		Log.d("HoEngine", "Version info: "+(VersionHelper.sharedInstance().getGameVersion()==1?"google":"amazon")+" "+(VersionHelper.sharedInstance().isFull()?"full":"free"));
	}
}
