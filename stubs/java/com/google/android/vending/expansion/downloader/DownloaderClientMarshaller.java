// Stand-in for the APK expansion downloader library (not on any registry here): checks for the
// main expansion file (<external storage>/Android/obb/<package>/main.<versionCode>.<package>.obb,
// the path NdkBundle and EUtils use) and, when it is missing, starts the download service.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class DownloaderClientMarshaller {
    private static final String TAG = "DownloaderClient";

    // notificationClient: the Intent of the caller; the stand-in service shows no progress, so it
    // is not passed on.
    public static void startDownloadServiceIfRequired(Context context, Intent notificationClient,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        String packageName = context.getPackageName();
        int versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        File expansionFile = new File(Environment.getExternalStorageDirectory() + "/Android/obb/" + packageName
                + "/main." + versionCode + "." + packageName + ".obb");
        if (expansionFile.exists()) {
            return;
        }
        Log.i(TAG, expansionFile + " is missing, starting " + serviceClass.getName());
        context.startService(new Intent(context, serviceClass));
    }
}
