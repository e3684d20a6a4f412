/*
 * Stand-in for the store's billing service, which the phone's market app brings; a test binds it
 * in the store's place. Billing is unavailable, so every request ends unpaid, until a test's own
 * call to setPurchaseState: it then accepts a purchase request, hands back a checkout, and reports
 * for the item asked for the state that the test set.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInStore extends IMarketBillingService.Stub {
	// The store's response codes
	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;

	private final Context context;
	private Integer purchaseState = null;

	public StandInStore(Context context) {
		this.context = context;
	}

	public void setPurchaseState(int state) {
		purchaseState = state;
	}

	public Bundle sendBillingRequest(Bundle request) {
		Bundle response = new Bundle();
		if (purchaseState == null) {
			response.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
			return response;
		}
		response.putInt("RESPONSE_CODE", RESULT_OK);
		if ("REQUEST_PURCHASE".equals(request.getString("BILLING_REQUEST"))) {
			Intent checkout = new Intent("com.android.vending.billing.CHECKOUT");
			response.putParcelable("PURCHASE_INTENT",
					PendingIntent.getActivity(context, 0, checkout, PendingIntent.FLAG_IMMUTABLE));
			// The checkout ends at once, in the state that the test set
			try {
				JSONObject order = new JSONObject().put("productId", request.getString("ITEM_ID"))
						.put("purchaseState", purchaseState.intValue());
				Intent changed = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
				changed.setPackage(request.getString("PACKAGE_NAME"));
				changed.putExtra("inapp_signed_data",
						new JSONObject().put("orders", new JSONArray().put(order)).toString());
				context.sendBroadcast(changed);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		return response;
	}
}
