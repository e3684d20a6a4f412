package com.jalvito.darts;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

/**
 * Singleton whose static methods let Unity start, stop and poll device orientation in degrees.
 */
public class Compass {
	private static Compass mainCompass = null;
		
	
	private SensorManager sensorManager;
	// axes used to remap the coordinate system
	int x = SensorManager.AXIS_X;
	int y = SensorManager.AXIS_Z;
	
	private float xmag;
	private float ymag;
	private float zmag;
	
	
	
	// these arrays are used to hold values of sensors when onSensorChanged() is called
	private final float[] accelerometerValues = new float[3];
	private final float[] rotationMatrix = new float[9];
	private final float[] inclinationMatrix = new float[9];
	private final float[] orientation = new float[3];
	private final float[] remappedR = new float[9];
	
	
	private void startCompass(){
		
		// choose the remapping axes according to the current display rotation
		Display display = ((WindowManager)(UnityPlayer.currentActivity.getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();
		// 0 and 180 share one mapping and 90 and 270 another, so upside-down rotations are not
		// distinguished.
		switch (display.getRotation()) {
	    case Surface.ROTATION_0: {
	    	Log.d("Debug","ROTATION_0");
	    	x=SensorManager.AXIS_X;
	    	y=SensorManager.AXIS_Z;
	    	break;
	    }
	    case Surface.ROTATION_90: {
	    	Log.d("Debug","ROTATION_90");
	    	x=SensorManager.AXIS_Z;
	    	y=SensorManager.AXIS_MINUS_X;
	    	break;
	    }
	    case Surface.ROTATION_180: {
	    	Log.d("Debug","ROTATION_180");
	    	x=SensorManager.AXIS_X;
	    	y=SensorManager.AXIS_Z;
	    	break;
	    }
	    case Surface.ROTATION_270: {
	    	Log.d("Debug","ROTATION_270");
	    	x=SensorManager.AXIS_Z;
	    	y=SensorManager.AXIS_MINUS_X;
	    	break;
	    }
		}

		
		if (sensorManager == null){
			sensorManager = (SensorManager) UnityPlayer.currentActivity.getSystemService(Context.SENSOR_SERVICE);
		}
		// Both sensors go to one listener; accelerometer values are cached and orientation is
		// recomputed only on magnetometer events.
		sensorManager.registerListener(mListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
		sensorManager.registerListener(mListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
	}
	
	private final SensorEventListener mListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    System.arraycopy(event.values, 0, accelerometerValues, 0, accelerometerValues.length);
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    // use the new magnetometer data to calculate orientation
                    if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelerometerValues, event.values)
                    		&& SensorManager.remapCoordinateSystem(rotationMatrix,x,y,remappedR)) {

                    	// Orientation contains the azimuth, pitch and roll
                    	SensorManager.getOrientation(remappedR, orientation);
                  
                    	// X takes pitch (index 1) and Y takes azimuth (index 0); roll goes to Z.
                    	float mX = (float)Math.toDegrees(orientation[1]);    
                    	float mY = (float)Math.toDegrees(orientation[0]);    
                    	float mZ = (float)Math.toDegrees(orientation[2]);

                    	// Wrap the angles into the 0..360 range
                    
                    	if (mX > 360) {
       					mX = mX - 360;
                    	} else if (mX < 0) {
                    		mX = mX + 360;
                    	}  
                     
                    	if (mY > 360) {
     					mY = mY - 360;
                    	} else if (mY < 0) {
                    		mY = mY + 360;
                    	}
                      
                    	if (mZ > 360) {	
    						mZ = mZ - 360;
                    	} else if (mZ < 0) {
                    		mZ = mZ + 360;
                    	}
                    	
                    	xmag=mX;
                    	ymag=mY;
                    	zmag=mZ;
                 
                    }
                    break;
                default:
                	// Only the two registered sensor types are expected here.
                	throw new IllegalArgumentException("unknown sensor type");
            }
        }    

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    
    private void endCompass() {

		sensorManager.unregisterListener(mListener);
	}
	
	/**
	 * Start the compass
	 */
	public static void StartCompass(){
		// Creation runs on the UI thread, so the instance is null until that runnable executes;
		// calling again before then posts a second runnable, which starts the same instance.
		if (mainCompass==null){
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                	if (mainCompass==null)
                		mainCompass = new Compass();
            		mainCompass.startCompass();
                }
            });
		}else
			mainCompass.startCompass();
	}
	/**
	 * End the compass
	 */
	public static void EndCompass(){
		if (mainCompass!=null){
			mainCompass.endCompass();
			mainCompass = null;
		}
	}
	
	/**
	 * Get x orientation.
	 * @return x orientation
	 */
	public static float GetX(){
		// Returns 0 while no compass exists, the same as a real 0 degree reading.
		return (mainCompass == null)? 0 : mainCompass.xmag ; 
	}
	
	/**
	 * Get y orientation.
	 * @return y orientation
	 */
	public static float GetY() {
		return (mainCompass == null)? 0 : mainCompass.ymag ;
	}
	
	/**
	 * Get z orientation.
	 * @return z orientation
	 */
    public static float GetZ() {
    	return (mainCompass == null)? 0 : mainCompass.zmag ;
	
	}
}
