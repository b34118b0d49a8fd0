/*
 * Reports each SDK callback to the bridge handler's logCallback as JSON text: one object whose
 * single key is the callback name and whose value holds the arguments. Most methods fill a
 * String.format template. String arguments go through JSONObject.quote, so they are quoted and
 * escaped. Error, reward, offer and player objects are inserted unquoted via toString, so the
 * output is valid JSON only when those already print JSON. Game data is built with a JSONStringer,
 * and the handler given to the constructor is the only state.
 */
package com.peltabex.mediation.debug;

import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.FuseSDKListenerWithGameData;
import com.peltabex.mediation.IAPOfferInfo;
import com.peltabex.mediation.RewardedInfo;
import com.peltabex.mediation.VGOfferInfo;
import com.peltabex.mediation.util.GameKeyValuePairs;
import com.peltabex.mediation.util.GameValue;
import com.peltabex.mediation.util.Player;
import com.peltabex.mediation.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 *  Every callback from the FuseSDKListener or FuseSDKListenerWithGameData is passed as a JSON string
 *  to the bridge handler's logCallback.
 *  Trivial: no logic is included here.
 */
public class FuseBridgeSDKListener implements FuseSDKListenerWithGameData {
    /**
     * Receives every formatted callback string; it is set once in the constructor and read by each
     * override.
     */
    private FuseBridgeHandler logger;
    /**
     * The handler is stored as given; a null one would fail with a NullPointerException at the
     * first callback rather than here.
     */
    public FuseBridgeSDKListener(FuseBridgeHandler logger){
        this.logger=logger;
    }

    @Override
    public void gameDataReceived(String fuseId, GameKeyValuePairs gameKeyValuePairs, int requestId) {
        // Default kept when building the object throws, so the callback is still logged with an
        // empty gameKeyValuePairs object instead of being dropped.
        String gkvpJsonString="{}";
        try{
            JSONStringer str=new JSONStringer();
            str.object();
            // Entries are written in the map's own iteration order, and each becomes one JSON key.
            Iterator<Map.Entry<String, GameValue>> it=gameKeyValuePairs.getMap().entrySet().iterator();
            while(it.hasNext()){
                Map.Entry<String, GameValue> entry=it.next();
                // The stringer escapes the key and writes the raw payload from getValue, so a pair
                // coins -> "10" whose payload is a String becomes "coins":"10".
                str.key(entry.getKey()).value(entry.getValue().getValue());
            }
            str.endObject();
            gkvpJsonString=str.toString();

        }catch (JSONException e){
            // falls back to an empty object
        }
        // Output looks like { "gameDataReceived" : {"fuseId":"abc" , "requestId":7 ,
        // "gameKeyValuePairs":{"coins":"10"}} }; the stringer text goes in without quoting because
        // it is already JSON.
        logger.logCallback(
                String.format("{ \"%s\" : {\"%s\":%s , \"%s\":%d ," +
                        " \"%s\":%s} }",
                        "gameDataReceived","fuseId", JSONObject.quote(fuseId),
                        "requestId",requestId,"gameKeyValuePairs",gkvpJsonString));
    }

    @Override
    public void gameDataError(FuseError fuseError, int requestId) {
        // The error appears through toString and unquoted, unlike the quoted string fields
        // elsewhere.
        logger.logCallback(String.format("{ \"%s\" : {\"%s\":%d , \"%s\":%s} }", "gameDataError", "requestId",requestId,
                "error",fuseError.toString()));
    }


    @Override
    public void gameDataSetAcknowledged(int requestId) {
        logger.logCallback(String.format("{ \"%s\" : {\"%s\":%d} }", "gameDataSetAcknowledged", "requestId",requestId));
    }

    @Override
    public void adAvailabilityResponse(boolean available, int error) {
        // %b prints true or false, which JSON accepts as literals, and %d keeps the error code a
        // bare number.
        logger.logCallback(String.format("{ \"%s\" : {\"%s\":%b , \"%s\":%d} }", "adAvailabilityResponse",
                "available",available, "error", error));
    }

    @Override
    public void adFailedToDisplay() {
        // Callbacks without arguments log their name mapped to an empty object, here {
        // "adFailedToDisplay" : {} }.
        logger.logCallback(String.format("{ \"%s\" : {} }", "adFailedToDisplay"));
    }

    @Override
    public void adDidShow(int networkId, int mediaType) {
        // The key is written networkID, not networkId, so readers of the log must match that
        // spelling.
        logger.logCallback(String.format("{ \"%s\" : {\"%s\":%d , \"%s\":%d} }", "adDidShow",
                "networkID",networkId, "mediaType", mediaType));
    }

    @Override
    public void adWillClose() {
        logger.logCallback(String.format("{ \"%s\" : {} }", "adWillClose"));
    }

    @Override
    public void rewardedAdCompleteWithObject(RewardedInfo rewardedInfo) {
        // The reward object is embedded raw through toString under the key rewardInfo.
        logger.logCallback(String.format("{ \"%s\" : {\"%s\":%s} }",
                "rewardedAdCompleteWithObject","rewardInfo",rewardedInfo.toString()));

    }

    @Override
    public void virtualGoodsOfferAcceptedWithObject(VGOfferInfo vgOfferInfo) {
        // The offer is embedded raw through toString, under the same offer key that the IAP
        // callback uses.
        logger.logCallback(String.format("{ \"%s\" : {\"%s\":%s} }",
                "virtualGoodsOfferAcceptedWithObject", "offer",vgOfferInfo.toString()));
    }

