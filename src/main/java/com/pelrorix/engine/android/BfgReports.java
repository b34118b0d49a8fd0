/*
 * Static bridge the engine calls to log game events to the bfg reporting library and to
 * PelrorixReporting, and to open rating, feedback, more-games, newsletter, privacy, support, terms
 * and share screens. Calls that open library screens are mostly posted to the UI thread through
 * MainActivity._Instance; showGames and tellFriend run on the caller's thread. Several of them set
 * the activity's ActivityWillBeShown flag just before opening the screen. Logging calls run
 * directly on the caller's thread. Mini-game start, finish and skip, game completion and main menu
 * shown go to both reporting libraries. Only two logging methods catch exceptions; in the rest, a
 * library exception reaches the caller.
 */
package com.pelrorix.engine.android;

import android.content.Intent;
import android.text.Html;
import android.util.Log;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgRating;
import com.telvator.bfglib.bfgSplash;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;

public class BfgReports
{
    public static final boolean LOG_REPORTS = false;
    
    /**
     * ActivityWillBeShown is set inside the posted task, right before the feedback screen opens.
     */
    public static void giveFeedback()
    {
        MainActivity._Instance.runOnUiThread(new Runnable()
        {
            public void run()
            {
                MainActivity._Instance.ActivityWillBeShown = true;
                bfgRating.sharedInstance().mainMenuGiveFeedback(MainActivity._Instance);
            }
        });
    } 
    
    public static void hideAds()
    {
    	MainActivity._Instance.runOnUiThread(new Runnable()
    	{
    		public void run()
    		{
    		}
    	});
    }
    
    /**
     * Treats the library no longer allowing the main-menu rate button as the sign that the game
     * has been rated.
     */
    public static boolean isRated()
    {
    		return !bfgRating.sharedInstance().canShowMainMenuRateButton();
    }
    
    /**
     * Reports a significant event to the rating library from the UI thread, setting
     * ActivityWillBeShown first.
     */
    public static void rate()
    {
        MainActivity._Instance.runOnUiThread(new Runnable()
        {
            public void run()
            {
                MainActivity._Instance.ActivityWillBeShown = true;
                bfgRating.sharedInstance().userDidSignificantEvent(MainActivity._Instance);  
            } 
        });
    }

    /**
     * Writes the "game rated" record through MainActivity.wtf on the calling thread, then posts
     * the rating call. Unlike rate, it does not set ActivityWillBeShown.
     */
    public static void rateDirect() { 
    	MainActivity.wtf.writeRate("game rated", MainActivity.rateFilePath);
        MainActivity._Instance.runOnUiThread(new Runnable()
        { 
            public void run()
            { 
                bfgRating.sharedInstance().mainMenuRateApp();
            }
        });
    }
    
    /**
     * Goes only to PelrorixReporting under the taskCompleted key; the bfg library does not receive
     * this event.
     */
    public static void reportTaskCompleted(String taskName)
    {
	    PelrorixReporting.sharedInstance().report("taskCompleted", taskName);
    }
    
    /**
     * Logs to both libraries. PelrorixReporting gets a null detail because this event carries no
     * name.
     */
    public static void reportsGameCompleted()
    {
    	bfgGameReporting.sharedInstance().logGameCompleted();

    	PelrorixReporting.sharedInstance().report("gameCompleted", null);
    }
    
    public static void reportsGameHintRequested()
    {
    	bfgGameReporting.sharedInstance().logGameHintRequested();
    }
    
    public static void reportsLogCustomEvent(String eventName)
    {
    	// The event name fills three of the custom event's parameters; the rest are null.
    	bfgGameReporting.sharedInstance().logCustomEvent(eventName, null, null, eventName, eventName, eventName, null);
    }
    
    public static void reportsLogCustomPlacement(String placement)
    {
    	bfgGameReporting.sharedInstance().logCustomPlacement(placement);
    }
    
