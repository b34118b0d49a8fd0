/*
 * The SDK's logger. Every line goes to android.util.Log and to an in-memory history of the last
 * MAX_HISTORY lines, each read as "level,tag,message" (level d, v, i, w or e), which
 * FuseBridgeHandler returns through ?GetLogs.
 */
package com.peltabex.mediation.log;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.peltabex.mediation.fuseapi.FuseAPI;

import java.util.LinkedList;

public class FuseLog {

    private static final String TAG = "FuseLog";

    /** Number of lines the history keeps */
    private static final int MAX_HISTORY = 500;

    private static final LinkedList<String> history = new LinkedList<String>();

    private static synchronized void addToHistory(char level, String tag, String message) {
        history.add(level + "," + tag + "," + message);
        if (history.size() > MAX_HISTORY) {
            history.removeFirst();
        }
    }

    public static void v(String tag, String message) {
        Log.v(tag, message);
        addToHistory('v', tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
        addToHistory('d', tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
        addToHistory('i', tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
        addToHistory('w', tag, message);
    }

    public static void w(String tag, String message, Throwable t) {
        Log.w(tag, message, t);
        addToHistory('w', tag, message + ": " + t);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
        addToHistory('e', tag, message);
    }

    public static void e(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
        addToHistory('e', tag, message + ": " + t);
    }

    /**
     * Logs the message and shows it in a Toast on the main activity, when there is one.
     */
    public static void TOAST(final String message) {
        i(TAG, message);
        final Activity activity = FuseAPI.mainActivity;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    public static synchronized void clearBuffer() {
        history.clear();
    }

    /**
     * @return the logged lines, oldest first
     */
    public static synchronized String[] getLogHistory() {
        return history.toArray(new String[history.size()]);
    }
}
