package com.telvator.bfglib;

import android.util.Log;

import com.telvator.bfglib.bfgutils.bfgURLConnection;
import com.telvator.bfglib.bfgutils.bfgURLConnectionInterface;
import com.telvator.bfglib.bfgutils.bfgURLConnectionListener;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Notifications:
 * <br>\key NOTIFICATION_TIME_MANAGER_DELTA_KEY long The time difference between the device and web server. By subtracting this number from a device date you should get the most reliable server-synced time.
 * <br>\key NOTIFICATION_TIME_MANAGER_FORGIVING_DELTA_KEY long The time difference between the device and web server, or 0 when its magnitude does not exceed the sensitivity threshold.
 */
public class bfgTimeManager implements bfgURLConnectionListener {
    private static final String TAG = "bfgTimeManager";
    
    public static final String NOTIFICATION_DID_UPDATE = "NOTIFICATION_TIME_MANAGER_DID_UPDATE";
    public static final String NOTIFICATION_TIME_MANAGER_DELTA_KEY = "NOTIFICATION_TIME_MANAGER_DELTA_KEY";
    public static final String NOTIFICATION_TIME_MANAGER_FORGIVING_DELTA_KEY = "NOTIFICATION_TIME_MANAGER_FORGIVING_DELTA_KEY";

	private static final String TIME_STAMP_SERVER_URL = "http://time.example/";
	
	private static final long DELTA_SENSITIVITY_IN_MILLISECONDS = 0L;
	private static final String dateFormat = "EEE',' dd MMM yyyy HH:mm:ss z";

    
    private static bfgTimeManager sharedInstance = null;

    private bfgURLConnection _serverTimeRequestConnection;
    private byte[] _downloadData;
    private Date _serverTimeRequestStartDate;
    private boolean _didUpdateThisSession;
    private long _deltaInMilliSeconds = bfgSettings.getLong(bfgSettings.BFG_SETTING_TIME_MANAGER_DELTA_IN_MILLISECONDS, 0);
    
    
    public static void initialize() {
    	bfgTimeManager.sharedInstance();
    }
    
    public static synchronized bfgTimeManager sharedInstance() {
        if (sharedInstance == null) {
        	sharedInstance = new bfgTimeManager();
        }
        return sharedInstance;
    }
    
    
    /**
     * Converts the passed in device based epoch time into server time
     * @param deviceEpochTime long The device based time in milliseconds
     * @return Date The converted into server time
     */
    public final Date adjustedDate(long deviceEpochTime) {
    	return new Date(deviceEpochTime - getForgivingDeltaInMilliseconds());
    }
    
    
    /**
     * Converts the current device time with its notion of "now" to a server based date/time.
     * @return Date The server's notion of now.
     */
    public final Date adjustedDate() {
    	long deviceTime = bfgDeviceTimeProvider.sharedInstance().getDeviceDate().getTime();
    	return adjustedDate(deviceTime);
    }
    
    /**
     * Returns the time difference between the device clock and the server clock in milliseconds,
     * or zero when its magnitude does not exceed the sensitivity threshold.
     * @return long delta time in milliseconds.
     */
    public final long getForgivingDeltaInMilliseconds(){
    	return Math.abs(_deltaInMilliSeconds) > DELTA_SENSITIVITY_IN_MILLISECONDS ? _deltaInMilliSeconds : 0;
    }

    
    /**
     * Sets the current epoch time in milliseconds in terms of server time.
     * @param epochTimeInMilliSeconds long the epoch time in milliseconds (UTC).
     */
    public final void setCurrentEpochTime(long epochTimeInMilliSeconds) {
    	long deviceEpochTime = bfgDeviceTimeProvider.sharedInstance().getDeviceDate().getTime();
    	_deltaInMilliSeconds = deviceEpochTime - epochTimeInMilliSeconds;
    	
    	bfgSettings.set(bfgSettings.BFG_SETTING_TIME_MANAGER_DELTA_IN_MILLISECONDS, _deltaInMilliSeconds);
    	
    	_didUpdateThisSession = true;
    	
    	Hashtable<String, Object> userInfo = new Hashtable<String, Object>();
    	userInfo.put(NOTIFICATION_TIME_MANAGER_DELTA_KEY, Long.valueOf(_deltaInMilliSeconds));
    	userInfo.put(NOTIFICATION_TIME_MANAGER_FORGIVING_DELTA_KEY, Long.valueOf(getForgivingDeltaInMilliseconds()));	

		NSNotification notification = NSNotification.notificationWithName(bfgTimeManager.NOTIFICATION_DID_UPDATE, userInfo);
		NSNotificationCenter.defaultCenter().postNotification(notification, 0L);
    }
    
    
    /**
     * "Pings" a time server to grab the time.
     */
    public final void fetchServerCurrentTime() {
		if (_serverTimeRequestConnection != null) {
            Log.d(TAG, "Aborting fetchServerCurrentTime: Fetch already in progress.");
		} else if (!bfgManager.sharedInstance().checkForInternetConnection(false)) {
            Log.d(TAG, "Aborting fetchServerCurrentTime: Network is not currently reachable.");
            NSNotificationCenter.defaultCenter().addObserver(this, "notification_network_status_updated", "kBFGReachabilityChangedNotification", null);
		} else {
            // handle HTTP HEAD instead of GET
            _serverTimeRequestConnection = bfgURLConnectionFactory.sharedInstance().makeURLConnection(bfgSettings.getString("time_server", TIME_STAMP_SERVER_URL),this);
            _serverTimeRequestStartDate = bfgDeviceTimeProvider.sharedInstance().getDeviceDate();
            _downloadData = null;
            _serverTimeRequestConnection.setHEADOnly();
            _serverTimeRequestConnection.start();
		}
    }
    
