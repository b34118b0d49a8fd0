/*
 * Keeps reporting URLs that could not be sent in a queue file in app-private storage and resends
 * them later from an IntentService. sendURLAndCacheOnFailure tries an HTTP GET and appends the URL
 * to the queue file when the device is offline or the reply is not 200. onHandleIntent first
 * merges any running file left from an interrupted pass back into the queue. It then moves the
 * queue into the running file and sends each line again, so fresh failures land in a new queue
 * file. All file access locks on the CACHE_FILENAME constant, and heartbeat URLs are dropped to
 * keep the queue under MAX_FILE_SIZE.
 */
package com.telvator.bfglib.bfgreporting;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.telvator.bfglib.bfgReachability;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Scanner;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * IntentService delivers intents one at a time on a worker thread, so onHandleIntent never runs
 * twice at once for one service instance; the static flag also guards against a second pass
 * starting while one is in progress.
 */
public class bfgCachedQueueRunner extends IntentService {

    public static final String TAG = "cachedQueueRunner";
    private static final String CACHE_FILENAME = "queuedCache.txt";
    private static final String RUNNING_CACHE_FILENAME = "runningCache.txt";
    private static final int BUFFER_SIZE = 4096;
    /**
     * Byte ceiling for the queue file; heartbeat lines are trimmed once an append or merge would
     * reach it.
     */
    private static final long MAX_FILE_SIZE = 1000000;
    /**
     * A URL counts as a heartbeat when it contains this substring, and only such lines may be
     * dropped when trimming.
     */
    private static final String HEARTBEAT_TAG = "/pgr/";

    // make sure only one instance of this thread is running
    private static volatile boolean queueRunning = false;

    public bfgCachedQueueRunner() {
        super(TAG);
    }

