package com.jalvito.darts;

import android.content.Intent;

import com.jalvito.iap.InAppPurchase;
import com.telrelia.bigchat.BigCoinInterface;
import com.telrelia.bigchat.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does Unity's part: starts the player activity, then calls the plug-in as a game script would.
 * UnityPlayer's stand-in prints each answer as "object method text"; the answers that the calls
 * return are printed here.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityPlayerExample {

	@Test
	public void playAGame() {
		// Built first, since the plug-in calls below start their activities from it.
		BlueToothActivity player = Robolectric.buildActivity(BlueToothActivity.class).setup().get();

		System.out.println("ListAllPhoto: " + Plugins.ListAllPhoto());

		InAppPurchase.InitPurchase();
		InAppPurchase.RequestPurchase("Shop", "darts.gold");

		BigCoinInterface.requestLogin("Login", "OnLogin");
		// Android's part: the login screen that the call asked for comes up
		Intent login = shadowOf(player).getNextStartedActivity();
		// Built from the started intent, so the login screen runs its own check.
		Robolectric.buildActivity(LoginActivity.class, login).setup();

		Compass.StartCompass();
		System.out.println("Compass.GetX: " + Compass.GetX());
		Compass.EndCompass();

		player.StartBlueTooth("Board");
		// If StartBlueTooth started nothing, this is null and getAction throws.
		System.out.println("StartBlueTooth asked for: " + shadowOf(player).getNextStartedActivity().getAction());
	}
}
