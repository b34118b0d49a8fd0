package com.telvator.bfglib;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

public class bfgDownload {

    public static final int DOWNLOAD_STATUS_COMPLETED_SUCCESS = 1;
    public static final int DOWNLOAD_STATUS_IN_PROGRESS = 0;
    public static final int DOWNLOAD_STATUS_INTERRUPTED_BY_USER = 3;
    public static final int DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR = 2;
    public static final int DOWNLOAD_STATUS_UNLISTED = -1;
    private static Runnable m_downloadStatusChangeRunnable = null;

    public static boolean beginDownload(String strPath, String fileName, boolean cellular_OK) {
        boolean result = false;
        String base_data_url = bfgSettings.getString("data_url", null);

        if ((base_data_url != null) && !base_data_url.isEmpty()) {
            String game_id = getGamePackageName();

            // Construct the absolute data_url; allow for the base URL to already have a
            // slash at the end.
            String data_url =
                    base_data_url + (base_data_url.endsWith("/") ? "" : "/") + game_id +
                    "/" + strPath;

            // Forward the beginDownload call to the manager; get a result based on whether the
            // download was successfully initiated or not.
            Log.v("bfgDownload", "game requests download of " + data_url);
            bfgManagerInternal manager = (bfgManagerInternal) bfgManager.sharedInstance();
            result = manager.beginDownload(data_url, fileName, cellular_OK, "game");
        } else {
            Log.v("bfgDownload", "error, data_url not set in bfgconfig.json; download not started");
        }
        return result;
    }

    static void downloadStatusChanged() {
        if (m_downloadStatusChangeRunnable != null) {
            bfgManager.postRunnable(m_downloadStatusChangeRunnable);
        }
    }

    public static String getDownloadFilename(String strPath) {
        String strFilename = "";
        bfgManagerInternal manager = (bfgManagerInternal) bfgManager.sharedInstance();
        bfgDownloadDb download_db = manager.getDownloadDb();
        if (download_db != null) {
            String base_data_url = bfgSettings.getString("data_url", null);

            if ((base_data_url != null) && !base_data_url.isEmpty()) {
                String game_id = getGamePackageName();

                // Construct the absolute data_url; allow for the base URL to already have a
                // slash at the end.
                String data_url =
                        base_data_url + (base_data_url.endsWith("/") ? "" : "/") + game_id +
                        "/" + strPath;

                strFilename = download_db.getDownloadFilename(data_url);
            }
        }
        return strFilename;
    }

    public static int getDownloadSize(String strPath) {
        int iDownloadSize = 0;
        bfgManagerInternal manager = (bfgManagerInternal) bfgManager.sharedInstance();
        bfgDownloadDb download_db = manager.getDownloadDb();
        if (download_db != null) {
            String base_data_url = bfgSettings.getString("data_url", null);

            if ((base_data_url != null) && !base_data_url.isEmpty()) {
                String game_id = getGamePackageName();

                // Construct the absolute data_url; allow for the base URL to already have a
                // slash at the end.
                String data_url =
                        base_data_url + (base_data_url.endsWith("/") ? "" : "/") + game_id +
                        "/" + strPath;

                iDownloadSize = download_db.getDownloadSize(data_url);
            }
        }
        return iDownloadSize;
    }

    public static int getDownloadStatus(String strPath) {
        int download_status = DOWNLOAD_STATUS_UNLISTED;
        bfgManagerInternal manager = (bfgManagerInternal) bfgManager.sharedInstance();
        bfgDownloadDb download_db = manager.getDownloadDb();
        if (download_db != null) {
            String base_data_url = bfgSettings.getString("data_url", null);

            if ((base_data_url != null) && !base_data_url.isEmpty()) {
                String game_id = getGamePackageName();

                // Construct the absolute data_url; allow for the base URL to already have a
                // slash at the end.
                String data_url =
                        base_data_url + (base_data_url.endsWith("/") ? "" : "/") + game_id +
                        "/" + strPath;

                download_status = download_db.getDownloadStatus(data_url);
            }
        }
        return download_status;
    }

    private static String getGamePackageName() {
        // First try to use the configuration value set in the conf file, if
        // one exists.  If that is not present, fall back to the app package name.
        String strResult = bfgSettings.getString("data_url_package", null);
        if ((strResult == null) || strResult.isEmpty()) {
            strResult = bfgManager.getParentViewController().getPackageName();
        }
        return strResult;
    }

    public static int getLocalStorageFreeMegabytes() {
        String storage_path = getLocalStoragePath();
        StatFs fs = new StatFs(storage_path);
        long bytes_available = (long) fs.getAvailableBlocks() * (long) fs.getBlockSize();
        return (int) (bytes_available / (1024 * 1024));
    }

    public static String getLocalStoragePath() {
        String result;

        // With API level 8 came the ability to access the unified
        // "External Storage" area (SD cards, etc).  If available, use this area if (a) the
        // permission is in the manifest and (b) the area is mounted.
        result = bfgManager.getParentViewController().getFilesDir().getAbsolutePath();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            try {
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    result = bfgManager.getParentViewController().
                            getExternalFilesDir(null).getAbsolutePath();
                }
            } catch (Exception ex) {
                Log.v("bfgDownload",
                        "No permission to access external storage, missing " +
                        "android.permission.WRITE_EXTERNAL_STORAGE in manifest");
            }
        }
        return result;
    }

    public static void setDownloadStatusChangeCallback(Runnable downloadStatusChangeRunnable) {
        m_downloadStatusChangeRunnable = downloadStatusChangeRunnable;
    }

    public static void stopDownload(String strPath) {
        bfgDownloadDb download_db = null;
        String base_data_url = bfgSettings.getString("data_url", null);
        String data_url = null;
        String game_id;
        bfgManagerInternal manager;

        // Check to see if we have a URL base.
        if ((base_data_url != null) && !base_data_url.isEmpty()) {

            // Fetch the DB.
            manager = (bfgManagerInternal) bfgManager.sharedInstance();
            download_db = manager.getDownloadDb();

            // Compose the full URL.
            game_id = getGamePackageName();
            data_url = base_data_url + (base_data_url.endsWith("/") ? "" : "/") + game_id + "/" + strPath;

            // Ask for the download to end.
            if (download_db != null) {
                Log.v("bfgDownload", "request stop of " + data_url);
                download_db.setDownloadStopRequest(data_url, 1);
            }
        }
        return;
    }

}
