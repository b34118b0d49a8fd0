/*
 * Runs debug commands against FuseSDK through reflection and answers each one with a
 * status-prefixed string such as "200 OK:" followed by JSON. A command arrives either as a method
 * name with comma-separated text arguments (genericCallParam) or as a JSON description whose typed
 * parameters constructObject builds recursively (genericCallData). The chosen static method then
 * runs through execute, which posts it to the Android main looper, waits on a semaphore, and
 * collects the formatted result from returnValues under arrayLock. Names starting with '?' go to
 * processInternalCommand instead, for method listings, log and callback buffers, and other
 * diagnostics. Callers must not be on the main thread, because execute blocks until that thread
 * has run the call.
 */
package com.peltabex.mediation.debug;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Display;
import android.view.WindowManager;

import com.peltabex.mediation.BridgeHandler;
import com.peltabex.mediation.FuseSDK;
import com.peltabex.mediation.fuseapi.FuseAPI;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.Gender;
import com.peltabex.mediation.util.StringUtil;
import com.peltabex.mediation.util.VerifiedPurchase;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FuseBridgeHandler implements BridgeHandler {
    /**
     * Appended after the reflected FuseSDK signatures in the "?" listing; each line is a command
     * name processInternalCommand recognises, followed by its description.
     */
    private static final String internalCommands = "? //List all commands\n?Ambiguous:RegisterCustomEventInt //Calls the registerCustomEvent(int, int) function\n?Ambiguous:RegisterCustomEventString //Calls the registerCustomEvent(int, String) function\n?Provider:ConfigureInMobi //Configure package IDs on InMobi (packageName, packageLabel, installerPackage, version)\n?GetOrientation //Returns the current device orientation\n?GetWaterfall //Returns the state of the specified waterfall\n?HasSessionStarted //Returns whether the session has started successfully\n?StealCallbacks //Overwrites the callbacks with an internal class\n?ClearCallbacks //Clear the callback buffer\n?GetCallbacks //Return the callback log\n?ClearLogs //Clear the log buffer\n?GetLogs //Return the log buffer\n";
    /**
     * Reply body for a null result. It is also the default body of internal commands that return
     * nothing, so "?ClearLogs" answers "200 OK:{ \"Null\":\"\" }".
     */
    private static final String NullJSON = "{ \"Null\":\"\" }";
    /**
     * Created lazily by overwriteCallbacks and reused on later calls, so repeated
     * "?StealCallbacks" installs the same listener instance each time.
     */
    private FuseBridgeSDKListener callbackListener;
    /**
     * Binary semaphore guarding returnValues, which is written on the main thread and read and
     * deleted on the calling thread.
     */
    private final Semaphore arrayLock = new Semaphore(1);
    /**
     * Hand-off slots between the main-thread runnable and the waiting caller in execute, keyed by
     * a random int per call; each entry is removed as soon as it is read.
     */
    private SparseArray<String> returnValues = new SparseArray<>();
    private SecureRandom rand = new SecureRandom();
    /**
     * Filled by logCallback and read or emptied by "?GetCallbacks" and "?ClearCallbacks".
     */
    private List<String> loggedCallbacks = new LinkedList<>();
    /**
     * Maps each primitive class to its wrapper so a text value can be turned into a boxed argument
     * through the wrapper's String constructor, e.g. int -> Integer("42").
     */
    private static final Map<Class, Class<?>> classForPrimitive = new HashMap<Class, Class<?>>() {
        {
            put(Integer.TYPE, Integer.class);
            put(Long.TYPE, Long.class);
            put(Double.TYPE, Double.class);
            put(Float.TYPE, Float.class);
            put(Boolean.TYPE, Boolean.class);
            put(Character.TYPE, Character.class);
            put(Byte.TYPE, Byte.class);
            put(Void.TYPE, Void.class);
            put(Short.TYPE, Short.class);
        }
    };
    /**
     * Short type names accepted in JSON parameter specs and generic type lists; any name not found
     * here is passed to Class.forName and must then be fully qualified. "int" gives the primitive
     * class, "Integer" the wrapper, which matters for exact method lookup by parameter types.
     */
    private static final Map<String, Class<?>> classFromString = new HashMap<String, Class<?>>() {
        {
            put("int", Integer.TYPE);
            put("long", Long.TYPE);
            put("double", Double.TYPE);
            put("float", Float.TYPE);
            put("boolean", Boolean.TYPE);
            put("bool", Boolean.TYPE);
            put("char", Character.TYPE);
            put("byte", Byte.TYPE);
            put("void", Void.TYPE);
            put("short", Short.TYPE);
            put("string", String.class);
            put("Integer", Integer.class);
            put("Long", Long.class);
            put("Double", Double.class);
            put("Float", Float.class);
            put("Boolean", Boolean.class);
            put("Character", Character.class);
            put("Byte", Byte.class);
            put("Void", Void.class);
            put("Short", Short.class);
            put("String", String.class);
            put("HashMap", HashMap.class);
            put("ArrayList", ArrayList.class);
            put("VerifiedPurchase", VerifiedPurchase.class);
            put("Gender", Gender.class);
            put("Gendar", Gender.class);
        }
    };
    /**
     * Prefix for every reply string. 200 marks success; the 59x codes and 504 identify which stage
     * failed, and the detail text follows the prefix directly.
     */
    private static final SparseArray<String> responseCodes = new SparseArray<String>() {
        {
            put(200, "200 OK:");
            put(504, "504 Gateway Timeout:");
            put(591, "591 No response:");
            put(592, "592 Method not found:");
            put(593, "593 Reflection error:");
            put(594, "594 Bad arguments:");
            put(595, "595 Function error:");
            put(596, "596 Parameter init error:");
            put(597, "597 Parameter construct error:");
            put(598, "598 Parameter cast error:");
            put(599, "599 JSON Parse Error:");
        }
    };

    /**
     * Builds one argument from a type name and a JSON value, writing the class to constClass[0]
     * and the object to constVal[0]. It returns false on failure, and then constVal[0] holds the
     * error reply instead of an object. A JSONObject value selects one of three forms: a map (two
     * generic types), a collection (one generic type), or a constructor call (constructorTypes).
     * An enum type goes through valueOf, and any other type takes the JSON value unchanged. Nested
     * values recurse through this same method.
     */
    private boolean constructObject(String argType, Object argVal, Class[] constClass, Object[] constVal) {
        try {
            // The class is resolved before the value is examined, so an unknown type name fails
            // with 593 in the outer catch even for plain values.
            constClass[0] = classFromString.containsKey(argType) ? classFromString.get(argType) : Class.forName(argType);
            if (argVal instanceof JSONObject) {
                JSONObject spec = (JSONObject) argVal;
                JSONArray genParams = spec.optJSONArray("genericTypes");
                JSONArray ctorParams = spec.optJSONArray("constructorTypes");
                // genericTypes takes priority, so a spec carrying both arrays is built as a
                // container and constructorTypes is ignored.
                if (genParams == null && ctorParams == null) {
                    constVal[0] = responseCodes.get(599) + "No genericTypes or constructorTypes specified";
                    return false;
                } else if (genParams != null) {
                    // Map form. For example,
                    // {"genericTypes":["int","string"],"values":{"3":"x"},"insertFunc":"put"} with
                    // type "HashMap" creates a new HashMap, converts key "3" to Integer 3, builds
                    // "x" as a String, and calls put(3, "x").
                    if (genParams.length() > 1) {
                        JSONObject values = spec.optJSONObject("values");
                        String insertFunc = spec.optString("insertFunc", null);
                        if (values == null || insertFunc == null) {
                            constVal[0] = responseCodes.get(599) + "No values object inside parameter definition";
                            return false;
                        }
                        try {
                            constVal[0] = constClass[0].newInstance();
                        } catch (Exception e) {
                            e.printStackTrace();
                            constVal[0] = responseCodes.get(593) + "Could not create object with class: " + argType;
                            return false;
                        }
                        Class<?> keyClass;
                        Constructor<?> ctor = null;
                        try {
                            String keyClassName = genParams.optString(0, null);
                            if (keyClassName == null) {
                                constVal[0] = responseCodes.get(599) + "Generic types array does not contain strings";
                                return false;
                            }
                            if (classFromString.containsKey(keyClassName)) {
                                keyClass = classFromString.get(keyClassName);
                            } else {
                                keyClass = Class.forName(keyClassName);
                            }
                        } catch (ClassNotFoundException e) {
                            constVal[0] = responseCodes.get(593) + "Could not create object with class: " + argType;
                            return false;
                        }
                        // JSON object keys are always strings, so primitive key types are
                        // converted through the wrapper's String constructor, looked up once
                        // before the loop.
                        if (keyClass.isPrimitive()) {
                            try {
                                ctor = classForPrimitive.get(keyClass).getConstructor(String.class);
                            } catch (Exception e) {
                                e.printStackTrace();
                                constVal[0] = responseCodes.get(593) + "Could not create any map keys of type " + keyClass.getName();
                                return false;
                            }
                        }
                        Iterator<String> keys = values.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            Object constructedKey;
                            try {
                                if (ctor != null) {
                                    constructedKey = ctor.newInstance(key);
                                } else if (keyClass.isAssignableFrom(String.class)) {
                                    constructedKey = key;
                                } else {
                                    throw new IllegalArgumentException("Key type cannot be built from a String");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                constVal[0] = responseCodes.get(593) + "Could not convert " + key + " into type " + keyClass.getName();
                                return false;
                            }
                            Object value = values.opt(key);
                            String valueClassName = genParams.optString(1, null);
                            if (constructedKey == null || value == null || valueClassName == null) {
                                constVal[0] = responseCodes.get(599) + "Map does not contain valid data";
                                return false;
                            }
                            Class[] mapClass = new Class[1];
                            Object[] mapVal = new Object[1];
                            // Each map value is built recursively with the second generic type, so
                            // values may themselves be nested map, collection or constructor
                            // specs. A failure passes the inner error reply up unchanged.
                            if (!constructObject(valueClassName, value, mapClass, mapVal)) {
                                constVal[0] = mapVal[0];
                                return false;
                            }
                            try {
                                // The insert method is looked up as taking (Object, Object), which
                                // matches generic methods such as HashMap.put after erasure;
                                // methods declared with narrower parameter types would not be
                                // found.
                                constClass[0].getMethod(insertFunc, Object.class, Object.class).invoke(constVal[0], constructedKey, mapVal[0]);
                            } catch (Exception e) {
                                e.printStackTrace();
                                constVal[0] = responseCodes.get(593) + "Could not call insert function " + argType + " using value " + argVal.toString();
                                return false;
                            }
                        }
                        return true;
                    } else {
                        // Collection form. For example,
                        // {"genericTypes":["string"],"values":["a","b"],"insertFunc":"add"} with
                        // type "ArrayList" builds a new list and calls add("a") and then add("b");
                        // an empty values array yields an empty container.
                        JSONArray values = spec.optJSONArray("values");
                        String insertFunc = spec.optString("insertFunc", null);
                        if (values == null || insertFunc == null) {
                            constVal[0] = responseCodes.get(599) + "No values array inside parameter definition";
                            return false;
                        }
                        try {
                            constVal[0] = constClass[0].newInstance();
                        } catch (Exception e) {
                            e.printStackTrace();
                            constVal[0] = responseCodes.get(593) + "Could not create object with class: " + argType;
                            return false;
                        }
                        for (int i = 0; i < values.length(); i++) {
                            Object value = values.opt(i);
                            // Every element uses the first generic type; further entries in
                            // genericTypes are not read in this form.
                            String valueClassName = genParams.optString(0, null);
                            if (value == null || valueClassName == null) {
                                constVal[0] = responseCodes.get(599) + "Map does not contain valid data";
                                return false;
                            }
                            Class[] elementClass = new Class[1];
                            Object[] elementVal = new Object[1];
                            if (!constructObject(valueClassName, value, elementClass, elementVal)) {
                                constVal[0] = elementVal[0];
                                return false;
                            }
                            try {
                                Method m = constClass[0].getMethod(insertFunc, Object.class);
                                m.invoke(constVal[0], elementVal[0]);
                            } catch (Exception e) {
                                e.printStackTrace();
                                constVal[0] = responseCodes.get(593) + "Could not call insert function " + argType + " using value " + argVal.toString();
                                return false;
                            }
                        }
                        return true;
                    }
                } else {
                    // Constructor form. For example,
                    // {"constructorTypes":["int","string"],"values":[5,"x"]} builds each argument
                    // recursively, then calls the constructor found for exactly (int, String) with
                    // (5, "x").
                    JSONArray values = spec.optJSONArray("values");
                    if (values != null) {
                        Class[] constParams = new Class[ctorParams.length()];
                        Object[] constParamVals = new Object[ctorParams.length()];
                        for (int i = 0; i < constParams.length; i++) {
                            String paramClassName = ctorParams.optString(i, null);
                            Object paramSpec = values.opt(i);
                            if (paramClassName == null || paramSpec == null) {
                                constVal[0] = responseCodes.get(599) + "Constructor parameters do not contain valid data";
                                return false;
                            }
                            Class[] paramClass = new Class[1];
                            Object[] paramClassVal = new Object[1];
                            if (!constructObject(paramClassName, paramSpec, paramClass, paramClassVal)) {
                                constVal[0] = paramClassVal[0];
                                return false;
                            }
                            constParams[i] = paramClass[0];
                            constParamVals[i] = paramClassVal[0];
                        }
                        try {
                            // getConstructor only finds public constructors whose parameter
                            // classes equal the resolved ones exactly, so "int" and "Integer"
                            // select different constructors.
                            Constructor<?> ctor = constClass[0].getConstructor(constParams);
                            constVal[0] = ctor.newInstance(constParamVals);
                            return true;
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                            constVal[0] = responseCodes.get(598) + "Failed constructing class " + constClass[0].getName() + "\n" + e.getMessage();
                            return false;
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                            constVal[0] = responseCodes.get(597) + "Failed constructing class " + constClass[0].getName() + "\n" + e.getMessage();
                            return false;
                        } catch (ExceptionInInitializerError e) {
                            e.printStackTrace();
                            constVal[0] = responseCodes.get(597) + "Failed constructing class " + constClass[0].getName() + "\n" + e.getMessage();
                            return false;
                        } catch (Exception e) {
                            e.printStackTrace();
                            constVal[0] = responseCodes.get(596) + "Failed constructing class " + constClass[0].getName() + "\n" + e.getMessage();
                            return false;
                        }
                    }
                    constVal[0] = responseCodes.get(599) + "No values array inside parameter definition";
                    return false;
                }
            } else if (constClass[0].isEnum()) {
                try {
                    Method m = constClass[0].getMethod("valueOf", String.class);
                    constVal[0] = m.invoke(null, argVal);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    constVal[0] = responseCodes.get(593) + "Could not create Enum of type " + argType + " using value " + argVal.toString();
                    return false;
                }
            } else {
                // Plain values pass through as org.json produced them, e.g. an Integer for 5 or a
                // String for "x", and reflection unboxes them when the target parameter is
                // primitive.
                constVal[0] = argVal;
                return true;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            constVal[0] = responseCodes.get(593) + "Could not create object with class: " + argType;
            return false;
        }
    }

    /**
     * Runs the static method m on the main looper and blocks the calling thread until it finishes,
     * then returns the formatted reply. The result travels through returnValues rather than a
     * local variable because it is produced inside the posted Runnable.
     */
    private String execute(final Method m, final Object... constVals) {
        String result;
        // The caller takes this permit before posting, so its second acquire can only succeed once
        // the runnable releases the permit after storing the result.
        final Semaphore lock = new Semaphore(1);
        // A random key lets several callers share returnValues without a shared counter.
        final int key = this.rand.nextInt();
        try {
            lock.acquire();
            // The method runs on the UI thread, presumably because SDK calls may touch views; the
            // caller waits here instead.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    String tempResult = null;
                    try {
                        // The receiver is null, so only static methods run normally. Exceptions
                        // thrown by the method become 595, argument errors become 594, and other
                        // reflection errors become 593.
                        Object object = m.invoke(null, constVals);
                        tempResult = responseCodes.get(200) + resultFromObject(object);
                        FuseBridgeHandler.this.arrayLock.acquireUninterruptibly();
                        FuseBridgeHandler.this.returnValues.put(key, tempResult);
                        FuseBridgeHandler.this.arrayLock.release();
                        lock.release();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                        tempResult = responseCodes.get(595) + e.getMessage();
                        FuseBridgeHandler.this.arrayLock.acquireUninterruptibly();
                        FuseBridgeHandler.this.returnValues.put(key, tempResult);
                        FuseBridgeHandler.this.arrayLock.release();
                        lock.release();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        tempResult = responseCodes.get(594) + e.getMessage();
                        FuseBridgeHandler.this.arrayLock.acquireUninterruptibly();
                        FuseBridgeHandler.this.returnValues.put(key, tempResult);
                        FuseBridgeHandler.this.arrayLock.release();
                        lock.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                        tempResult = responseCodes.get(593) + e.getMessage();
                        FuseBridgeHandler.this.arrayLock.acquireUninterruptibly();
                        FuseBridgeHandler.this.returnValues.put(key, tempResult);
                        FuseBridgeHandler.this.arrayLock.release();
                        lock.release();
                    } catch (Throwable th) {
                        FuseBridgeHandler.this.arrayLock.acquireUninterruptibly();
                        FuseBridgeHandler.this.returnValues.put(key, null);
                        FuseBridgeHandler.this.arrayLock.release();
                        lock.release();
                        throw th;
                    }
                }
            });
            // Blocks until the main-thread runnable has stored its result and released the lock
            lock.acquire();
            // The slot is read and deleted under arrayLock, so each key's entry exists only
            // between the runnable's put and this read.
            this.arrayLock.acquireUninterruptibly();
            result = this.returnValues.get(key);
            this.returnValues.delete(key);
            this.arrayLock.release();
            lock.release();
            // A missing or empty entry is reported as 591 rather than returning null.
            if (result == null || result.length() == 0) {
                result = responseCodes.get(591) + "No response received from main thread";
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            result = responseCodes.get(504) + e.getMessage();
        }
        return result;
    }

    /**
     * Renders log entries as HTML paragraphs appended to logList. Each entry is expected as
     * "level,tag,message"; the split limit keeps commas inside the message. For example,
     * "e,Ads,failed <x>" becomes <p style="color:red"><b><kbd>Ads: </kbd>failed &lt;x&gt;</b></p>.
     */
    private String htmlLogs(StringBuilder logList, String[] logs) {
        for (String log : logs) {
            logList.append("<p ");
            // An entry with fewer than two commas leaves splitLog shorter than three elements, and
            // the indexing below then throws.
            String[] splitLog = log.split(",", 3);
            // The first letter of the level picks the style: e is red bold, w is blue bold, i is
            // bold, d and v are plain, and anything else is italic. The closing switch below
            // mirrors these same cases so the tags balance.
            switch (splitLog[0].charAt(0)) {
                case 'd':
                case 'v':
                    logList.append(">");
                    break;
                case 'e':
                    logList.append("style=\"color:red\"><b>");
                    break;
                case 'i':
                    logList.append("><b>");
                    break;
                case 'w':
                    logList.append("style=\"color:blue\"><b>");
                    break;
                default:
                    logList.append("><i>");
                    break;
            }
            logList.append("<kbd>").append(splitLog[1]).append(": ").append("</kbd>");
            String decoded = "";
            int i = 0;
            while (i < 4 && !splitLog[2].equals(decoded)) {
                Spanned spun = Html.fromHtml(splitLog[2]);
                decoded = spun.toString();
                i++;
            }
            // The message is HTML-escaped, so markup inside log text shows literally instead of
            // being rendered.
            logList.append(TextUtils.htmlEncode(splitLog[2]));
            switch (splitLog[0].charAt(0)) {
                case 'e':
                    logList.append("</b></p>");
                    break;
                case 'w':
                    logList.append("</b></p>");
                    break;
                case 'i':
                    logList.append("</b></p>");
                    break;
                case 'd':
                case 'v':
                    logList.append("</p>");
                    break;
                default:
                    logList.append("</i></p>");
                    break;
            }
        }
        return logList.toString();
    }

    /**
     * Wraps the stringified value as {"result": ...}; execute prefixes this with the 200 code.
     */
    private String resultFromObject(Object object) {
        return String.format("{ \"result\" : %s }", stringify(object));
    }

    /**
     * Produces a one-key JSON object naming the value's runtime class. For example, Integer 5
     * gives { "java.lang.Integer":5} and the String "hi" gives { "java.lang.String":"hi"}, while
     * null gives NullJSON.
     */
    private String stringify(Object object) {
        if (object == null) {
            return NullJSON;
        }
        String jVal = object.toString();
        try {
            // If toString already yields JSON object text, it is embedded as-is; otherwise strings
            // are quoted and other values are converted with JSONObject.wrap, which handles
            // numbers, collections, maps and arrays.
            new JSONObject(jVal);
        } catch (JSONException ce) {
            if (object instanceof String) {
                jVal = JSONObject.quote(jVal);
            } else {
                jVal = JSONObject.wrap(object).toString();
            }
        }
        // The assembled text is parsed once more, so a fragment that did not form valid JSON is
        // replaced by the fallback below.
        String result = String.format("{ \"%s\":%s}", object.getClass().getName(), jVal);
        try {
            new JSONObject(result);
            return result;
        } catch (JSONException e) {
            // Fallback that always quotes toString, so the reply stays parseable JSON with the
            // class name as key.
            return String.format("{ \"%s\":%s}", object.getClass().getName(), JSONObject.quote(object.toString()));
        }
    }

    /**
     * Wraps text that is already JSON in the result envelope without parsing or checking it.
     */
    private String resultFromJSON(String res) {
        return String.format("{ \"result\" : %s }", res);
    }

    /**
     * Replaces the SDK listener with the bridge's own listener, which is constructed with a
     * reference to this handler.
     */
    private void overwriteCallbacks() {
        if (this.callbackListener == null) {
            this.callbackListener = new FuseBridgeSDKListener(this);
        }
        FuseSDK.setListener(this.callbackListener);
    }

    /**
     * Handles commands that start with '?'. Arguments arrive as Strings from genericCallParam or
     * as constructed objects from genericCallData, so each branch reads them through toString.
     * Success returns the 200 prefix plus a body, while an unknown command or a failed provider
     * lookup returns its own error prefix.
     */
    private String processInternalCommand(String command, Object... arguments) {
        // Commands that only act, such as clearing buffers, keep this default body.
        String result = NullJSON;
        if (command.equals("?Ambiguous:RegisterCustomEventInt")) {
            // Two registerCustomEvent overloads share a name, so these commands pick one
            // explicitly. For example, "?Ambiguous:RegisterCustomEventInt" with "3,7" calls
            // registerCustomEvent(3, 7), and a non-numeric argument throws NumberFormatException
            // out of this method.
            result = stringify(FuseSDK.registerCustomEvent(Integer.parseInt(arguments[0].toString()), Integer.parseInt(arguments[1].toString())));
        } else if (command.equals("?Ambiguous:RegisterCustomEventString")) {
            result = stringify(FuseSDK.registerCustomEvent(Integer.parseInt(arguments[0].toString()), arguments[1].toString()));
        } else if (command.equals("?Provider:ConfigureInMobi")) {
            try {
                // Sets public static fields on the class loaded by this name; only the first
                // argument is required, and each further argument, up to three, sets one more
                // field. Any reflection failure, including a missing class or field, returns 593.
                Class<?> imAutoInfo = Class.forName("com.peltabex.mediation.im.commons.core.utilities.info.a");
                imAutoInfo.getField("packageName").set(null, arguments[0].toString());
                if (arguments.length > 1) {
                    imAutoInfo.getField("packageLoadLabel").set(null, arguments[1].toString());
                }
                if (arguments.length > 2) {
                    imAutoInfo.getField("installerPackageName").set(null, arguments[2].toString());
                }
                if (arguments.length > 3) {
                    imAutoInfo.getField("version").set(null, arguments[3].toString());
                }
            } catch (Exception e) {
                return responseCodes.get(593) + "InMobi not found";
            }
        } else if (command.equals("?GetOrientation")) {
            // Returns the default display's rotation constant, one of 0 to 3 for 0, 90, 180 and
            // 270 degrees.
            Display display = ((WindowManager) FuseAPI.mainActivity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            result = stringify(display.getRotation());
        } else if (command.equals("?GetWaterfall")) {
            // Takes the first argument as the waterfall identifier and stringifies whatever
            // FuseAPI returns for it.
            result = stringify(FuseAPI._getProvidersInWaterfall(arguments[0].toString()));
        } else if (command.equals("?HasSessionStarted")) {
            result = stringify(FuseAPI.sessionStarted);
        } else if (command.equals("?StealCallbacks")) {
            overwriteCallbacks();
        } else if (command.equals("?ClearCallbacks")) {
            this.loggedCallbacks.clear();
        } else if (command.equals("?GetCallbacks")) {
            // The default delimiter selects the JSON reply; any other non-empty first argument is
            // used as the join separator and yields plain text.
            String delimiter = " , ";
            if (arguments.length > 0 && !arguments[0].equals("")) {
                delimiter = arguments[0].toString();
            }
            String joined = StringUtil.join(this.loggedCallbacks, delimiter);
            // In JSON mode the callback entries are placed between the brackets exactly as logged,
            // without quoting.
            if (delimiter.equals(" , ")) {
                result = String.format("{ \"Callbacks\":[ %s ] }", joined);
            } else {
                result = joined;
            }
        } else if (command.equals("?ClearLogs")) {
            FuseLog.clearBuffer();
        } else if (command.equals("?GetLogs")) {
            StringBuilder logList = new StringBuilder();
            String delimiter = " , ";
            if (arguments.length > 0 && !arguments[0].equals("")) {
                delimiter = arguments[0].toString();
            }
            // JSON mode quotes each log line with JSONObject.quote and separates them with " , ".
            if (delimiter.equals(" , ")) {
                logList.append("{ \"Logs\":[ ");
                String[] logs = FuseLog.getLogHistory();
                for (int i = 0; i < logs.length; i++) {
                    logList.append(JSONObject.quote(logs[i]));
                    if (i < logs.length - 1) {
                        logList.append(delimiter);
                    }
                }
                logList.append(" ] }");
                result = logList.toString();
            } else {
                // Any custom delimiter switches to the HTML rendering; the delimiter text itself
                // is not used there.
                result = htmlLogs(logList, FuseLog.getLogHistory());
            }
        } else if (command.equals("?")) {
            // Lists every FuseSDK method signature followed by the internal commands
            StringBuilder ret = new StringBuilder();
            // Lines appear in getDeclaredMethods order, the same array genericCallData indexes
            // with commandID, so listing position n (0-based) corresponds to commandID n within
            // one run.
            Method[] methods = FuseSDK.class.getDeclaredMethods();
            for (Method m : methods) {
                StringBuilder innerList = new StringBuilder();
                Class[] paramTypes = m.getParameterTypes();
                for (Class param : paramTypes) {
                    innerList.append(param.getName()).append(", ");
                }
                // Removes the trailing ", " after the last parameter; methods with no parameters
                // print as name().
                if (innerList.length() > 2) {
                    innerList.delete(innerList.length() - 2, innerList.length());
                }
                ret.append(m.getReturnType().getName()).append(" ").append(m.getName()).append("(").append(innerList).append(")").append('\n');
            }
            result = ret.append(internalCommands).toString();
        } else {
            // Returned without the 200 prefix, so callers see 592 for unknown '?' commands.
            return responseCodes.get(592) + "Internal command not found";
        }
        // Every successful internal command shares this prefix, whatever form its body takes.
        return responseCodes.get(200) + result;
    }

    @Override
    public String genericCallParam(String method, String params) {
        // Calls a FuseSDK method by name with comma-separated text arguments. Matching ignores
        // case, arguments convert only to primitives or String-compatible types, and the first
        // overload whose parameter count equals the argument count wins.
        method = method.trim();
        if (method.charAt(0) == '?') {
            // Arguments are split on commas but not trimmed here, so "a, b" passes " b" with its
            // leading space.
            return processInternalCommand(method, (Object[]) params.split(","));
        }
        Method[] methods = FuseSDK.class.getDeclaredMethods();
        Method mismatched = null;
        for (Method m : methods) {
            // Every overload with this name, in any letter case, is considered in
            // declaration-array order.
            if (m.getName().equalsIgnoreCase(method)) {
                // An empty params string splits to one empty element, so it counts as one
                // argument, not zero.
                String[] p = params.trim().split(",");
                Class[] paramTypes = m.getParameterTypes();
                // Only a method with at least one parameter and exactly as many as the supplied
                // pieces is called with converted arguments; for example, "5,abc" fits (int,
                // String) as Integer 5 and "abc".
                if (paramTypes.length > 0 && paramTypes.length == p.length) {
                    Object[] passParams = new Object[paramTypes.length];
                    try {
                        for (int i = 0; i < paramTypes.length; i++) {
                            if (paramTypes[i].isPrimitive()) {
                                Class wrapper = classForPrimitive.get(paramTypes[i]);
                                // Primitive text is converted through the wrapper's String
                                // constructor, so "abc" for an int parameter fails inside the
                                // constructor and returns 597.
                                passParams[i] = wrapper != null ? wrapper.getConstructor(String.class).newInstance(p[i]) : null;
                            } else if (paramTypes[i].isAssignableFrom(String.class)) {
                                passParams[i] = p[i];
                            } else {
                                // Parameters that are neither primitive nor assignable from String
                                // receive null.
                                passParams[i] = null;
                            }
                        }
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        return responseCodes.get(598) + e.getMessage();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                        return responseCodes.get(597) + e.getMessage();
                    } catch (ExceptionInInitializerError e) {
                        e.printStackTrace();
                        return responseCodes.get(597) + e.getMessage();
                    } catch (Exception e) {
                        e.printStackTrace();
                        return responseCodes.get(596) + e.getMessage();
                    }
                    return execute(m, passParams);
                }
                // A zero-parameter overload is called whenever it is reached, even if arguments
                // were supplied.
                if (paramTypes.length == 0) {
                    return execute(m, new Object[0]);
                }
                // Remembers the last same-named overload with the wrong argument count; if no
                // better match follows, it is invoked with no arguments, and reflection's
                // argument-count error returns as a 594 reply.
                mismatched = m;
            }
        }
        if (mismatched != null) {
            return execute(mismatched, new Object[0]);
        }
        return responseCodes.get(592) + method;
    }

    @Override
    public String genericCallData(String jsonObject) {
        JSONObject data;
        try {
            data = new JSONObject(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
            return responseCodes.get(599) + e.getMessage();
        }
        // A missing commandID defaults to -1, which means look up the method by name.
        int index = data.optInt("commandID", -1);
        String methodName = data.optString("commandName", null);
        JSONArray params = data.optJSONArray("parameters");
        if (index < 0 && methodName == null) {
            return responseCodes.get(599) + "No commandID or commandName specified";
        }
        if (params == null) {
            return responseCodes.get(599) + "No parameters specified";
        }
        Class[] paramClass = new Class[params.length()];
        Object[] paramVal = new Object[params.length()];
        for (int i = 0; i < paramClass.length; i++) {
            JSONObject param = params.optJSONObject(i);
            if (param != null) {
                String type = param.optString("type", null);
                Object value = param.opt("value");
                if (type == null || value == null) {
                    return responseCodes.get(599) + "Parameter JSONObject does not contain type and value";
                }
                Class[] constructedClass = new Class[1];
                Object[] constructedVal = new Object[1];
                // On failure constructObject leaves its error reply in the value slot, and that
                // reply is returned to the caller unchanged.
                if (!constructObject(type, value, constructedClass, constructedVal)) {
                    return (String) constructedVal[0];
                }
                paramClass[i] = constructedClass[0];
                paramVal[i] = constructedVal[0];
            } else {
                return responseCodes.get(599) + "Parameters array does not contain JSONObjects";
            }
        }
        // Internal commands receive the built objects rather than strings, and their types are not
        // checked against the command.
        if (methodName != null && methodName.charAt(0) == '?') {
            return processInternalCommand(methodName, paramVal);
        }
        try {
            // commandID takes priority over commandName when both are given; it indexes
            // getDeclaredMethods, whose order matches the "?" listing.
            if (index >= 0 && paramClass.length == 0) {
                Method m = FuseSDK.class.getDeclaredMethods()[index];
                return execute(m, new Object[0]);
            }
            if (index >= 0) {
                Method m = FuseSDK.class.getDeclaredMethods()[index];
                return execute(m, paramVal);
            }
            if (paramClass.length == 0) {
                // By-name lookup needs the exact declared parameter classes, so a spec typed
                // "Integer" will not match an int parameter.
                Method m = FuseSDK.class.getDeclaredMethod(methodName, new Class[0]);
                return execute(m, new Object[0]);
            }
            Method m = FuseSDK.class.getDeclaredMethod(methodName, paramClass);
            return execute(m, paramVal);
        } catch (IndexOutOfBoundsException e) {
            return responseCodes.get(593) + "Method to call does not exist: " + index;
        } catch (Exception ex) {
            // The error reply lists the resolved parameter classes and the supplied values, so a
            // caller can compare them with the "?" listing.
            String methodOut = methodName != null ? methodName : FuseSDK.class.getDeclaredMethods()[index].getName();
            StringBuilder errorMessage = new StringBuilder();
            errorMessage.append(responseCodes.get(593)).append("Method to call does not exist: ").append(methodOut).append("( ");
            for (Class<?> cls : paramClass) {
                errorMessage.append(cls.getName()).append(" ");
            }
            errorMessage.append(")\nAttempting to call method with parameters: ( ");
            for (Object value : paramVal) {
                errorMessage.append(value.toString()).append(" ");
            }
            errorMessage.append(")");
            ex.printStackTrace();
            return errorMessage.toString();
        }
    }

    /**
     * Appends one entry to the buffer that "?GetCallbacks" returns; entries stay until
     * "?ClearCallbacks".
     */
    public void logCallback(String call) {
        this.loggedCallbacks.add(call);
    }

    @Override
    public void setEnv(String env) {
    }
}
