/*
 * Registers itself for accelerometer events at game rate in onResume and unregisters in onPause,
 * copying each event's values into mValues for other code to read.
 */
package com.lorvibex.fuse;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer while the activity runs and keeps its latest reading for native
 * code.
 */
public class FuseSensor implements SensorEventListener {
	private SensorManager	mSensorManager;
	/**
	 * The x, y and z of the latest event, zeros until the first one; each event overwrites them in
	 * place, so the array itself never changes.
	 */
	float[]					mValues = new float[3];

	public FuseSensor(Activity context) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void onResume() {
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);
	}

	public void onPause() {
		mSensorManager.unregisterListener(this);
	}

	public void onSensorChanged(SensorEvent event) {
		System.arraycopy(event.values, 0, mValues, 0, mValues.length);
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
