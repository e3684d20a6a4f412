/*
 * Runs a purchase as the game would, InitPurchase then RequestPurchase, and checks the
 * PurchaseReceived message it produces. bindStore makes the market's BIND intent resolve to a
 * StandInStore with a set purchase state; without it no store is bound and the answer is empty.
 * Robolectric starts neither the billing service nor queued work by itself. So purchase builds
 * BillingService from the started intent and idles the main looper after each call.
 */
package com.jalvito.iap;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInStore;
import com.jalvito.darts.BlueToothActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {

	private Application application;

	@Before
	public void setUp() {
		UnityPlayer.sent.clear();
		application = RuntimeEnvironment.getApplication();
		// Built before any purchase call, as the game's player would be.
		Robolectric.buildActivity(BlueToothActivity.class).setup();
	}

	/**
	 * Binds the store in place of the phone's market app, with the purchase state that it reports.
	 */
	private void bindStore(int purchaseState) {
		StandInStore store = new StandInStore(application);
		store.setPurchaseState(purchaseState);
		// Bind requests for this action and package go to store instead of the market app.
		Intent bind = new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending");
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "BillingService"), store);
	}

	/**
	 * The game's InitPurchase, then RequestPurchase of the item; returns what the game heard.
	 */
	private String[] purchase(String item) {
		InAppPurchase.InitPurchase();
		// Android's part: the service that InitPurchase started comes up
		Robolectric.buildService(BillingService.class, shadowOf(application).getNextStartedService()).create();
		// Lets the bind and any posted work finish before the request is made.
		shadowOf(Looper.getMainLooper()).idle();
		InAppPurchase.RequestPurchase("Shop", item);
		// Delivers what the request queued, such as the store's broadcast, so the answer is sent
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return UnityPlayer.sent.get(UnityPlayer.sent.size() - 1);
	}

	@Test
	public void noStoreAnswersEmpty() {
		assertArrayEquals(new String[] { "Shop", "PurchaseReceived", "" }, purchase("darts.gold"));
	}

	@Test
	public void completedPurchaseAnswersTheProduct() {
		// Purchase state 0 is answered with the product's id; state 1, in
		// cancelledPurchaseAnswersEmpty, is answered empty.
		bindStore(0);
		assertArrayEquals(new String[] { "Shop", "PurchaseReceived", "darts.gold" }, purchase("darts.gold"));
		// The checkout PendingIntent that the store returned was started as an activity.
		assertEquals("com.android.vending.billing.CHECKOUT", shadowOf(application).getNextStartedActivity().getAction());
	}

	@Test
	public void cancelledPurchaseAnswersEmpty() {
		bindStore(1);
		assertArrayEquals(new String[] { "Shop", "PurchaseReceived", "" }, purchase("darts.gold"));
	}
}
