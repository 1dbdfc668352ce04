/*
 * Declares a platform service contract for a native surface: size changes, invalidation,
 * orientation in degrees, a culling distance getter and setter, and a render listener hook.
 */
package com.evvivo.architect;

import com.evvivo.tools.services.PlatformService;

import unnamed.RenderListener;

interface RenderServiceInterface extends PlatformService {
	public void surfaceChangedNative(int width, int height);

	public void invalidateSurface();

	public void orientationChanged(int degree);

	public float getCullingDistance();

	public void setCullingDistance(float distance);

	public void setRenderListener(RenderListener renderListener);
}
