/*
 * One lazily created shared factory; each makeURLConnection call returns a new bfgURLConnection
 * for the given URL and listener, and the factory itself keeps no state.
 */
package com.telvator.bfglib;

import com.telvator.bfglib.bfgutils.bfgURLConnection;
import com.telvator.bfglib.bfgutils.bfgURLConnectionListener;

/**
 * Makes the library's URL connections.
 */
public class bfgURLConnectionFactory {
    private static bfgURLConnectionFactory z_sharedInstance = null;

    public static synchronized bfgURLConnectionFactory sharedInstance() {
        if (z_sharedInstance == null) {
            z_sharedInstance = new bfgURLConnectionFactory();
        }
        return z_sharedInstance;
    }

    public bfgURLConnection makeURLConnection(String url, bfgURLConnectionListener listener) {
        return new bfgURLConnection(url, listener);
    }
}
