/*
 * Feeds accelerometer and magnetic readings to Compass through Robolectric's shadow sensor manager
 * and checks its angles in degrees: GetY follows the heading and GetX the tilt. EndCompass must
 * unregister every listener and reset GetY to 0.
 */
package com.jalvito.darts;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CompassTest {

	private SensorManager sensorManager;

	private void send(int type, float x, float y, float z) {
		Sensor sensor = sensorManager.getDefaultSensor(type);
		// The shadow delivers the event at once to each registered listener, so Compass's values
		// can be read right after.
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] { x, y, z }).build(), sensor);
	}

	/**
	 * The phone stands upright, its back to the horizon; the field given in its axes.
	 */
	private void upright(float x, float y, float z) {
		// Gravity lies wholly on y, so the phone's y axis points up and x and z lie in the
		// horizontal plane.
		send(Sensor.TYPE_ACCELEROMETER, 0, 9.81f, 0);
		send(Sensor.TYPE_MAGNETIC_FIELD, x, y, z);
	}

	@Test
	public void orientationFollowsTheSensors() {
		BlueToothActivity player = Robolectric.buildActivity(BlueToothActivity.class).setup().get();
		sensorManager = (SensorManager) player.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager sensors = shadowOf(sensorManager);
		// Both sensors exist before StartCompass, so it has sensors to register for.
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		Compass.StartCompass();

		// Facing east, then west: the azimuth is kept within 0..360
		upright(-20, -30, 0);
		// Only the sign of the field's x component differs between the two cases, turning 90 into
		// 270; getting 270 rather than -90 shows negative headings are wrapped.
		assertEquals(90, Compass.GetY(), 0.01);
		assertEquals(0, Compass.GetX(), 0.01);
		upright(20, -30, 0);
		assertEquals(270, Compass.GetY(), 0.01);

		// Tilted back by 45 degrees
		send(Sensor.TYPE_ACCELEROMETER, 0, 6.94f, 6.94f);
		// 6.94 is 9.81 × cos 45°, so gravity is split equally between y and z and the tilt reads
		// 45.
		send(Sensor.TYPE_MAGNETIC_FIELD, 0, -30, -20);
		assertEquals(45, Compass.GetX(), 0.01);

		Compass.EndCompass();
		// Ending must leave no listener on the sensor manager.
		assertTrue(sensors.getListeners().isEmpty());
		assertEquals(0, Compass.GetY(), 0);
	}
}
