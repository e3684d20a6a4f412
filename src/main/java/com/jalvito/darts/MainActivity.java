/*
 * Shows the main layout, publishes itself as the Unity current activity, then opens the album
 * picker.
 */
package com.jalvito.darts;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class MainActivity extends Activity {
	public static Activity currentActivity;
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.main);
		// Published here and where Plugins reads the Unity activity.
		currentActivity = UnityPlayer.currentActivity = this;
		
		ContextWrapper c = new ContextWrapper(currentActivity);
		File dir = c.getDir("media", Context.MODE_PRIVATE);
		String picturePath = dir.getAbsolutePath()+"/Image";
		File output = new File(picturePath);
		// Must follow that assignment, since PhotoFromAlbum starts its activity from
		// UnityPlayer.currentActivity.
		Plugins.PhotoFromAlbum("hello");
	}
}
