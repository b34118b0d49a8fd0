/*
 * Provides the shared part of purchase verification: subclasses supply setup, retry, cleanup and
 * client-side checks. This part reads the server reply, decides the outcome by which stored key
 * decrypts the encrypted receipts field, and posts verification and purchase notifications through
 * NSNotificationCenter. Before the next purchase starts, sendFinalNotifications clears the current
 * purchase and SKU. VMODE is chosen by comparing a stored setting with three values derived from
 * the app identifier; mode 1 posts only the verification notification.
 */
package com.telvator.bfglib.bfgpurchase;

import android.util.Base64;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgConsts;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class bfgVerification {

	/**
	 * Stays 0 unless setVMode finds a match; only the value 1 changes behaviour in this class.
	 */
	protected int VMODE = 0;
	private static final String TAG = "bfgVerification";
	public static final String NOTIFICATION_VERIFICATION_FAILED = "NOTIFICATION_VERIFICATION_FAILED";
	public static final String NOTIFICATION_VERIFICATION_SUCCEEDED = "NOTIFICATION_VERIFICATION_SUCCEEDED";
	public static final String NOTIFICATION_VERIFICATION_STARTED = "NOTIFICATION_VERIFICATION_STARTED";
	protected boolean _verification_in_progress;
	protected String _current_sku;
	protected String _pid_to_server = null;
	protected byte[] _responseData;
	protected byte[] keyOne;
	protected byte[] keyTwo;
	protected byte[] keyThree;
	protected byte[] keyFour;
	protected String _server_tx_time;
	protected Purchase _current_purchase = null;
	protected boolean _retries_running = false;
	
	protected abstract void _finishAndCleanup();
	protected abstract void retry();
	protected abstract void setup();
	protected abstract boolean client_verification(Purchase iab_purchase, String iab_data);
		
	/**
	 * Returns true whenever the reply was handled, whether it passed or failed, and false when the
	 * JSON has no "receipts" string, keyOne, keyTwo or keyThree is null, or no key decrypts the
	 * data.
	 */
	protected boolean parseResponse(String response_str) {
		
		JSONObject jObject = null;
		String joStr = null;
				
		boolean success = false;		
		try{
			jObject = new JSONObject(response_str);
			joStr = jObject.getString("receipts");
		}
		catch (JSONException e){
			joStr = null;
		}
		
		if(jObject != null && joStr != null) {	
			if(keyOne != null && keyTwo != null && keyThree != null) {
				String keyOneStr = new String(keyOne);
				String keyTwoStr = new String(keyTwo);
				String keyThreeStr = new String(keyThree);
				String keyFourStr = new String(keyFour);
						
				// The receipts value is Base64 text and is decoded before decryption is tried.
				byte[] recipient_str = Base64.decode(joStr, Base64.DEFAULT);
								
				// Keys are tried in the order one, three, four, two; the first three mean success,
				// while the second key leaves success false.
				byte[] dr = bfgCrypto.decryptData(recipient_str, keyOneStr.toCharArray());
				if(dr != null){
					success = true;
				} else {
					dr = null;
					dr = bfgCrypto.decryptData(recipient_str, keyThreeStr.toCharArray());
					if(dr != null){
						success = true;
					} else {
						dr = null;
						dr = bfgCrypto.decryptData(recipient_str, keyFourStr.toCharArray());
						if(dr != null){
							success = true;
						} else {
							dr = null;
							// a reply under the second key is valid but reports a failed verification
							dr = bfgCrypto.decryptData(recipient_str, keyTwoStr.toCharArray());
							if(dr == null){
								return false;
							}
						}
					}
				}
				
				// Notifications are sent only after one key has decrypted the data; a reply that
				// no key decrypts returns false without posting anything.
				sendFinalNotifications(success);
						
				return true;
			}
		}
		
		return false;
	}
	
	protected void storeServerTime(String server_time_str) {
		
		_server_tx_time = server_time_str;
		
		//move the time back by 600 to provide a buffer
		_server_tx_time = Integer.toString((Integer.parseInt(_server_tx_time) - 600));
	}
	
	protected void sendFinalNotifications(boolean success) {
		// The verification notification is always posted first; VMODE 1 stops here apart from
		// clearing the state.
		sendVerificationNotification(success, _pid_to_server);
		if(VMODE != 1)
		{
			// For a Google consumable, a failed check first removes the SKU from _jailedSKUs, and
			// the purchase is then consumed whatever the outcome; purchase notifications are
			// posted only for other SKUs and stores.
			if(bfgPurchase.sharedInstance() instanceof bfgPurchaseGoogle && ((bfgPurchaseGoogle)bfgPurchase.sharedInstance())._consumableSKUs.contains(_pid_to_server)){
				
				if(!success){
					((bfgPurchaseGoogle)bfgPurchase.sharedInstance())._jailedSKUs.remove(_pid_to_server);
				}
				bfgPurchase.sharedInstance().consumePurchase(_pid_to_server);
				
			} else {
				sendPurchaseNotification(success, _pid_to_server);
				sendPurchaseNotificationWithReceipt(success, _current_purchase);
			}
		}
		// Clearing happens after the notifications so that listeners still get the SKU and the
		// purchase.
		_current_purchase = null;
		_pid_to_server = null;
	}
	
	protected void sendPurchaseNotification(boolean success, String sku) {
		if (NSNotificationCenter.defaultCenter() != null){
			String notificationName = "NOTIFICATION_PURCHASE_FAILED";
			if (success){
				notificationName = "NOTIFICATION_PURCHASE_SUCCEEDED";
			}
			
			NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(notificationName, sku), 0);
		}
	}
	
	protected void sendPurchaseNotificationWithReceipt(boolean success, Purchase purchase) {
		// The receipt notification is posted only on success; a failure is covered by the plain
		// purchase notification.
		if (NSNotificationCenter.defaultCenter() != null && success){
			NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT", purchase), 0);
		}
	}

	protected void sendVerificationNotification(boolean success, String sku) {
		if (NSNotificationCenter.defaultCenter() != null){
			String notificationName = NOTIFICATION_VERIFICATION_FAILED;
			if (success){
				notificationName = NOTIFICATION_VERIFICATION_SUCCEEDED;
			}
			NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(notificationName, sku), 0);
		}
	}
	
	protected void sendVerificationStartedNotification(String sku) {
		if (NSNotificationCenter.defaultCenter() != null){
			NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(NOTIFICATION_VERIFICATION_STARTED, sku), 0);
		}
	}
	
	public void setVMode() {
		// "not_set" is the default when no value is stored; if it matches none of the three
		// derived values, VMODE keeps its previous value.
		String vmode_str = bfgSettings.getString("vmode", "not_set");
		String vmode1 = null;
		String vmode2 = null;
		String vmode3 = null;
		
		bfgCrypto crypt = new bfgCrypto();
		
		vmode1 = new String(crypt.genVmodeOne(bfgUtils.getAppIdentifier().getBytes(), bfgConsts.CONST_BYTE_KEY, bfgConsts.CONST_BYTE_KEY));
		vmode2 = new String(crypt.genVmodeTwo(bfgUtils.getAppIdentifier().getBytes(), bfgConsts.CONST_BYTE_KEY, bfgConsts.CONST_BYTE_KEY));
		vmode3 = new String(crypt.genVmodeThree(bfgUtils.getAppIdentifier().getBytes(), bfgConsts.CONST_BYTE_KEY, bfgConsts.CONST_BYTE_KEY));
		
		if(vmode_str.equals(vmode1)) {
			VMODE = 1;
		} else if (vmode_str.equals(vmode2)) {
			VMODE = 2;
		} else if (vmode_str.equals(vmode3)) {
			VMODE = 3;
		}
	}
}
