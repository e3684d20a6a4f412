/*
 * Stand-in for Unity's player, which the game's host program brings: it holds the player
 * activity and, in place of the game, prints each message on one line and keeps it for a reader.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
	public static Activity currentActivity;

	/**
	 * Every message sent, oldest first, each as {object, method, text}.
	 */
	public static final List<String[]> sent = new ArrayList<String[]>();

	public static void UnitySendMessage(String object, String method, String text) {
		System.out.println(object + " " + method + " " + text);
		sent.add(new String[] { object, method, text });
	}
}
