/*
 * Tests XMLParser's static functions that turn server XML into ad configs, ad provider configs,
 * zone offers and rewards, host URLs, a welcome message, action flags and response-time settings.
 * Each test builds a DOM with doc, passes the element or node list the function expects, and
 * checks the returned objects, the ResponseValues fields or the FuseServer statics. Warnings and
 * rejections are checked in FuseLog's history, whose lines read level,tag,message. The history is
 * emptied before each test, so log checks see only that test's lines.
 */
package com.peltabex.mediation.api;

import static org.junit.Assert.*;

import com.peltabex.mediation.OfferType;
import com.peltabex.mediation.ads.APIVersion;
import com.peltabex.mediation.api.model.AdConfig;
import com.peltabex.mediation.api.model.AdProviderConfig;
import com.peltabex.mediation.fuseapi.FuseAPI;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.ActionType;
import com.peltabex.mediation.util.FuseServer;
import com.peltabex.mediation.util.ResponseValues;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class XMLParserTest {

    /**
     * Parses a string with the JDK's default DOM builder, which keeps text nodes between elements,
     * such as the "junk" in adConfigs.
     */
    static Document doc(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /**
     * Joins every history entry into one string so a single contains call can search all of them.
     */
    static String logs() {
        return Arrays.toString(FuseLog.getLogHistory());
    }

    @Before
    public void clearLog() {
        FuseLog.clearBuffer();
    }

    @Test
    public void adConfigs() throws Exception {
        // The first ad has type 3, an id, a script, a click beacon and an endcard holding an empty
        // element and a script. A text node and an ad whose t is not a number follow.
        AdConfig[] configs = XMLParser.parseAdConfigs(doc("<ads><a t=\"3\" id=\"42\"><script>s()</script>"
                + "<beacons><b type=\"click\">http://c.example/</b></beacons><endcard><x/><script>ec()</script></endcard></a>"
                + "junk<a t=\"x\"/></ads>").getDocumentElement().getChildNodes());
        // Three child nodes give two configs because the text node is skipped.
        assertEquals(2, configs.length);
        // The values map is flat: the id attribute stays "id", a beacon becomes "beacon-" plus its
        // type, and the endcard script becomes "endcard_script". The empty x element and the t
        // attribute add no entries.
        Map<String, String> expected = new HashMap<>();
        expected.put("id", "42");
        expected.put("script", "s()");
        expected.put("beacon-click", "http://c.example/");
        expected.put("endcard_script", "ec()");
        assertEquals(3, configs[0].type);
        assertEquals(expected, configs[0].values);
        // an unparsable type falls back to 0; the text node is skipped
        assertEquals(0, configs[1].type);
        // The bad ad logs both warnings yet is still returned, with type 0.
        assertTrue(logs(), logs().contains("w,XMLParser,Could not parse value: t")
                && logs().contains("w,XMLParser,Could not parse an ad config"));
    }

    @Test
    public void providerConfigs() throws Exception {
        // Of the four child elements, only two come back, and the error line shows that a provider
        // was rejected.
        AdProviderConfig[] configs = XMLParser.parseAdProviderConfig(doc("<ps><p id=\"7\" class=\"a.B\" enabled=\"1\" "
                + "mraid=\"1\" min_ver=\"1.5\" max_ver=\"3\" abl=\"1.0.0, 1.1\" pbl=\"x.y\"><ids><id name=\"app\">A1</id>"
                + "<id name=\"key\">K2</id></ids></p><q id=\"1\"/><p id=\"9\"><ids>oops</ids></p><p pl=\"0\" mraid=\"\"/></ps>")
                .getDocumentElement().getChildNodes());
        assertEquals(2, configs.length);
        AdProviderConfig c = configs[0];
        assertEquals(7, c.id);
        assertEquals("a.B", c.className);
        // The first provider sets no pl attribute yet has shouldPreload true.
        assertTrue(c.isEnabled && c.isMRaid && c.shouldPreload);
        // Version strings are padded to three parts: "1.5" becomes 1.5.0 and "3" becomes 3.0.0.
        assertEquals(new APIVersion(1, 5, 0), c.minimumAdapterVersion);
        assertEquals(new APIVersion(3, 0, 0), c.maximumAdapterVersion);
        // The abl list "1.0.0, 1.1" is split at the comma despite the space, giving 1.0.0 and
        // 1.1.0. The unparsable pbl "x.y" leaves its list null and logs a warning.
        assertEquals(Arrays.asList(new APIVersion(1, 0, 0), new APIVersion(1, 1, 0)), c.blacklistedAdapterVersions);
        assertNull(c.blacklistedProviderVersions);
        // Each id element becomes a map entry from its name attribute to its text.
        assertEquals("{app=A1, key=K2}", c.providerIds.toString());
        assertFalse(configs[1].shouldPreload || configs[1].isMRaid);
        assertNull(configs[1].minimumAdapterVersion);
        assertTrue(logs(), logs().contains("w,XMLParser,Problem parsing api version list: pbl")
                && logs().contains("e,XMLParser,Could not parse an ad provider config"));
    }

    @Test
    public void zoneOffersAndRewards() throws Exception {
        ResponseValues values = new ResponseValues();
        // Zone 4 ("Main") holds one offer and zone 5 holds none, so one offer results. Each offer
        // carries its zone's numeric id and name.
        XMLParser.parseZoneOffers(values, doc("<zone_offers><zones><zone id=\"4\" zone_id=\"Main\"><offer offer_id=\"11\" "
                + "type=\"2\" bundle_id=\"gems\" price=\"0.99\" itemQty=\"5\" start_date=\"100\" end_date=\"200\">"
                + "<script>s()</script><metadata>m</metadata></offer></zone><zone id=\"5\"/></zones></zone_offers>")
                .getElementsByTagName("zone_offers"));
        assertEquals(1, values.zoneOffers.length);
        assertEquals(11, values.zoneOffers[0].id);
        assertEquals(4, values.zoneOffers[0].adZoneID);
        assertEquals("Main", values.zoneOffers[0].zoneName);
        // A type of 2 maps to OfferType.Standard.
        assertEquals(OfferType.Standard, values.zoneOffers[0].type);
        assertEquals(0.99f, values.zoneOffers[0].purchasePrice, 0);
        // Dates are read as seconds: end_date 200 becomes Date(200000) milliseconds.
        assertEquals(new Date(200000), values.zoneOffers[0].endTime);
        assertEquals("s()", values.zoneOffers[0].offerHtml);
        assertEquals("m", values.zoneOffers[0].metadata);
        // A currency id that is not given reads as -1.
        assertEquals(-1, values.zoneOffers[0].vg_currencyID);

        // A reward template filled in with an amount and an optional post_roll element.
        String reward = "<reward offer_id=\"1\" id=\"4\" item_id=\"9\" reward=\"coins\" amount=\"%s\"><pre_roll>p</pre_roll>%s</reward>";
        // Three rewards are given: amount 50 with a post roll, 0 with a post roll, and 5 without
        // one. Only the first survives.
        XMLParser.parseZoneRewards(values, doc("<zone_rewards><rewards>" + String.format(reward, "50", "<post_roll>q</post_roll>")
                + String.format(reward, "0", "<post_roll>q</post_roll>") + String.format(reward, "5", "")
                + "</rewards></zone_rewards>").getElementsByTagName("zone_rewards"));
        assertEquals(1, values.zoneRewards.length);
        assertEquals(50, values.zoneRewards[0].rewardAmount);
        assertEquals("q", values.zoneRewards[0].postRollMessage);
        // Counting the pieces after a split, minus one, gives the number of "Rejected" lines: one
        // for each of the two dropped rewards.
        assertEquals(2, logs().split("d,RewardedObject,Rejected").length - 1);

        // A zone_rewards element with no rewards still replaces the earlier array with an empty
        // one, and a missing zone_offers element resets the offers to empty.
        XMLParser.parseZoneRewards(values, doc("<r><zone_rewards/></r>").getElementsByTagName("zone_rewards"));
        assertEquals(0, values.zoneRewards.length);
        XMLParser.parseZoneOffers(values, doc("<r/>").getElementsByTagName("zone_offers"));
        assertEquals(0, values.zoneOffers.length);
    }

    // what parseHostURLs stored, as the SDK's servers would be reached through it
    private static String host(String field) {
        // Reads a private static field of FuseServer by reflection.
        return ReflectionHelpers.getStaticField(FuseServer.class, field);
    }

    @Test
    public void hostsWelcomeAndActions() throws Exception {
        // A second "data" entry without a value does not overwrite d.example.
        XMLParser.parseHostURLs(doc("<hosts><h name=\"api\" value=\"https://api.example\"/><h name=\"data\" value=\"https://d.example\"/>"
                + "<h name=\"data\"/><h name=\"\" value=\"https://x.example\"/><h name=\"ads\" value=\"https://ads.example\"/>"
                + "<h name=\"analytics\" value=\"https://an.example\"/><h name=\"games\" value=\"https://g.example\"/></hosts>")
                .getDocumentElement());
        assertEquals(Arrays.asList("https://api.example", "https://d.example", "https://ads.example", "https://an.example",
                "https://g.example"), Arrays.asList(host("apiHost"), host("dataHost"), host("adsHost"), host("analyticsHost"), host("gamesHost")));

        // The SDK version is set first because the welcome check compares "latest" against it: 2.1
        // is newer, so not up to date; 2.0.0 is equal, so up to date; without latest the result is
        // null.
        FuseAPI.sdkVersion = new APIVersion(2, 0, 0);
        WelcomeMessage newer = XMLParser.parseWelcomeMessage(doc("<r><welcome>Hi</welcome><latest>2.1</latest></r>"));
        assertEquals("Hi", newer.message);
        assertFalse(newer.isUpToDate);
        assertTrue(XMLParser.parseWelcomeMessage(doc("<r><welcome>Hi</welcome><latest>2.0.0</latest></r>")).isUpToDate);
        assertNull(XMLParser.parseWelcomeMessage(doc("<r><welcome>Hi</welcome></r>")));

        // Only entries with an id of 0 or more are kept, each mapped to whether enabled is "1".
        HashMap<Integer, Boolean> actions = XMLParser.parseActionConfigs(doc("<as><a id=\"1\" enabled=\"1\"/><a id=\"2\" "
                + "enabled=\"0\"/><a id=\"-1\" enabled=\"1\"/><a enabled=\"1\"/></as>").getDocumentElement().getChildNodes());
        assertEquals("{1=true, 2=false}", actions.toString());
    }

    @Test
    public void responseTimeTracking() throws Exception {
        ResponseValues values = new ResponseValues();
        // "1,x,4,99" gives SESSION_START, AD_SHOW and UNKNOWN. The id x is skipped with a warning,
        // and the unknown id 99 becomes UNKNOWN rather than being dropped.
        XMLParser.parseActionResponseTimeTracking(doc("<t rta=\"1,x,4,99\"/>").getDocumentElement(), values);
        assertArrayEquals(new ActionType[] {ActionType.SESSION_START, ActionType.AD_SHOW, ActionType.UNKNOWN},
                values.reportResponseTimeActions);
        assertTrue(logs().contains("w,XMLParser,Could not parse id for response time tracking: x"));

        // The buffer is cleared so that index 0 below is the response-time line.
        FuseLog.clearBuffer();
        // Without an et_ms attribute, nothing is logged.
        XMLParser.reportResponseTime(ActionType.AD_SHOW, doc("<r/>"), new Date());
        assertEquals(0, FuseLog.getLogHistory().length);
        // The start time 40 ms in the past yields a varying client time, so only the prefix and
        // the server time at the end are checked.
        XMLParser.reportResponseTime(ActionType.AD_SHOW, doc("<r et_ms=\"12.5\"/>"), new Date(System.currentTimeMillis() - 40));
        String line = FuseLog.getLogHistory()[0];
        assertTrue(line, line.startsWith("d,FuseAPI,Response time of AD_SHOW: ") && line.endsWith("server: 12.5 ms"));
    }
}
