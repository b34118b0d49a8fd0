// Stand-in for the com.deltadna.android.sdk analytics SDK (not on any registry here):
// thrown when an event is recorded before DDNA.startSDK (or after stopSDK).
package com.deltadna.android.sdk.helpers;

public class NotStartedException extends Exception {
    public NotStartedException() {
        super("The SDK has not been started");
    }
}