    /**
     * Button codes passed to logIAPButtonTapped: 0 buy, 1 restore, 2 later, 3 close. Only this
     * call and the purchase-menu-shown call catch exceptions, printing them and logging under the
     * HoEngine tag instead of passing them to the caller.
     */
    public static void reportsLogIAPButtonTappedBuy()
    {
        try
        {
            // buy button
            bfgGameReporting.sharedInstance().logIAPButtonTapped(0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.d("HoEngine","Exception in reportsLogIAPButtonTappedBuy");
        }
    }
    
    public static void reportsLogIAPButtonTappedClose()
    {
    	// close button
    	bfgGameReporting.sharedInstance().logIAPButtonTapped(3);
    }
    
    public static void reportsLogIAPButtonTappedLater()
    {
    	// later button
    	bfgGameReporting.sharedInstance().logIAPButtonTapped(2);
    }
    
    public static void reportsLogIAPButtonTappedRestore()
    {
    	// restore button
    	bfgGameReporting.sharedInstance().logIAPButtonTapped(1);
    }
    
    public static void reportsLogLevelFinished(String levelName)
    {
    	bfgGameReporting.sharedInstance().logLevelFinished(levelName);
    }
    
    /**
     * Paired with reportsLogLevelFinished; both pass the level name through unchanged.
     */
    public static void reportsLogLevelStared(String levelName)
    {
    	bfgGameReporting.sharedInstance().logLevelStart(levelName);
    }
    
    public static void reportsLogOptionsShown()
    {
    	bfgGameReporting.sharedInstance().logOptionsShown();
    }
    
    public static void reportsLogPurchaseMainMenuClosed()
    {
    	bfgGameReporting.sharedInstance().logPurchaseMainMenuClosed();
    }
    
    /**
     * Main menu shown goes to both libraries, with a null detail for PelrorixReporting.
     */
    public static void reportsMainMenu()
    {
        bfgGameReporting.sharedInstance().logMainMenuShown();
        
        PelrorixReporting.sharedInstance().report("mainMenuShown", null);
    }
    
    /**
     * Sends the rating menu's cancel event, logRateMainMenuCanceled.
     */
    public static void reportsMainMenuCanceled()
    {
        bfgGameReporting.sharedInstance().logRateMainMenuCanceled();
    }
    
    /**
     * Pay-wall closed and shown both forward the caller's placement string unchanged.
     */
    public static void reportsPurchasePayWallClosed(String placement)
    {
    	bfgGameReporting.sharedInstance().logPurchasePayWallClosed(placement);
    }
    
    public static void reportsPurchasePayWallShown(String placement)
    {
    	bfgGameReporting.sharedInstance().logPurchasePayWallShown(placement);
    }
    
    public static void reportsTellAFriend()
    {
    }
    
    public static void reportslogAchievementEarned(String achievementName)
    {
    	bfgGameReporting.sharedInstance().logAchievementEarned(achievementName);
    }
    
    public static void reportslogMiniGameFinished(String gameName)
    {
		 bfgGameReporting.sharedInstance().logMiniGameFinished(gameName);

	     PelrorixReporting.sharedInstance().report("minigameFinished", gameName);
    }
    
    public static void reportslogMiniGameSkipped(String gameName)
    {
		 bfgGameReporting.sharedInstance().logMiniGameSkipped(gameName);

	     PelrorixReporting.sharedInstance().report("minigameSkipped", gameName);
    }
    
    /**
     * Mini-game start, finish and skip each go to both libraries, with the game name as
     * PelrorixReporting's detail.
     */
    public static void reportslogMiniGameStart(String gameName)
    {
		 bfgGameReporting.sharedInstance().logMiniGameStart(gameName);

	     PelrorixReporting.sharedInstance().report("minigameStart", gameName);
    }
    
    public static void reportslogPurchaseMainMenuShown()
    {
        try
        {
            bfgGameReporting.sharedInstance().logPurchaseMainMenuShown();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.d("HoEngine","Exception in reportslogPurchaseMainMenuShown");
        }
    }
    
    public static void showAds(int x)
    {
    	MainActivity._Instance.runOnUiThread(new Runnable()
    	{
    		public void run()
    		{
    		}
    	});
    }
    
    /**
     * Like tellFriend, this runs on the caller's thread instead of posting to the UI thread.
     */
    public static void showGames()
    {
	    MainActivity._Instance.ActivityWillBeShown = true;
    	bfgManager.sharedInstance().showMoreGames();
    }

	/**
	 * Privacy, support and terms share one pattern. On the UI thread, the page opens only when
	 * checkForInternetConnection(false) reports a connection; otherwise a type-2 DialogTemplate is
	 * built with an offline warning.
	 */
	public static void showPrivacy(){

		MainActivity._Instance.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if(bfgManager.sharedInstance().checkForInternetConnection(false)){
					bfgManager.sharedInstance().showPrivacy();
				}else{
					// The dialog object is not kept; constructing it is the only step taken here.
					new DialogTemplate(2,
							"Warning", 
							"You appear to be offline. You need an internet connection to access this content.");
				}
			}
		});
	}
    
    /**
     * Shows the newsletter screen on the UI thread. Its outcome is read back through
     * bfgSplash.getNewsletterSent, which AndroidRenderer polls every frame.
     */
    public static void showSplash() { 
	     MainActivity._Instance.runOnUiThread(new Runnable() { 
	            public void run()  
	            { 
	                MainActivity._Instance.ActivityWillBeShown = true;
	    			bfgSplash.displayNewsletter(MainActivity._Instance); 
	            } 
	        });
    }
    
    public static void showSupport(){
		MainActivity._Instance.runOnUiThread(new Runnable(){
			public void run(){
				if(bfgManager.sharedInstance().checkForInternetConnection(false)){
					bfgManager.sharedInstance().showSupport();
				}else{
					new DialogTemplate(2,
							"Warning", 
							"You appear to be offline. You need an internet connection to access this content.");
				}
			}
        });
    }
    
    public static void showTerms(){
		MainActivity._Instance.runOnUiThread(new Runnable(){
			public void run(){
				if(bfgManager.sharedInstance().checkForInternetConnection(false)){
					bfgManager.sharedInstance().showTerms();			
				}else{
					new DialogTemplate(2,
							"Warning", 
							"You appear to be offline. You need an internet connection to access this content.");

				}
			}
        });
    }
    
    /**
     * Builds an HTML email share message whose store link depends on the game version: 1 gives a
     * Play Store link and 2 an Amazon app store link. For any other version, _message stays null
     * and is passed to Html.fromHtml as null.
     */
    public static void tellFriend()
    {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        
        String emailSubject = "Check out " + VersionHelper.sharedInstance().getTellAFriendShortGameName() + " for your Android device!";
        String _message = null;
        if (VersionHelper.sharedInstance().getGameVersion() == 1) {

            // The visible link text ends with a slash that the href leaves off.
            String link = "https://play.google.com/store/apps/details?id="+VersionHelper.sharedInstance().getPackageName()+ '/';
            String link2 = "<a href=\"https://play.google.com/store/apps/details?id="+ VersionHelper.sharedInstance().getPackageName() + "\">" + link + "</a>";
            _message = "Hey! I just played " + VersionHelper.sharedInstance().getTellAFriendGameName() + " and thought you should check it out. It's a fantastic game from Big Fish!! Tap the link to get it for your Android device. " + link2;
        }else if(VersionHelper.sharedInstance().getGameVersion()== 2) {
            String link = "http://www.amazon.com/gp/mas/dl/android?p="+ VersionHelper.sharedInstance().getPackageName() + '/';
            String link2 = "<a href=\"http://www.amazon.com/gp/mas/dl/android?p=" + VersionHelper.sharedInstance().getPackageName() + "\">" + link + "</a>";
            _message = "Hey! I just played " + VersionHelper.sharedInstance().getTellAFriendGameName() + " and thought you should check it out. It's a fantastic game from Big Fish!! Tap the link to get it for your Android device. " + link2;
        }
        MainActivity._Instance.ActivityWillBeShown = true;
        
        emailIntent.setType("text/html");
        // The recipient list holds one empty string.
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "" });
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(_message));
        // Request code 1001 tags this chooser's result for the activity's onActivityResult.
        MainActivity._Instance.startActivityForResult(Intent.createChooser(emailIntent, "Send mail..."), 1001);
    }
}
