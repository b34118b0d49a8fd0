package com.peltabex.mediation;

/**
 * Calls into the SDK by name from a bridge (a debug console or another language).
 */
public interface BridgeHandler {

    /** Calls the method with its parameters given as one comma separated string */
    String genericCallParam(String method, String params);

    /** Calls the method described by a JSON object (commandName or commandID, typed parameters) */
    String genericCallData(String jsonObject);

    void setEnv(String env);
}
