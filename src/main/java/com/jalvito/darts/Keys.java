package com.jalvito.darts;

/**
 * This class contains the constant of <b>key</b> for
 * Bundles,Intent Extras,etc.
 * Put this at a central place for easier control of the constants
 */
public class Keys {
	  
	
	/**
	 * Intent extra key carrying the Unity object name to the photo activities.
	 */
	public static final String NAME_OBJECT = "name of object";
	
	/**
	 * Instance state key keeping the camera's shot while CameraActivity is recreated.
	 */
	public static final String SOURCE_FILE = "source file";
}
