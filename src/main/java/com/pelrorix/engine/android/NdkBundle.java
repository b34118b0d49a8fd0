/*
 * Hands device and package details to native code during startup. initNDK computes where the main
 * expansion archive is expected and passes that path, then the device's two-letter language code.
 * startNDK passes the app's private files directory and the asset manager, and clears the native
 * obb path through SplashActivity. All native calls are static, so no instance of this class is
 * needed.
 */
package com.pelrorix.engine.android;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class NdkBundle {
	private static final String EXP_PATH = "/Android/obb/";
	
	//==========================================================================
	// EXPANSION FILE
	
	private static String getExpansionFile(Context context) {
		
	    String packageName = context.getApplicationContext().getPackageName();
	    // Stays null if the version lookup throws, and that null is passed on to native code
	    // unchanged.
	    String expansionFile = null;
	    
	    try {
	    
			int version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			
			File root = Environment.getExternalStorageDirectory();

			StringBuilder strpath = new StringBuilder();
			strpath.append(root.toString()).append(EXP_PATH).append(packageName);
			
			File file = new File(strpath.toString());
			// Same layout as EUtils.getFdInfo: <external
			// storage>/Android/obb/<package>/main.<versionCode>.<package>.obb.
			File expFile = new File((file.toString() + File.separator + "main." + version + "." + packageName + ".obb"));
			
			expansionFile = expFile.toString();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }

	    
	    return expansionFile;
	}
	
	public static void initNDK(Context context){
		
	    String expansionFile = getExpansionFile(context);
	    nativeSetArchivePath(expansionFile);        
	    
	    setNativeLocalLanguage();
	    
	}
	
	private static void setNativeLocalLanguage() {
        String str = Resources.getSystem().getConfiguration().locale.toString();
        // Keeps the language part of the locale string, e.g. "en_US" becomes "en"; a locale string
        // shorter than two characters would throw here.
        str = str.substring(0, 2);
        Log.d("HoEngine", "Language of the device is: " + str);
        
        if (str.equals(null)) {
        	str = "en"; 
        }
        nativeGetDeviceLang(str);
    }
	
	public static void startNDK(Context context){
		
        // getFilesDir is the app's private storage directory.
        nativeFolder(context.getApplicationContext().getFilesDir().toString());
        nativeAsset(context.getResources().getAssets());
        
        // The path is cleared with null.
        SplashActivity.nativeSetObbPath(null);
		
	}
	
	
    private native static void nativeSetArchivePath(String path);
    private native static void nativeFolder(String folder);
    private native static void nativeAsset(AssetManager amanager);
    private native static void nativeGetDeviceLang(String lang);
}
