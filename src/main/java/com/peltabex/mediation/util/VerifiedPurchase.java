package com.peltabex.mediation.util;

/**
 * A purchase to be verified by the SDK's server.
 */
public class VerifiedPurchase {
}
