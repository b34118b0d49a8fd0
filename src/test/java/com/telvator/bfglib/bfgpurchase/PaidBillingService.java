/*
 * The service binds as the in-app billing interface and keeps one map of owned purchases per
 * service instance. A buy intent adds the SKU to that map at once, before any purchase screen
 * shows. Purchase queries return every owned SKU, with an empty signature for each. Consuming
 * removes the purchase whose JSON holds the given token. SKU details come from the static
 * catalogue, which tests fill before binding.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A store the user has paid (test code only): it sells the SKUs of the catalogue and owns what it sold. It signs nothing,
 * so no purchase of it passes the library's signature check.
 */
public class PaidBillingService extends Service {
	/**
	 * It is static, so a test fills it before the service is created and every instance sees it.
	 * Only SKUs present here are returned by `getSkuDetails`.
	 */
	static final Map<String, String> catalogue = new HashMap<String, String>();	// SKU -> details JSON
	/**
	 * Each new service instance starts owning nothing.
	 */
	private final Map<String, String> owned = new HashMap<String, String>();	// SKU -> purchase JSON

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			// Returns 0 for every API version, package and type.
			return 0;
		}

		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
			ArrayList<String> details = new ArrayList<String>();
			// SKUs missing from the catalogue are skipped. The others keep the order in which they
			// were asked for.
			for (String sku : skus.getStringArrayList("ITEM_ID_LIST"))
				if (catalogue.containsKey(sku)) details.add(catalogue.get(sku));
			Bundle answer = new Bundle();
			answer.putStringArrayList("DETAILS_LIST", details);
			return answer;
		}

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
			String data;
			try {
				// The purchase token is "t-" plus the SKU. `consumePurchase` finds the purchase
				// through that token in this JSON text.
				data = new JSONObject().put("orderId", "1").put("packageName", packageName).put("productId", sku).put("purchaseState", 0)
						.put("developerPayload", payload).put("purchaseToken", "t-" + sku).toString();
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			// Buying the same SKU again replaces its purchase data rather than adding a second
			// entry.
			owned.put(sku, data);
			// what the store's purchase screen hands back to onActivityResult
			Intent result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "");
			Bundle answer = new Bundle();
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(PaidBillingService.this, 0, result, PendingIntent.FLAG_IMMUTABLE));
			return answer;
		}

		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			ArrayList<String> signatures = new ArrayList<String>();
			// One empty signature per owned purchase keeps the three lists the same length. The
			// unmodified `HashMap` lists keys and values in matching order.
			for (int i = 0; i < owned.size(); i++) signatures.add("");
			Bundle answer = new Bundle();
			answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned.keySet()));
			// The continuation token is ignored, so every owned purchase comes back in one reply.
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned.values()));
			answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return answer;
		}

		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			// The match is on the JSON text, so a token of "t-" + SKU removes that purchase and
			// returns 0. A token that matches no owned purchase returns 8.
			return owned.values().removeIf(data -> data.contains("\"purchaseToken\":\"" + purchaseToken + "\"")) ? 0 : 8;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
