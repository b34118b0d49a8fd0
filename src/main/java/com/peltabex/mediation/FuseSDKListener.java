/*
 * Callbacks the SDK makes to the game. Failures arrive as FuseError, friends lists as Player
 * objects, and accepted offers and rewards as VGOfferInfo, IAPOfferInfo and RewardedInfo. Several
 * friend and account callbacks pass an id together with a FuseError, and the extended listener
 * interfaces add ad click and game data callbacks on top of these.
 */
package com.peltabex.mediation;

import com.peltabex.mediation.util.Player;

import java.util.ArrayList;
import java.util.Date;

/**
 * Callbacks of the SDK to the game.
 */
public interface FuseSDKListener {

    void sessionStartReceived();

    void sessionLoginError(FuseError error);

    void friendsListUpdated(ArrayList<Player> players);

    void friendsListError(FuseError error);

    void friendsMigrated(String fuseId, FuseError error);

    void timeUpdated(Date date);

    void friendAdded(String fuseId, FuseError error);

    void friendRemoved(String fuseId, FuseError error);

    void friendAccepted(String fuseId, FuseError error);

    void friendRejected(String fuseId, FuseError error);

    void accountLoginError(String accountId, FuseError error);

    void accountLoginComplete(int type, String accountId);

    void notificationAction(String action);

    void notificationWillClose();

    /**
     * The method name is spelled as it stands; an implementation must use the same spelling to
     * override it.
     */
    void didRecieveGCMRegistrationToken(String token);

    void virtualGoodsOfferAcceptedWithObject(VGOfferInfo offer);

    void IAPOfferAcceptedWithObject(IAPOfferInfo offer);

    void rewardedAdCompleteWithObject(RewardedInfo info);

    void purchaseVerification(int verified, String transactionId, String originalTransactionId);

    void gameConfigurationReceived();

    void adDidShow(int networkId, int mediaType);

    void adWillClose();

    void adFailedToDisplay();

    void adAvailabilityResponse(boolean available, int error);
}
