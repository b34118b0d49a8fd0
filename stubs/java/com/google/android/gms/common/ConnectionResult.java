// Stand-in for the com.google.android.gms client library (its parts come only as AARs this build cannot link):
// the status codes of the services app.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
