/*
 * Gives the game one object for logging gameplay and purchase-screen events. Each method passes a
 * fixed event name and at most one string to logEvent, which forwards them to bfgKontagent with
 * every other field null. The purchase-screen methods also record which screen is open;
 * getPurchaseLocation returns it until the matching closed event resets it to null.
 */
package com.telvator.bfglib.bfgreporting;

import java.util.Hashtable;

/**
 * Game events, each sent as a custom event through bfgKontagent, named after the method, its argument as st1.
 */
public class bfgGameReporting {

    public static final String PURCHASE_LOCATION_PAYWALL = "paywall";
    public static final String PURCHASE_LOCATION_MAINMENU = "mainmenu";

    private static bfgGameReporting z_sharedInstance = null;

    /**
     * Holds PURCHASE_LOCATION_MAINMENU or PURCHASE_LOCATION_PAYWALL while that screen is open,
     * else null. Only one is held: showing the pay wall over the main menu offer replaces it, and
     * closing either clears it.
     */
    private String mPurchaseLocation = null;

    public static synchronized bfgGameReporting sharedInstance() {
        if (z_sharedInstance == null) {
            z_sharedInstance = new bfgGameReporting();
        }
        return z_sharedInstance;
    }

    public String getPurchaseLocation() {
        return mPurchaseLocation;
    }

    /**
     * Unlike the other methods, passes every field through unchanged.
     */
    public void logCustomEvent(String name, Integer value, Integer level, String st1, String st2, String st3, Hashtable<String, Object> customData) {
        bfgKontagent.logCustomEvent(name, value, level, st1, st2, st3, customData);
    }

    public void logGameCompleted() {
        // st1 is null, so the event carries no argument.
        logEvent("gameCompleted", null);
    }

    public void logGameHintRequested() {
        logEvent("gameHintRequested", null);
    }

    public void logCustomPlacement(String placement) {
        logEvent("customPlacement", placement);
    }

    /**
     * The button number is sent as decimal text: 2 becomes st1 "2".
     */
    public void logIAPButtonTapped(int button) {
        logEvent("IAPButtonTapped", String.valueOf(button));
    }

    public void logLevelFinished(String levelName) {
        logEvent("levelFinished", levelName);
    }

    public void logLevelStart(String levelName) {
        logEvent("levelStart", levelName);
    }

    public void logOptionsShown() {
        logEvent("optionsShown", null);
    }

    public void logMainMenuShown() {
        logEvent("mainMenuShown", null);
    }

    public void logRateMainMenuCanceled() {
        logEvent("rateMainMenuCanceled", null);
    }

    public void logPurchaseMainMenuShown() {
        mPurchaseLocation = PURCHASE_LOCATION_MAINMENU;
        logEvent("purchaseMainMenuShown", null);
    }

    public void logPurchaseMainMenuClosed() {
        mPurchaseLocation = null;
        logEvent("purchaseMainMenuClosed", null);
    }

    public void logPurchasePayWallShown(String placement) {
        mPurchaseLocation = PURCHASE_LOCATION_PAYWALL;
        logEvent("purchasePayWallShown", placement);
    }

    public void logPurchasePayWallClosed(String placement) {
        mPurchaseLocation = null;
        logEvent("purchasePayWallClosed", placement);
    }

    public void logAchievementEarned(String achievementName) {
        logEvent("achievementEarned", achievementName);
    }

    public void logMiniGameFinished(String gameName) {
        logEvent("miniGameFinished", gameName);
    }

    public void logMiniGameSkipped(String gameName) {
        logEvent("miniGameSkipped", gameName);
    }

    public void logMiniGameStart(String gameName) {
        logEvent("miniGameStart", gameName);
    }

    private void logEvent(String name, String st1) {
        bfgKontagent.logCustomEvent(name, null, null, st1, null, null, null);
    }
}
