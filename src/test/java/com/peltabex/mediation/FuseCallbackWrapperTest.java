/*
 * Checks that FuseAPI.callback passes each SDK callback on to the listener set through
 * FuseSDK.setListener, and that the optional callbacks arrive only when the listener implements
 * their extra interface. listener builds a dynamic proxy over the given interfaces that records
 * each call's name and arguments in calls, and fire sends the same nine callbacks every time.
 */
package com.peltabex.mediation;

import static org.junit.Assert.*;

import com.peltabex.mediation.fuseapi.FuseAPI;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.GameKeyValuePairs;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FuseCallbackWrapperTest {

    private final List<String> calls = new ArrayList<>();
    private final GameKeyValuePairs pairs = new GameKeyValuePairs();

    private FuseSDKListener listener(Class<?>... interfaces) {
        return (FuseSDKListener) Proxy.newProxyInstance(getClass().getClassLoader(), interfaces,
                (proxy, method, args) -> {
                    // Records the name plus the arguments' Arrays.toString, e.g.
                    // "adAvailabilityResponse[true, 3]"; a call without arguments records its name
                    // alone.
                    calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    return null;
                });
    }

    private void fire(FuseCallbackWrapper wrapper, FuseError error) {
        wrapper.friendAccepted("acc-7", error);
        wrapper.friendRejected("acc-8", error);
        wrapper.adAvailabilityResponse(1, 3);
        wrapper.adDisplayed(5, 2);
        wrapper.gameDataReceived("f1", pairs);
        wrapper.gameDataError(error, 4);
        wrapper.adClicked();
        wrapper.adWillLeaveApp();
        wrapper.handleAdClickWithUrl("https://ad.example/");
    }

    @Test
    public void forwardsToTheListener() {
        FuseError error = new FuseError(2, "denied");
        FuseSDK.setListener(listener(FuseSDKListenerWithGameData.class, FuseSDKListenerClickAndLeave.class,
                FuseSDKListenerWithAdClick.class));
        fire(FuseAPI.callback, error);
        // The wrapper translates some calls: availability 1 arrives as true, adDisplayed becomes
        // adDidShow, and gameDataReceived gains a trailing -1.
        assertEquals(Arrays.asList("friendAccepted[acc-7, " + error + "]", "friendRejected[acc-8, " + error + "]",
                "adAvailabilityResponse[true, 3]", "adDidShow[5, 2]", "gameDataReceived[f1, " + pairs + ", -1]",
                "gameDataError[" + error + ", 4]", "adClicked", "adWillLeaveApp", "handleAdClickWithUrl[https://ad.example/]"),
                calls);
    }

    @Test
    public void optionalCallbacksNeedTheirInterface() {
        FuseLog.clearBuffer();
        FuseSDK.setListener(listener(FuseSDKListener.class));
        // With only the base interface the last five callbacks are dropped, and the dropped
        // ad-click URL logs an error as the first buffered line.
        fire(FuseAPI.callback, null);
        assertEquals(Arrays.asList("friendAccepted[acc-7, null]", "friendRejected[acc-8, null]",
                "adAvailabilityResponse[true, 3]", "adDidShow[5, 2]"), calls);
        assertTrue(FuseLog.getLogHistory()[0].startsWith("e,FuseSDK,App should be manually handling ad click urls"));
        FuseAPI.callback.setListener(null);
        // With no listener every callback is dropped without throwing, so the count stays at 4.
        fire(FuseAPI.callback, null);
        assertEquals(4, calls.size());
    }
}
