package com.telvator.bfglib;

/**
 * A named notification with one payload object (a Hashtable of user info travels as the object).
 */
public class NSNotification {
    final String name;
    private final Object object;

    private NSNotification(String name, Object object) {
        this.name = name;
        this.object = object;
    }

    public static NSNotification notificationWithName(String name, Object object) {
        return new NSNotification(name, object);
    }

    public Object getObject() {
        return object;
    }
}
