package com.jalvito.darts.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalvito.darts.Keys;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Opens the system picker for an image, stores the picked picture in app storage, records it and
 * reports the saved file name back to a Unity object. The picked picture itself is left alone.
 */
public class BrowsePictureActivity extends Activity
{
	private String objectName = null;
	
	/**
	 * Any value will do; onActivityResult matches it and treats any other code as no photo.
	 */
	private final int SELECT_PICTURE_REQUEST_CODE = 13;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The Unity object that receives the result
		objectName = getIntent().getStringExtra(Keys.NAME_OBJECT);
		
		// Open the picker
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, SELECT_PICTURE_REQUEST_CODE);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		boolean result = false;
		
		// Formulate file name from current time, as CameraActivity does
		String fileName = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) + ".jpg";
		
		if (resultCode == RESULT_OK && requestCode == SELECT_PICTURE_REQUEST_CODE && data != null && data.getData() != null)
		{
			// Copy the picked picture, file or content Uri alike, to a private file first
			File pickedFile = new File(getCacheDir(), fileName);
			InputStream in = null;
			OutputStream out = null;
			try
			{
				in = getContentResolver().openInputStream(data.getData());
				out = new FileOutputStream(pickedFile);
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, count);
				}
				// Closed before the save so that every byte is in the file; the second close in
				// finally has no effect.
				out.close();
				
				// Write to application storage
				String resultPath = Tools.SaveFileToApp(pickedFile, fileName, BrowsePictureActivity.this, false);
				// An empty path counts as a failed save: no record is added and result stays
				// false.
				if (!resultPath.equalsIgnoreCase(""))
				{
					result = SavedPhoto.AddRecord(fileName, resultPath, BrowsePictureActivity.this);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					if (in != null)
					{
						in.close();
					}
					if (out != null)
					{
						out.close();
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				pickedFile.delete();
			}
		}
		
		// Reached on cancel, a wrong request code and failure alike, so Unity always gets an
		// answer.
		finish();
		
		// An empty string tells the game that no photo was saved.
		UnityPlayer.UnitySendMessage(objectName, "PhotoPathDidReceived", result ? fileName : "");
	}
}