    /**
     * Fetches the server time unless it has already been updated this session.
     */
    public final void startService() {
        if (_didUpdateThisSession == false) {
            fetchServerCurrentTime();
        }
    }
    

    public final boolean getDidUpdateThisSession() {
    	return _didUpdateThisSession;
    }
    
    
    public void notification_network_status_updated(NSNotification notification) {
        NSNotificationCenter.defaultCenter().removeObserver(this, "kBFGReachabilityChangedNotification", null);
        
        fetchServerCurrentTime();
    }
    
    public void notification_app_paused(NSNotification notification) {
        try {
            NSNotificationCenter.defaultCenter().removeObserver(this, "kBFGReachabilityChangedNotification", null);
        } catch(Exception e) {
            
        }
        
        if (_serverTimeRequestConnection != null) {
            _serverTimeRequestConnection.cancelConnection();
            _serverTimeRequestConnection = null;
        }
        
        _didUpdateThisSession = false;
    }
    
    public void notification_app_resumed(NSNotification notification) {
    	fetchServerCurrentTime();
    }
    
    private bfgTimeManager() {
        NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
        
        notificationCenter.addObserver(this, "notification_app_paused", "bfg_app_pause", null);
    	notificationCenter.addObserver(this, "notification_app_resumed", "bfg_app_resume", null);

        // Not yet synchronized with the server in this session.
        _didUpdateThisSession = false;
    }


    // The following methods are for bfgURLConnectionListener
    
	@Override
	public void connection(bfgURLConnectionInterface connection, String errorName) {
		Log.d(TAG, "Error retrieving server time: " + errorName);
		_serverTimeRequestStartDate = null;
		_serverTimeRequestConnection = null;
	}

	@Override
	public void connectionDidFinishLoading(bfgURLConnectionInterface connection) {
		if (_serverTimeRequestConnection != null) {
			String dateString = (String) _serverTimeRequestConnection.getHeaders().get("Date");
			
			if (dateString == null) {
			    Log.e(TAG, "bfgTimeManager: server response headers do not contain a 'Date' field.");
			} else {		
				SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.US);
				
				Date currentDate = null;
				
				try {
					currentDate = format.parse(dateString);
				} catch (ParseException e) {
				}
				
				if (currentDate == null) {
					Log.e(TAG, "bfgTimeManager was unable to parse the server date/time response.");
				} else {
					// Calculate the actual time the server was given the time and use that.
					long epochTime = currentDate.getTime();
					if (epochTime == 0.0) {
						Log.e(TAG, "Time server returned invalid time.");
					} else {
						Date now = bfgDeviceTimeProvider.sharedInstance().getDeviceDate();
						long totalTime = now.getTime() - _serverTimeRequestStartDate.getTime();

						// Factor in some time for getting the date from the server
						epochTime = epochTime + (totalTime / 2);
						
						setCurrentEpochTime(epochTime);
					}
				}
			}
			_serverTimeRequestStartDate = null;
			_serverTimeRequestConnection = null;
		}
	}

	@Override
	public void connection(bfgURLConnectionInterface connection, int respCode) {
		if (respCode != HttpURLConnection.HTTP_OK) {
			Log.d(TAG, "Time request connection received bad status code: " + Integer.toString(respCode));
		}
	}

	@Override
	public void connection(bfgURLConnectionInterface connection, byte[] data) {
		_downloadData = data;
	}
}
