/*
 * Compares each reading with the previous one: the length of the difference vector over the three
 * axes decides a shake, and the reading then becomes the new reference. Registration starts in the
 * constructor, and onSensorChanged calls the listener without a check, so setOnShakeListener must
 * come before the first reading over the threshold; stop and start unregister and register again.
 */
package com.next.flex.bizhi.service;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer from the moment it is made, and calls onShake when the
 * acceleration changes by more than SPEED_THRESHOLD (m/s²) between two readings.
 */
public class ShakeListener implements SensorEventListener {
	private static final int SPEED_THRESHOLD = 15;
	private SensorManager sensorManager;
	private Sensor sensor;
	private OnShakeListener onShakeListener;
	private float lastX;
	private float lastY;
	private float lastZ;

	public ShakeListener(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		start();
	}

	public void start() {
		sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
	}

	public void stop() {
		sensorManager.unregisterListener(this);
	}

	public void setOnShakeListener(OnShakeListener listener) {
		onShakeListener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		float deltaX = x - lastX;
		float deltaY = y - lastY;
		float deltaZ = z - lastZ;
		lastX = x;
		lastY = y;
		lastZ = z;
		// Gravity alone changes by at most 9.8 from the first reading, so it never counts as a shake.
		if (Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) > SPEED_THRESHOLD) {
			onShakeListener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public interface OnShakeListener {
		public void onShake();
	}
}
