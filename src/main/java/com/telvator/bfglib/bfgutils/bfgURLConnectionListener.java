/*
 * Callbacks through which a request reports an error name, a response code, received data and the
 * end of loading.
 */
package com.telvator.bfglib.bfgutils;

/**
 * Receives the outcome of a bfgURLConnectionInterface request.
 */
public interface bfgURLConnectionListener
{
    void connection(bfgURLConnectionInterface connection, String errorName);

    void connection(bfgURLConnectionInterface connection, int responseCode);

    void connection(bfgURLConnectionInterface connection, byte[] data);

    void connectionDidFinishLoading(bfgURLConnectionInterface connection);
}
