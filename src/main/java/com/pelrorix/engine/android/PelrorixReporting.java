/*
 * Sends gameplay and purchase events to two analytics services, GameAnalytics and deltaDNA,
 * through one shared instance. initialize reads the keys from the raw "analytics" properties
 * resource and starts each service only when its keys are present, recording which ones started.
 * Later calls such as report and reportPurchase send only to the services that started, so calling
 * them before initialize, or without keys, does nothing. Both services use the "install" flag in
 * the <package>.stats preferences to send one-time install events. deltaDNA events are stored
 * locally and uploaded in batches, after purchases, and on stop.
 */
package com.pelrorix.engine.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.deltadna.android.sdk.DDNA;
import com.deltadna.android.sdk.EventBuilder;
import com.deltadna.android.sdk.helpers.NotStartedException;
import com.gameanalytics.sdk.GameAnalytics;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class PelrorixReporting {
	/**
	 * These flags gate every send, so each service is used only after its setup ran.
	 */
	private boolean _InitializedDDNA = false;
	private boolean _InitializedGA = false;
	/**
	 * Kept for the screen-size lookups made during initialize.
	 */
	private Context _Context = null;
	
	private static PelrorixReporting _sharedInstance = null;
	
	private PelrorixReporting(){
		_InitializedDDNA = false;
		_InitializedGA = false;
		_Context = null;
		_NumLocalEvents = 0;
	}
	/**
	 * Created lazily on the first call; every later call returns that same object.
	 */
	public static PelrorixReporting sharedInstance()
	{
		if(_sharedInstance == null)
			_sharedInstance = new PelrorixReporting();
		return _sharedInstance;
	}

	/**
	 * The whole setup is skipped once deltaDNA has started. While it has not, each call reads the
	 * properties again, and the _InitializedGA check stops GameAnalytics from being set up twice.
	 */
	public void initialize(Context context) {
		// Call this at startup
		_Context = context;
		if(!_InitializedDDNA){
			//== ANALYTICS ==
			int rid = context.getResources().getIdentifier("analytics", "raw",
		            context.getPackageName());
			// getProperty returns null for a missing key, and the null checks below use that to
			// skip a service without keys.
			String envKey = "";
			String hostname1 = "";
			String hostname2 = "";
			String GAGameKey = "";
			String GASecretKey = "";
			
			try {
				// An identifier of 0 (resource missing) makes openRawResource throw
				// NotFoundException, which is logged at the end.
				InputStream analyticsStream = context.getResources()
						.openRawResource(rid);
				Properties analyticsProperties = new Properties();
				analyticsProperties.load(analyticsStream);
				analyticsStream.close();
				envKey = analyticsProperties
						.getProperty("deltaDNA_environmentKey");
				hostname1 = analyticsProperties
						.getProperty("deltaDNA_collectHostname");
				hostname2 = analyticsProperties
						.getProperty("deltaDNA_engageHostname");
				analyticsProperties
						.getProperty("deltaDNA_secretKey");
				GAGameKey = analyticsProperties
						.getProperty("ga_gameKey");
				GASecretKey = analyticsProperties
						.getProperty("ga_secretKey");				
				// the install flag as it was before this start, as both analytics report a first launch
				boolean install = context.getSharedPreferences(context.getPackageName()+".stats", Context.MODE_PRIVATE).getBoolean("install", false);
			
				//==== GAME ANALYTICS START ====
				if(GAGameKey != null && GASecretKey != null && !_InitializedGA){
					// proceed only if info of GA game available
					GameAnalytics.configureBuild("1.0.0");
					
					// Uses MainActivity._Instance rather than the given context, so the activity
					// must exist before this runs.
					GameAnalytics.initializeWithGameKey(MainActivity._Instance, GAGameKey, GASecretKey);
					GameAnalytics.setEnabledInfoLog(true);
					GameAnalytics.setEnabledVerboseLog(true);
					_InitializedGA = true;
					
					// Initialize design events
					SharedPreferences settings = context.getSharedPreferences(context.getPackageName()+".stats", Context.MODE_PRIVATE);
								
					// Sent on each initialize, e.g. "language:en_US".
					GameAnalytics.addDesignEventWithEventId("language:" + Locale.getDefault().getLanguage() +
															"_" + Locale.getDefault().getCountry(),0);
					
				    // install is the value read before either block wrote it, so on a first launch
				    // both services send their once-only events.
				    if (!install) {
				      SharedPreferences.Editor editor = settings.edit();
				      editor.putBoolean("install", true);
				      editor.commit(); 
				      
				      // Only once per install
				      GameAnalytics.addDesignEventWithEventId("deviceName:" + android.os.Build.MODEL, 0);
				      GameAnalytics.addDesignEventWithEventId("manufacturer:" + android.os.Build.BRAND, 0);
				      GameAnalytics.addDesignEventWithEventId("operatingSystemVersion:" + android.os.Build.VERSION.SDK_INT, 0);
				      
				      double screenSize = EUtils.getScreenSize(_Context);
				      
				      // Devices over 5.5 inches diagonal count as tablets; the 4.59 inch example
				      // in EUtils gives MOBILE_PHONE.
				      if(screenSize > 5.5)
				    	  GameAnalytics.addDesignEventWithEventId("deviceType:" + "TABLET", 0);
				      else
				    	  GameAnalytics.addDesignEventWithEventId("deviceType:" + "MOBILE_PHONE", 0);
				      
				      // One decimal place, so 4.589 becomes "4.6".
				      GameAnalytics.addDesignEventWithEventId("screenSize:" + String.format("%.1f",screenSize), 0);
				      
				      // Store name
				      String storeName = (context.getPackageManager().getInstallerPackageName(context
								.getPackageName()));
						// A null or empty installer name is recorded as "unknown_store".
						if (storeName == null || storeName.isEmpty()) {
							storeName = "unknown_store";
						}
				      GameAnalytics.addDesignEventWithEventId("storeName:" + storeName, 0);
					}
				    
				}			
				//==============================
				
				//==== DELTA DNA START ====
				if(envKey != null && hostname1 != null && hostname2 != null && !_InitializedDDNA){
					// Set before the SDK calls, so it stays true even if a later step throws.
					_InitializedDDNA = true;
					// proceed only if info of deltadna game available
					
					DDNA.inst().settings().setOnFirstRunSendNewPlayerEvent(false);
					// Automatic start events are turned off because this method records
					// gameStarted, newPlayer and clientDevice itself.
					DDNA.inst().settings().setOnInitSendClientDeviceEvent(false);
					DDNA.inst().settings().setOnInitSendGameStartedEvent(false);
					DDNA.inst().init(MainActivity._Instance.getApplication());
	
					// Starts deltaDNA with the environment key and the collect and engage
					// hostnames, passing null as the fourth argument.
					DDNA.inst().startSDK(envKey, hostname1, hostname2, null);
						
					DDNA.inst().setClientVersion("1.0.0");
	
					String api_level_str = Integer.toString(android.os.Build.VERSION.SDK_INT);
					EventBuilder event = new EventBuilder();
					try {
						event.addParam("userLocale", Locale.getDefault().getLanguage()
								+ "_" + Locale.getDefault().getCountry());
						event.addParam("apiLevel", api_level_str);
						DDNA.inst().recordEvent("gameStarted",event);
					} catch (NotStartedException e) {
						Log.d("HoEngine", "DDNA Exception, DDNA SDK not started.");
					}
					
					// Initialize special events
					
					TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					// SIM country code, uppercased below, e.g. "us" becomes "US".
					String countryCode = tm.getSimCountryIso();
					
					SharedPreferences settings = context.getSharedPreferences(context.getPackageName()+".stats", Context.MODE_PRIVATE);
		
				    // Uses the same install value read earlier, so these once-only events are sent
				    // even though GameAnalytics already wrote the flag on this launch.
				    if (!install) {
							SharedPreferences.Editor editor = settings.edit();
							editor.putBoolean("install", true);
							editor.commit();
							String storeName = (context.getPackageManager()
											.getInstallerPackageName(context
													.getPackageName()));
							if (storeName == null || storeName.isEmpty()) {
								storeName = "unknown_store";
							}
							final String skuStore = storeName;
							final String skuCountry = countryCode.toUpperCase(); 
	
				            try {
				        	   EventBuilder args = new EventBuilder();
				        	   args.addParam("storeName", skuStore);
				        	   args.addParam("userCountry", skuCountry);
				        	   DDNA.inst().recordEvent("newPlayer",args);
				            } catch (NotStartedException e) {
				        	   Log.d("HoEngine", "DDNA Exception, DDNA SDK not started. player event");
				            }
				            		            
				            // The package name is sent as skuType.
				            final String sku_k = context.getPackageName();
				            EventBuilder args = new EventBuilder();
				            try {
								args.addParam("manufacturer", android.os.Build.BRAND);
								args.addParam("deviceName", android.os.Build.MODEL);
								args.addParam("skuType", sku_k);					
								args.addParam("operatingSystemVersion", "" + android.os.Build.VERSION.SDK_INT);
								
								double screenSize = EUtils.getScreenSize(_Context);
								args.addParam("deviceType", screenSize > 5.5 ? "TABLET" : "MOBILE_PHONE");				
								args.addParam("screenSize", "" + String.format("%.1f",screenSize));
	
								DDNA.inst().recordEvent("clientDevice",args);
				            } catch(Exception e){
				            	e.printStackTrace();
								Log.d("HoEngine", "DDNA Exception, DDNA SDK not started.");
				            }
					}
				}
				//=========================			
			} catch (Resources.NotFoundException e) {
				Log.w("HoEngine",
						"Analytics: Cannot find raw resource: " + e);
			} catch (IOException e) {
				Log.w("HoEngine", "Analytics: Failed open analytics property file");
			}
		}
	}
	/**
	 * Counts deltaDNA events recorded since the last upload.
	 */
	private int _NumLocalEvents = 0;
	
	/**
	 * With TaskName "t3" and Event "levelDone", GameAnalytics gets "levelDone:t3" and deltaDNA
	 * gets event levelDone with taskName "t3"; a null TaskName sends Event alone.
	 */
	public void report(String Event, String TaskName) {
		
		if(_InitializedGA){
			if (TaskName != null) {
				GameAnalytics.addDesignEventWithEventId(Event + ":" + TaskName,0);
			} else {
				GameAnalytics.addDesignEventWithEventId(Event,0); 
			}
		}
		
		if(_InitializedDDNA){
			EventBuilder eventBuilder = new EventBuilder();
			if (TaskName != null) {
				try {
					eventBuilder.addParam("taskName", TaskName);
					DDNA.inst().recordEvent(Event, eventBuilder);
				} catch (NotStartedException e) {
					Log.w("HoEngine","TaskName not sent");
				}
			} else {
				try {
					DDNA.inst().recordEvent(Event);
				} catch (NotStartedException e) {
					Log.w("HoEngine","TaskName not sent with no parameters");
				}
			}
			
			// The count rises from 1; on the 11th event it passes 10 and triggers an upload. If
			// the upload throws, the counter is not reset, so each later event tries again.
			_NumLocalEvents++;
			if (_NumLocalEvents > 10) {
				try{
					DDNA.inst().upload();
					_NumLocalEvents = 0;
				}catch(Exception e){
					e.printStackTrace();
					Log.d("HoEngine", "report error");
				}
			}
		}
	}
	
	/**
	 * The price string becomes whole minor units: "4.99" times 100 is 499.00000000000006, which
	 * rounds to 499. A price that does not parse throws out of this method before anything is
	 * sent.
	 */
	public void reportPurchase() {
		// Call this when a purchase is made
		int productValue = (int) Math.round(Double.parseDouble(MainActivity._ProductPrice)*100);
		
		if(_InitializedDDNA){
			EventBuilder eventBuilder = new EventBuilder();
			
			// Builds transaction {transactionType, transactionName, productsSpent: {realCurrency:
			// {realCurrencyType, realCurrencyAmount}}, productsReceived: {}}.
			JSONObject transaction = new JSONObject();
			JSONObject realCurrency = new JSONObject();
			JSONObject productsRecv = new JSONObject();
			JSONObject realCurrencyType = new JSONObject();
			try {
				transaction.put("transactionType", "PURCHASE");
				transaction.put("transactionName", MainActivity._Instance.getProductID());
				realCurrencyType.put("realCurrencyType", MainActivity._ProductCurrency);
				realCurrencyType.put("realCurrencyAmount", productValue);
				realCurrency.put("realCurrency", realCurrencyType);
				transaction.put("productsSpent", realCurrency);
				transaction.put("productsReceived", productsRecv);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			eventBuilder.addParam("transaction", transaction);
			try {
				// NotStartedException is ignored here without logging.
				DDNA.inst().recordEvent("transaction",transaction);
			} catch (NotStartedException e) {
			} 
	
			// A purchase is uploaded at once rather than waiting for the batch of 11, and the
			// batch counter is reset.
			try {
				DDNA.inst().upload();
				_NumLocalEvents = 0;
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("HoEngine", "report error p1");
			}
			
		}
		
		if(_InitializedGA){
			
			String storeName = (MainActivity._Instance.getPackageManager().getInstallerPackageName(MainActivity._Instance.getPackageName()));
			if (storeName == null || storeName.isEmpty()) {
				// Here an unknown installer is recorded as "unknown_appstore", not the
				// "unknown_store" used in initialize.
				storeName = "unknown_appstore";
			}
			
			// Amount in minor units, from productValue above.
			GameAnalytics.addBusinessEventWithCurrency(
					MainActivity._ProductCurrency, //ISO 4217 currency code
					productValue, //amount in cents
					"item",
					MainActivity._Instance.getProductID(), // id of the purchased item
					"paywall", // ID of the shop the item came from
					null, // ID of the cart the operation came from
					storeName, // name of store
					null //receipt
			);
					
		}
			
	}

	public void start() {
		if(_InitializedGA){
			
		}
	}
	
	/**
	 * Flushes any queued deltaDNA events and resets the batch counter; upload errors are only
	 * printed.
	 */
	public void stop() {
		if(_InitializedGA){
			
		}
		if(_InitializedDDNA){
			try {
				DDNA.inst().upload();
				_NumLocalEvents = 0;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Stops the deltaDNA SDK but leaves _InitializedDDNA true, so later calls still try to send.
	 */
	public void shutdown(){
		if(_InitializedDDNA){
			try {
				DDNA.inst().stopSDK();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	
}
