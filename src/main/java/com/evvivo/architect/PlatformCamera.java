package com.evvivo.architect;

/**
 * The engine's camera input for one architect view: camera services hand it the frame size,
 * state, orientation and every preview frame, which go to the native side unchanged.
 */
public class PlatformCamera {

	/**
	 * Handed to every native call unchanged. It is valid only until the architect view releases it
	 * in onDestroy.
	 */
	private final long architectViewPointer;

	/**
	 * The private natives take the pointer, and the public wrappers supply it, so callers never
	 * handle the pointer themselves.
	 */
	private native void setFrameSize(long architectViewPointer, int width, int height);

	private native void setActive(long architectViewPointer, boolean active);

	private native void setLandscape(long architectViewPointer, boolean landscape);

	private native void setOrientation(long architectViewPointer, int orientationDegrees, float scale);

	private native void processFrame(long architectViewPointer, byte[] frame, int length);

	/**
	 * @param architectViewPointer native pointer of the architect view the frames are for
	 */
	public PlatformCamera(final long architectViewPointer) {
		this.architectViewPointer = architectViewPointer;
	}

	public void setFrameSize(final int width, final int height) {
		setFrameSize(architectViewPointer, width, height);
	}

	public void setActive(final boolean active) {
		setActive(architectViewPointer, active);
	}

	public void setLandscape(final boolean landscape) {
		setLandscape(architectViewPointer, landscape);
	}

	/**
	 * @param orientationDegrees how far the frames are turned against the screen
	 * @param scale scale of the frames on the screen, 1 for none
	 */
	public void setOrientation(final int orientationDegrees, final float scale) {
		setOrientation(architectViewPointer, orientationDegrees, scale);
	}

	/**
	 * @param frame an NV21 preview frame; the camera reuses the buffer after this returns
	 */
	public void processFrame(final byte[] frame, final int length) {
		// length says how many bytes of frame hold the image. Because the buffer is reused, the
		// native side must not keep it after returning.
		processFrame(architectViewPointer, frame, length);
	}
}
