/*
 * Relays SDK events to an application listener: each FuseCallback override checks the current
 * FuseSDKListener and calls its matching method with the same arguments. The listener sits in one
 * field, set by the constructor and replaceable with setListener, and every forwarding call reads
 * it at the moment the event arrives, so events reach whichever listener was set last. Events for
 * optional capabilities are delivered only when the listener also implements the matching
 * sub-interface. These include game data, ad clicks and leaving the app, and handling click URLs.
 */
package com.peltabex.mediation;

import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.ChatMessage;
import com.peltabex.mediation.util.FuseCallback;
import com.peltabex.mediation.util.GameKeyValuePairs;
import com.peltabex.mediation.util.Mail;
import com.peltabex.mediation.util.Player;
import com.peltabex.mediation.util.UserTransactionLog;

import java.util.ArrayList;
import java.util.Date;

public class FuseCallbackWrapper extends FuseCallback {
    private static final String TAG = "FuseSDK";
    /**
     * May be null. Every forwarding method guards against that, either with an explicit null check
     * or with instanceof, which is false for null. With no listener, events are dropped; only the
     * ad-click URL is logged.
     */
    private FuseSDKListener listener;

    /**
     * Accepts null; events then go nowhere until setListener supplies a listener.
     */
    public FuseCallbackWrapper(FuseSDKListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the target for all later events; passing null turns off forwarding for the
     * null-checked methods and the optional-interface ones alike.
     */
    public void setListener(FuseSDKListener listener) {
        this.listener = listener;
    }

    /**
     * The plain forwarders check for null before calling, because the listener may never have been
     * set or may have been cleared. Calling through null would throw NullPointerException back
     * into the caller of this callback.
     */
    public void sessionLoginError(FuseError error) {
        if (this.listener != null) {
            this.listener.sessionLoginError(error);
        }
    }

    public void sessionStartReceived() {
        if (this.listener != null) {
            this.listener.sessionStartReceived();
        }
    }

    public void friendsListUpdated(ArrayList<Player> players) {
        if (this.listener != null) {
            this.listener.friendsListUpdated(players);
        }
    }

    public void friendsListError(FuseError error) {
        if (this.listener != null) {
            this.listener.friendsListError(error);
        }
    }

    public void friendsMigrated(String fuseId, FuseError error) {
        if (this.listener != null) {
            this.listener.friendsMigrated(fuseId, error);
        }
    }

    public void enemiesListResult(ArrayList<Player> players) {
    }

    public void enemiesListError(FuseError error) {
    }

    public void chatListReceived(ArrayList<ChatMessage> messages, String fuseId) {
    }

    public void chatListError(FuseError error) {
    }

    public void mailListReceived(ArrayList<Mail> mails, String fuseId) {
    }

    public void mailListError(FuseError error) {
    }

    public void mailAcknowledged(int mailId, String mailContent, int transactionId) {
    }

    public void mailError(FuseError error, int mailId) {
    }

    public void timeUpdated(Date date) {
        if (this.listener != null) {
            this.listener.timeUpdated(date);
        }
    }

    public void friendAdded(String accountId, FuseError error) {
        if (this.listener != null) {
            this.listener.friendAdded(accountId, error);
        }
    }

    public void friendRemoved(String accountId, FuseError error) {
        if (this.listener != null) {
            this.listener.friendRemoved(accountId, error);
        }
    }

    public void friendAccepted(String accountId, FuseError error) {
        if (this.listener != null) {
            this.listener.friendAccepted(accountId, error);
        }
    }

    public void friendRejected(String accountId, FuseError error) {
        if (this.listener != null) {
            this.listener.friendRejected(accountId, error);
        }
    }

    /**
     * This overload has no sequence number, so it forwards -1 in its place; the listener interface
     * only offers the three-argument form.
     */
    public void gameDataReceived(String fuseId, GameKeyValuePairs pairs) {
        // instanceof is false for null, so no separate null check is needed; listeners
        // implementing only FuseSDKListener never receive game data.
        if (this.listener instanceof FuseSDKListenerWithGameData) {
            ((FuseSDKListenerWithGameData) this.listener).gameDataReceived(fuseId, pairs, -1);
        }
    }

    /**
     * Passes the same -1 placeholder sequence id as the two-argument gameDataReceived.
     */
    public void gameDataError(FuseError error) {
        if (this.listener instanceof FuseSDKListenerWithGameData) {
            ((FuseSDKListenerWithGameData) this.listener).gameDataError(error, -1);
        }
    }

    public void gameDataReceived(String fuseId, GameKeyValuePairs pairs, int sequenceId) {
        if (this.listener instanceof FuseSDKListenerWithGameData) {
            ((FuseSDKListenerWithGameData) this.listener).gameDataReceived(fuseId, pairs, sequenceId);
        }
    }

    public void gameDataError(FuseError error, int sequenceId) {
        if (this.listener instanceof FuseSDKListenerWithGameData) {
            ((FuseSDKListenerWithGameData) this.listener).gameDataError(error, sequenceId);
        }
    }

    public void gameDataSetAcknowledged(int sequenceId) {
        if (this.listener instanceof FuseSDKListenerWithGameData) {
            ((FuseSDKListenerWithGameData) this.listener).gameDataSetAcknowledged(sequenceId);
        }
    }

    public void accountLoginError(String accountId, FuseError error) {
        if (this.listener != null) {
            this.listener.accountLoginError(accountId, error);
        }
    }

    public void accountLoginComplete(int type, String accountId) {
        if (this.listener != null) {
            this.listener.accountLoginComplete(type, accountId);
        }
    }

    public void notificationAction(String payload) {
        if (this.listener != null) {
            this.listener.notificationAction(payload);
        }
    }

    public void didRecieveGCMRegistrationToken(String token) {
        if (this.listener != null) {
            this.listener.didRecieveGCMRegistrationToken(token);
        }
    }

    public void virtualGoodsOfferAcceptedWithObject(VGOfferInfo infoObject) {
        if (this.listener != null) {
            this.listener.virtualGoodsOfferAcceptedWithObject(infoObject);
        }
    }

    public void rewardRedeemed(int rewardId, int rewardCount, String rewardName, String rewardMetadata) {
    }

    public void incentiveActionCompletedStatus(String result) {
    }

    public void purchaseVerification(int verified, String transactionId, String originalTransactionId) {
        if (this.listener != null) {
            this.listener.purchaseVerification(verified, transactionId, originalTransactionId);
        }
    }

    public void gameConfigurationReceived() {
        if (this.listener != null) {
            this.listener.gameConfigurationReceived();
        }
    }

    public void attackRobberyLogReceived(ArrayList<UserTransactionLog> messages) {
    }

    public void attackRobberyLogError(FuseError error) {
    }

    public void rewardedVideoCompleted(String json) {
    }

    public void callback() {
    }

    /**
     * The SDK-side adDisplayed event maps to the listener's adDidShow; the network id and media
     * type pass through unchanged.
     */
    public void adDisplayed(int networkId, int mediaType) {
        if (this.listener != null) {
            this.listener.adDidShow(networkId, mediaType);
        }
    }

    /**
     * Click and leave-app notifications are optional: only listeners implementing
     * FuseSDKListenerClickAndLeave get them.
     */
    public void adClicked() {
        if (this.listener instanceof FuseSDKListenerClickAndLeave) {
            ((FuseSDKListenerClickAndLeave) this.listener).adClicked();
        }
    }

    public void adWillLeaveApp() {
        if (this.listener instanceof FuseSDKListenerClickAndLeave) {
            ((FuseSDKListenerClickAndLeave) this.listener).adWillLeaveApp();
        }
    }

    public void adWillClose() {
        if (this.listener != null) {
            this.listener.adWillClose();
        }
    }

    public void adFailedToDisplay() {
        if (this.listener != null) {
            this.listener.adFailedToDisplay();
        }
    }

    public void adFailedToLoad() {
    }

    /**
     * The int flag becomes a boolean by comparing with 1, so only 1 means available; 0, 2 or -1
     * all give false. The error code passes through untouched.
     */
    public void adAvailabilityResponse(int isAvailable, int error) {
        if (this.listener != null) {
            this.listener.adAvailabilityResponse(isAvailable == 1, error);
        }
    }

    public void IAPOfferAcceptedWithObject(IAPOfferInfo infoObject) {
        if (this.listener != null) {
            this.listener.IAPOfferAcceptedWithObject(infoObject);
        }
    }

    public void rewardedAdCompleteWithObject(RewardedInfo infoObject) {
        if (this.listener != null) {
            this.listener.rewardedAdCompleteWithObject(infoObject);
        }
    }

    /**
     * A listener that handles click URLs itself receives the URL. Otherwise the URL only produces
     * an error log entry and nothing else happens here, which is also the case when the listener
     * is null.
     */
    public void handleAdClickWithUrl(String url) {
        if (this.listener instanceof FuseSDKListenerWithAdClick) {
            ((FuseSDKListenerWithAdClick) this.listener).handleAdClickWithUrl(url);
        } else {
            FuseLog.e(TAG, "App should be manually handling ad click urls, but the listener does not implement FuseSDKListenerWithAdClick");
        }
    }
}
