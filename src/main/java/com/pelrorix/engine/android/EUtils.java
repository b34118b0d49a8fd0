/*
 * Static helpers for the Android side of the engine: device and OS facts, screen size, file
 * copying for log export, and file loading for native code. Assets and expansion-archive entries
 * are not returned to callers but pushed to native methods, so callers on the native side read the
 * result through those callbacks. The expansion archive is opened once and cached in a static
 * field for later lookups. UI work (the loading spinner) is posted to MainActivity's UI thread,
 * and the single static dialog reference links the show and hide calls.
 */
package com.pelrorix.engine.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EUtils {

	private static final String EXP_PATH = "/Android/obb/";
	/**
	 * Opened lazily by getFdInfo; it stays null until an open succeeds, so a failed open is
	 * retried on the next call.
	 */
	private static ZipResourceFile _ExpansionFile = null;
	/**
	 * Set by mode 0 of showDialogLoading and used by mode 1, so a hide needs an earlier show.
	 */
	static ProgressDialog loadingDialog;
	
	//============================================================================
	
	private static String capitalize(String s) {
	    // Null or empty input yields an empty string rather than an exception.
	    if (s == null || s.length() == 0) {
	        return "";
	    }
	    char first = s.charAt(0);
	    if (Character.isUpperCase(first)) {
	        return s;
	    } else {
	        // Only the first character changes, e.g. "maker" becomes "Maker"; the rest keeps its
	        // case.
	        return Character.toUpperCase(first) + s.substring(1);
	    }
	}
	
	public static String checkAndroidVersion(){
		int sdkVersion = android.os.Build.VERSION.SDK_INT;
		
		String Version;
		
		switch (sdkVersion) {
	        case android.os.Build.VERSION_CODES.BASE:Version="Android 1.0";break;
	        case android.os.Build.VERSION_CODES.BASE_1_1:Version="Android 1.1";break;
	        case android.os.Build.VERSION_CODES.CUPCAKE:Version="CUPCAKE";break;
	        case android.os.Build.VERSION_CODES.DONUT:Version="DONUT";break;
	        case android.os.Build.VERSION_CODES.ECLAIR:Version="ECLAIR";break;
	        case android.os.Build.VERSION_CODES.ECLAIR_0_1:Version="ECLAIR_0_1";break;
	        case android.os.Build.VERSION_CODES.ECLAIR_MR1:Version="ECLAIR_MR1";break;
	        case android.os.Build.VERSION_CODES.FROYO:Version="FROYO";break;
	        case android.os.Build.VERSION_CODES.GINGERBREAD:Version="GINGERBREAD";break;
	        case android.os.Build.VERSION_CODES.GINGERBREAD_MR1:Version="GINGERBREAD_MR1";break;
	        case android.os.Build.VERSION_CODES.HONEYCOMB:Version="HONEYCOMB";break;
	        case android.os.Build.VERSION_CODES.HONEYCOMB_MR1:Version="HONEYCOMB_MR1";break;
	        case android.os.Build.VERSION_CODES.HONEYCOMB_MR2:Version="HONEYCOMB_MR2";break;
	        case android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH:Version="ICE_CREAM_SANDWICH";break;
	        case android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:Version="ICE_CREAM_SANDWICH_MR1";break;
	        case android.os.Build.VERSION_CODES.JELLY_BEAN:Version="JELLY_BEAN";break;
	        case android.os.Build.VERSION_CODES.JELLY_BEAN_MR1:Version="JELLY_BEAN_MR1";break;
	        case android.os.Build.VERSION_CODES.JELLY_BEAN_MR2:Version="JELLY_BEAN_MR2";break;
	        case android.os.Build.VERSION_CODES.KITKAT:Version="KITKAT";break;
	        case android.os.Build.VERSION_CODES.KITKAT_WATCH: Version="KITKAT_WATCH"; break;
	        case android.os.Build.VERSION_CODES.LOLLIPOP:Version="LOLLIPOP";break;
	        case android.os.Build.VERSION_CODES.LOLLIPOP_MR1:Version="LOLLIPOP_MR1";break;
	        case android.os.Build.VERSION_CODES.M:Version="MARSHMALLOW";break;
	        // Any API level not listed, including levels above the last case, falls here and is
	        // logged below.
	        default: Version="Unkown";
		}
		if(Version=="Unkown")Log.d("HoEngine", "No Android version detected!!!" + " api level: "+sdkVersion);
		
		return Version;
	}
	
	public static int checkAndroidVersionApi(){
		return android.os.Build.VERSION.SDK_INT;
	}
	
	//===========================================================================
	
	public static void copyDirectory(File sourceLocation, File targetLocation) throws IOException {
		// Recurses through directories; a plain file is copied byte for byte, so the method works
		// for a single file as well as a tree.
		if (sourceLocation.isDirectory()) {
           
			// mkdirs also creates missing parents; an existing target directory is reused and its
			// files are overwritten.
			if (!targetLocation.exists() && !targetLocation.mkdirs()) {
                throw new IOException("Cannot create dir " + targetLocation.getAbsolutePath());
            }

            String[] children = sourceLocation.list();
            for (int i=0; i<children.length; i++) 
            {
                copyDirectory(new File(sourceLocation, children[i]),
                        new File(targetLocation, children[i]));
            }
        } else {
        	// Parent directories of a target file are created first, so a file can be copied into
        	// a path that does not exist yet.
        	File dataDir = targetLocation.getParentFile();
            if ( dataDir != null && !dataDir.exists() && !dataDir.mkdirs())
                throw new IOException("Cannot create dir " + dataDir.getAbsolutePath());

        	try (InputStream in = new FileInputStream(sourceLocation);
            OutputStream out = new FileOutputStream(targetLocation)) {

            // Copy the bits from instream to outstream
            byte[] buf = new byte[1024];
            int len;
            // The loop ends when read returns -1 at end of stream; try-with-resources closes both
            // streams even if a write throws.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            }
        }
	}
	
    public static void exportFile(String path) {
    	// The timestamp suffix gives each export its own name, so repeated exports do not
    	// overwrite each other.
    	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		Date date = new Date();
		
    	File name = new File(path);    	    	    	
    	// Target is <external storage>/Pelrorix_logs/<package>/<source name>-<timestamp>.
    	File fileToCopy = new File(Environment.getExternalStorageDirectory()+"/Pelrorix_logs/" + (MainActivity._Instance.getApplicationContext()).getPackageName()+"/" + name.getName() +"-"+dateFormat.format(date));
    	
    	Log.d("HoEngine", "Save file extracted: "+fileToCopy.getAbsolutePath());

    	try {
			copyDirectory(name,fileToCopy);
		} catch (IOException e) {
			// Copy failures are only printed, so callers get no signal that the export failed.
			e.printStackTrace();
		}
    }
    
    //===========================================================================
    
    public static String getDeviceName() {
    	   String manufacturer = android.os.Build.MANUFACTURER;
    	   String model = android.os.Build.MODEL;
    	   // Avoids repeating the maker, e.g. manufacturer "maker" with model "maker X1" gives
    	   // "Maker X1", and with model "X1" gives "Maker X1" as well.
    	   if (model.startsWith(manufacturer)) {
    	      return capitalize(model);
    	   } else {
    	      return capitalize(manufacturer) + " " + model;
    	   }
    }
    
    //===========================================================================
    
    public static double getScreenSize(Context context) {                  
    	  DisplayMetrics dm = context.getResources().getDisplayMetrics();
    	  // Pixels divided by dots per inch give physical inches per axis; int divided by float is
    	  // a float division.
    	  float yInches= dm.heightPixels/dm.ydpi;
    	  float xInches= dm.widthPixels/dm.xdpi;
    	  // Diagonal by Pythagoras: 1080 by 1920 pixels at 480 dpi gives 2.25 and 4.0 inches, so
    	  // sqrt(5.0625 + 16), about 4.59 inches.
    	  double Inches = Math.sqrt(xInches*xInches + yInches*yInches);
    	  return Inches;
    }
    
    //===========================================================================
	
    public static int getScreenSize() {                  
    	  // The mask keeps only the size bits of screenLayout, dropping the other layout flags
    	  // stored in the same int.
    	  int screenSize = MainActivity._Instance.getResources().getConfiguration().screenLayout &
    	    Configuration.SCREENLAYOUT_SIZE_MASK;
    
    	    switch(screenSize) {
    	    case Configuration.SCREENLAYOUT_SIZE_SMALL:
    	    	return 1;           // Small screen
    	    case Configuration.SCREENLAYOUT_SIZE_NORMAL:
    	        return 2;           // Normal screen
    	    case Configuration.SCREENLAYOUT_SIZE_LARGE:
    	         return 3;           // Large screen
    	    }
    	    // Any other size class, such as extra large or undefined, maps to 0.
    	    return 0;
    }
    
    //===========================================================================
    
	public static void loadFileFromAssets(String szFilename)
	{		
	    AssetManager mg = MainActivity._Instance.getAssets();
	    	
	    try 
		{		    			
			InputStream fd = mg.open(szFilename);
			// The buffer is sized from available() and filled with one read call.
			int size = fd.available();
			byte[] data = new byte[size];
	        fd.read(data);
				
	        // The bytes and their count go to native code, which receives them instead of a return
	        // value.
	        nativeSetLoadFileInfo(data, size);
	        fd.close();
		        	        
	    } catch (IOException e) {
        	Log.e("HoEngine", "Error loading file: " + szFilename + ", " + e.getMessage());
        	// On failure native code still gets a callback, with null and 0, so it can tell a
        	// failed load from a pending one.
        	nativeSetLoadFileInfo(null, 0);
		}
	}
	
	//===========================================================================
	  
    public native static void nativeSetLoadFileInfo(byte[] data, int size);
    public static void getFdInfo(String szFilename)
    {
    	
    	try
    	{    		
    		if(_ExpansionFile == null)
    		{
    			String packageName = MainActivity._Instance.getApplicationContext().getPackageName();
    			int version = MainActivity._Instance.getPackageManager().getPackageInfo(MainActivity._Instance.getPackageName(), 0).versionCode;
    			File root = Environment.getExternalStorageDirectory();
    			
    			StringBuilder strpath = new StringBuilder();
    			strpath.append(root.toString()).append(EXP_PATH).append(packageName);	    	
    	    	File file = new File(strpath.toString());
    	    	// Expected path is <external
    	    	// storage>/Android/obb/<package>/main.<versionCode>.<package>.obb, e.g.
    	    	// versionCode 12 gives main.12.<package>.obb.
    	    	File expFile = new File((file.toString() + File.separator + "main." + version + "." + packageName + ".obb"));
    			
    			_ExpansionFile = new ZipResourceFile(expFile.toString());
    		}
    		
	    	
    		AssetFileDescriptor fd = _ExpansionFile.getAssetFileDescriptor(szFilename);
    		// Native code gets the entry's start offset and length inside the archive, so it can
    		// read the data from the archive file itself.
    		nativeGetFdInfo(fd.getStartOffset(), fd.getLength());
    		fd.close();
    	}
    	catch(Exception e)
    	{
    		Log.e("HoEngine", "Error loading file: " + szFilename + ", " + e.getMessage());
    		// Any exception, from opening the archive to reading the entry, reports offset 0 and
    		// length 0.
    		nativeGetFdInfo(0, 0);
    	}
    	
    }
    public native static void nativeGetFdInfo(long offset, long length);
    
    // Shows (mode 0) or hides (mode 1) the loading progress dialog
    public static void showDialogLoading(final int mode){
    	MainActivity._Instance.runOnUiThread(new Runnable() {
            public void run() {
            	// Each show creates a new dialog and replaces the stored reference; other mode
            	// values do nothing.
            	if(mode==0){
            		loadingDialog = new ProgressDialog(MainActivity._Instance, R.style.MyTheme);
            	
            		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            		loadingDialog.show();
            	}
            	else if(mode==1){
            		// Hides, rather than dismisses, the dialog stored by the last show.
            		loadingDialog.hide();
            	}
            }
        });
    }
    
}
