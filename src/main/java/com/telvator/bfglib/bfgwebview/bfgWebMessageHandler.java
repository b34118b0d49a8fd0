package com.telvator.bfglib.bfgwebview;

import android.net.Uri;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Hashtable;

/**
 * Class to accept and handle Javascript messages from the GDN View Controller.
 */
public class bfgWebMessageHandler {

    /*
     * Private member variables.
     */
    private bfgWebViewClient.OnWebClientInteraction _webEventCallback = null;

    /*
     * Public member variables.
     */
    final public String BFG_MESSAGE_TAP_CONTINUE = "/bfgTapContinue";
    final public String BFG_MESSAGE_TAP_RESUME = "/bfgTapResume";
    final public String BFG_MESSAGE_TAP_LIST_HEADER = "/bfgTapListHeader";
    final public String BFG_MESSAGE_OPEN_URL = "/bfgOpenUrl";
    final public String BFG_ANDROID_HOST_NAME = "bfg_android_sdk";

    /**
     * Default Constructor.
     * @param webEventCallback
     */
    public bfgWebMessageHandler(bfgWebViewClient.OnWebClientInteraction webEventCallback)
    {

        _webEventCallback = webEventCallback;
    }

    /*
     * Private Methods
     */
    /**
     * Handles when the "open in a new browser" tab is tapped on the GDN
     * @param queryParams The query parameters included in the message.
     */
    private void _handleOpenUrl(Hashtable<String,Object> queryParams)
    {
        String location = queryParams.get("url").toString();
        bfgManager.sharedInstance().navigateToURL(location);

        if(queryParams.containsKey("element"))
        {
            bfgReporting.sharedInstance().incrementGDNFeatureTapCount();
        }
        else
        {
            bfgReporting.sharedInstance().incrementGDNIconTapCount();
        }

    }

    /**
     * Decides what to do when the "continue" tab is tapped on the GDN
     */
    private void _handleTapContinue() {
        _webEventCallback.onWebViewRequestsClose();
    }

    /**
     * Decides what to do when a list header is tapped on the GDN
     * @param queryParams
     */
    private void _handleTapListHeader(Hashtable<String,Object> queryParams)
    {
        bfgReporting.sharedInstance().incrementGDNTabTapCount();
    }

    /**
     * Decides what to do when the "resume" tab is tapped on the GDN
     */
    private void _handleTapResume() {
        _webEventCallback.onWebViewRequestsClose();
    }

    /**
     * Accepts a URL value and processes as a message. This occurs in response back from webview controller.
     * @param url The string containing a URL with message parameters
     * @return Whether or not a valid message was handled.
     */
    public boolean handleMessage(String url) {

        boolean handled = false;
        Uri uri = Uri.parse(url);

        if(BFG_ANDROID_HOST_NAME.equalsIgnoreCase(uri.getHost())) {
            String path = uri.getPath();

            if(path.equalsIgnoreCase(BFG_MESSAGE_TAP_CONTINUE)) {
                _handleTapContinue();
                handled = true;
            } else if(path.equalsIgnoreCase(BFG_MESSAGE_TAP_RESUME)) {
                _handleTapResume();
                handled = true;
            } else if(path.equalsIgnoreCase(BFG_MESSAGE_TAP_LIST_HEADER)) {
                Hashtable<String,Object> queryParms = bfgUtils.uriToQueryHashtable(uri);
                _handleTapListHeader(queryParms);
                handled = true;
            } else if (path.equalsIgnoreCase(BFG_MESSAGE_OPEN_URL)) {
                Hashtable<String,Object> queryParms = bfgUtils.uriToQueryHashtable(uri);
                _handleOpenUrl(queryParms);
                handled = true;
            }

        }

        return handled;
    }
}
