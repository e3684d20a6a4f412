package com.jalvito.iap;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the store's billing service, bound by BillingService, for billing and purchases, and
 * hands each purchase state the store reports to the completed handler.
 */
public class BillingHelper {
	private static final String TAG = "BillingHelper";

	// The store's response code for a request it accepted
	private static final int RESULT_OK = 0;

	/**
	 * Set by BillingService while bound and null otherwise; every request made while it is null
	 * gets a null response.
	 */
	private static IMarketBillingService mService;
	private static Context mContext;
	private static Handler mCompletedHandler;

	/**
	 * The order that the store reported last.
	 */
	public static Purchase latestPurchase;

	public static class Purchase {
		// The store's purchase states: 0 purchased, 1 cancelled, 2 refunded
		private static final int PURCHASED = 0;

		public String productId;
		public int purchaseState;

		public boolean isPurchased() {
			return purchaseState == PURCHASED;
		}
	}

	static void setService(IMarketBillingService service, Context context) {
		mService = service;
		mContext = context;
	}

	public static void setCompletedHandler(Handler handler) {
		mCompletedHandler = handler;
	}

	/**
	 * False while no store is bound.
	 */
	public static boolean isBillingSupported() {
		Bundle response = sendBillingRequest(makeRequest("CHECK_BILLING_SUPPORTED"));
		// A null response, with no store bound or the store gone, counts as unsupported.
		return response != null && response.getInt("RESPONSE_CODE") == RESULT_OK;
	}

	/**
	 * Asks the store to buy the item and starts the checkout that it hands back; the outcome
	 * comes later, with the store's purchase state broadcast.
	 */
	public static void requestPurchase(Context context, String itemId) {
		Bundle request = makeRequest("REQUEST_PURCHASE");
		request.putString("ITEM_ID", itemId);
		Bundle response = sendBillingRequest(request);
		if (response == null || response.getInt("RESPONSE_CODE") != RESULT_OK) {
			Log.e(TAG, "purchase request refused for " + itemId);
			return;
		}
		// The store hands back a PendingIntent; sending it with code 0 and an empty fill-in Intent
		// starts the checkout.
		PendingIntent checkout = response.getParcelable("PURCHASE_INTENT");
		try {
			checkout.send(context, 0, new Intent());
		} catch (PendingIntent.CanceledException e) {
			Log.e(TAG, "checkout cancelled", e);
		}
	}

	/**
	 * Sets latestPurchase from each order of the store's report and gives it to the completed
	 * handler.
	 */
	static void purchaseStateChanged(String signedData) {
		try {
			JSONArray orders = new JSONObject(signedData).getJSONArray("orders");
			// Orders are handled in report order; a bad order ends the loop after earlier ones
			// were already handed on.
			for (int i = 0; i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				Purchase purchase = new Purchase();
				purchase.productId = order.getString("productId");
				purchase.purchaseState = order.getInt("purchaseState");
				// After the loop, latestPurchase holds the report's last order.
				latestPurchase = purchase;
				if (mCompletedHandler != null) {
					// Handled at once, so that each order is read while it is the latest
					mCompletedHandler.dispatchMessage(mCompletedHandler.obtainMessage());
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "bad purchase state data", e);
		}
	}

	private static Bundle makeRequest(String method) {
		Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", method);
		request.putInt("API_VERSION", 1);
		// mContext is null only before the first binding, when mService is null too and the
		// request is never sent.
		if (mContext != null) {
			request.putString("PACKAGE_NAME", mContext.getPackageName());
		}
		return request;
	}

	private static Bundle sendBillingRequest(Bundle request) {
		if (mService == null) {
			return null;
		}
		try {
			return mService.sendBillingRequest(request);
		} catch (RemoteException e) {
			Log.e(TAG, "billing service gone", e);
			return null;
		}
	}
}
