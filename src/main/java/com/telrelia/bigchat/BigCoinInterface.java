/*
 * Opens LoginActivity for a login and relays its result string to a Unity object; requestLogin
 * must run first, since it stores the object and method names that requestLoginResult reads.
 */
package com.telrelia.bigchat;

import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class BigCoinInterface {
	private static String objectName;
	private static String methodName;

	public static void requestLogin(String inObjectName, String inMethodName) {

		objectName = inObjectName;
		methodName = inMethodName;
		Log.d("BigCoin Interface", "Start request Login!!");

		Intent i = new Intent();
		i.setClass(UnityPlayer.currentActivity.getApplicationContext(), LoginActivity.class);
		UnityPlayer.currentActivity.startActivity(i);

	}
	public static void requestLoginResult(String msg) {
		if (msg == null) {
			msg = "";
		}
		// A null result is sent as an empty string, the same value that signals failure.
		UnityPlayer.UnitySendMessage(objectName, methodName, msg);
	}

}
