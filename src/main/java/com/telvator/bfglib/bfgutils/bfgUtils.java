/*
 * Static helpers and one lazily built singleton that the rest of the library calls for device
 * facts, resource lookup, file and preference storage, hashing, dictionary reads and request
 * building. The singleton records the screen size and resolution class when it is built, and
 * caches date formatters. sharedInstance builds it on demand, but deviceAppropriateFormats,
 * hasMinimumResolution, matchesScreenResolution and the language mapping only see it after
 * initialize or sharedInstance has run. Request text comes from templates whose VAR_ keywords
 * _replaceURLKeywords fills from app, device, time and user values. A small versioned map, the
 * pasteboard, is kept twice: as an encrypted JSON file in the public Downloads folder and as plain
 * JSON in app-private storage. getPasteboardItem picks between the two copies by version numbers.
 */
package com.telvator.bfglib.bfgutils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

import com.telvator.bfglib.bfgLibPrefix;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgUDIDManager;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.commons.io.IOUtils;

public class bfgUtils {
    /**
     * Null until initialize or sharedInstance runs, and null again after destroy. Several static
     * checks read it directly and treat null as no data rather than creating it.
     */
    private static bfgUtils z_sharedInstance = null;

    /**
     * Growth step for dataFromInputStream: the buffer starts at this size and grows by it each
     * time it fills.
     */
    public static final int kDefaultDataLoadBufferSize = 32768;
    /**
     * Resolution classes numbered from smallest to largest, so hasMinimumResolution can compare
     * them numerically; getScreenResolutionType maps real pixel sizes onto them.
     */
    public static final int kScreenResolution480 = 0;
    public static final int kScreenResolution600 = 1;
    public static final int kScreenResolution720 = 2;
    public static final int kScreenResolution800 = 3;
    /**
     * Asset folder prefixed by fullPathFromBundle, so loadJsonFile("x.json") reads the asset
     * bfgLib/x.json.
     */
    public static final String kBundledResourceBasePath = "bfgLib";
    /**
     * Date at the largest millisecond value; isDateEnabled uses it as the end of a window that has
     * no disabled date.
     */
    public static final Date kDistantFuture = new Date(Long.MAX_VALUE);

    // Pasteboard version management keys.
    public static final String PB_VERSION_KEY = "PB_VERSION_KEY";
    /**
     * setPasteboardItem adds this key to the private preferences copy when the external file write
     * failed. It records the version that copy was derived from, which getPasteboardItem compares
     * with the file's version.
     */
    public static final String PB_BASE_VERSION_KEY = "PB_BASE_VERSION_KEY";



    /**
     * Each %< reuses the single argument, so one date or calendar fills every field:
     * year-month-day hour:minute:second, the literal GMT, then the numeric zone offset such as
     * -0800.
     */
    private static final String kStandardizedTimeFormat = "%tY-%<tm-%<td %<tH:%<tM:%<tS GMT %<tz";
    /**
     * Stays at the 480 class when no base context existed at construction.
     */
    private int mDeviceResolution = kScreenResolution480;
    /**
     * Width and height as seen in portrait; in landscape the constructor swaps the display's
     * values.
     */
    private int mScreenPixelWidth;
    private int mScreenPixelHeight;

    private static final String TAG = "bfgUtils";

    /**
     * Built on first use and afterwards handed out only as clones.
     */
    private DateFormat PSTFormatter;
    private DateFormat currentTimeZoneFormatter;

    /**
     * Salt, iteration count and password together define the key for the pasteboard file. Changing
     * any of them makes files written earlier unreadable: decryption then fails and
     * getPasteboardItem sees an empty map.
     */
    private static final byte[] kPBEsalt = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    private static final int kPBEcount = 10; // Iteration count
    private static final char[] kPBEpassword = new char[] { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R' };

    /**
     * Maps language-COUNTRY keys to the language code that lookupMappedLanguage returns.
     */
    private Hashtable<String, String> languageMapping;

    /**
     * Measures the default display once; later rotations do not update these fields.
     * getScreenResolutionType uses only the shorter and the longer side, so the class does not
     * depend on the swap.
     */
    private bfgUtils() {
        Context context = bfgManager.getBaseContext();
        if (context != null) {
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            // Calculate width and height relative to the current orientation.
            Configuration config = context.getResources().getConfiguration();
            // Example: a landscape display reporting 1280x800 stores width 800 and height 1280,
            // the portrait values.
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mScreenPixelWidth = display.getHeight();
                mScreenPixelHeight = display.getWidth();
            } else {
                mScreenPixelWidth = display.getWidth();
                mScreenPixelHeight = display.getHeight();
            }

            mDeviceResolution = getScreenResolutionType(mScreenPixelWidth, mScreenPixelHeight);
        }

        languageMapping = new Hashtable<String, String>();
        languageMapping.put("zh-CN", "zh-Hans");
        languageMapping.put("zh-TW", "zh-Hans");
    }


