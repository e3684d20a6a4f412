/*
 * Static entry points that pass Unity calls on to the camera and album screens or to SavedPhoto,
 * each using UnityPlayer.currentActivity as context, so that field must be set before any call.
 */
package com.jalvito.darts;

import android.content.Intent;

import com.jalvito.darts.camera.BrowsePictureActivity;
import com.jalvito.darts.camera.CameraActivity;
import com.jalvito.darts.camera.SavedPhoto;
import com.unity3d.player.UnityPlayer;

/**
 * A Wrapper class that contains all methods that can be called by Unity
 */
public class Plugins {

	public static void PhotoFromCamera(String nameOfObject) {
		Intent cameraIntent = new Intent(UnityPlayer.currentActivity.getApplicationContext(), CameraActivity.class);
		// The object name reaches the opened screen as the Keys.NAME_OBJECT extra; the album
		// method does the same.
		cameraIntent.putExtra(Keys.NAME_OBJECT, nameOfObject);
		UnityPlayer.currentActivity.startActivity(cameraIntent);
	}

	public static void PhotoFromAlbum(String nameOfObject) {
		Intent albumIntent = new Intent(UnityPlayer.currentActivity.getApplicationContext(), BrowsePictureActivity.class);
		albumIntent.putExtra(Keys.NAME_OBJECT, nameOfObject);
		UnityPlayer.currentActivity.startActivity(albumIntent);
	}
	
	
	public static String ListAllPhoto() {
		return SavedPhoto.ListAllPhoto(UnityPlayer.currentActivity);
	}
	
	/**
	 * Position, scale and rotation go to SavedPhoto unchanged, with the current activity added as
	 * the last argument.
	 */
	public static void EditPhotoWithName(String nameOfObject,String name,float x,float y,float scale,float rotation){
		SavedPhoto.EditPhotoWithName(nameOfObject,name,x,y,scale,rotation,UnityPlayer.currentActivity);
	}
	
	public static void DeletePhotoForName(String name){
		SavedPhoto.DeletePhoto(name, UnityPlayer.currentActivity);
	}
}
