// Stand-in for the com.deltadna.android.sdk analytics SDK (not on any registry here): the SDK
// singleton. Events are recorded only between startSDK and stopSDK, each as JSON with its
// parameters, and queued; upload() posts the queue as JSON to the collect URL given to startSDK on
// a background thread and keeps the events when that fails or the device is offline.
package com.deltadna.android.sdk;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.deltadna.android.sdk.helpers.NotStartedException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class DDNA {
    private static final String TAG = "DDNA";
    private static final int TIMEOUT_MS = 10000;

    private static DDNA sInstance;

    private final DDNASettings settings = new DDNASettings();
    /**
     * The queue lives only in memory, so events that were not uploaded are lost when the process
     * ends; the real SDK keeps its events in a store on the device that lasts between runs.
     */
    private final List<JSONObject> queue = new ArrayList<JSONObject>();
    private Application application;
    private boolean started;
    private boolean uploading;
    private String environmentKey;
    private String collectUrl;
    private String userId;
    private String sessionId;
    private String clientVersion;

    public static synchronized DDNA inst() {
        if (sInstance == null) {
            sInstance = new DDNA();
        }
        return sInstance;
    }

    public DDNASettings settings() {
        return settings;
    }

    public synchronized void init(Application application) {
        this.application = application;
    }

    public synchronized void startSDK(String environmentKey, String collectHostname, String engageHostname,
            String userId) {
        if (application == null) {
            Log.w(TAG, "startSDK before init");
        }
        this.environmentKey = environmentKey;
        collectUrl = collectHostname == null || collectHostname.contains("://") ? collectHostname
                : "https://" + collectHostname;
        this.userId = userId != null ? userId : UUID.randomUUID().toString();
        sessionId = UUID.randomUUID().toString();
        started = true;
        Log.i(TAG, "started, events go to " + collectUrl);
    }

    public synchronized void setClientVersion(String version) {
        clientVersion = version;
    }

    public void recordEvent(String eventName) throws NotStartedException {
        record(eventName, new JSONObject());
    }

    public void recordEvent(String eventName, EventBuilder params) throws NotStartedException {
        record(eventName, params.toJSON());
    }

    public void recordEvent(String eventName, JSONObject params) throws NotStartedException {
        record(eventName, params);
    }

    private synchronized void record(String eventName, JSONObject params) throws NotStartedException {
        if (!started) {
            throw new NotStartedException();
        }
        JSONObject event = new JSONObject();
        try {
            JSONObject eventParams = new JSONObject(params.toString());
            if (clientVersion != null) {
                eventParams.put("clientVersion", clientVersion);
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            event.put("eventName", eventName);
            event.put("eventTimestamp", format.format(new Date()));
            event.put("eventUUID", UUID.randomUUID().toString());
            event.put("userID", userId);
            event.put("sessionID", sessionId);
            event.put("eventParams", eventParams);
        } catch (JSONException e) {
            Log.w(TAG, "event " + eventName + " not recorded: " + e.getMessage());
            return;
        }
        queue.add(event);
        Log.d(TAG, "recorded " + event);
    }

    public void upload() {
        final List<JSONObject> batch;
        final String url;
        final String key;
        synchronized (this) {
            if (!started || uploading || queue.isEmpty() || collectUrl == null) {
                return;
            }
            if (!online()) {
                Log.d(TAG, "offline, " + queue.size() + " events kept");
                return;
            }
            batch = new ArrayList<JSONObject>(queue);
            url = collectUrl;
            key = environmentKey;
            uploading = true;
        }
        new Thread(new Runnable() {
            public void run() {
                boolean sent = post(url, key, batch);
                synchronized (DDNA.this) {
                    if (sent) {
                        // Only appends happen while an upload runs, so the batch is the queue's head.
                        queue.subList(0, batch.size()).clear();
                    }
                    uploading = false;
                }
            }
        }, "DDNA upload").start();
    }

    private boolean online() {
        ConnectivityManager connectivity = application == null ? null
                : (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    private static boolean post(String url, String environmentKey, List<JSONObject> events) {
        HttpURLConnection connection = null;
        try {
            JSONObject body = new JSONObject();
            body.put("environmentKey", environmentKey);
            body.put("eventList", new JSONArray(events));
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            out.write(bytes);
            out.close();
            int code = connection.getResponseCode();
            if (code / 100 == 2) {
                Log.d(TAG, "uploaded " + events.size() + " events");
                return true;
            }
            Log.w(TAG, "upload refused with HTTP " + code + ", events kept");
        } catch (Exception e) {
            Log.w(TAG, "upload failed, events kept: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return false;
    }

    public synchronized void stopSDK() {
        started = false;
        Log.i(TAG, "stopped, " + queue.size() + " events not uploaded");
    }
}
