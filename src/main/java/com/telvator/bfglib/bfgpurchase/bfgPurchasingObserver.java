/*
 * Handles Amazon in-app purchase callbacks: each listener method hands its response to its own
 * AsyncTask, so the work runs off the calling thread and then reports to the shared bfgPurchase
 * instance, which is cast to bfgPurchaseAmazon. The shared instance's current user is the state
 * every task depends on: a successful user data response stores it and then asks for the full
 * purchase history, purchase responses switch it when the buyer differs, and purchase update pages
 * are ignored unless their user matches it. Purchase updates arrive in pages; each page with more
 * to come asks for the next one, and the last page triggers a final callback.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class bfgPurchasingObserver implements PurchasingListener {
	
	private static final String TAG = "bfgPurchasingObserver";

	private final Activity mActivity; 
	private Set<String> mUnfiltertedPurchaseUpdateRequests;
	
	public bfgPurchasingObserver(final Activity activity){
		mActivity = activity;
		mUnfiltertedPurchaseUpdateRequests = Collections.synchronizedSet(new HashSet<String>());
	}

	/**
	 * Returns an editor for the preferences file named after the current user, so each Amazon user
	 * gets separate stored values.
	 */
	private SharedPreferences.Editor getSharedPreferencesEditor(){
		return getSharedPreferencesForCurrentUser().edit();
	}
	
	private SharedPreferences getSharedPreferencesForCurrentUser(){
		String currentUser = bfgPurchase.sharedInstance().getCurrentUser();
		return mActivity.getSharedPreferences(currentUser, Context.MODE_PRIVATE); 
	}
	
	private void printReceipt(final Receipt receipt){
	}

	/**
	 * A reset of true asks for the full purchase history from the start; false continues from the
	 * last page returned.
	 */
	public void initiatePurchaseUpdatesRequest(boolean reset){
	   PurchasingService.getPurchaseUpdates(reset).toString();
	}
	
	@Override
	public void onProductDataResponse(ProductDataResponse productDataResponse) {
		   new ProductDataAsyncTask().execute(productDataResponse);
	}
	
	private class ProductDataAsyncTask extends AsyncTask<ProductDataResponse, Void, Void> {
		
		/**
		 * Each returned product is passed to the shared instance as a bfgPurchaseAmazon, which
		 * throws ClassCastException if the shared instance is another store type.
		 */
		protected Void doInBackground(ProductDataResponse... productDataResponse) {
			ProductDataResponse prodData = productDataResponse[0];

			ProductDataResponse.RequestStatus status = prodData.getRequestStatus();
			switch (status){  
			case NOT_SUPPORTED:
				// Unavailable SKUs are only logged; they are not reported to the shared instance.
				Set<String> unavailableSkus = prodData.getUnavailableSkus();
				Iterator<String> iter = unavailableSkus.iterator();
				while(iter.hasNext()) {
					Log.v(TAG, "Unavailable SKU:" + iter.next());
				}
				// falls through to handle the product data that did come back
			case SUCCESSFUL:
				Map<String, Product> productList = prodData.getProductData();
				for (String pid : productList.keySet()){
					Product tempProduct = productList.get(pid);
					((bfgPurchaseAmazon)bfgPurchase.sharedInstance()).onProductInfoRetrieved(tempProduct);
					Log.v(TAG, String.format("Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n", tempProduct.getTitle(), tempProduct.getProductType(),tempProduct.getSku(), tempProduct.getPrice(), tempProduct.getDescription()));       
				}
				break;
			}
			return null;
		}
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
		new PurchaseAsyncTask().execute(purchaseResponse);
	}
	
	private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {
		@Override
		protected Boolean doInBackground(PurchaseResponse... purchaseResponse) {
			PurchaseResponse purResp = purchaseResponse[0];
			String currentUser = bfgPurchase.sharedInstance().getCurrentUser();
			
			if (purResp.getUserData() == null) {
				Log.d(TAG, "No user currently logged into the Amazon client.");
				return false;
			}
			
			// A purchase by a different Amazon user than the stored one makes that user current
			// and restarts the purchase history from the beginning, so the later update pages pass
			// their user check.
			if (!purResp.getUserData().toString().equals(currentUser) ){
				bfgPurchase.sharedInstance().setCurrentUser(purResp.getUserData().toString());
				initiatePurchaseUpdatesRequest(true);
			}
			
			((bfgPurchaseAmazon)bfgPurchase.sharedInstance()).onPurchaseTaskComplete(purResp);
			
			// The shared instance is told about the response before the status is checked, so it
			// sees failed and unsupported responses as well as successful ones.
			final PurchaseResponse.RequestStatus status = purResp.getRequestStatus();
		    switch (status) {
		    case SUCCESSFUL:

		    	printReceipt(purResp.getReceipt());	
				// Fulfill the purchase here.
				
			    PurchasingService.notifyFulfillment(purResp.getReceipt().getReceiptId(), FulfillmentResult.FULFILLED);
		    	return true;
		    case ALREADY_PURCHASED:
		    	return true;
		    case FAILED:
		    	return false;
		    case INVALID_SKU:
		    	return false;
		    case NOT_SUPPORTED:
		    	return false;
		    }
		    return false;
		}
		
	    @Override
	    protected void onPostExecute(Boolean result) {
	    	super.onPostExecute(result);
	    	if (result){
	    	}
	    }

	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
		new PurchaseUpdatesAsyncTask().execute(purchaseUpdatesResponse);
	}
	
	private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {

		@Override
		protected Boolean doInBackground(PurchaseUpdatesResponse... purchaseUpdatesResponse) {
			PurchaseUpdatesResponse purUpdResp = purchaseUpdatesResponse[0];
		    String currentUser = bfgPurchase.sharedInstance().getCurrentUser();

		    if (purUpdResp.getUserData() == null) {
				Log.d(TAG, "No user currently logged into the Amazon client.");
				return false;
			}

		    // On a new Amazon account: exit without processing purchases
		    if (!purUpdResp.getUserData().toString().equals(currentUser)){
		    	return false;
		    }

		    // The request id is removed if it is in the shared synchronized set; a page whose id
		    // is not there is processed the same way.
		    String currentRequestId = purUpdResp.getRequestId().toString();
		    if (mUnfiltertedPurchaseUpdateRequests.contains(currentRequestId)){
		    	mUnfiltertedPurchaseUpdateRequests.remove(currentRequestId);
		    }
		    
		    ((bfgPurchaseAmazon)bfgPurchase.sharedInstance()).onPurchaseUpdatesTaskComplete(purUpdResp);
		 
		    final PurchaseUpdatesResponse.RequestStatus status = purUpdResp.getRequestStatus();
			switch (status) {
			case SUCCESSFUL:

				// Entitled and consumable receipts are reported fulfilled at once; subscription
				// receipts are not reported.
				for (final Receipt receipt : purUpdResp.getReceipts()) {
					switch (receipt.getProductType()) {
					case ENTITLED:
						// Entitiled items can be fulfilled right away
						PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);

						break;
					case CONSUMABLE:
						// Consumable items can be fulfilled right away
						PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
						break;
					case SUBSCRIPTION:
						break;
					}

					printReceipt(receipt);
				}
				// Paging continues with reset set to false, so each page asks for the one after it
				// until hasMore is false, and only then is the last batch reported.
				if (purUpdResp.hasMore()) {
					initiatePurchaseUpdatesRequest(false); 
				} else {
					((bfgPurchaseAmazon)bfgPurchase.sharedInstance()).onPurchaseUpdatesLastBatchProcessed();	
				}
				return true;
				
			case FAILED:
				return false;
			case NOT_SUPPORTED:
				return false;
			}
			return false;
		}
		
	    @Override
	    protected void onPostExecute(Boolean result) {
	    	super.onPostExecute(result);
	    	if (result){
	    	}
	    }
		
	}
	
	@Override
	public void onUserDataResponse(UserDataResponse userDataResponse) {        
		new UserDataResponseAsyncTask().execute(userDataResponse);
	}
	
	private class UserDataResponseAsyncTask extends AsyncTask<UserDataResponse, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(UserDataResponse... userDataResV) {
			UserDataResponse userDataRes = userDataResV[0];
			final UserDataResponse.RequestStatus status = userDataRes.getRequestStatus();
			switch (status) {
			case SUCCESSFUL:
				final UserData userData = userDataRes.getUserData();
				bfgPurchase.sharedInstance().setCurrentUser(userData.toString());
				
				return true;
			case FAILED:
				return false;
			case NOT_SUPPORTED: 
				return false;
			}
			return false;
		}

	    @Override
	    protected void onPostExecute(Boolean result) {
	    	super.onPostExecute(result);
	    	if (result){
	    		// onPostExecute runs on the main thread after doInBackground, and only a
	    		// successful lookup starts a full purchase history request.
	    		initiatePurchaseUpdatesRequest(true);
	    	}
	    }

	}

}
