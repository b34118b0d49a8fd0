package com.telvator.bfglib.bfgwebview;

import android.annotation.SuppressLint;
import android.net.http.HttpResponseCache;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ResponseCache;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * The WebViewClient added to each GDN WebView so changes can be received and handled.
 */
public class bfgWebViewClient extends WebViewClient {

    /**
     * Delegate listener for WebView and HTML interface interactions.
     */
    public interface OnWebClientInteraction {

        /**
         * Notifies the delegate that the web view received an error during a load attempt.
         * @param aWebView The web view instance
         */
        void onReceivedError(WebView aWebView);

        /**
         * Notifies the delegate that the web page has requested for the native view to close.
         */
        void onWebViewRequestsClose();

        /**
         * Notifies the delegate that the web view has finished a request.
         * @param aWebView The web view instance
         */
        void onPageLoadFinishedNotification(WebView aWebView);
    }

    /**
     * Listener for WebView and Javascript interactions.
     */
    OnWebClientInteraction mListener;

    /**
     * The log tag.
     */
    private static final String TAG = "bfgWebViewClient";

    /**
     * A Constructor which takes an OnWebClientInteraction object for callbacks.
     * @param aListener The OnWebClientInteraction object to be callbacked.
     */
    public bfgWebViewClient(OnWebClientInteraction aListener) {
        mListener = aListener;
    }

    /**
     * Tells the delegate that a load request finished and flushes the installed HTTP response cache.
     * 
     * @param view The WebView that finished loading.
     */
    @SuppressLint("NewApi")
    @Override
    public void onPageFinished(WebView view, String url) {
        
        mListener.onPageLoadFinishedNotification(view);
        
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            HttpResponseCache cache = HttpResponseCache.getInstalled();
            if (cache != null) {
                cache.flush();
            }
        }

        Log.d(TAG, "Finished Loading Cached Page");
    }

    /**
     * Notifies the application that there is an error during the load attempt.
     * 
     * @param view The current WebView performing the attempt
     * @param errorCode The error thrown during the request.
     * @param errorDescription The description of the error.
     * @param failingUrl The Url which was trying to be loaded.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String errorDescription, String failingUrl) {

        bfgWebMessageHandler messageHandler = new bfgWebMessageHandler(mListener);

        if(!messageHandler.handleMessage(failingUrl))
        {
            Log.e(TAG, "Page Load Error.  Code: " + Integer.toString(errorCode) + "  Description: " + errorDescription + "  URL: " + failingUrl);
            mListener.onReceivedError(view);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        Log.e(TAG, "Page Load Error.  Ssl Error");

        if(handler != null){
            handler.cancel();
        }

        mListener.onReceivedError(view);
    }

    /**
     * Sets the listener for WebView and Javascript interactions.
     * @param aListener The OnWebClientInteraction implementation to be called by the WebView
     */
    public void setOnWebClientInteractionListener (OnWebClientInteraction aListener) {
        mListener = aListener;
    }

    /**
     * Provides the response data
     * @param view
     * @param url the URL to be loaded
     * @return the WebResourceResponse containing response data
     */
    @SuppressLint("NewApi")
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

        WebResourceResponse response = null;
        HttpURLConnection connection = null;
        boolean closeConnection = true;

        if((url.startsWith("http://") || url.startsWith("https://")) && ResponseCache.getDefault() != null) {

            try {

                connection = (HttpURLConnection) new URL(url).openConnection();

                if(url.contains("https://gdn.portal.example/")) {
                    connection.addRequestProperty("Cache-Control", "only-if-cached");
                }

                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    connection.addRequestProperty("Accept-Encoding", "gzip");
                }
                connection.setUseCaches(true);
                connection.connect();
                
                String contentType = connection.getContentType();

                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    InputStream input = connection.getInputStream();
                    String encoding = connection.getHeaderField("Content-Encoding");
                    InputStream stream = input;

                    if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                        stream = new BufferedInputStream(new GZIPInputStream(input));
                    }
                    response = new WebResourceResponse(contentType, "UTF-8", stream);
                } else {

                    response = new WebResourceResponse(contentType, "UTF-8", connection.getInputStream());

                }
                // The response stream is read later by the WebView, so the connection stays open from here on.
                closeConnection = false;

            } catch(FileNotFoundException ex) {

                ex.printStackTrace();

            } catch(MalformedURLException ex) {

                ex.printStackTrace();

            } catch(IOException ex) {

                ex.printStackTrace();

            } finally {
                if(closeConnection && null != connection) {
                    connection.disconnect();
                }
            }

        }

        return response;

    }

    /**
     * Give the host application a chance to take control when a URL is about to be loaded in the current WebView. If a WebViewClient is not provided, by default
     * WebView will ask Activity Manager to choose the proper handler for the url.
     *
     * @param view The WebView that is initiating the callback.
     * @param url The url to be loaded.
     * @return boolean: if true the host application wants to leave the current WebView and handle the url itself, otherwise return false.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        bfgWebMessageHandler messageHandler = new bfgWebMessageHandler(mListener);
        return messageHandler.handleMessage(url);
    }
}
