package com.jalvito.darts.camera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.jalvito.darts.Keys;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Launches the system camera, stores the shot in app storage, records it and reports the saved
 * file name back to a Unity object.
 */
public class CameraActivity extends Activity
{
	private File sourceFile = null;
	private String fileName = null;
	private String objectName = null;
	
	private final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 12;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		
		// Get extra data
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			// The Unity object that receives the result; the reply only happens when this extra
			// was supplied.
			objectName = extras.getString(Keys.NAME_OBJECT);
		}
		
		// Recreated while the camera is open, as on rotation: the capture already asked for stands
		if (savedInstanceState != null)
		{
			sourceFile = new File(savedInstanceState.getString(Keys.SOURCE_FILE));
			fileName = sourceFile.getName();
			return;
		}
		
		// Get path to external storage (SD card)
		sourceFile = new File(Environment.getExternalStorageDirectory(), getPackageName());		
		sourceFile.mkdirs();
		
		// Formulate file name from current time
		fileName = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) + ".jpg";		
		// The name is the capture time in whole seconds, so two captures within the same second
		// share a name. The same name is reused as the app-storage file name and the record key.
		sourceFile = new File(sourceFile, fileName);
		
		// Get file URI
		Uri imageUri = Uri.fromFile(sourceFile);
		
		// Open camera activity
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes the full image to this file, so the result Intent is not read for
		// image data.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);		
		
		// The request code is checked again in onActivityResult so that only this capture is
		// handled.
		startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString(Keys.SOURCE_FILE, sourceFile.getAbsolutePath());
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		boolean result = false;
		
		// Check if user capture an image
		if (resultCode == RESULT_OK && requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE && objectName != null && sourceFile != null)
		{
			// Write to application storage
			String resultPath = Tools.SaveFileToApp(sourceFile, fileName, CameraActivity.this, true);			
			if (!resultPath.equalsIgnoreCase(""))
			{
				result = SavedPhoto.AddRecord(fileName, resultPath, CameraActivity.this);
			}
		}		
		
		// The activity is closed before Unity is told, on success and on failure alike.
		finishActivity(CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
		finish();
		
		// An empty string tells the game that no photo was saved.
		if (result)
		{
			// Send message to the game
			UnityPlayer.UnitySendMessage(objectName, "PhotoPathDidReceived", fileName);
		}
		else
		{
			// Send message to the game
			UnityPlayer.UnitySendMessage(objectName, "PhotoPathDidReceived", "");
		}
	}	
}
