/*
 * Tests DisplayRequest's list of candidate adapters and its timeout, and AdZone's waterfall and
 * text form. Adapters that fail to display are taken out of the request's own list and not out of
 * the caller's list, and the filtering is logged.
 */
package com.peltabex.mediation.ads;

import static org.junit.Assert.*;

import com.peltabex.mediation.ads.adapters.AdAdapter;
import com.peltabex.mediation.ads.adapters.FuseAdAdapter;
import com.peltabex.mediation.log.FuseLog;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DisplayRequestTest {

    @Test
    public void displayRequestBookkeeping() {
        FuseLog.clearBuffer();
        // Adapters built with a null context.
        AdAdapter first = new FuseAdAdapter(null, 1);
        AdAdapter second = new FuseAdAdapter(null, 2);
        ArrayList<AdAdapter> adapters = new ArrayList<>(Arrays.asList(first, second));
        DisplayRequest request = new DisplayRequest("main", adapters, 10000);
        assertEquals(adapters, request.getAdAdapters());
        assertEquals(0, FuseLog.getLogHistory().length);

        request.onAttemptToDisplayProvider(first);
        request.onAdProviderFailedToDisplay(first);
        request.onAdProviderFailedToDisplay(first);
        assertSame(first, request.getDisplayedAd());
        assertEquals(Arrays.asList(second), request.getAdAdapters());
        // The caller's list still holds both adapters; the request filtered its own copy.
        assertEquals(2, adapters.size());
        assertFalse(request.shouldStopLoadingWithProvider(first));
        assertTrue(request.shouldStopLoadingWithProvider(second));
        assertEquals("i,DisplayRequest,Filtered adapters from displayAd: [(1) Fuse, (1) Fuse]", FuseLog.getLogHistory()[0]);

        // The timeout is 10000 ms from construction, so the time left is just under that; the
        // lower bound of 5000 leaves room for a slow run.
        long left = request.getTimeIntervalUntilTimeout();
        assertTrue(left > 5000 && left <= 10000);
        // A negative timeout gives a negative interval at once.
        assertTrue(new DisplayRequest("main", adapters, -1).getTimeIntervalUntilTimeout() < 0);
    }

    @Test
    public void zonesAndWaterfalls() {
        // The waterfall holds the given ids and not the zone's own id.
        AdZone zone = new AdZone(4, "Main", new int[] {3, 7});
        assertTrue(zone.waterfall.contains(7) && !zone.waterfall.contains(4));
        // toString lower-cases the name, "Main" giving "main", and prints null and an empty
        // waterfall for null inputs.
        assertEquals("AdZone: 4: main: [3, 7]", zone.toString());
        assertEquals("AdZone: 5: null: []", new AdZone(5, null, null).toString());
    }
}
