// Stand-in for the com.google.android.gms client library (its parts come only as AARs this build cannot link):
// thrown when the services app is installed but needs the user's action (an update, enabling).
// This stand-in never finds it installed, so nothing throws it; the app catches it.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
