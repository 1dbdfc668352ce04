package com.evvivo.tools.listener;

/**
 * Receives what the sensor service works out about how the device is held.
 */
public interface OrientationListener {

	/**
	 * @param orientation the display rotation, a Surface.ROTATION_* value
	 */
	public void onAbsoluteDeviceOrientationChanged(int orientation);

	/**
	 * @param orientation the device's turn from upright, from gravity: 0, 90, 180 or 270 degrees
	 */
	public void onRelativeDeviceOrientationChanged(int orientation);

	/**
	 * @param rotationMatrix 4x4 rotation matrix from device to world coordinates
	 * @param alignment the compass heading (azimuth) in degrees
	 */
	public void onDeviceAlignmentChanged(float[] rotationMatrix, float alignment);

	/**
	 * @param compassAccuracy a SensorManager.SENSOR_STATUS_* value
	 */
	public void onCompassAccuracyChanged(int compassAccuracy);
}
