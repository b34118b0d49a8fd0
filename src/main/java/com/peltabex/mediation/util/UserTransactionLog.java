package com.peltabex.mediation.util;

/**
 * An entry of a player's attack and robbery log.
 */
public class UserTransactionLog {
}
