// Stand-in for the com.google.android.gms client library (its parts come only as AARs this build cannot link):
// thrown when the services app is not installed.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("services app not available, code " + errorCode);
    }
}
