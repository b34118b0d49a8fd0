package com.peltabex.mediation;

import com.peltabex.mediation.util.GameKeyValuePairs;

/**
 * A listener that also receives the game data callbacks.
 */
public interface FuseSDKListenerWithGameData extends FuseSDKListener {

    void gameDataReceived(String fuseId, GameKeyValuePairs pairs, int requestId);

    void gameDataError(FuseError error, int requestId);

    void gameDataSetAcknowledged(int requestId);
}
