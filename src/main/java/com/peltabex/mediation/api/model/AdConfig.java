package com.peltabex.mediation.api.model;

import java.util.HashMap;

/**
 * One ad action from the server: its type and its values (attributes, child texts, beacons).
 */
public class AdConfig {

    public int type;
    public HashMap<String, String> values;
}
