package com.evvivo.architect;

/**
 * What the render view calls on the native gameplay; sizes in px, distances in m, angles in
 * degrees.
 */
interface GameplayInterface {
	void setResourcePath(String path);

	void onSurfaceCreated();

	/**
	 * Size of the render surface, in px.
	 */
	void onSurfaceChanged(int width, int height);

	void onDrawFrame();

	void onResume();

	void onPause();

	void onDestroy();

	/**
	 * Degrees.
	 */
	void orientationChanged(int orientationDegrees);

	void setCullingDistance(float distanceInMeters);

	float getCullingDistance();

	/**
	 * Vertical field of view, in degrees.
	 */
	void setFieldOfView(float fovY);

	void setFarClippingPlane(float distanceInMeters);

	/**
	 * Distances in m.
	 */
	void setDistanceBasedScalingParameters(float maxScalingFactor, float distanceForMaxScaling, float distanceForMinScalingFactor);

	void connectNative(long nativeHandle);

	void KeyPressed(int key);
}