    /**
     * Hashes the platform-default encoding of s, unlike calculateMD5, which hashes the UTF-8
     * bytes; the two agree for ASCII input. Returns null for null input or when MD5 is
     * unavailable.
     */
    public static String MD5(String s) {
        if (s != null) {
            try {
                // Create MD5 Hash
                MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
                digest.update(s.getBytes());
                byte messageDigest[] = digest.digest();

                // Create Hex String
                StringBuffer hexString = new StringBuffer();
                for (int i = 0; i < messageDigest.length; i++) {
                    // OR-ing in 0x100 forces a three-digit hex string, so substring(1, 3) keeps
                    // two digits including a leading zero. Byte 0x0A gives 10a, then 0a; byte 0xFF
                    // gives 1ff, then ff.
                    hexString.append(Integer.toHexString(messageDigest[i] & 0xFF | 0x100).substring(1, 3));
                }
                return hexString.toString();

            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, "Failed to MD5 encode string ");
            }
        }
        return null;
    }

    /**
     * Reads the stored identifier from bfgSettings and falls back to a fixed default string when
     * none was saved. The result fills the VAR_UDID and BFGLIBUDID keywords.
     */
    public static String bfgUDID() {
        return bfgSettings.getString("BFGUDID", "0000000000000000000000000000000000000000" );
    }

    /**
     * Produces 32 lowercase hex digits from the UTF-8 bytes. A Byte argument to %02x prints as two
     * unsigned digits, so negative bytes do not widen. Any exception yields null.
     */
    public static String calculateMD5(String s) {
        if (s != null) {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] buffer = s.getBytes("UTF-8");
                md.update(buffer, 0, buffer.length);
                byte[] digest = md.digest();
                return String
                        .format("%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x",
                                digest[0], digest[1], digest[2], digest[3],
                                digest[4], digest[5], digest[6], digest[7],
                                digest[8], digest[9], digest[10], digest[11],
                                digest[12], digest[13], digest[14], digest[15]);
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Replaces the text after the last dot, or appends a dot and the extension when there is none:
     * ("img.png", "jpg") and ("img", "jpg") both give img.jpg. A null path throws.
     */
    public static String changeExtension(String path, String extension) {
        int lastDot = path.lastIndexOf('.');
        if (lastDot != -1) {
            path = path.substring(0, lastDot + 1) + extension;
        } else {
            path = path + "." + extension;
        }
        return path;
    }
    
    
    /**
     * Request code passed to the Play Services error dialog; the activity's onActivityResult
     * receives it when the user comes back from the resolution screen.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Returns true only when Play Services reports SUCCESS. If the device-messaging class probed
     * first can be loaded, the Play Services check is skipped and false is returned. A
     * user-resolvable error shows a dialog on the given activity and still returns false.
     */
    public static boolean checkPlayServices(Activity activity) {
        boolean supportedDevice = false;
        boolean isAmazonDevice = false;

        try {
            // Class.forName is used only as a probe; ClassNotFoundException marks the class as
            // absent.
            Class.forName("com.amazon.device.messaging.ADM");
            isAmazonDevice = true;
        } catch (ClassNotFoundException e) {
            isAmazonDevice = false;
        }

        if (!isAmazonDevice) {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            int result = googleAPI.isGooglePlayServicesAvailable(activity);
            if (result != ConnectionResult.SUCCESS) {
                if (googleAPI.isUserResolvableError(result)) {
                    googleAPI.getErrorDialog(activity, result,
                            PLAY_SERVICES_RESOLUTION_REQUEST).show();
                } else {
                    Log.i(TAG,
                            "This device is not supported.");
                }
            } else {
                supportedDevice = true;
            }
        }

        return supportedDevice;
    }
        
    public static byte[] dataFromInputStream(InputStream is) {
        return dataFromInputStream(is, kDefaultDataLoadBufferSize);
    }

    /**
     * Reads until read returns -1 and returns exactly the bytes read, or null for an empty stream
     * or any exception; the stream is not closed here. Trace with bufferSize 4 and six bytes: a
     * read of 4 fills the buffer so it grows to 8, a read of 2 brings the index to 6, the next
     * read returns -1, and a 6-byte copy is returned.
     */
    public static byte[] dataFromInputStream(InputStream is, int bufferSize) {
        int bufferReadIndex = 0;
        byte[] buffer = null;
        try {
            buffer = new byte[bufferSize];
            // The loop starts with bytesRead 0, so the first pass only checks the index. Each read
            // asks for the room left, which is never zero because a full buffer grows before the
            // next read.
            for (int bytesRead = 0; bytesRead >= 0; bytesRead = is.read(buffer, bufferReadIndex, (buffer.length - bufferReadIndex))) {
                bufferReadIndex += bytesRead;
                if (bufferReadIndex == buffer.length) {
                    byte[] newBuffer = new byte[buffer.length + bufferSize];
                    System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
                    buffer = newBuffer;
                }
            }

            // Trimming gives back an array whose length equals the byte count; getPasteboardItem
            // passes that length straight to the cipher.
            if (bufferReadIndex > 0) {
                byte[] finalData = new byte[bufferReadIndex];
                System.arraycopy(buffer, 0, finalData, 0, bufferReadIndex);
                buffer = finalData;
            } else {
                buffer = null;
            }

        } catch (Exception e) {
            // Error reading from inputstream.
            buffer = null;
        }
        return buffer;
    }


    /**
     * Reads a file by filesystem path. Returns null when the file is missing or unreadable, and
     * also when it is empty, because dataFromInputStream returns null for no bytes.
     */
    public static byte[] dataWithContentsOfExternalFile(String path) {
        byte[] buffer = null;
        try {
            FileInputStream fis = new FileInputStream(path);
            buffer = dataFromInputStream(fis);
            fis.close();
        } catch (Exception e) {
            // File doesn't exist, or couldn't access file for whatever reason.
            buffer = null;
        }
        return buffer;
    }

    /**
     * Reads from the app's assets rather than the filesystem, so fileName is an asset path such as
     * bfgLib/x.json. Returns null without a base context, on failure, or for an empty asset.
     */
    public static byte[] dataWithContentsOfFile(String fileName) {
        byte[] buffer = null;
        Context context = bfgManager.getBaseContext();
        if (context != null) {
            try {
                InputStream fis = context.getAssets().open(fileName);
                buffer = dataFromInputStream(fis);
                fis.close();
            } catch (Exception e) {
                // File doesn't exist, or couldn't access file for whatever reason.
                buffer = null;
            }
        }
        return buffer;
    }

    /**
     * Deletes children depth first, then the folder itself, and carries on past failures. Each
     * delete call sits before && deleted, so it still runs after an earlier failure. A path that
     * is not a directory returns true and deletes nothing.
     */
    public static boolean deleteDirectory(File path) {
        boolean deleted = true;
        if (path.isDirectory()) {
            for (File child : path.listFiles()) {
                if (child.isFile()) {
                    deleted = child.delete() && deleted;
                } else if (child.isDirectory()) {
                    deleted = deleteDirectory(child) && deleted;
                }
            }
            deleted = path.delete() && deleted;
        }
        // False when any file or folder of the tree was not deleted.
        return deleted;
    }

    /**
     * Deletes only regular files. Returns false for a missing path or a directory, and otherwise
     * the result of File.delete.
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        if (file.exists() && !file.isDirectory()) {
            return file.delete();
        }
        return false;
    }
    
    /**
     * Removes the external pasteboard file from the public Downloads folder when storage is
     * mounted writable, ignoring failures. The private preferences copy written by
     * setPasteboardItem stays, so getPasteboardItem can still return it.
     */
    public static void deletePasteboard(String filename)
    {
        String state = Environment.getExternalStorageState();
        File file;
        try
        {
            file = null;
            if (Environment.MEDIA_MOUNTED.equals(state))
            {
                file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (file != null)
                {
                    file = new File(file, filename);
                    if (file != null)
                    {
                        file.delete();
                        file = null;
                    }
                }
            }
        }
        catch (Exception e)
        {
            
        }
        
        return;
    }
    

    /**
     * Drops the singleton; the next sharedInstance call builds a new one, measuring the display
     * again and starting fresh formatters.
     */
    public static void destroy() {
        z_sharedInstance = null;
    }

    /**
     * Returns filename patterns for the current resolution class and orientation, in the order the
     * candidates are tried; each pattern takes a base name and an extension. Returns null without
     * a base context or before the singleton exists, because unlike sharedInstance it does not
     * create one.
     */
    public static String[] deviceAppropriateFormats() {
        String[] formatStrings = null;
        Context context = bfgManager.getBaseContext();
        if (context == null) {
            return null;
        }

        if (z_sharedInstance == null) {
            return null;
        }

        int screenRes = sharedInstance().getScreenResolutionType();
        boolean isLandscape = sharedInstance().isLandscape();
        // Larger classes list their own size first and then fall back to smaller sizes, with
        // landscape variants before plain ones. The bare name comes first in every list.
        if (screenRes == bfgUtils.kScreenResolution800) {
            if (isLandscape) {
                formatStrings = new String[]{
                    "%s.%s",
                    "%s-landscape-800.%s",
                    "%s-landscape-720.%s",
                    "%s-landscape-600.%s",
                    "%s-800.%s",
                    "%s-720.%s",
                    "%s-600.%s",
                    "%s-landscape.%s",
                    "%s-landscape-iphone4.%s",
                    "%s-iphone4.%s"
                };
            } else {
                formatStrings = new String[]{
                    "%s.%s",
                    "%s-800.%s",
                    "%s-720.%s",
                    "%s-600.%s",
                    "%s-iphone4.%s"
                };
            }
        } else if (screenRes == bfgUtils.kScreenResolution720) {
            if (isLandscape) {
                formatStrings = new String[]{
                    "%s.%s",
                    "%s-landscape-720.%s",
                    "%s-landscape-600.%s",
                    "%s-720.%s",
                    "%s-600.%s",
                    "%s-landscape.%s",
                    "%s-landscape-iphone4.%s",
                    "%s-iphone4.%s"
                };
            } else {
                formatStrings = new String[]{
                    "%s.%s",
                    "%s-720.%s",
                    "%s-600.%s",
                    "%s-iphone4.%s"
                };
            }
        } else if (screenRes == bfgUtils.kScreenResolution600) {
            if (isLandscape) {
                formatStrings = new String[]{
                    "%s.%s",
                    "%s-landscape.%s",
                    "%s-landscape-600.%s",
                    "%s-600.%s",
                    "%s-landscape-iphone4.%s",
                    "%s-iphone4.%s"
                };
            } else {
                formatStrings = new String[]{
                    "%s.%s",
                    "%s-600.%s",
                    "%s-iphone4.%s"
                };
            }

        } else {
            if (isLandscape) {
                formatStrings = new String[]{
                    "%s.%s",
                    "%s-landscape-480.%s",
                    "%s-landscape.%s",
                    "%s-landscape.%s",
                    "%s-480.%s"
                };
            } else {
                formatStrings = new String[]{"%s.%s", "%s-480.%s"};
            }
        }
        return formatStrings;
    }

    
    /**
     * Shows a one-button dialog that the back key cannot dismiss; the button label is the app's
     * string resource named ok, and caller becomes the dialog's owner. Like any dialog show, it
     * must run on the UI thread.
     */
    public static void displayAlertWithTitle(final Activity caller, String title, String message)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(caller);
        boolean cancelable = false;
        String buttonText;
        
        buttonText = getStringFromRes("ok");
        
        dialog.setCancelable(cancelable);
        dialog.setTitle(title);
        dialog.setMessage(message);

        dialog.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = dialog.create();
        alert.setOwnerActivity(caller);
        alert.show();
    }

    /**
     * Expands a file name into candidate names with deviceAppropriateFormats, splitting at the
     * last dot. On a 600-class portrait screen, button.png yields button.png, button-600.png and
     * button-iphone4.png. Returns an empty vector when no formats are available.
     */
    public static Vector<String> findDeviceAppropriateName(String filename) {
        String fileExtension = "";
        String fileNameWithoutExtension = null;
        int lastDotIndex = filename.lastIndexOf('.');
        if (lastDotIndex != -1) {
            fileNameWithoutExtension = filename.substring(0, lastDotIndex);
            fileExtension = filename.substring(lastDotIndex + 1);
        }

        if (fileNameWithoutExtension == null) {
            fileNameWithoutExtension = filename;
        }

        Vector<String> nameArray = new Vector<String>();

        String[] formatStrings = deviceAppropriateFormats();
        if (formatStrings == null) {
            return nameArray;
        }

        for (String format : formatStrings) {
            nameArray.add(String.format(format, fileNameWithoutExtension, fileExtension));
        }

        return nameArray;
    }

    /**
     * Prefixes the bundled folder, so config.json becomes bfgLib/config.json; the unprefixed
     * branch applies only if the base path constant is made empty.
     */
    public static String fullPathFromBundle(String fileName) {
        if (kBundledResourceBasePath.length() <= 0) {
            return fileName;
        } else {
            return kBundledResourceBasePath + "/" + fileName;
        }
    }

    /**
     * Returns the label the package manager shows for the app, or null without a context or when
     * the lookup fails.
     */
    public static String getAppDisplayName() {
        Context context = bfgManager.getBaseContext();
        if (context == null) {
            return null;
        }

        String appName = null;
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        try {
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            CharSequence appLabel = pm.getApplicationLabel(ai);
            if (appLabel != null) {
                appName = appLabel.toString();
            }
        } catch (Exception e) {
        }

        return appName;
    }

    public static String getAppIdentifier() {
        String appIdentifier = null;
        Context context = bfgManager.getBaseContext();
        if (context != null) {
            appIdentifier = context.getPackageName();
        }
        return appIdentifier;
    }

    /**
     * ApplicationInfo.name holds the class name of the app's Application subclass and is null when
     * the app declares none; in that case the package name is returned.
     */
    public static String getAppName() {
        String appName = null;
        Context context = bfgManager.getBaseContext();
        if (context != null) {
            appName = context.getApplicationInfo().name;
            if (appName == null) {
                appName = context.getPackageName();
            }
        }
        return appName;
    }

    /**
     * Returns the integer versionCode as decimal text, which fills VAR_APP_VERSION. Returns null
     * without a context or when the lookup fails.
     */
    public static String getAppVersionCode() {
        String appVersionCode = null;
        Context context = bfgManager.getBaseContext();
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            try {
                PackageInfo pi = pm.getPackageInfo(packageName, 0);
                appVersionCode = Integer.toString(pi.versionCode);
            } catch (Exception e) {
            }
        }
        return appVersionCode;
    }

    public static String getAppVersionName() {
        String appVersionName = null;
        Context context = bfgManager.getBaseContext();
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            try {
                PackageInfo pi = pm.getPackageInfo(packageName, 0);
                appVersionName = pi.versionName;
            } catch (Exception e) {
            }
        }
        return appVersionName;
    }

    /**
     * The name is resolved to an id through getResourceId, so it must match a drawable in the app
     * package; the same holds for the color and drawable lookups below.
     */
    public static Bitmap getBitmapFromRes(String rClass) {
        return BitmapFactory.decodeResource(bfgManager.getBaseContext().getResources(),
                                            getResourceId(bfgManager.getBaseContext(), "drawable", rClass));
    }

    /**
     * getColor throws Resources.NotFoundException when the name resolves to id 0.
     */
    public static int getColorFromRes(String rClass) {
        int resId = getResourceId(bfgManager.getBaseContext(), "color", rClass);
        return bfgManager.getBaseContext().getResources().getColor(resId);
    }

    /**
     * Reads the network operator name and turns every '&' into '+'. Without a context a fixed
     * default string is returned instead.
     */
    public static String getDeviceCarrier() {
        String carrier = "unkown";
        Context context = bfgManager.getBaseContext();
        if (context != null) {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            carrier = manager.getNetworkOperatorName();
        }

        return carrier.replace('&', '+');
    }

    /**
     * Requires a boolean resource named is_tablet in the app package; if it is missing, getBoolean
     * throws.
     */
    public static String getDeviceIdiom() {
        Context context = bfgManager.getBaseContext();
        return (context.getResources().getBoolean(getResourceId(context, "bool", "is_tablet")) ? "tablet" : "phone");
    }

    /**
     * Returns a Configuration.ORIENTATION_ value, or 0 (undefined) without a context.
     */
    public static int getDeviceOrientation() {
        int orientation = 0;
        Context context = bfgManager.getBaseContext();
        if (context != null) {
            orientation = context.getResources().getConfiguration().orientation;
        }
        return orientation;
    }

    public static Drawable getDrawableFromRes(String rClass) {
        return bfgManager.getBaseContext().getResources().getDrawable(getResourceId(bfgManager
                .getBaseContext(), "drawable", rClass));
    }

    /**
     * Returns null without a context or when external storage offers no cache directory.
     */
    public static String getExternalCachePath() {
        String retPath = null;
        Context context = bfgManager.getBaseContext();
        if (context == null) {
            return null;
        }
        File cachePath = context.getExternalCacheDir();
        if (cachePath != null) {
            retPath = cachePath.toString();
        }
        return retPath;
    }


    /**
     * Adds the navigation bar height to a display height, since Display.getHeight leaves out
     * system decoration such as that bar. Example: a reported height of 1184 with a 96-pixel bar
     * gives 1280.
     */
    @SuppressLint("NewApi")
    private static int getHeightFull(int height) {
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
        // Starts as whether a back key exists; on API 14 and above it is replaced by whether the
        // device has a permanent menu key.
        boolean hasMenuKey = hasBackKey; 

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ViewConfiguration vc = ViewConfiguration.get(bfgManager.getBaseContext());
            hasMenuKey = vc.hasPermanentMenuKey();
        }

        // Assume a navigation bar unless the device has menu and home keys,
        // or when its configuration flags one.
        String configString = bfgManager.getBaseContext().getResources().getConfiguration().toString();

        boolean hasMenuHomeHardwareKeys = (hasMenuKey && hasHomeKey); 

        // The bar height is added unless the device has both a hardware menu key and a home key,
        // and always when the configuration text contains hasNavBar=1.
        if ((!hasMenuHomeHardwareKeys || configString.contains("hasNavBar=1"))) {

            // Let's double check if they left us a navigation bar height dimension
            int heightResId = bfgManager.getBaseContext().getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            // getIdentifier returns 0 when the system defines no navigation_bar_height dimension,
            // which leaves the height unchanged.
            if (heightResId > 0) {
                // If this value is present, it represents the size of the navigation
                // bar.  To compensate, we will add this value to our height.
                height += bfgManager.getBaseContext().getResources().getDimensionPixelSize(heightResId);
            }
        }
        return (height);
    }

    /**
     * Reads a raw resource by name into a string using the default charset and parses it with
     * bfgSettings.readFromJSON. Returns null when no raw resource has that name or reading fails.
     */
    public static Hashtable<String, Object> getJSONObjectFromRes(String rClass) {
        Hashtable<String, Object> configValues = null;
        int fileId = getResourceId(bfgManager.getBaseContext(), "raw", rClass);

        if (fileId != 0) {
            InputStream inputStream = bfgManager.getBaseContext().getResources().openRawResource(fileId);
            StringWriter writer = new StringWriter();
            try {
                IOUtils.copy(inputStream, writer);
            } catch (IOException e) {
                Log.e(TAG, "IOException when trying to read file " + rClass);
                return configValues;
            } finally {
                // Closes the stream on the success path and on the IOException path alike.
                IOUtils.closeQuietly(inputStream);
            }

            configValues = bfgSettings.readFromJSON(writer.toString(), null);
        }

        return configValues;
    }

    /**
     * Loads a string in a chosen language through a temporary Resources object built from a copied
     * configuration with its locale replaced, so the app's own configuration is untouched. Any
     * failure, such as no parent activity for display metrics or a missing string, falls back to
     * getStringFromRes in the current locale, which itself throws for an unknown name.
     */
    public static String getLocalizedStringFromRes(String rClass, String language) {
        String result = null;

        try {
            // Copying the configuration keeps density, screen size and the other qualifiers, so
            // only the language differs.
            Configuration conf = new Configuration(bfgManager.getBaseContext().getResources().getConfiguration());
            conf.locale = new Locale(language);

            DisplayMetrics metrics = new DisplayMetrics();
            bfgManager.getParentViewController().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            Resources res = new Resources(bfgManager.getBaseContext().getAssets(), metrics, conf);
            result = res.getString(getResourceId(bfgManager.getBaseContext(), "string", rClass));
        } catch (Exception e) {
            result = getStringFromRes(rClass);
        }

        return result;
    }

    /**
     * Reads both pasteboard copies: the encrypted JSON file in public Downloads, even when storage
     * is mounted read-only, and the private preferences copy. Any read or decrypt failure leaves
     * the file map empty. An empty file map returns the preferences copy, or the empty map when
     * there is none.
     */
    public static Hashtable<String, Object> getPasteboardItem(String filename)
    {
        Hashtable<String, Object> data = new Hashtable<String, Object>();
        String state = Environment.getExternalStorageState();
        File file;

        Hashtable<String, Object> sharedPreferenceData = readFromPrefs(bfgManager.getBaseContext(), filename, null);

        try
        {
            file = null;
            if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
            {
                file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (file != null)
                {
                    file = new File(file, filename);
                    if (file != null)
                    {
                        file.getParentFile().mkdirs();
                        FileInputStream is = new FileInputStream(file);
                        // An empty file makes encrypted null, so encrypted.length throws; the
                        // exception is caught and the empty-map path follows.
                        byte[] encrypted = dataFromInputStream(is);
                        is.close();
                        byte[] decrypted = useCipherOnData(encrypted, 0, encrypted.length, false);
                        // The decrypted bytes are UTF-8 JSON, matching what setPasteboardItem
                        // encrypts, and readFromJSON fills data from them.
                        bfgSettings.readFromJSON(new String(decrypted, "UTF-8"), data);
                        file = null;
                    }
                }
            }

        }
        catch (FileNotFoundException e) {}
        catch (Exception e) {}

        Hashtable<String, Object> result;
        if (data.isEmpty()) {
            result = (sharedPreferenceData != null ? sharedPreferenceData : data);
        } else {
            // When both copies exist, the file copy wins unless three things hold: both copies
            // carry numeric versions, the file's version is not above the preferences version, and
            // the preferences base version equals the file's version.
            Object sharedPreferenceVersion;
            if (null != sharedPreferenceData) {
                Number readSvn;
                sharedPreferenceVersion = sharedPreferenceData.get(PB_VERSION_KEY);
                if (sharedPreferenceVersion != null && (sharedPreferenceVersion instanceof Number)) {
                    readSvn = (Number)sharedPreferenceVersion;
                } else {
                    result = data;
                    return result;
                }

                Number dataSvn;
                Object versionKeyValueFromItem = data.get(PB_VERSION_KEY);
                if (versionKeyValueFromItem != null && (versionKeyValueFromItem instanceof Number)) {
                    dataSvn = (Number)versionKeyValueFromItem;
                } else {
                    result = data;
                    return result;
                }

                // Trace: setPasteboardItem saves a map at version 2 as version 3. If the file
                // write failed, preferences hold version 3 with base 2 while the old file still
                // holds 2; 2 <= 3 and base 2 == 2, so the preferences copy is returned. A file at
                // version 4 against preferences at 3 returns the file.
                if (dataSvn.intValue() <= readSvn.intValue())
                {
                    Number baseSvn;
                    // Pasteboard version is not newer than the preferences version
                    sharedPreferenceVersion = sharedPreferenceData.get(PB_BASE_VERSION_KEY);
                    if (sharedPreferenceVersion != null && (sharedPreferenceVersion instanceof Number)) {
                        baseSvn = (Number)sharedPreferenceVersion;
                    } else {
                        result = data;
                        return result;
                    }

                    if (baseSvn.intValue() == dataSvn.intValue())
                    {
                        // Preferences data is based on the pasteboard version, therefore use the preferences data
                        result = sharedPreferenceData;
                        return result;
                    }
                    else if (baseSvn.intValue() >= dataSvn.intValue() && baseSvn.intValue() > dataSvn.intValue())
                    {
                    }
                }
                result = data;
            } else {
                result = data;
            }
        }
        return result;
    }

    /**
     * On API 11 and above this delegates to Uri.getQueryParameterNames. Below that it parses the
     * encoded query itself and returns decoded names in first-seen order, without duplicates.
     * Opaque URIs such as mailto: throw UnsupportedOperationException on that path.
     */
    @SuppressLint("NewApi")
    public static Set<String> getQueryParameterNames(Uri uri) {

        Set<String> result = null;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
            result =  uri.getQueryParameterNames();
        } else {
            if (uri.isOpaque()) {
                throw new UnsupportedOperationException("This isn't a hierarchical URI.");
            }
            String query = uri.getEncodedQuery();
            if (query == null) {
                result =  Collections.emptySet();
            } else {
    
                Set<String> names = new LinkedHashSet<String>();
                int start = 0;
                // Trace for a=1&b&c=3: the names are a (separator at 1), b (no '=' before the next
                // '&', so the whole segment) and c; start then becomes 10, past length 9, and the
                // loop ends.
                do {
                    int next = query.indexOf('&', start);
                    int end = (next == -1) ? query.length() : next;
    
                    int separator = query.indexOf('=', start);
                    // An '=' found after this segment's '&' belongs to a later parameter, so the
                    // name runs to the end of the segment.
                    if (separator > end || separator == -1) {
                        separator = end;
                    }
    
                    String name = query.substring(start, separator);
                    names.add(Uri.decode(name));
    
                    // Move start to end of name.
                    start = end + 1;
                } while (start < query.length());
    
                result =  Collections.unmodifiableSet(names);
            } 
        }
        return result;
    }

    /**
     * Formats the default display's width and height as WIDTHxHEIGHT with Locale.US, so the digits
     * stay ASCII. For manufacturers other than the one the code checks, getHeightFull raises the
     * height to include the navigation bar. A null context throws before the try; a null pointer
     * inside the try leaves an empty string.
     */
    public static String getResolution() {
        Context context = bfgManager.getBaseContext();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        String resolution = "";
        try {
            int width = wm.getDefaultDisplay().getWidth();
            int height = wm.getDefaultDisplay().getHeight();
            if (Build.MANUFACTURER.equalsIgnoreCase("Amazon")) {
                    resolution = String.format(Locale.US, "%dx%d", width, height);
            } else {
                height = getHeightFull(height);
                resolution = String.format(Locale.US, "%dx%d", width, height);
            }
        } catch (NullPointerException wme) {
        }
        return resolution;
    }

    /**
     * Looks a resource up by type and name in the app's own package; 0 means no such resource
     * exists.
     */
    public static int getResourceId(Context context, String resType, String resName) {
        String packageName = context.getPackageName();
        int resid = context.getResources().getIdentifier(resName, resType, packageName);
        return resid;
    }

    /**
     * Classifies by the shorter side: 800 or more gives the 800 class, and exactly 720, 600 or 480
     * gives that class. Other short sides fall back to the longer side: 1280 gives 720, or 800
     * when the short side exceeds 720, and 1024 gives 600; anything else stays 480. Examples:
     * 800x1280 gives 800, 752x1280 gives 800, 552x1024 gives 600 and 540x960 gives 480.
     */
    public static int getScreenResolutionType(int width, int height) {
        int valueToCheck = (width > height ? width : height);
        int minDimension = (valueToCheck == width ? height : width);

        int resType = kScreenResolution480;
        if (minDimension >= 800) {
            resType = kScreenResolution800;
        } else if (minDimension == 720) {
            resType = kScreenResolution720;
        } else if (minDimension == 600) {
            resType = kScreenResolution600;
        } else if (minDimension == 480) {
            resType = kScreenResolution480;
        } else if (valueToCheck == 1280) {
            // Screens 1280 wide with a non-standard short side.
            resType = kScreenResolution720;
            if (minDimension > 720) {
                resType = kScreenResolution800;
            }
        } else if (valueToCheck == 1024) {
            // Screens 1024 wide with a non-standard short side.
            resType = kScreenResolution600;
        }
        return resType;
    }
    
    /**
     * Throws Resources.NotFoundException when the name resolves to no string.
     */
    public static String getStringFromRes(String rClass) {
        int resId = getResourceId(bfgManager.getBaseContext(), "string", rClass);
        return bfgManager.getBaseContext().getResources().getString(resId);
    }

    /**
     * Returns the platform's Settings.Secure.ANDROID_ID for this device; a base context is
     * required.
     */
    public static String getUniqueIdentifier() {
        return Settings.Secure.getString(bfgManager.getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
    
    /**
     * Parses String values and unboxes Integer values. Any other type, including Long or Double,
     * and a missing key give 0. A non-numeric string throws NumberFormatException.
     */
    public static int getValueForKeyAsInt(Hashtable<?, ?> map, Object key) {
        int value = 0;
        Object objectValue = map.get(key);
        if (objectValue instanceof String) {
            value = Integer.parseInt((String) objectValue);
        } else if (objectValue instanceof Integer) {
            value = (Integer) objectValue;
        }
        return value;
    }

    /**
     * True when the device's class is at least the given one, relying on the constants' ascending
     * order; false before the singleton exists. On a 720-class device, kScreenResolution600 gives
     * true and kScreenResolution800 gives false.
     */
    public static boolean hasMinimumResolution(int resolution) {
        boolean result = false;
        if (z_sharedInstance != null && resolution <= z_sharedInstance.mDeviceResolution) {
            result = true;
        }
        return result;
    }

    /**
     * Creates the singleton only once; later calls keep the first instance and its screen
     * measurements until destroy is called.
     */
    public static void initialize() {
        if (z_sharedInstance == null) {
            z_sharedInstance = new bfgUtils();
        }
    }

    /**
     * True only when the current instant lies strictly after the enabled time and strictly before
     * the disabled time, which is kDistantFuture when disabledString is null. Both strings use the
     * pattern yyyy-MM-dd HH:mm:ss z. A null enabledString or a parse error gives false.
     */
    public static boolean isDateEnabled(String enabledString, String disabledString) {
        boolean result = false;
        DateFormat sdf = sharedInstance().getDateFormatterCurrentZone();

        if (enabledString != null) {
            Date enabledDate;
            Date disabledDate;
            Date now = new Date();
            try {
                enabledDate = sdf.parse(enabledString);
                disabledDate = kDistantFuture;
                if (disabledString != null) {
                    disabledDate = sdf.parse(disabledString);
                }
            } catch (ParseException pe) {
                Log.e(TAG,"Couldn't parse datetime string when checking enabled status");
                return result;
            }

            if (now.after(enabledDate) && now.before(disabledDate)) {
                result = true;

            }
        }
        return result;
    }

    /**
     * Only the scheme http counts, in any letter case; https, custom schemes and intents without
     * data return false.
     */
    public static boolean isIntentFromDeepLink(Intent intent) {
        boolean laucnedFromHttpLink = false;
        // Check if we were just launched by a launch scheme for
        // for the title with a valid URI.
        if ((intent != null) &&
            (intent.getData() != null) &&
            (intent.getData().getScheme() != null) &&
            (intent.getData().getScheme().equalsIgnoreCase("http"))) {
            laucnedFromHttpLink = true;
        }
        return laucnedFromHttpLink;
    }

    /**
     * Returns the text after the last dot of the package name, so com.example.game gives game. A
     * name without dots is returned whole, and no context gives an empty string.
     */
    public static String lastPartOfBundleIdentifier() {
        String bundleId = getAppIdentifier();

        if (bundleId == null) {
            // No bundle identifier, we've got no clue what to return.
            return "";
        }

        return bundleId.substring(bundleId.lastIndexOf('.') + 1);
    }

    /**
     * Returns the last path segment, ignoring one trailing slash. a/b/c gives c, a/b/ gives b, a/
     * gives a and /a/ gives a; a lone / is returned as is, and null gives null.
     */
    public static String lastPathComponent(String path) {
        String lpc = null;
        if (path != null) {
            int firstSlash = path.indexOf('/');
            int lastSlash = path.lastIndexOf('/');
            if (lastSlash == -1) {
                lpc = path;
            } else if (lastSlash == path.length() - 1) {
                if (lastSlash == 0) {
                    lpc = path;
                } else if (firstSlash == lastSlash) {
                    lpc = path.substring(0, lastSlash);
                } else {
                    int prevLastSlash = path.lastIndexOf('/', lastSlash - 1);
                    lpc = path.substring(prevLastSlash + 1, lastSlash);
                }
            } else {
                lpc = path.substring(lastSlash + 1);
            }
        }
        return lpc;
    }

    /**
     * Resolves the drawable by name in the app package and sets it on imageView.
     */
    public static void loadImageFromRes(String rClass, ImageView imageView)
    {
        int drawableId = getResourceId(bfgManager.getBaseContext(), "drawable", rClass);
        imageView.setImageResource(drawableId);
    }
    
    /**
     * Reads the asset bfgLib/filename and parses it as UTF-8 JSON with bfgSettings.readFromJSON.
     * Returns null when the asset is missing or empty.
     */
    public static Hashtable<String, Object> loadJsonFile(String filename) {
        Hashtable<String,Object> dataPoints = null;
        String fullPath = fullPathFromBundle(filename);
        if (fullPath != null) {
            byte[] data = dataWithContentsOfFile(fullPath);
            if (data != null) {
                String realData = null;
                try {
                    realData = new String(data, "UTF-8");
                } 
                catch (UnsupportedEncodingException e)
                {
                }
                dataPoints = bfgSettings.readFromJSON(realData, null);
            }
        }
        
        return dataPoints;
    }

    /**
     * Returns the device language code, replaced by the mapped value when language-COUNTRY is in
     * languageMapping: zh with CN gives zh-Hans, while en with US stays en. Without a context it
     * returns en; without the singleton no mapping is applied.
     */
    public static String lookupMappedLanguage() {
        String deviceLanguage = "en";
        Context context = bfgManager.getBaseContext();
        if (context != null) {
            Configuration config = context.getResources().getConfiguration();
            deviceLanguage = config.locale.getLanguage();

            if (z_sharedInstance != null) {
                String key = deviceLanguage + "-" + config.locale.getCountry();

                // leave the value alone when we have no mapping
                String mappedLanguage = z_sharedInstance.languageMapping.get(key);

                if (mappedLanguage != null) {
                    deviceLanguage = mappedLanguage;
                }
            }
        }
        return deviceLanguage;
    }
    
    /**
     * Requires an exact class match, unlike hasMinimumResolution; false before the singleton
     * exists.
     */
    public static boolean matchesScreenResolution(int resolution) {
        boolean result = false;
        if (z_sharedInstance != null && resolution == z_sharedInstance.mDeviceResolution)
        {
            result = true;
        }
        return result;
    }

    /**
     * Accepts any value type by passing its toString to stringToBoolean, so Boolean.TRUE, the
     * string yes and the Integer 1 all read as true. Unrecognized text keeps defaultValue.
     */
    public static boolean readBooleanFromDictionary(Hashtable<String, Object> data,
            String key, boolean defaultValue)
    {
        boolean value = defaultValue;
        Object stringValue = data.get(key);
        if (stringValue != null)
        {
            value = bfgUtils.stringToBoolean(stringValue.toString(), defaultValue);
        }
        return value;
    }

    /**
     * Numbers convert directly, and other non-null values are parsed from their toString. An
     * unparsable string therefore throws NumberFormatException instead of returning defaultValue;
     * only a missing key gives defaultValue.
     */
    public static double readDoubleFromDictionary(Hashtable<String, Object> data,
            String key, double defaultValue) {
        double value = defaultValue;
        Object stringValue = data.get(key);
        if (stringValue instanceof Number) {
            value = ((Number) stringValue).doubleValue();
        } else if (stringValue != null) {
            value = Double.parseDouble(stringValue.toString());
        }
        return value;
    }

    /**
     * The value is narrowed to float and then widened back to the double return type, so it
     * carries only float precision.
     */
    public static double readFloatFromDictionary(Hashtable<String, Object> data, String key,
            float defaultValue) {
        return (float) readDoubleFromDictionary(data, key, defaultValue);
    }

    /**
     * Reads the file named key in the app-private directory from getDir, then passes its UTF-8
     * text together with defaultValues to bfgSettings.readFromJSON and returns that result. A null
     * context, or a missing, empty or unreadable file, returns defaultValues as given.
     */
    public static Hashtable<String, Object> readFromPrefs(Context c, String key,
            Hashtable<String, Object> defaultValues) {
        Hashtable<String, Object> result = defaultValues;
        String jsonString = null;
        if (c != null) {
            try {
                File file = c.getDir("", Context.MODE_PRIVATE);
                file = new File(file, key);
                FileInputStream fis = new FileInputStream(file);
                byte[] data = dataFromInputStream(fis);
                fis.close();
                if (data != null) {
                    jsonString = new String(data, "UTF-8");
                }
            } catch (FileNotFoundException fnf) {
            } catch (Exception e) {
            }
        }

        if (jsonString != null) {
            result = bfgSettings.readFromJSON(jsonString, result);
        }

        return result;
    }

    /**
     * Reads the value as a double, then truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
     * Non-numeric text throws NumberFormatException, as in readDoubleFromDictionary.
     */
    public static int readIntFromDictionary(Hashtable<String, Object> data, String key,
            int defaultValue) {
        return (int) readDoubleFromDictionary(data, key, defaultValue);
    }

    /**
     * Returns a stored Number as is and parses any other value into a Double. Returns null for a
     * missing key or text that does not parse.
     */
    public static Number readNumberFromDictionary(Hashtable<String, Object> data, String key) {
        Number retValue = null;
        Object o = data.get(key);
        if (o instanceof Number) {
            retValue = (Number) o;
        } else if (o != null) {
            try {
                retValue = Double.valueOf(o.toString());
            } catch (Exception e) {
            }
        }
        return retValue;
    }

    /**
     * Non-string values are returned as their toString; only a missing key returns defaultValue.
     */
    public static String readStringFromDictionary(Hashtable<String, Object> data, String key, String defaultValue) {
        String result = defaultValue;
        Object value = data.get(key);
        if (value instanceof String) {
            result = (String) value;
        } else if (value != null) {
            result = value.toString();
        }
        return result;
    }

    /**
     * Returns mainStr untouched when it is null or lacks the target; otherwise every occurrence is
     * replaced. toReplace must not be null. replacement must not be null when a match exists,
     * since String.replace throws on it.
     */
    public static String replaceString(String mainStr, String toReplace, String replacement) {
        if (mainStr != null && mainStr.contains(toReplace)) {
            mainStr = mainStr.replace(toReplace, replacement);
        }
        return mainStr;
    }
    
    /**
     * Static entry point: builds the singleton if needed, then fills the VAR_ keywords through
     * _replaceURLKeywords.
     */
    public static String replaceURLKeywords(String urlString, String server, String path,
            String queryString) {
        return sharedInstance()._replaceURLKeywords(urlString, server, path,
                queryString);
    }

    /**
     * First turns each &amp sequence into &, then fills the BFGLIB keywords with the source type,
     * the package-name suffix and the stored identifier. sourceType must be non-null when its
     * keyword occurs.
     */
    public static String replace_U1LINK_Keywords(String urlString, String sourceType) {
        String BUNDLE_ID_SUFFIX = "BFGLIBBUNDLEIDSUFFIX";
        String SOURCE_TYPE = "BFGLIBSOURCETYPE";
        String UDID = "BFGLIBUDID";

        String result = replaceString(urlString, "&amp", "&");
        result = replaceString(result, SOURCE_TYPE, sourceType);
        result = replaceString(result, BUNDLE_ID_SUFFIX, lastPartOfBundleIdentifier());
        result = replaceString(result, UDID, bfgUDID());
        return result;
    }

    /**
     * Copies the view's drawing cache into a new bitmap and writes it as a JPEG at quality 90 to
     * title.jpg in the external storage root. The cache is enabled only around the copy. Write
     * failures are ignored, and the bitmap is recycled in every case.
     */
    public static void saveRootViewToJpeg(View rootView, String title)
    {
        // Write the file to the root of the external storage.
        String filepath = Environment.getExternalStorageDirectory().toString() + "/" + title + ".jpg";
        rootView.setDrawingCacheEnabled(true);

        // get Drawing cache from root view and make a bitmap
        Bitmap finalBitmap = Bitmap.createBitmap(rootView.getDrawingCache());
        rootView.setDrawingCacheEnabled(false);

        File file = new File(filepath);
        try
        {
            FileOutputStream ostream = new FileOutputStream(file);
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, ostream);
            ostream.flush();
            ostream.close();
            ostream = null;
        }

        catch (FileNotFoundException fne)
        {
        }

        catch (IOException ioe)
        {

        }

        finally
        {
            //Recycle the bitmap
            finalBitmap.recycle();
            finalBitmap = null;
        }

    }
    
    /**
     * Bumps PB_VERSION_KEY by one, or sets it to 1 when absent, then saves data as both pasteboard
     * copies; the caller's map is changed in place. The external copy is encrypted UTF-8 JSON in
     * public Downloads. The private copy is plain JSON from writeToPrefs, which runs whether or
     * not the file write succeeded.
     */
    public static void setPasteboardItem(String fileName, Hashtable<String, Object> data) {
        String state = Environment.getExternalStorageState();
        Number svn = 1;
        Number bsvn;
        
        // Blindly replace any previously saved versions if they exist with this version
        Object oversion = data.get(PB_VERSION_KEY);
        // Example: a map at version 2 is saved as version 3 with bsvn 2; a map without a version
        // is saved as 1 with bsvn 1.
        if (oversion != null && oversion instanceof Number) {
            svn = (Number)oversion;
            bsvn = svn;
            svn = svn.intValue() + 1;
        } else {
            bsvn = svn;
        }
        data.put(PB_VERSION_KEY, svn);
        String jsonData = bfgSettings.writeToJSON(data);
        
        boolean gotData = false;
        
        try
        {
            if (Environment.MEDIA_MOUNTED.equals(state))
            {
                File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (file != null)
                {
                    file = new File(file, fileName);
                    if (file != null)
                    {
                        file.getParentFile().mkdirs();
                        
                        FileOutputStream ostream = new FileOutputStream(file);
                        byte[] decryptedData = jsonData.getBytes("UTF-8");
                        byte[] encryptedData = useCipherOnData(decryptedData, 0, decryptedData.length, true);
    
                        ostream.write(encryptedData);
                        ostream.flush();
                        ostream.close();
                        ostream = null;
                        encryptedData = null;
                        decryptedData = null;
                        file = null;
                        gotData = true;
                    }
                }
            }
        }
       
        catch (Exception e)
        {
            
        }

        
        // Record the base version only if the write to external storage was unsuccessful
        if (!gotData) {
            // While the file copy is stale, this base version lets getPasteboardItem prefer the
            // preferences copy over the file's older version.
            data.put(PB_BASE_VERSION_KEY, bsvn);
        }
        jsonData = bfgSettings.writeToJSON(data);
        
        
        // The preferences copy is written after the base version is decided, so it holds the
        // version, any base version and every other entry.
        writeToPrefs(bfgManager.getBaseContext(), fileName, data);
    }
    
    /**
     * Returns 40 lowercase hex digits of SHA-1 over the platform-default encoding of base; %02x on
     * a byte prints its unsigned two-digit form.
     */
    public static String sha1StringAsHex(String base) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(base.getBytes());
        byte byteData[] = md.digest();

        // convert the byte to hex format
        StringBuilder sb = new StringBuilder();
        for (byte element : byteData) {
            sb.append(String.format("%02x", element));
        }

        return sb.toString();
    }

    /**
     * Creates the instance on demand, so callers of this method never see null, unlike the static
     * checks that read z_sharedInstance directly.
     */
    public static bfgUtils sharedInstance() {
        if (z_sharedInstance == null) {
            initialize();
        }
        return z_sharedInstance;
    }

    /**
     * Joins the standard query template directly after path and fills every keyword, so a path
     * ending in ? yields a complete query.
     */
    public static String standardizeGetURL(String urlString, String server, String path) {
        final String classString = "bfgudid=VAR_UDID&bfglib=VAR_BFG_VER&bundleID=VAR_BUNDLE_ID&datetime=VAR_TIMESTAMP_PST&language=VAR_LANGUAGE&resolution=VAR_RESOLUTION&platform=android&appStore=VAR_APP_STORE&userID=VAR_USERID&appVersion=VAR_APP_VERSION&countryCode=VAR_COUNTRY_CODE&deviceCarrier=VAR_DEVICE_CARRIER&osVersion=VAR_OS_VER&apiLevel=VAR_API_LEVEL&deviceBrand=VAR_DEVICE_BRAND&deviceModel=VAR_DEVICE_MODEL&deviceIdiom=VAR_DEVICE_IDIOM";
        return replaceURLKeywords(urlString, server, path, classString);
    }

    /**
     * Fills the apiKey=...&payload=... template, with the key and the JSON payload inserted as
     * given.
     */
    public static String standardizePostBody(String apiKey, boolean includeStandardKeys, Hashtable<String, Object> data) {
        final String classString = "apiKey=VAR_API_KEY&payload=VAR_PAYLOAD";
        String body = replaceString(classString, "VAR_API_KEY", apiKey);

        body = replaceString(body, "VAR_PAYLOAD", standardizePostPayload(includeStandardKeys, data));
        return body;
    }

    /**
     * Builds a JSON object. With includeStandardKeys, the filled standard template is parsed back
     * into decoded name/value pairs, then device service data and a non-empty rave id are added.
     * The caller's data is merged last, so its keys override any standard key. Without the flag
     * only data is serialized.
     */
    public static String standardizePostPayload(boolean includeStandardKeys, Hashtable<String, Object> data) {
        Hashtable<String, Object> payload;
        String serializedString = null;

        String queryString = null;

        if (includeStandardKeys) {// These are the "standard post keys"
            queryString = replaceURLKeywords(null,null,null,"bfgudid=VAR_UDID&bfglib=VAR_BFG_VER&bundleID=VAR_BUNDLE_ID&datetime=VAR_TIMESTAMP_PST&language=VAR_LANGUAGE&resolution=VAR_RESOLUTION&platform=android&appStore=VAR_APP_STORE&userID=VAR_USERID&appVersion=VAR_APP_VERSION&countryCode=VAR_COUNTRY_CODE&deviceCarrier=VAR_DEVICE_CARRIER&osVersion=VAR_OS_VER&apiLevel=VAR_API_LEVEL&deviceBrand=VAR_DEVICE_BRAND&deviceModel=VAR_DEVICE_MODEL&deviceIdiom=VAR_DEVICE_IDIOM");
        }

        if (queryString != null) {
            payload = new Hashtable<String, Object>();
            // Create a bogus URI here so that we can parse out the params for
            // it.  We're stripping out the host and path for it.

            Uri uri = Uri.parse("http://www.example.com/" + "?" + queryString);
            // Parsing through a throwaway http URI reuses the query parser; only the query part of
            // that URI is read.
            Set<String> paramSet = bfgUtils.getQueryParameterNames(uri);
            if (paramSet != null) {
                for (String paramName : paramSet) {
                    String paramValue = uri.getQueryParameter(paramName);
                    payload.put(paramName, paramValue);
                }
            }
        } else {
            payload = new Hashtable<String, Object>();
        }

        if (includeStandardKeys && bfgUDIDManager.sharedInstance().getDeviceServiceData() != null) {
            payload.put("deviceInfo", bfgUDIDManager.sharedInstance().getDeviceServiceData());
        }

        if (includeStandardKeys) {
            String raveID = bfgReporting.sharedInstance().getRaveId();
            if (raveID != null && raveID.equals("") == false) {
                payload.put("raveID", raveID);
            }
        }

        if (data != null) {
            // The user-supplied data should take precedence over the default
            // data
            payload.putAll(data);
        }

        serializedString = bfgSettings.writeToJSON(payload);

        return serializedString;

    }

    /**
     * Fills keywords in path alone, with no query template; standardizePostPayload supplies the
     * standard keys instead.
     */
    public static String standardizePostURL(String urlString, String server,
            String path) {
        return replaceURLKeywords(urlString, server, path, null);
    }

    /**
     * Current time in the default zone, formatted with the default locale, unlike the Locale.US
     * variants below.
     */
    public static String standardizedLocalTime() {
        return standardizedLocalTime(TimeZone.getDefault());
    }

    /**
     * The Calendar carries tz, so the printed offset is that zone's.
     */
    public static String standardizedLocalTime(TimeZone tz) {
        Calendar gc = Calendar.getInstance(tz);
        return String.format(kStandardizedTimeFormat, gc);
    }

    /**
     * Formats bfgTimeManager's adjusted date; a Date argument prints in the default zone.
     */
    public static String standardizedServerAdjustedTime() {
        return String.format(Locale.US, kStandardizedTimeFormat, bfgTimeManager.sharedInstance().adjustedDate());
    }

    public static String standardizedTime(Date d) {
        return String.format(Locale.US, kStandardizedTimeFormat, d);
    }

    /**
     * Drops everything from the last slash onward: a/b/c gives a/b, /a gives an empty string, and
     * a path without a slash is returned unchanged.
     */
    public static String stringByDeletingLastPathComponent(String path) {
        int lastSlashIndex = path.lastIndexOf('/');
        if (lastSlashIndex == -1) {
            return path;
        } else {
            return path.substring(0, lastSlashIndex);
        }
    }

    /**
     * Matches yes, true, no and false in any letter case, and 1 and 0 exactly; anything else, such
     * as y or 2, returns defaultValue. s must not be null.
     */
    public static boolean stringToBoolean(String s, boolean defaultValue) {
        boolean value = defaultValue;

        if (s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("true") || s.equals("1")) {
            value = true;
        } else if (s.equalsIgnoreCase("no") || s.equalsIgnoreCase("false") || s.equals("0")) {
            value = false;
        }

        return value;
    }

    /**
     * Collects each query name with its decoded value; when a name repeats, Uri.getQueryParameter
     * returns the first value.
     */
    public static Hashtable<String, Object> uriToQueryHashtable(Uri uri) {
        Hashtable<String,Object> result = new Hashtable<String,Object>();
        Set<String> queryParams = getQueryParameterNames(uri);
        for (String keyName : queryParams) {
            result.put(keyName, uri.getQueryParameter(keyName));
        }
        return result;
    }
        
    /**
     * Runs password-based DES with MD5 key derivation over length bytes of data starting at
     * offset. It uses the class's fixed salt, count and password, so output from setPasteboardItem
     * decrypts here. Returns null on any failure, including a bad key or bad padding.
     */
    private static byte[] useCipherOnData(byte[] data, int offset, int length, boolean encrypt)
    {
        
        int cipherMode = (encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE);
        byte[] encrypted = null;


        try
        {
            // Create PBE parameter set
            PBEParameterSpec pbeParamSpec = new PBEParameterSpec(kPBEsalt, kPBEcount);
            PBEKeySpec pbeKeySpec = new PBEKeySpec(kPBEpassword);
            SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(pbeKeySpec);

            Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");

            // Initialize PBE Cipher with key and parameters
            pbeCipher.init(cipherMode, key, pbeParamSpec);

            // Encrypt/Decrypt the input
            encrypted = pbeCipher.doFinal(data, offset, length);
            pbeCipher = null;
            key = null;
            pbeKeySpec = null;
            pbeParamSpec = null;
            
        } catch (Exception e)
        {
        }

        return encrypted;
    }

    /**
     * Gives the same result as lookupMappedLanguage and fills VAR_LANGUAGE.
     */
    public static String userPreferredLanguage() {
        return lookupMappedLanguage();
    }

    /**
     * Writes the whole array to path, replacing any file already there, but only when external
     * storage is mounted writable. Returns false otherwise, or on any I/O error such as a missing
     * parent folder.
     */
    public static boolean writeDataToExternalFile(byte[] data, String path) {
        boolean result = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state) == false) {
            // external file store is currently not available.
            return false;
        }

        try {
            FileOutputStream fos = new FileOutputStream(path);
            fos.write(data);
            fos.flush();
            fos.close();
            result = true;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Serializes values to JSON and overwrites the file named key in the app-private directory
     * from getDir. Returns true only when the write and close succeed. A null context returns
     * false; null values leave no JSON, so the write throws and false is returned.
     */
    public static boolean writeToPrefs(Context c, String key,
            Hashtable<String, Object> values) {
        boolean result = false;

        String jsonString = null;
        if (c != null) {
            if (values != null) {
                jsonString = bfgSettings.writeToJSON(values);
            }

            try {

                File file = c.getDir("", Context.MODE_PRIVATE);
                file = new File(file, key);
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(jsonString.getBytes("UTF-8"));
                fos.flush();
                fos.close();
                result = true;
            } catch (Exception e) {
            }
        }

        return result;
    }

    /**
     * Builds the text from path followed by queryString, then replaces each VAR_ keyword in a
     * fixed order with a value fetched fresh from its source. Carrier, brand and model are
     * URL-encoded; the other values are inserted as given, so none may be null where its keyword
     * appears.
     */
    public String _replaceURLKeywords(String urlString, String server, String path,
            String queryString) {

        // One adjusted time feeds both timestamp keywords, so they describe the same instant.
        Date adjTime = bfgTimeManager.sharedInstance().adjustedDate();
        String resolutionString = bfgUtils.getResolution();

        String keywordString = new String();
        if (path != null) {
            keywordString = keywordString + path;
        }
        if (queryString != null) {
            keywordString = keywordString + queryString;
        }

        final String VAR_SERVER = "VAR_SERVER";
        final String VAR_UDID = "VAR_UDID";
        final String VAR_BFG_VER = "VAR_BFG_VER";
        final String VAR_TIMESTAMP_PST = "VAR_TIMESTAMP_PST";
        final String VAR_TIMESTAMP_CUR = "VAR_TIMESTAMP_CUR";
        final String VAR_LANGUAGE = "VAR_LANGUAGE";
        final String VAR_BUNDLE_ID = "VAR_BUNDLE_ID";
        final String VAR_BUNDLE_ID_SUFFIX = "VAR_BUNDLE_ID_SUFFIX";
        final String VAR_RESOLUTION = "VAR_RESOLUTION";
        final String VAR_OS_VER = "VAR_OS_VER";
        final String VAR_APP_STORE = "VAR_APP_STORE";
        final String VAR_APP_VERSION = "VAR_APP_VERSION";
        final String VAR_USERID = "VAR_USERID";

        final String VAR_API_LEVEL = "VAR_API_LEVEL";
        final String VAR_DEVICE_CARRIER = "VAR_DEVICE_CARRIER";
        final String VAR_DEVICE_BRAND = "VAR_DEVICE_BRAND";
        final String VAR_DEVICE_MODEL = "VAR_DEVICE_MODEL";
        final String VAR_DEVICE_IDIOM = "VAR_DEVICE_IDIOM";
        final String VAR_COUNTRY_CODE = "VAR_COUNTRY_CODE";


        String newUrlString = replaceString(keywordString, VAR_SERVER, server);
        newUrlString = replaceString(newUrlString, VAR_UDID, bfgUtils.bfgUDID());
        // The library version prints as eight lowercase hex digits, zero padded.
        newUrlString = replaceString(newUrlString, VAR_BFG_VER, String.format("%08x", bfgLibPrefix.BFGLIB_VERSION_CURRENT));
        newUrlString = replaceString(newUrlString, VAR_TIMESTAMP_PST,
                sharedInstance().getDateFormatterPST().format(adjTime));
        newUrlString = replaceString(newUrlString, VAR_TIMESTAMP_CUR,
                sharedInstance().getDateFormatterCurrentZone().format(adjTime));
        newUrlString = replaceString(newUrlString, VAR_LANGUAGE, userPreferredLanguage());
        // The suffix keyword contains the bundle id keyword, so it is replaced first.
        newUrlString = replaceString(newUrlString, VAR_BUNDLE_ID_SUFFIX, lastPartOfBundleIdentifier());
        newUrlString = replaceString(newUrlString, VAR_BUNDLE_ID, getAppIdentifier());
        newUrlString = replaceString(newUrlString, VAR_RESOLUTION, resolutionString);
        newUrlString = replaceString(newUrlString, VAR_OS_VER, String.valueOf(Build.VERSION.RELEASE));
        newUrlString = replaceString(newUrlString, VAR_API_LEVEL, String.valueOf(Build.VERSION.SDK_INT));
        newUrlString = replaceString(newUrlString, VAR_APP_STORE, bfgPurchase.sharedInstance()
                .getAppstoreName());
        newUrlString = replaceString(newUrlString, VAR_APP_VERSION, getAppVersionCode());
        newUrlString = replaceString(newUrlString, VAR_USERID, String.valueOf(bfgManager.sharedInstance().userID()));

        try {
            newUrlString = replaceString(newUrlString, VAR_DEVICE_CARRIER, URLEncoder.encode(getDeviceCarrier(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            newUrlString = replaceString(newUrlString, VAR_DEVICE_BRAND, URLEncoder.encode(android.os.Build.MANUFACTURER, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            newUrlString = replaceString(newUrlString, VAR_DEVICE_MODEL, URLEncoder.encode(android.os.Build.MODEL, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        newUrlString = replaceString(newUrlString, VAR_DEVICE_IDIOM, getDeviceIdiom());
        newUrlString = replaceString(newUrlString, VAR_COUNTRY_CODE, Locale.getDefault().getCountry());

        // When a rave id exists and the result contains startup, &raveID= and the id are appended
        // after all substitutions.
        if (bfgReporting.sharedInstance().getRaveId() != null && newUrlString.contains("startup")) {
            String rave = "&raveID=" + bfgReporting.sharedInstance().getRaveId();
            newUrlString = newUrlString.concat(rave);
        }
        
        // With a server given, the text goes through java.net.URI as a scheme-specific part, which
        // turns characters illegal in a URI, such as spaces, into percent escapes. If that fails,
        // the unescaped text is returned.
        if (server != null) {
            try {
                URI uri = new URI(null, newUrlString , null);
                newUrlString = uri.toString();
            } catch (Exception e) {
            }
        }
        return newUrlString;
    }
    
    /**
     * The cached formatter keeps the default zone from its first use, so later changes to the
     * default zone do not reach it.
     */
    public DateFormat getDateFormatterCurrentZone() {
        if (currentTimeZoneFormatter == null) {
            currentTimeZoneFormatter = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss z", Locale.US);
        }
        // a copy for each caller: a SimpleDateFormat used by two threads at once (the reporting threads) misparses
        return (DateFormat) currentTimeZoneFormatter.clone();
    }

    /**
     * Pattern without a zone suffix, pinned to the PST zone ID, so VAR_TIMESTAMP_PST prints in
     * that zone whatever the device zone is.
     */
    public DateFormat getDateFormatterPST() {
        if (PSTFormatter == null) {
            PSTFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                    Locale.US);
            PSTFormatter.setTimeZone(TimeZone.getTimeZone("PST"));
        }
        return (DateFormat) PSTFormatter.clone();
    }

    /**
     * The height and width getters return values fixed at construction, in portrait orientation.
     */
    public int getScreenPixelHeight() {
        return mScreenPixelHeight;
    }

    public int getScreenPixelWidth() {
        return mScreenPixelWidth;
    }

    public int getScreenResolutionType() {
        return mDeviceResolution;
    }
    
    /**
     * Reads the parent activity's current configuration on every call, unlike the cached screen
     * fields; false when there is no parent activity.
     */
    public boolean isLandscape() {
        boolean landscape = false;
        Activity parentVC = bfgManager.getParentViewController();
        if (parentVC != null) {
            landscape = parentVC.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        }
        return landscape;
    }
    
}
