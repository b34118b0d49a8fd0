package com.telvator.bfglib.bfgutils;

/**
 * A request that reports to a bfgURLConnectionListener.
 */
public interface bfgURLConnectionInterface
{
    void setHTTPBody(String body);

    void start();

    void startSynchronous();
}
