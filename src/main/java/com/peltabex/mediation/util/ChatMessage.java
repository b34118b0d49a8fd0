package com.peltabex.mediation.util;

/**
 * A chat message between players.
 */
public class ChatMessage {
}
