/*
 * Checks how a login request from the game becomes an OnLogin message to the Login object.
 * requestLogin builds LoginActivity from the intent started on the player. bigChatAnswers first
 * registers an activity for the co.bigchat SSO action, so LoginActivity can start it for a result,
 * then delivers the given result. The message text is the token from that result, or empty when
 * the app is absent or the login is cancelled.
 */
package com.telrelia.bigchat;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.jalvito.darts.BlueToothActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private Activity player;

	@Before
	public void setUp() {
		UnityPlayer.sent.clear();
		player = Robolectric.buildActivity(BlueToothActivity.class).setup().get();
	}

	/**
	 * The game asks for a login; the login screen that this starts comes up.
	 */
	private LoginActivity requestLogin() {
		BigCoinInterface.requestLogin("Login", "OnLogin");
		// Robolectric does not launch started activities, so the login screen is built from the
		// intent that requestLogin started.
		return Robolectric.buildActivity(LoginActivity.class, shadowOf(player).getNextStartedActivity()).setup().get();
	}

	/**
	 * The BigChat app is installed and answers the SSO request with the result given.
	 */
	private String[] bigChatAnswers(int resultCode, Intent data) {
		ResolveInfo bigChat = new ResolveInfo();
		bigChat.activityInfo = new ActivityInfo();
		bigChat.activityInfo.packageName = "co.bigchat";
		bigChat.activityInfo.name = "co.bigchat.SsoActivity";
		// Without this resolve info the SSO intent resolves to nothing and LoginActivity finishes
		// at once, as noBigChatAnswersEmpty shows.
		shadowOf(player.getPackageManager()).addResolveInfoForIntent(new Intent("co.bigchat.intent.SSO_LOGIN"), bigChat);
		LoginActivity login = requestLogin();
		shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, resultCode, data);
		assertTrue(login.isFinishing());
		// sent was cleared in setUp, so the first message is the one this login produced.
		return UnityPlayer.sent.get(0);
	}

	@Test
	public void noBigChatAnswersEmpty() {
		assertTrue(requestLogin().isFinishing());
		assertArrayEquals(new String[] { "Login", "OnLogin", "" }, UnityPlayer.sent.get(0));
	}

	@Test
	public void bigChatTokenIsPassedOn() {
		// The token is read from the co.bigchat.sso.AuthToken extra and passed on unchanged as the
		// message text.
		Intent data = new Intent().putExtra("co.bigchat.sso.AuthToken", "token-42");
		assertArrayEquals(new String[] { "Login", "OnLogin", "token-42" }, bigChatAnswers(Activity.RESULT_OK, data));
	}

	@Test
	public void cancelledLoginAnswersEmpty() {
		assertArrayEquals(new String[] { "Login", "OnLogin", "" }, bigChatAnswers(Activity.RESULT_CANCELED, null));
	}
}
