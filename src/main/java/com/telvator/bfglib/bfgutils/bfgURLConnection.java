/*
 * Runs one HTTP request on an AsyncTask background thread and reports the outcome to a
 * bfgURLConnectionListener. Callers build it with a URL and a listener, may call setHTTPBody or
 * setHEADOnly, then call start or startSynchronous. doInBackground calls sendPostData, which fills
 * mData, mHeaders or mErrorMessage. onPostExecute later hands those results to the listener on the
 * main thread, while the status code is reported earlier from the background thread.
 * cancelConnection only suppresses the callbacks and does not stop the request.
 */
package com.telvator.bfglib.bfgutils;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

public class bfgURLConnection extends AsyncTask<Void, Void, Void> implements bfgURLConnectionInterface
{
    /**
     * Set by cancelConnection and checked before each listener callback; the network work itself
     * still runs to its end.
     */
    private boolean mCancelled;
    private bfgURLConnectionListener mListener;
    private String mErrorMessage;
    private byte[] mData;
    private Hashtable<String, String> mHeaders;
    private String mStrUrl;
    private String mPostBody;
    private boolean mHeadOnly = false;
    private static final String TAG = "bfgURLConnection";
    /**
     * Retry limit for a truncated response: sendPostData retries while its count is at most this,
     * so counts 0 through 5 each retry and the call made with count 6 gives up, for at most seven
     * attempts.
     */
    static final int MAX_CONNECTIONS = 5;

    public bfgURLConnection(String strUrl, bfgURLConnectionListener listener)
    {
        mStrUrl = strUrl;
        mPostBody = null;
        mListener = listener;
    }

    public void cancelConnection()
    {
        mCancelled = true;
    }

    protected void disconnect(HttpURLConnection connection)
    {
        if (connection != null)
        {
            connection.disconnect();
        }
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        sendPostData(0);
        return null;
    }

    public Hashtable<String, String> getHeaders()
    {
        return mHeaders;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        super.onPostExecute(result);
        // Runs on the main thread after sendPostData returns. An error message takes precedence;
        // otherwise the body is delivered and then the finish callback. The body is null for HEAD
        // requests and for non-200 responses.
        if (!mCancelled)
        {
            if (mErrorMessage != null)
            {
                mListener.connection(this, mErrorMessage);
            } else
            {
                mListener.connection(this, mData);
                mListener.connectionDidFinishLoading(this);
            }
        }
    }

    protected void sendPostData(int iConnectionCount)
    {
        // HEAD mode uses the Apache HttpClient instead of HttpURLConnection and only collects
        // response headers; headers repeated under one name keep the last value because
        // Hashtable.put overwrites.
        if (mHeadOnly)
        {
            HttpClient httpClient = new DefaultHttpClient();
            mHeaders = new Hashtable<String, String>();
            HttpHead request = new HttpHead(mStrUrl);
            try
            {
                HttpResponse response = httpClient.execute(request);
                Header[] headers = response.getAllHeaders();
                for (int i = 0; i < headers.length; i++)
                {
                    mHeaders.put(headers[i].getName(), headers[i].getValue());
                }
            } catch (IOException e)
            {
                e.printStackTrace();
                mErrorMessage = "Unspecified error: " + e.toString();
            }
            return;
        }

        HttpURLConnection connection = null;
        // Cleared before each attempt; only the IO and non-IO catch blocks below set it again.
        mErrorMessage = null;
        InputStream is = null;
        try
        {
            connection = (HttpURLConnection) new URL(mStrUrl).openConnection();
            if (mPostBody != null)
            {
                connection.setDoOutput(true);
                // A chunk length of 0 lets HttpURLConnection pick its default chunk size, so the
                // body length need not be known before writing.
                connection.setChunkedStreamingMode(0);
                connection.setRequestProperty("content-type", "application/x-www-form-urlencoded; charset=utf-8");
                OutputStream out = new BufferedOutputStream(connection.getOutputStream());
                String postbody = urlEncodeUTF8(mPostBody);
                out.write(postbody.getBytes("UTF-8"));
                out.flush();
            }

            int response = connection.getResponseCode();
            if (!mCancelled)
            {
                // Called on the background thread, for every status code, before any body is read.
                mListener.connection(this, response);
            }
            // Only a 200 body is stored; other codes reach the listener only through the status
            // callback above.
            if (response == HttpURLConnection.HTTP_OK)
            {
                is = new BufferedInputStream(connection.getInputStream());
                mData = bfgUtils.dataFromInputStream(is);
                if (mData == null)
                {

                }
                is.close();
            }
        } catch (EOFException e)
        {
            // Retry a limited number of times on a truncated response
            if (iConnectionCount <= MAX_CONNECTIONS)
            {
                // The connection is dropped before the recursive call, which opens a fresh one
                // with the next count.
                disconnect(connection);
                sendPostData(iConnectionCount + 1);
            }
        } catch (IOException e)
        {
            mErrorMessage = "Unspecified error: " + e.toString();
            if (connection != null)
            {
                try
                {
                    // When the connection exists, the server's status message replaces the generic
                    // text.
                    mErrorMessage = connection.getResponseMessage();
                } catch (IOException f)
                {
                }
            }
        } catch (Exception e)
        {
            mErrorMessage = "Unspecified non-IO error: " + e.toString();

        } finally
        {
            disconnect(connection);
        }
    }

    public void setHEADOnly()
    {
        mHeadOnly = true;
    }

    @Override
    public void setHTTPBody(String body)
    {
        mPostBody = body;
    }

    @Override
    public void start()
    {
        // Runs doInBackground asynchronously; an AsyncTask can be executed only once, so each
        // instance serves a single request.
        execute();
    }

    @Override
    public void startSynchronous()
    {
        try
        {
            // Blocks the caller for up to 5000 ms. A timeout, interruption or failure is ignored
            // and the task keeps running, so onPostExecute still delivers the callbacks once the
            // task finishes.
            execute().get(5000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e)
        {

        } catch (ExecutionException e)
        {

        } catch (TimeoutException e)
        {

        }
    }

    public String urlEncodeUTF8(String s) throws UnsupportedEncodingException
    {
        // Percent-encodes a form body while keeping its & and = separators: they are swapped for
        // placeholder tokens, the rest is encoded, and the tokens are restored. For example "a=b
        // c&d=e" becomes "a__KV_DELIM__b c__KV_SEPARATOR__d__KV_DELIM__e", encodes to
        // "a__KV_DELIM__b+c__KV_SEPARATOR__d__KV_DELIM__e" because URLEncoder leaves letters and
        // underscores unchanged, and ends as "a=b+c&d=e". Input that already contains a token's
        // text also turns into & or =.
        String delimiter="__KV_DELIM__";
        String separator="__KV_SEPARATOR__";
        String step1Result = s.replace("&", separator).replace("=", delimiter);
        String step2Result = URLEncoder.encode(step1Result, "UTF-8");
        String step3Result = step2Result.replace(separator, "&").replace(delimiter, "=");
        return step3Result;
    }
}
