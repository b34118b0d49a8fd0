/*
 * Tests the debug bridge, which takes a command either as a method name with comma-separated
 * values or as JSON. It runs FuseAPI methods by reflection, or "?"-prefixed internal commands
 * directly, and replies with "status text:payload". Calls that reach the SDK are made through
 * onWorker, while the internal commands tested here are called on the test thread. FuseAPI fields
 * are static, so the session flag and ad zones are reset after each test, and some tests clear
 * other fields before use.
 */
package com.peltabex.mediation.debug;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.ads.AdZone;
import com.peltabex.mediation.fuseapi.FuseAPI;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.Player;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FuseBridgeHandlerTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets its own bridge.
     */
    private final FuseBridgeHandler bridge = new FuseBridgeHandler();

    @After
    public void resetSdkState() {
        FuseAPI.sessionStarted = false;
        FuseAPI.adZones.clear();
    }

    /** SDK calls wait for the main thread, so they are made from another thread while this one runs the looper */
    private static String onWorker(Callable<String> call) throws Exception {
        FutureTask<String> task = new FutureTask<>(call);
        new Thread(task).start();
        // Idles the main looper up to 5000 times, sleeping 2 ms between rounds, until the worker
        // finishes. get then returns the reply, wraps a worker exception in an ExecutionException,
        // or times out after one second.
        for (int i = 0; i < 5000 && !task.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        return task.get(1, TimeUnit.SECONDS);
    }

    /**
     * Values are pasted in as raw JSON. For example, command("x", "int", "3") gives
     * {"commandName":"x","parameters":[{"type":"int","value":3}]}, so string values must carry
     * their own quotes, as "\"level\"" does.
     */
    private static String command(String name, String... typesAndValues) {
        StringBuilder params = new StringBuilder();
        for (int i = 0; i < typesAndValues.length; i += 2) {
            params.append(i > 0 ? "," : "").append("{\"type\":\"").append(typesAndValues[i]).append("\",\"value\":")
                    .append(typesAndValues[i + 1]).append("}");
        }
        return "{\"commandName\":\"" + name + "\",\"parameters\":[" + params + "]}";
    }

    @Test
    public void callsReachFuseSDK() throws Exception {
        // Starts from no custom events and no callback so the checks below see only this test's
        // effects.
        FuseAPI.customEvents.clear();
        FuseAPI.callback = null;
        assertEquals("200 OK:{ \"result\" : { \"java.lang.Integer\":1} }",
                onWorker(() -> bridge.genericCallData(command("registerCustomEvent", "int", "3", "string", "\"level\""))));
        // An int 9 passed for the second parameter is stored as "9", as the map at the end shows.
        assertEquals("200 OK:{ \"result\" : { \"java.lang.Integer\":1} }",
                onWorker(() -> bridge.genericCallData(command("registerCustomEvent", "int", "4", "int", "9"))));
        // The name is matched after trimming and regardless of case. The call "0,5" returns 0 and
        // adds no entry.
        assertEquals("200 OK:{ \"result\" : { \"java.lang.Integer\":0} }",
                onWorker(() -> bridge.genericCallParam(" registercustomevent ", "0,5")));
        // An internal command replies without the "result" wrapper that reflected calls get.
        assertEquals("200 OK:{ \"java.lang.Integer\":1}", bridge.genericCallParam("?Ambiguous:RegisterCustomEventString", "5,x"));
        assertEquals("{3=level, 4=9, 5=x}", FuseAPI.customEvents.toString());
        // setListener with no values returns Null and installs FuseAPI.callback.
        assertEquals("200 OK:{ \"result\" : { \"Null\":\"\" } }", onWorker(() -> bridge.genericCallParam("setListener", "")));
        assertNotNull(FuseAPI.callback);

        // "?" lists the reflected method signatures and the internal commands with their
        // descriptions, one per line.
        String list = bridge.genericCallParam("?", "");
        assertTrue(list, list.startsWith("200 OK:") && list.contains("int registerCustomEvent(int, java.lang.String)\n")
                && list.contains("void setListener(com.peltabex.mediation.FuseSDKListener)\n")
                && list.endsWith("?GetLogs //Return the log buffer\n"));
    }

    @Test
    public void internalCommands() {
        FuseLog.clearBuffer();
        FuseLog.e("Ads", "no <b>fill");
        FuseLog.d("Ads", "a, b");
        // Log entries are returned as plain strings in a Logs array in history order.
        assertEquals("200 OK:{ \"Logs\":[ \"e,Ads,no <b>fill\" , \"d,Ads,a, b\" ] }", bridge.genericCallParam("?GetLogs", ""));
        // With "html", each entry becomes a paragraph with its tag in kbd. Error entries are red
        // and bold, and angle brackets in the message are escaped.
        assertEquals("200 OK:<p style=\"color:red\"><b><kbd>Ads: </kbd>no &lt;b&gt;fill</b></p><p ><kbd>Ads: </kbd>a, b</p>",
                bridge.genericCallParam("?GetLogs", "html"));
        assertEquals("200 OK:{ \"Null\":\"\" }", bridge.genericCallParam("?ClearLogs", ""));
        assertEquals("200 OK:{ \"Logs\":[  ] }", bridge.genericCallParam("?GetLogs", ""));

        FuseAPI.sessionStarted = true;
        assertEquals("200 OK:{ \"java.lang.Boolean\":true}", bridge.genericCallParam("?HasSessionStarted", ""));
        FuseAPI.adZones.put("main", new AdZone(4, "Main", new int[] {3, 7}));
        // The zone stored under "main" is found for "MAIN", and its waterfall ids come back as a
        // list. An unknown zone gives Null.
        assertEquals("200 OK:{ \"java.util.ArrayList\":[3,7]}", bridge.genericCallParam("?GetWaterfall", "MAIN"));
        assertEquals("200 OK:{ \"Null\":\"\" }", bridge.genericCallParam("?GetWaterfall", "other"));
        // GetOrientation reads FuseAPI.mainActivity, so a set-up activity is installed first.
        FuseAPI.mainActivity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("200 OK:{ \"java.lang.Integer\":0}", bridge.genericCallParam("?GetOrientation", ""));
    }

    @Test
    public void callbackLog() throws Exception {
        // StealCallbacks replaces FuseAPI.callback with a recorder. Each call is logged as its
        // method name mapped to its arguments, and objects are wrapped under their class names.
        bridge.genericCallParam("?StealCallbacks", "");
        Player player = new Player();
        player.fuseId = "f-1";
        ArrayList<Player> players = new ArrayList<>();
        players.add(player);
        FuseAPI.callback.friendsListUpdated(players);
        FuseAPI.callback.sessionLoginError(new FuseError(3, "offline"));
        String log = bridge.genericCallParam("?GetCallbacks", "").substring("200 OK:".length());
        JSONArray callbacks = new JSONObject(log).getJSONArray("Callbacks");
        assertEquals("f-1", callbacks.getJSONObject(0).getJSONObject("friendsListUpdated").getJSONArray("friendList")
                .getJSONObject(0).getJSONObject("Player").getString("fuseId"));
        assertEquals("offline", callbacks.getJSONObject(1).getJSONObject("sessionLoginError").getJSONObject("error")
                .getJSONObject("FuseError").getString("message"));

        // After clearing, a non-empty parameter to GetCallbacks joins the recorded entries with
        // that string instead of returning a JSON array.
        bridge.genericCallParam("?ClearCallbacks", "");
        FuseAPI.callback.sessionStartReceived();
        FuseAPI.callback.adWillClose();
        assertEquals("200 OK:{ \"sessionStartReceived\" : {} }|{ \"adWillClose\" : {} }",
                bridge.genericCallParam("?GetCallbacks", "|"));
    }

    @Test
    public void errorReplies() throws Exception {
        // Status codes: 592 for an unknown method or internal command, 599 for malformed or
        // incomplete JSON, 593 for an unknown type, method signature or commandID, and 594 for
        // values that do not fit the method.
        assertEquals("592 Method not found:noSuchMethod", bridge.genericCallParam("noSuchMethod", "1"));
        assertEquals("592 Method not found:Internal command not found", bridge.genericCallParam("?Nope", ""));
        assertTrue(bridge.genericCallData("{not json").startsWith("599 JSON Parse Error:"));
        assertEquals("599 JSON Parse Error:No parameters specified", bridge.genericCallData("{\"commandName\":\"setListener\"}"));
        assertEquals("599 JSON Parse Error:No commandID or commandName specified", bridge.genericCallData("{\"parameters\":[]}"));
        assertEquals("599 JSON Parse Error:Parameters array does not contain JSONObjects",
                bridge.genericCallData("{\"commandName\":\"setListener\",\"parameters\":[1]}"));
        assertEquals("593 Reflection error:Could not create object with class: no.Such", bridge.genericCallData(command("x", "no.Such", "1")));
        assertTrue(bridge.genericCallData(command("registerCustomEvent", "int", "1"))
                .startsWith("593 Reflection error:Method to call does not exist: registerCustomEvent( int )"));
        assertEquals("593 Reflection error:Method to call does not exist: 99", bridge.genericCallData("{\"commandID\":99,\"parameters\":[]}"));
        // Three values for a two-parameter method fail as bad arguments. This call goes through
        // onWorker, like the other string-form calls that reach the SDK.
        assertTrue(onWorker(() -> bridge.genericCallParam("registerCustomEvent", "1,2,3")).startsWith("594 Bad arguments:"));
    }
}
