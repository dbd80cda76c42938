/*
 * Turns rotation-vector sensor events into pitch and roll angles for the one Listener given to
 * startListening. startListening registers this object with the SensorManager, and stopListening
 * unregisters it and drops the listener. Events arriving before start or after stop are ignored.
 * Each event is converted into a rotation matrix, remapped to the current display rotation, and
 * read out as orientation angles.
 */
package com.vellevia.android.base.tools;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Reports the device's pitch and roll, in degrees, as seen from the current display rotation.
 * It reads the rotation-vector sensor. A device without one (or a test host) simply gets no
 * reports: startListening then does nothing.
 */
public class Orientation implements SensorEventListener {

	public interface Listener {
		void onOrientationChanged(float pitch, float roll);
	}

	private static final int SENSOR_DELAY_MICROS = 50 * 1000; // 20 reports a second

	private final SensorManager mSensorManager;
	private final WindowManager mWindowManager;
	private final Sensor mRotationSensor;

	private Listener mListener;

	public Orientation(SensorManager sensorManager, WindowManager windowManager) {
		mSensorManager = sensorManager;
		mWindowManager = windowManager;
		// This is null when the device has no rotation-vector sensor. Every later use checks for
		// that case.
		mRotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
	}

	public void startListening(Listener listener) {
		// Passing the same listener again does not register a second time.
		if (mListener == listener) {
			return;
		}
		mListener = listener;
		if (mRotationSensor != null) {
			// Without a sensor, the listener is kept but is never called.
			mSensorManager.registerListener(this, mRotationSensor, SENSOR_DELAY_MICROS);
		}
	}

	public void stopListening() {
		// Unregisters this object from every sensor it listens to, then drops the listener so late
		// events are ignored.
		mSensorManager.unregisterListener(this);
		mListener = null;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Events from any sensor other than the rotation-vector one are skipped, as are events
		// that arrive while no listener is set.
		if (mListener == null || event.sensor != mRotationSensor) {
			return;
		}

		final float[] rotationMatrix = new float[9];
		SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);

		// The device axes are mapped onto the world axes the way the screen is turned, so pitch
		// and roll are those the user sees.
		final int worldAxisForDeviceAxisX;
		final int worldAxisForDeviceAxisY;
		switch (mWindowManager.getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90:
				worldAxisForDeviceAxisX = SensorManager.AXIS_Z;
				worldAxisForDeviceAxisY = SensorManager.AXIS_MINUS_X;
				break;
			case Surface.ROTATION_180:
				worldAxisForDeviceAxisX = SensorManager.AXIS_MINUS_X;
				worldAxisForDeviceAxisY = SensorManager.AXIS_MINUS_Z;
				break;
			case Surface.ROTATION_270:
				worldAxisForDeviceAxisX = SensorManager.AXIS_MINUS_Z;
				worldAxisForDeviceAxisY = SensorManager.AXIS_X;
				break;
			case Surface.ROTATION_0:
			default:
				worldAxisForDeviceAxisX = SensorManager.AXIS_X;
				worldAxisForDeviceAxisY = SensorManager.AXIS_Z;
				break;
		}

		final float[] adjustedRotationMatrix = new float[9];
		SensorManager.remapCoordinateSystem(rotationMatrix, worldAxisForDeviceAxisX, worldAxisForDeviceAxisY, adjustedRotationMatrix);

		final float[] orientation = new float[3];
		SensorManager.getOrientation(adjustedRotationMatrix, orientation);

		// getOrientation returns radians, with pitch in index 1 and roll in index 2. For example,
		// pi/2 becomes 90 degrees.
		final float pitch = (float) Math.toDegrees(orientation[1]);
		final float roll = (float) Math.toDegrees(orientation[2]);
		mListener.onOrientationChanged(pitch, roll);
	}
}
