package com.peltabex.mediation.util;

/**
 * Base of the objects that receive the SDK's callbacks (see FuseCallbackWrapper).
 */
public class FuseCallback {
}
