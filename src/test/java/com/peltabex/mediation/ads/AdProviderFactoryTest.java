/*
 * Tests AdProviderFactory.createAdProvider against provider configs parsed from XML in the form
 * the server sends. A valid config yields a FuseAdAdapter carrying its attributes. Version bounds
 * that exclude the SDK, an unknown class or a class without the needed constructor each yield null
 * and a log line. setUp fixes the SDK version at 2.0.0, gives FuseAPI an activity and clears the
 * log buffer, so each test counts only its own lines.
 */
package com.peltabex.mediation.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import com.peltabex.mediation.ads.adapters.AdAdapter;
import com.peltabex.mediation.ads.adapters.FuseAdAdapter;
import com.peltabex.mediation.api.XMLParser;
import com.peltabex.mediation.api.model.AdProviderConfig;
import com.peltabex.mediation.fuseapi.FuseAPI;
import com.peltabex.mediation.log.FuseLog;
import java.io.StringReader;
import java.util.Arrays;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class AdProviderFactoryTest {

    /** A provider config as the server sends it */
    static AdProviderConfig config(String attributes) throws Exception {
        // One p element with id 7 and the FuseAdAdapter class, plus the given attributes; the
        // parser returns an array and the first entry is used.
        String xml = "<ps><p id=\"7\" class=\"com.peltabex.mediation.ads.adapters.FuseAdAdapter\" " + attributes + "/></ps>";
        return XMLParser.parseAdProviderConfig(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement().getChildNodes())[0];
    }

    @Before
    public void setUp() {
        FuseAPI.sdkVersion = new APIVersion(2, 0, 0);
        FuseAPI.mainActivity = Robolectric.buildActivity(Activity.class).setup().get();
        FuseLog.clearBuffer();
    }

    @Test
    public void buildsFuseAdapterFromConfig() throws Exception {
        // With min 2.0 and max 2.0.0, SDK 2.0.0 lies inside the bounds, and abl lists only 1.9, so
        // the adapter is built.
        AdAdapter adapter = new AdProviderFactory().createAdProvider(config("mraid=\"1\" rewarded=\"1\" timeout=\"30\" "
                + "cb_ms=\"500\" ad_type=\"5\" baseurl=\"http://ads.example/\" min_ver=\"2.0\" max_ver=\"2.0.0\" abl=\"1.9\""));
        assertTrue(adapter instanceof FuseAdAdapter);
        assertEquals(7, adapter.getId());
        // The "1" flags become booleans, and shouldPreload also comes out true for this config.
        assertTrue(adapter.isMraid && adapter.isRewarded && adapter.shouldPreload);
        assertEquals(30, adapter.timeout);
        assertEquals(500, adapter.closeButtonDelay);
        assertEquals(5, adapter.getMediaType());
        assertEquals("http://ads.example/", adapter.baseUrl);
    }

    @Test
    public void rejectsVersionsOutsideTheConfig() throws Exception {
        AdProviderFactory factory = new AdProviderFactory();
        // Each of these attributes alone rejects SDK 2.0.0: a minimum above it, a maximum below
        // it, abl naming it among comma-separated versions, and the pbl value.
        for (String bounds : Arrays.asList("min_ver=\"2.0.1\"", "max_ver=\"1.9\"", "abl=\"1.0,2.0.0\"", "pbl=\"1.3.7\"")) {
            assertNull(bounds, factory.createAdProvider(config(bounds)));
        }
        // An SDK below the 2.0.0 that the class requires rejects even a config with no bounds.
        FuseAPI.sdkVersion = new APIVersion(1, 9, 9);
        assertNull(factory.createAdProvider(config("")));
        FuseAPI.sdkVersion = new APIVersion(2, 0, 0);
        // One error line for each of the five rejections.
        assertEquals(5, Arrays.stream(FuseLog.getLogHistory()).filter(l -> l.startsWith("e,AdProviderFactory,")).count());
        // The toast is posted to the main looper, so it is idled before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SDK Version: Fuse could not be loaded: SDK1.9.9 < 2.0.0", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownOrUnfitClassGivesNull() throws Exception {
        AdProviderFactory factory = new AdProviderFactory();
        // A class that cannot be found is logged at debug level as not included in this build.
        assertNull(factory.createAdProvider(withClass("com.example.NoSuchAdapter")));
        assertEquals("d,AdProviderFactory,Ad provider not included in this build: com.example.NoSuchAdapter",
                FuseLog.getLogHistory()[0]);
        // a class without the (Context, int) constructor
        assertNull(factory.createAdProvider(withClass("java.lang.String")));
        assertTrue(FuseLog.getLogHistory()[1].startsWith("i,AdProviderFactory,Ad Provider could not be initialized"));
    }

    /**
     * Swaps the class name after parsing, so any class, real or not, can be tried.
     */
    static AdProviderConfig withClass(String className) throws Exception {
        AdProviderConfig config = config("");
        config.className = className;
        return config;
    }
}