    @Override
    public void IAPOfferAcceptedWithObject(IAPOfferInfo iapOfferInfo) {
        logger.logCallback(String.format("{ \"%s\" : {\"%s\":%s} }",
                "IAPOfferAcceptedWithObject", "offer",iapOfferInfo.toString()));
    }

    @Override
    public void notificationWillClose() {
        logger.logCallback(String.format("{ \"%s\" : {} }", "notificationWillClose"));
    }

    @Override
    public void notificationAction(String action) {
        // The action is passed to JSONObject.quote, which wraps it in double quotes and escapes
        // quotes and control characters inside it.
        logger.logCallback(String.format("{ \"%s\" : {\"%s\":%s} }",
                "notificationAction","action",JSONObject.quote(action)));
    }

    @Override
    public void accountLoginError(String accountId, FuseError fuseError) {
        // Account id is quoted, while the error is inserted unquoted through toString.
        logger.logCallback(String.format("{ \"%s\" : {\"%s\":%s , \"%s\":%s} }", "accountLoginError","accountId",
                JSONObject.quote(accountId), "error",fuseError.toString()));
    }

    @Override
    public void sessionLoginError(FuseError fuseError) {
        logger.logCallback(String.format("{ \"%s\" : {\"%s\":%s} }", "sessionLoginError","error",
                fuseError.toString()));
    }

    @Override
    public void accountLoginComplete(int type, String accountId) {
        logger.logCallback(String.format("{ \"%s\" : {\"%s\":%d , \"%s\":%s} }", "accountLoginComplete","type",type,
                "accountId", JSONObject.quote(accountId)));
    }

    @Override
    public void purchaseVerification(int verified, String purchaseTransactionID, String originalTransactionID) {
        // Key names are emitted exactly as written, mixing transaction_id with
        // originalTransactionID, and verified stays a bare integer.
        logger.logCallback(String.format("{ \"%s\" : {\"%s\":%d , \"%s\":%s , \"%s\":%s} }",
                "purchaseVerification","verified", verified,
                "transaction_id",JSONObject.quote(purchaseTransactionID),
                "originalTransactionID",JSONObject.quote(originalTransactionID)));
    }

    @Override
    public void didRecieveGCMRegistrationToken(String newRegistrationID) {
        // The token is quoted so any special characters in it cannot break the surrounding JSON.
        logger.logCallback(String.format("{ \"%s\" : {\"%s\":%s} }", "didRecieveGCMRegistrationToken",
                "newRegistrationID",JSONObject.quote(newRegistrationID)));
    }

    @Override
    public void friendsListError(FuseError fuseError) {
        logger.logCallback(String.format("{ \"%s\" : {\"%s\":%s} }", "friendsListError","error",
                fuseError.toString()));
    }

    @Override
    public void timeUpdated(Date date) {
        // The Date is logged as epoch milliseconds from getTime, so a moment 1.5 seconds after the
        // epoch gives "time":1500.
        logger.logCallback(String.format("{ \"%s\" : {\"%s\":%d} }", "timeUpdated","time",
                date.getTime()));
    }

    @Override
    public void friendsMigrated(String fuseId, FuseError fuseError) {
        // Unlike the other friend callbacks, the error here is reported under the key
        // migrateFriendsError.
        logger.logCallback(String.format("{ \"%s\" : {\"%s\":%s , \"%s\":%s} }", "friendsMigrated","fuseId",
                JSONObject.quote(fuseId),"migrateFriendsError",fuseError.toString()));
    }

    @Override
    public void gameConfigurationReceived() {
        logger.logCallback(String.format("{ \"%s\" : {} }", "gameConfigurationReceived"));
    }

    @Override
    public void friendAccepted(String fuseId, FuseError fuseError) {
        // Friend accept, add, reject and remove all share one template; only the callback name
        // changes.
        logger.logCallback(String.format("{ \"%s\" : {\"%s\":%s , \"%s\":%s} }", "friendAccepted","fuseId",
                JSONObject.quote(fuseId), "error",fuseError.toString()));
    }

    @Override
    public void friendAdded(String fuseId, FuseError fuseError) {
        logger.logCallback(String.format("{ \"%s\" : {\"%s\":%s , \"%s\":%s} }", "friendAdded","fuseId",
                JSONObject.quote(fuseId), "error",fuseError.toString()));
    }

    @Override
    public void friendRejected(String fuseId, FuseError fuseError) {
        logger.logCallback(String.format("{ \"%s\" : {\"%s\":%s , \"%s\":%s} }", "friendRejected","fuseId",
                JSONObject.quote(fuseId), "error",fuseError.toString()));
    }

    @Override
    public void friendRemoved(String fuseId, FuseError fuseError) {
        logger.logCallback(String.format("{ \"%s\" : {\"%s\":%s , \"%s\":%s} }", "friendRemoved","fuseId",
                JSONObject.quote(fuseId), "error",fuseError.toString()));
    }

    @Override
    public void friendsListUpdated(ArrayList<Player> players) {
        // The players are joined by StringUtil.join with " , " and wrapped in brackets, so each
        // element appears in whatever form join gives it, unquoted.
        logger.logCallback(String.format("{ \"%s\" : {\"%s\":%s} }", "friendsListUpdated","friendList",
                "[ "+ StringUtil.join(players, " , ")+" ]"));
    }

    @Override
    public void sessionStartReceived() {
        // Logs as { "sessionStartReceived" : {} }, the same empty-object shape as the other
        // callbacks without arguments.
        logger.logCallback(String.format("{ \"%s\" : {} }", "sessionStartReceived"));
    }
}
