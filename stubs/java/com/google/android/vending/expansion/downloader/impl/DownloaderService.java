// Stand-in for the APK expansion downloader library (not on any registry here): the download
// service. A download needs the store's licensing server to name the file; that server cannot be
// reached from here. On each start the service asks its subclass for the licence key, salt and
// alarm receiver, logs that the licensing server cannot be reached, schedules a retry through that
// receiver with the AlarmManager, and stops.
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

public abstract class DownloaderService extends Service {
    private static final String TAG = "DownloaderService";
    private static final long RETRY_DELAY_MS = 60 * 1000;

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String publicKey = getPublicKey();
        byte[] salt = getSALT();
        String receiver = getAlarmReceiverClassName();
        Log.w(TAG, "licensing server cannot be reached (key " + (publicKey != null ? publicKey.length() : 0)
                + " chars, salt " + (salt != null ? salt.length : 0) + " bytes); retry in "
                + RETRY_DELAY_MS / 1000 + " s through " + receiver);

        Intent retry = new Intent();
        retry.setComponent(new ComponentName(getPackageName(), receiver));
        PendingIntent pending = PendingIntent.getBroadcast(this, 0, retry,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + RETRY_DELAY_MS, pending);

        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
