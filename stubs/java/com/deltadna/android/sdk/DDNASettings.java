// Stand-in for the com.deltadna.android.sdk analytics SDK (not on any registry here):
// the settings read when the SDK starts. The stand-in sends none of these automatic events; the
// flags are kept as given.
package com.deltadna.android.sdk;

public class DDNASettings {
    private boolean onFirstRunSendNewPlayerEvent = true;
    private boolean onInitSendClientDeviceEvent = true;
    private boolean onInitSendGameStartedEvent = true;

    public void setOnFirstRunSendNewPlayerEvent(boolean send) {
        onFirstRunSendNewPlayerEvent = send;
    }

    public void setOnInitSendClientDeviceEvent(boolean send) {
        onInitSendClientDeviceEvent = send;
    }

    public void setOnInitSendGameStartedEvent(boolean send) {
        onInitSendGameStartedEvent = send;
    }
}