    // append the url to the end of the threadsafe queue file
    private static void cacheURL(String url, Context context) {
        long fileSize = 0;
        synchronized (CACHE_FILENAME) {
            File f = new File(context.getFilesDir().getAbsolutePath()+"/"+CACHE_FILENAME);
            if (f.exists()) {
                fileSize = f.length();
            }
        }
        final long numBytesToWrite = url.concat("\n").getBytes().length;
        // The trim target leaves room for this line. Example: a 99-character URL plus its newline
        // is 100 bytes; with the file at 999,950 bytes the total 1,000,050 reaches the limit, so
        // the file is trimmed toward 999,900 before the append.
        if (fileSize+numBytesToWrite >= MAX_FILE_SIZE) {
            removeHeartbeatsFromCacheDownToLimit(context, MAX_FILE_SIZE - numBytesToWrite);
        }

        synchronized (CACHE_FILENAME) {
            FileOutputStream outputStream = null;
            try {
                // MODE_APPEND adds to the end and creates the file if it is absent; each URL is
                // written on its own line.
                outputStream = context.openFileOutput(CACHE_FILENAME, Context.MODE_APPEND);
                byte[] data = url.concat("\n").getBytes();
                outputStream.write(data, 0, data.length);
                outputStream.flush();
            } catch (FileNotFoundException e) {
                Log.e(TAG, "Failed to open cache file for writing", e);
            } catch (IOException e) {
                Log.e(TAG, "Failed writing to cache file", e);
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Failed closing stream to cache file", e);
                    }
                }
            }
        }
    }

    // move the queue file to a new file, returns the contents of the new file
    private static String getCacheContents(Context context) {
        String retval = "";
        synchronized (CACHE_FILENAME) {
            FileInputStream inputStream = null;
            try {
                inputStream = context.openFileInput(CACHE_FILENAME);
                byte[] buffer = new byte[BUFFER_SIZE];
                int rd = inputStream.read(buffer, 0, BUFFER_SIZE);
                while(rd > 0) {
                    // Each chunk is decoded with the platform default charset and joined onto the
                    // result, so the whole file is held in memory.
                    retval = retval.concat(new String(buffer, 0, rd));
                    rd = inputStream.read(buffer, 0, BUFFER_SIZE);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                retval = "";
            } catch (IOException e) {
                e.printStackTrace();
                retval = "";
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (!TextUtils.isEmpty(retval)) {
                FileOutputStream outputStream = null;
                try {
                    outputStream = context.openFileOutput(RUNNING_CACHE_FILENAME, Context.MODE_PRIVATE);
                    byte[] data = retval.getBytes();
                    outputStream.write(data, 0, data.length);
                    // The queue file is deleted only after the copy has been written. If opening
                    // or writing the running file throws, the queue stays where it is and no URL
                    // is lost.
                    context.deleteFile(CACHE_FILENAME);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return retval;
    }

    // if we have files on disk, then merge them to one file
    // the assumption is that the sync of this queue will start immediately after
    private static void mergeCacheFiles(Context context) {
        long fileSize = 0;
        synchronized (CACHE_FILENAME) {
            // The set joins both files and drops duplicate URLs, but it does not keep line order.
            Set<String> set = new HashSet<String>();

            FileInputStream inputStream = null;
            String queuedQueueContent = "";
            try {
                inputStream = context.openFileInput(CACHE_FILENAME);
                byte[] buffer = new byte[BUFFER_SIZE];
                int rd = inputStream.read(buffer, 0, BUFFER_SIZE);
                while(rd > 0) {
                    queuedQueueContent = queuedQueueContent.concat(new String(buffer, 0, rd));
                    rd = inputStream.read(buffer, 0, BUFFER_SIZE);
                }
            } catch (FileNotFoundException e) {
                Log.d(TAG, "FileNotFoundException because we deleted "+CACHE_FILENAME);
                queuedQueueContent = "";
            } catch (IOException e) {
                e.printStackTrace();
                queuedQueueContent = "";
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // An empty or missing file splits into a single empty string. It is written back as a
            // blank line, and the readers of the queue skip blank lines.
            String[] queuedLines = queuedQueueContent.split("\n");
            for (int i = 0; i < queuedLines.length; i++) {
                set.add(queuedLines[i]);
            }

            String runningQueueContent = "";
            try {
                // A running file still present here means an earlier pass ended before it deleted
                // the file, so its URLs are put back into the queue.
                inputStream = context.openFileInput(RUNNING_CACHE_FILENAME);
                byte[] buffer = new byte[BUFFER_SIZE];
                int rd = inputStream.read(buffer, 0, BUFFER_SIZE);
                while(rd > 0) {
                    runningQueueContent = runningQueueContent.concat(new String(buffer, 0, rd));
                    rd = inputStream.read(buffer, 0, BUFFER_SIZE);
                }
            } catch (FileNotFoundException e) {
                Log.d(TAG, "FileNotFoundException because we deleted "+RUNNING_CACHE_FILENAME);
                runningQueueContent = "";
            } catch (IOException e) {
                e.printStackTrace();
                runningQueueContent = "";
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            String[] runningLines = runningQueueContent.split("\n");
            for (int i = 0; i < runningLines.length; i++) {
                set.add(runningLines[i]);
            }

            // Both files are deleted before the union is written, so afterwards only the queue
            // file holds pending URLs.
            context.deleteFile(CACHE_FILENAME);
            context.deleteFile(RUNNING_CACHE_FILENAME);

            FileOutputStream outputStream = null;
            try {
                outputStream = context.openFileOutput(CACHE_FILENAME, Context.MODE_PRIVATE);
                Iterator<String> it = set.iterator();
                while(it.hasNext()) {
                    byte[] data = it.next().concat("\n").getBytes();
                    outputStream.write(data, 0, data.length);
                    outputStream.flush();
                }
            } catch (FileNotFoundException e) {
                Log.e(TAG, "Failed to open cache file for writing", e);
            } catch (IOException e) {
                Log.e(TAG, "Failed writing to cache file", e);
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Failed closing stream to cache file", e);
                    }
                }

            }

            File f = new File(context.getFilesDir().getAbsolutePath()+"/"+CACHE_FILENAME);
            if (f.exists()) {
                fileSize = f.length();
            }
        }
        // Unlike the append path, no room is reserved here, so the trim target is the full limit.
        if (fileSize > MAX_FILE_SIZE) {
            removeHeartbeatsFromCacheDownToLimit(context, MAX_FILE_SIZE);
        }
    }

    // goes through the queuedCache and removes URLs until it reaches a targetFileSize, must retain all
    // non heartbeat events
    private static void removeHeartbeatsFromCacheDownToLimit(Context context, long targetFileSize) {
        synchronized (CACHE_FILENAME) {
            long amountToRecover = 0;
            File f = new File(context.getFilesDir().getAbsolutePath() + "/" + CACHE_FILENAME);
            if (f.exists()) {
                // Example: a 1,000,050-byte file with a target of 999,900 gives 150 bytes to
                // recover. Two 100-byte heartbeat lines are then dropped (total 100, then 200) and
                // later heartbeats are kept.
                amountToRecover = f.length() - targetFileSize;
            }

            FileOutputStream outputStream = null;
            FileInputStream inputStream = null;
            String content = "";
            try {
                inputStream = context.openFileInput(CACHE_FILENAME);
                Scanner s = new Scanner(inputStream);
                long total = 0;
                while(s.hasNextLine()) {
                    String line = s.nextLine();
                    // while bytes still need recovering, drop heartbeat lines and count their size
                    if (total < amountToRecover && line.contains(HEARTBEAT_TAG) ) {
                        // Only the line's own bytes are counted, not its newline, so each dropped
                        // line frees one byte more than it adds to total.
                        total += line.getBytes().length;
                    } else {
                        if (!TextUtils.isEmpty(line)) {
                            content = content.concat("\n").concat(line);
                        }
                    }
                }
                long bytesWritten = 0;
                String[] lines = content.split("\n");
                // MODE_PRIVATE truncates the file, so the kept lines replace the old contents.
                outputStream = context.openFileOutput(CACHE_FILENAME, Context.MODE_PRIVATE);
                for (String line: lines) {
                    byte[] data = line.concat("\n").getBytes();
                    bytesWritten += data.length;
                    outputStream.write(data, 0, data.length);
                    outputStream.flush();
                }
                Log.d(TAG, "wrote bytes: "+ bytesWritten);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "Failed to open cache file for writing", e);
            } catch (IOException e) {
                Log.e(TAG, "Failed writing to cache file", e);
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Failed closing stream to cache file", e);
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Failed closing stream to cache file", e);
                    }
                }
            }
            // The size is measured only for the debug log; nothing here reads the value.
            File file = new File(context.getFilesDir().getAbsolutePath()+"/"+CACHE_FILENAME);
            long fileSize = 0;
            if(file.exists()) {
                fileSize = file.length();
                Log.d(TAG, "measured file size = "+ fileSize);
            }
        }
    }

    // if the url can be sent and succeed we do that, otherwise we queue
    public static void sendURLAndCacheOnFailure(String url, Context context) {

        boolean failure = false;

        synchronized (CACHE_FILENAME) {
            if (!TextUtils.isEmpty(url)) {
                // check to see if we are connected
                if (bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() != bfgReachability.NotReachable) {
                    final HttpClient httpClient = new DefaultHttpClient();
                    HttpGet httpGet = null;

                    try {
                        httpGet = new HttpGet(url);
                        HttpResponse response = httpClient.execute(httpGet);

                        // anything but a 200 counts as a failure
                        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                            failure = true;
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "Got exception performing get for url: "+url, e);
                        failure = true;
                    } catch (IllegalArgumentException e) {
                        // not a valid URI, so no later pass can send it either: it is not queued again
                        Log.e(TAG, "Got exception performing get for url: "+url, e);
                    } finally {
                        httpClient.getConnectionManager().shutdown();
                    }
                } else {
                    failure = true;
                }
            }
        }

        // add URL to the queuedCache if it fails
        if (failure) {
            // Caching happens after the lock is released; cacheURL takes the lock again itself.
            cacheURL(url, context);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // When a pass is already running, the intent is ignored instead of waiting for that pass.
        if (!queueRunning) {

            queueRunning = true;

            // merge the cached files if they exist
            mergeCacheFiles(this);

            String content = getCacheContents(this);
            String[] lines = content.split("\n");
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                if (!TextUtils.isEmpty(line)) {
                    // requeue while unreachable, otherwise try to send
                    if (bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() == bfgReachability.NotReachable) {
                        cacheURL(line, this);
                    } else {
                        sendURLAndCacheOnFailure(line, this);
                    }

                }
            }

            // give up temp file
            this.deleteFile(RUNNING_CACHE_FILENAME);

            queueRunning = false;
        }
    }
}
