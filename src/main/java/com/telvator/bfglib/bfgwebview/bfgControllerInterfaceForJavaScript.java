/*
 * Is the object exposed to the page's JavaScript. Each annotated method forwards the page's
 * verdict, with the WebView this object was built for, to the controller's ReportPageVerification.
 */
package com.telvator.bfglib.bfgwebview;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Lets the GDN page's JavaScript report whether the page it loaded is valid.
 */
public class bfgControllerInterfaceForJavaScript {

    private final bfgWebGDNViewController mController;
    private final WebView mWebView;

    public bfgControllerInterfaceForJavaScript(bfgWebGDNViewController controller, WebView webView) {
        mController = controller;
        mWebView = webView;
    }

    @JavascriptInterface
    public void ReportPageValid() {
        mController.ReportPageVerification(true, mWebView);
    }

    @JavascriptInterface
    public void ReportPageInvalid() {
        mController.ReportPageVerification(false, mWebView);
    }
}
