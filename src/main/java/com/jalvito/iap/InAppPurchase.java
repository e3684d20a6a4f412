package com.jalvito.iap;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class InAppPurchase {

	/**
	 * Set only on the UI thread by InitPurchase, so it stays null until that queued task has run.
	 */
	public static InAppPurchase iAP = null;
	public static Context mContext;
	
	/**
	 * A completed purchase is reported only if its product ID matches this, ignoring case.
	 */
	private String lastItem = null;
	/**
	 * Replaced on every request, so a completed purchase is reported to the most recent caller.
	 */
	private String objectName = null;
	/*************************
	 * Unpack the message and setup the response.
	 *************************/
	public Handler mTransactionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d("debug","Transaction complete");
			Log.d("debug","Transaction status: "+BillingHelper.latestPurchase.purchaseState);
			Log.d("debug","Item purchased is: "+BillingHelper.latestPurchase.productId);

			//Only report the item if the transaction was successful, and the item is PURCHASED
			if (BillingHelper.latestPurchase.isPurchased()) {
				//Compare the item that was requested with what the market says was purchased.
				if (BillingHelper.latestPurchase.productId.equalsIgnoreCase(lastItem)) { 
                    UnityPlayer.UnitySendMessage(objectName, "PurchaseReceived", BillingHelper.latestPurchase.productId);
				} else {
					//The product ID didn't match our last request
                    UnityPlayer.UnitySendMessage(objectName, "PurchaseReceived", "");
				}
			} else {
				//The purchase was cancelled, refunded or failed for another reason.
                UnityPlayer.UnitySendMessage(objectName, "PurchaseReceived", "");
			}
		}
	};

	/**
	 * The handler is registered before iAP is assigned, so it is in place before RequestPurchase
	 * can start a purchase.
	 */
	public InAppPurchase() {
		mContext = UnityPlayer.currentActivity.getApplicationContext();
		UnityPlayer.currentActivity.startService(new Intent(mContext, BillingService.class));
		BillingHelper.setCompletedHandler(mTransactionHandler);
	}
	
	public void requestPurchase(String objName, String productId) {
		objectName = objName;
		//CHECKING IF BILLING IS SUPPORTED ON THIS DEVICE
		if (BillingHelper.isBillingSupported()) {
			//lastItem is checked against the purchased item - see above comment.
			lastItem = productId;
			BillingHelper.requestPurchase(mContext, productId);
			Log.d("debug", objName+" "+productId);
		} else {
			//INFORM THE PLAYER
            UnityPlayer.UnitySendMessage(objName, "PurchaseReceived", "");
		}
	}
	
	public static void InitPurchase() {
		Log.d("debug", "initPurchase");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Built on the UI thread because the handler field binds to the Looper of the
				// thread that creates it.
				iAP = new InAppPurchase();
			}
		});
	}

	/**
	 * Called by the unity player to request a purchase of the given product.
	 */
	public static void RequestPurchase(String objName, String productId) {
		// Calls made before InitPurchase's task has run are dropped, and Unity gets no reply.
		if (iAP != null) {
			//CALLING OUR METHOD REQUESTPURCHASE
			iAP.requestPurchase(objName, productId);
		}
    }
}
