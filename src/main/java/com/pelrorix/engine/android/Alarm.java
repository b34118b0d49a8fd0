/*
 * Receives a broadcast and asks the expansion-file downloader library to start ObbService if a
 * download is required. A missing package only has its stack trace printed.
 */
package com.pelrorix.engine.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class Alarm extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // ObbService.class tells the marshaller which service to launch when the download is
        // needed.
        try {DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, ObbService.class);

        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
    }
}
