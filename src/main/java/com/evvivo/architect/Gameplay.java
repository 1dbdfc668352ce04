package com.evvivo.architect;

import android.content.Context;

import unnamed.NativeHandleOwner;

/**
 * Java facade for a native gameplay object; every call forwards the handle from createNative to
 * the matching native method.
 */
class Gameplay implements NativeHandleOwner, GameplayInterface{

	private final long nativeHandle;
	private final Context context;
	/**
	 * The handle is invalid after this; any later call on this object uses a freed handle.
	 */
	public native void destroyNative(final long pNativeImplementationHandle);
	public native long createNative();
	private native void setResourcePath(final long pNativeImplementationHandle, final String path);

	private native void onSurfaceCreated(final long pNativeImplementationHandle);

	private native void onSurfaceChanged(final long pNativeImplementationHandle, final int pWidth, final int pHeight);

	private native void onDrawFrame(final long pNativeImplementationHandle);

	private native void onResume(final long pNativeImplementationHandle);

	private native void onPause(final long pNativeImplementationHandle);

	private native void onDestroy(final long pNativeImplementationHandle);

	private native void orientationChanged(final long pNativeImplementationHandle, final int orientationDegrees);

	private native void KeyPressed(final long pNativeImplementationHandle, final int key);

	private native void SetTouch(final long pNativeImplementationHandle, final float X, final float Y, final boolean isPressed);

	private native float getCullingDistance(final long pNativeImplementationHandle);

	private native void setCullingDistance(final long pNativeImplementationHandle, final float distance);

	private native void setFieldOfView(final long pNativeImplementationHandle, final float fovY);

	private native void setFarClippingPlane(final long pNativeImplementationHandle, final float distance);

	private native void setDistanceBasedScalingParameters(final long pNativeImplementationHandle, final float maxScalingFactor, final float distanceForMaxScaling, final float distanceForMinScalingFactor);

	private native void setNativeArchitectView(final long pNativeImplementationHandle, final long pNativeArchitectViewHandle);

	/**
	 * @param context the environment in which we can execute the gameplay.
	 */
	public Gameplay(final Context context) {
		this.context = context;
        // The native object is created at construction time, so each Gameplay owns exactly one
        // native handle.
        this.nativeHandle = createNative();
	}

	@Override
    public void setResourcePath(final String path) {
		setResourcePath( nativeHandle, path );
	}

	/**
	 * Called when the SurfaceView is created inside the activity.
	 */
	@Override
    public void onSurfaceCreated() {
		onSurfaceCreated( nativeHandle );
	}

	/**
	 * Called when the SurfaceView's surface has changed.
	 *
	 * @param width the new width in px of the SurfaceView.
	 * @param height the new height in px of the SurfaceView.
	 */
	@Override
    public void onSurfaceChanged(final int width, final int height) {
		onSurfaceChanged(nativeHandle, width, height);
	}

	/**
	 * Called by the OpenGL renderer to draw the next frame.
	 */
	@Override
    public void onDrawFrame() {
		onDrawFrame( nativeHandle );
	}

	/**
	 * Application's life-cycle onResume.
	 */
	@Override
    public void onResume() {
		onResume(nativeHandle);
	}

	/**
	 * Application's life-cycle onPause.
	 */
	@Override
    public void onPause() {
		onPause(nativeHandle);
	}

	/**
	 * Application's life-cycle onDestroy.
	 */
	@Override
    public void onDestroy() {
		// Lifecycle teardown runs first, then the native object is freed; reversing the order
		// would call onDestroy on freed memory.
		onDestroy(nativeHandle);
		destroyNative(nativeHandle);
	}

	/**
	 * Passes an orientation change to the native side.
	 *
	 * @param orientationDegrees the current display rotation.
	 */
	@Override
    public void orientationChanged(final int orientationDegrees) {
		orientationChanged(nativeHandle, orientationDegrees);
	}

	/**
	 * @param distanceInMeters the culling distance in m.
	 */
	@Override
    public void setCullingDistance( final float distanceInMeters ) {
		setCullingDistance(nativeHandle, distanceInMeters);
	}

	/**
	 * @return the culling distance in m.
	 */
	@Override
    public float getCullingDistance() {
		return getCullingDistance(nativeHandle);
	}

	/**
	 * Set the field of view angle in the OpenGL view.
	 *
	 * @param fovY the field of view angle in degrees.
	 */
	@Override
    public void setFieldOfView(final float fovY) {
		setFieldOfView(nativeHandle, fovY);
	}

	/**
	 * Set the distance to the far clipping plane of the OpenGL renderer.
	 *
	 * @param distanceInMeters the far clipping plane distance in m.
	 */
	@Override
    public void setFarClippingPlane(final float distanceInMeters) {
		setFarClippingPlane(nativeHandle, distanceInMeters);
	}

	@Override
    public void setDistanceBasedScalingParameters(final float maxScalingFactor, final float distanceForMaxScaling, final float distanceForMinScalingFactor) {
		setDistanceBasedScalingParameters(nativeHandle, maxScalingFactor, distanceForMaxScaling, distanceForMinScalingFactor);
	}

	@Override
    public void connectNative(final long nativeHandle) {
		setNativeArchitectView(this.nativeHandle, nativeHandle);
	}

	@Override
    public void KeyPressed(final int key) {
		KeyPressed(nativeHandle, key);
	}


}
