/*
 * Tracks one attempt to show an ad in a named zone: the candidate adapters, those that have
 * failed, the adapter last tried, and the time elapsed since construction. Callers report failures
 * through onAdProviderFailedToDisplay, and getAdAdapters then leaves those adapters out. The
 * timing methods measure from the moment the request was created, against a timeout in
 * milliseconds.
 */
package com.peltabex.mediation.ads;

import com.peltabex.mediation.ads.adapters.AdAdapter;
import com.peltabex.mediation.log.FuseLog;

import java.util.ArrayList;
import java.util.Date;

public class DisplayRequest {
    
    private static final String TAG = "DisplayRequest";

    /** Preroll Messages **/
	public boolean hasShownPreroll;
	public String prerollNoButtonText;
	public String prerollYesButtonText;
	public boolean shouldShowPreroll;
	
	/** Postroll Messages **/
	public boolean hasFiredAdClosed;
	public boolean shouldShowPostroll;
	public String postrollContinueButtonText;

	/** Reward **/
	public boolean isShowingRewardPostRollMessage;
	private boolean isWaitingToDisplayAd;
	public boolean hasGivenReward;
	
	/** UI **/
	public boolean manuallyHandleAdUrls;
	private long timeIntervalUntilTimeout;

	private final Date startTime;
	public final long timeout;
	private ArrayList<AdAdapter> adAdapters;
	private ArrayList<AdAdapter> failedAdAdapters;
	public String adZoneName;
	private AdAdapter displayedAd;
	
	public DisplayRequest(String adZoneName, ArrayList<AdAdapter> adAdapters, long timeout) {

	    isWaitingToDisplayAd = false;
        
	    /** Reward **/
        isShowingRewardPostRollMessage = false;
        hasGivenReward = false;
        
        this.adZoneName = adZoneName;
        this.adAdapters = adAdapters;
        this.failedAdAdapters = new ArrayList <AdAdapter>();
        // The start time is fixed at construction, and all duration and timeout figures count from
        // here.
        this.startTime = new Date();
        this.timeout = timeout;
        
        /** Preroll Messages **/
        hasFiredAdClosed = false;
        hasShownPreroll = false;
        
        
	}
	
	public ArrayList<AdAdapter> getAdAdapters() {
	    // Works on a copy so the stored candidate list is never altered. removeAll drops every
	    // occurrence of each failed adapter.
	    ArrayList<AdAdapter> filteredAdAdapterArray = new ArrayList<AdAdapter> (adAdapters);
	    if (filteredAdAdapterArray.removeAll(failedAdAdapters)) {
	        FuseLog.i(TAG, "Filtered adapters from displayAd: " + failedAdAdapters.toString());
	    }
	    
	    return filteredAdAdapterArray;
	}
	
	public AdAdapter getDisplayedAd() {
	    return displayedAd;
	}
	
	public float getDurationInSeconds() throws IllegalStateException {
	    Date now = new Date();
	    long duration = now.getTime() - startTime.getTime();
	    // Converts milliseconds to seconds; for example, 2500 ms elapsed gives 2.5.
	    return duration / 1000f;
	}

    public long getTimeIntervalUntilTimeout() {
        Date now = new Date();
        long duration = now.getTime() - startTime.getTime();
        // Goes negative once the timeout has passed; for example, a timeout of 10000 with 12000 ms
        // elapsed gives -2000.
        return timeout - duration;

    }
	
	public boolean isWaitingToDisplayAd() {
	    return isWaitingToDisplayAd;
	}
	
	public void onAdDisplayTimedOut() {
        isWaitingToDisplayAd = false;
	}
	
	public void onAdProviderFailedToDisplay(AdAdapter adAdapter) {
	    // There is no duplicate check. Recording the same adapter twice changes no result, because
	    // both readers use contains or removeAll.
	    failedAdAdapters.add(adAdapter);
	}
	
	public void onAttemptToDisplayProvider(AdAdapter adAdapter) {
	    displayedAd = adAdapter;
	}
	
	public void setIsWaitingToDisplayAd(boolean isWaitingToDisplayAd) {
	    this.isWaitingToDisplayAd = isWaitingToDisplayAd;
	}
	
	public boolean shouldStopLoadingWithProvider(AdAdapter adAdapter) {
		// True as long as the adapter has not been recorded as failed.
		return !failedAdAdapters.contains(adAdapter);
	}
}
