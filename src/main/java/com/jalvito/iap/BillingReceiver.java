package com.jalvito.iap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the store's report of a purchase state change.
 */
public class BillingReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The report arrives as a JSON string; a missing extra gives null.
		BillingHelper.purchaseStateChanged(intent.getStringExtra("inapp_signed_data"));
	}
}
