/*
 * Keeps BillingHelper's link to the store in step with this service's life. onCreate asks to bind
 * the store's billing service. Each connect or disconnect callback hands BillingHelper either the
 * wrapped binder or null, and onDestroy unbinds and clears the link.
 */
package com.jalvito.iap;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

/**
 * Binds to the store's billing service while it runs and hands the connection to BillingHelper.
 */
public class BillingService extends Service implements ServiceConnection {
	private static final String TAG = "BillingService";

	// The store's billing service
	private static final String BIND_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	private static final String STORE_PACKAGE = "com.android.vending";

	@Override
	public void onCreate() {
		super.onCreate();
		Intent intent = new Intent(BIND_ACTION);
		// Fixing the package makes the bind intent explicit, which bindService requires on recent
		// Android versions.
		intent.setPackage(STORE_PACKAGE);
		// On a false return the helper keeps no service, so its requests return null and
		// isBillingSupported reports false.
		if (!bindService(intent, this, Context.BIND_AUTO_CREATE)) {
			Log.e(TAG, "no billing service");
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// No client gets a binder from this service; it only acts as a client of the store.
		return null;
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		BillingHelper.setService(IMarketBillingService.Stub.asInterface(service), this);
	}

	public void onServiceDisconnected(ComponentName name) {
		BillingHelper.setService(null, this);
	}

	@Override
	public void onDestroy() {
		unbindService(this);
		// Unbinding does not call onServiceDisconnected, so the helper is cleared here too rather
		// than keep a dead service.
		BillingHelper.setService(null, this);
		super.onDestroy();
	}
}
