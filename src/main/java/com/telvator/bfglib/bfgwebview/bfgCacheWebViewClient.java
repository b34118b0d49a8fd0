/*
 * WebView client that drives GDN page start-up and serves web requests through HttpURLConnection
 * so they pass through the installed HTTP response cache. After each finished load it flushes the
 * cache. On the first finished load it calls sdkReady in the page and loads the static GDN URL,
 * recording that URL. shouldInterceptRequest reads a cached ETag, sends a conditional request with
 * gzip where supported, and returns the cached copy on a 304. For the recorded static or dynamic
 * URL it reports progress and the status code to bfgReporting.
 */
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

import com.telvator.bfglib.bfgreporting.bfgReporting;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class bfgCacheWebViewClient extends WebViewClient
{
    String TAG = "bfgCacheWebViewClient";
    /**
     * Counts every finished load, including iframes; only its first two values trigger work in
     * onPageFinished.
     */
    public int timesLoaded = 0;
    
    /**
     * Static, so URLs registered through the setters are shared by every instance;
     * shouldInterceptRequest compares requests against them case-insensitively to decide which
     * reporting calls to make.
     */
    private static String _gdn_static_url = "";
    private static String _gdn_dynamic_url = "";

    @Override
    public void onPageFinished(WebView view, String url)
    {
        //  Triggers on any URL (or iFrame)
        timesLoaded++;
        // Writes the installed response cache to storage after each finished load, so responses
        // fetched in shouldInterceptRequest persist.
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        cache.flush();

        // Case 1 has no break, so the first finish runs sdkReady, loads and records the static
        // URL, then runs sdkReady again from case 2. The second finish runs sdkReady once, and
        // later finishes do nothing.
        switch(timesLoaded) {
            case 1:
                view.loadUrl("javascript:sdkReady();");  // loadUrl methods run JavaScript or change the value of a JavaScript variable
                String static_url = bfgWebGDNViewController.buildFullUrl("https://gdn.portal.example/" + "static/");
                view.loadUrl(static_url);
                setGDNStaticUrl(static_url);
                // falls through
            case 2:
                view.loadUrl("javascript:sdkReady();");
                break;
            default:
                break;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override 
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        Log.e(TAG, "Page Load Error.  Code: " + Integer.toString(errorCode) + "  Description: " + description + "  URL: " + failingUrl);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        Log.e(TAG, "Page Load Error.  Ssl Error");
        if(handler != null)
        {
            // Cancelling refuses pages with certificate errors instead of continuing the load.
            handler.cancel();
        }
    }

    public void setGDNDynamicUrl(String url) {
        _gdn_dynamic_url = url;
    }

    public void setGDNStaticUrl(String url) {
        _gdn_static_url = url;
    }
    
    @Override
    @SuppressLint("NewApi")
    public WebResourceResponse   shouldInterceptRequest(WebView view, String url)
    {
        WebResourceResponse wrr = null;
        // Only web URLs are intercepted, and only while a ResponseCache is installed; otherwise
        // wrr stays null and the WebView loads the resource itself.
        if ((url.startsWith("http://") || url.startsWith("https://")) && ResponseCache.getDefault() != null)
        {
            String etag = null;

            // Try to read the cached response and Etag could throw exceptions.
            HttpURLConnection connection = null;
            try
            {
                URL urlToRequest = new URL(url);
                connection = (HttpURLConnection) urlToRequest.openConnection();
                // only-if-cached asks for the stored copy without going to the network. Its ETag,
                // if present, makes the next request conditional; any failure here is ignored and
                // leaves etag null.
                connection.addRequestProperty("Cache-Control", "only-if-cached");
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                {
                    connection.addRequestProperty("Accept-Encoding", "gzip");
                }
                connection.setUseCaches(true);
                etag = connection.getHeaderField("Etag");
            } catch (Exception E)
            {

            } finally
            {
                if (connection != null)
                {
                    connection.disconnect();
                }                    
            }


            // Try to read the server
            boolean error = true;
            HttpURLConnection request = null;
            try
            {
                URL urlToRequest = new URL(url);
                request = (HttpURLConnection) urlToRequest.openConnection();

                if (etag != null && !etag.isEmpty())
                {
                    request.addRequestProperty("If-None-Match", etag);
                }

                // GZip compression
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                {                    
                    request.addRequestProperty("Accept-Encoding", "gzip");
                }

                request.setUseCaches(true);

                // Update connection state for GDN Webview only
                if (url.equalsIgnoreCase(_gdn_static_url)) 
                {
                    // Reporting happens only for the registered static or dynamic URL; every other
                    // intercepted request skips it.
                    bfgReporting.sharedInstance().setStaticInProgress();
                }
                else if (url.equalsIgnoreCase(_gdn_dynamic_url)) 
                {
                    bfgReporting.sharedInstance().setDynamicInProgress();
                }

                // Reading the content type sends the request, so the status code used below is
                // already available.
                String mimeString = request.getContentType();

                try
                {
                    // Get response code to check for 304 when using Etag/CacheControl headers
                    if (url.equalsIgnoreCase(_gdn_static_url)) 
                    {
                        bfgReporting.sharedInstance().setGDNStaticResponseCode(request.getResponseCode());
                    }
                    else if (url.equalsIgnoreCase(_gdn_dynamic_url)) 
                    {
                        bfgReporting.sharedInstance().setGDNDynamicResponseCode(request.getResponseCode());                        
                    }
                }
                catch (IOException e)
                {
                }
                
                
                // No errors
                error = false;

                // A 304 answers the ETag sent above and has no body, so the page is read from the cache
                if (request.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED)
                {
                    // A connection cannot be sent twice, so a new one is opened without
                    // If-None-Match, and mimeString is replaced with the type of the cached entry.
                    request.disconnect();
                    request = (HttpURLConnection) urlToRequest.openConnection();
                    request.addRequestProperty("Cache-Control", "only-if-cached");
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                    {
                        request.addRequestProperty("Accept-Encoding", "gzip");
                    }
                    request.setUseCaches(true);
                    mimeString = request.getContentType();
                }

                // Inflate GZip responses on Lollipop and above
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                {                    
                    // Because Accept-Encoding is set by hand, HttpURLConnection may return the
                    // body still compressed, so it is unwrapped here when the server reports gzip.
                    InputStream responseStream = request.getInputStream();

                    String encoding = request.getHeaderField("Content-Encoding");
                    if (encoding != null && encoding.equalsIgnoreCase("gzip"))
                    {
                        responseStream = new BufferedInputStream(new GZIPInputStream(responseStream));
                    } // end if GZIP

                    // The charset is always given as UTF-8, whatever the server declares.
                    wrr = new WebResourceResponse(mimeString, "UTF-8", responseStream);
                }
                else
                {
                    // Before Lollipop no gzip is requested, so the raw stream is passed on.
                    wrr = new WebResourceResponse(mimeString, "UTF-8", request.getInputStream());
                }
            }
            catch (Exception E)
            {
                // Any failure returns null, so the WebView falls back to loading the URL itself.
                error = true;
                wrr = null;
            }
            finally
            {
                // The connection stays open on success because the response streams from it
                if (error)
                {
                    if (request != null)
                    {
                        request.disconnect();
                    }
                }
            }
            
            
        } // end if do intercept
        return wrr;
    }
}
