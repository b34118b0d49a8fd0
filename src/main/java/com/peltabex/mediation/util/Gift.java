package com.peltabex.mediation.util;

/**
 * A gift attached to a mail.
 */
public class Gift {
}
