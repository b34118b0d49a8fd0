/*
 * Tests a full-screen ad activity under Robolectric. Creating it fails on the unsigned test app's
 * signature check, so the URL and size tests build the activity without calling create and call
 * its methods directly. A proxy listener, set on the FuseInterstitial singleton, records the name
 * of each callback the activity makes. The size test changes display qualifiers between calls and
 * builds a fresh OrientationProvider for each call.
 */
package com.peltabex.mediation.ads.adapters;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.peltabex.mediation.ads.OrientationProvider;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The activity's signature check stops the unsigned test app, so these tests start behind onCreate. */
@RunWith(RobolectricTestRunner.class)
public class FuseInterstitialActivityTest {

    @Test
    public void signatureCheckStopsTheUnsignedApp() {
        // Any Throwable is accepted because only where it comes from matters, not its type.
        Throwable t = assertThrows(Throwable.class, () -> Robolectric.buildActivity(FuseInterstitialActivity.class).create());
        // The top stack frame names the method that threw, so the failure is pinned to
        // verifySignature itself rather than to something it calls.
        assertEquals("verifySignature", t.getStackTrace()[0].getMethodName());
    }

    @Test
    public void urlHandling() {
        List<String> events = new ArrayList<>();
        // The proxy implements every Listener method by recording the method name and returning
        // null, so the test sees only which callbacks ran and in what order.
        FuseInterstitial.getInstance().setListener((FuseInterstitial.Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {FuseInterstitial.Listener.class}, (proxy, method, args) -> {
                    events.add(method.getName());
                    return null;
                }));
        // get() without create() leaves onCreate unrun, which skips the signature check while
        // still giving a usable activity.
        FuseInterstitialActivity activity = Robolectric.buildActivity(FuseInterstitialActivity.class).get();

        // An http URL is taken over (true) and opened as an ACTION_VIEW intent with
        // FLAG_ACTIVITY_NEW_TASK set.
        assertTrue(activity.shouldOverrideUrlLoading(null, "https://shop.example/item"));
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://shop.example/item", web.getDataString());
        assertTrue((web.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        assertTrue(activity.shouldOverrideUrlLoading(null, "market://details?id=game.example"));
        assertEquals("market://details?id=game.example", shadowOf(activity).getNextStartedActivity().getDataString());
        // Each of the two external URLs reported one click, so two events so far.
        assertEquals(2, events.size());

        // about:blank is also taken over but starts nothing and does not finish the activity.
        assertTrue(activity.shouldOverrideUrlLoading(null, "about:blank"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        // The exit scheme finishes the activity; the event list afterwards shows that neither
        // about:blank nor exit reported a click.
        assertTrue(activity.shouldOverrideUrlLoading(null, "exit://close"));
        assertTrue(activity.isFinishing());
        assertEquals("[onFuseAdClicked, onFuseAdClicked]", events.toString());
    }

    @Test
    public void adSizeFollowsOrientation() {
        FuseInterstitialActivity activity = Robolectric.buildActivity(FuseInterstitialActivity.class).get();
        // the provider reads the display as it is when it is made
        RuntimeEnvironment.setQualifiers("port");
        // In portrait, ORIENTATION_ANY follows the display, giving 320x480. An explicit landscape
        // request gives 480x320, and the unlisted value 7 also gives 480x320.
        assertEquals("320x480", size(activity, FuseInterstitial.ORIENTATION_ANY));
        assertEquals("480x320", size(activity, FuseInterstitial.ORIENTATION_LANDSCAPE));
        assertEquals("480x320", size(activity, 7));
        // In landscape, ANY now gives 480x320, and an explicit portrait request still gives
        // 320x480.
        RuntimeEnvironment.setQualifiers("land");
        assertEquals("480x320", size(activity, FuseInterstitial.ORIENTATION_ANY));
        assertEquals("320x480", size(activity, FuseInterstitial.ORIENTATION_PORTRAIT));
    }

    /**
     * Builds a new OrientationProvider on each call so it sees the current qualifiers, and formats
     * the result as widthxheight.
     */
    private static String size(FuseInterstitialActivity activity, int orientation) {
        FuseInterstitialActivity.Size size = activity.calculateAdSize(orientation, new OrientationProvider(activity),
                320, 480, 480, 320);
        return size.width + "x" + size.height;
    }
}
