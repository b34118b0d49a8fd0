/*
 * Runs the README example as a test with no assertions. It parses one ad provider config from XML,
 * passes it to AdProviderFactory to build an adapter, then sends three commands through the debug
 * bridge, printing each result. The bridge replies show an internal command's reply, the session
 * flag and the reply for an unknown method.
 */
package com.peltabex.mediation.example;

import com.peltabex.mediation.BridgeHandler;
import com.peltabex.mediation.ads.AdProviderFactory;
import com.peltabex.mediation.ads.adapters.AdAdapter;
import com.peltabex.mediation.api.XMLParser;
import com.peltabex.mediation.api.model.AdProviderConfig;
import com.peltabex.mediation.debug.FuseBridgeHandler;
import java.io.StringReader;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;

/**
 * The README's example: parse an ad provider config, build its adapter, call the bridge.
 * The library logs through android.util.Log, so the example runs under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class MediationExample {

    @Test
    public void example() throws Exception {
        // The provider asks for adapter version 2.0 or newer and blacklists 1.0. The printed
        // adapterVersion can be compared against these.
        String xml = "<providers><p id=\"7\" class=\"com.peltabex.mediation.ads.adapters.FuseAdAdapter\" enabled=\"1\""
                + " min_ver=\"2.0\" abl=\"1.0\"><ids><id name=\"app\">demo</id></ids></p></providers>";
        AdProviderConfig config = XMLParser.parseAdProviderConfig(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement().getChildNodes())[0];
        System.out.println("config:  " + config);

        AdAdapter adapter = new AdProviderFactory().createAdProvider(config);
        System.out.println("adapter: " + adapter + ", adapter version " + adapter.adapterVersion());

        BridgeHandler bridge = new FuseBridgeHandler();
        // Runs the internal command directly with an event id of 1 and the name "level-up".
        System.out.println("bridge:  " + bridge.genericCallParam("?Ambiguous:RegisterCustomEventString", "1,level-up"));
        System.out.println("bridge:  " + bridge.genericCallParam("?HasSessionStarted", ""));
        // An unknown method name yields a "592 Method not found" reply rather than an exception.
        System.out.println("bridge:  " + bridge.genericCallParam("noSuchMethod", ""));
    }
}
