package com.evvivo.architect;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.WindowManager;

import com.evvivo.tools.listener.GlobalTicker;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import unnamed.RenderListener;
import unnamed.SdkUtil;

/**
 * GLSurfaceView that hosts the native gameplay renderer as an RGBA8888 translucent GL ES 2
 * surface, with field of view from the camera and one-shot screen capture.
 */
class Gameplay3dView extends GLSurfaceView implements RenderServiceInterface {

	public static final String TAG = "Gameplay3dView";

	/**
	 * Set on the UI thread and read on the GL thread, so volatile.
	 */
	public volatile boolean rendering = false;
	private boolean captureRequested = false;
	private ArchitectView.CaptureScreenCallback captureCallback = null;
	private GameplayInterface gameplay;
	private long architectViewHandle;
	private Camera.Parameters cameraParameters;

	// Default horizontal field of view value
	private static final float DEFAULT_HORIZONTAL_FOV = 54.0f;
	// Limits for horizontal FOV
	private static final float MIN_HORIZONTAL_FOV = 40.0f;
	private static final float MAX_HORIZONTAL_FOV = 65.0f;

	// Default vertical field of view value
	private static final float DEFAULT_VERTICAL_FOV = 42.0f;
	// Limits for vertical FOV
	private static final float MIN_VERTICAL_FOV = 30.0f;
	private static final float MAX_VERTICAL_FOV = 50.0f;
	private RenderListener renderListener;
    private float horizontalFov;
    private float verticalFov;

	public Gameplay3dView( final Context context ) {
		this( context, null );
	}

	public Gameplay3dView( final Context context, final AttributeSet pAttrs ) {
		super( context, pAttrs );
		gameplay = new Gameplay(context);
	    
		// When there is no context or the activity is finishing, GL setup is skipped, but the
		// native gameplay has already been created.
		if ( getContext() == null || getContext() instanceof Activity && ( (Activity) getContext() ).isFinishing() ) {
			return;
		}
		
		this.setEGLWindowSurfaceFactory( new EglWindowSurfaceFactory() );
		this.setEGLContextFactory( new EglContextFactory() );
		this.setEGLContextClientVersion( 2 );
		// Eight bits each for red, green, blue and alpha, a 16-bit depth buffer and no stencil
		// buffer; the alpha channel is needed for the translucent format below.
		this.setEGLConfigChooser( 8, 8, 8, 8, 16, 0 );
        this.setRenderer(new GameRenderer());
        this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
	}

	class GameRenderer implements GLSurfaceView.Renderer {
		private GameRenderer() {}

		/**
		 * Called when the surface is created or recreated
		 */
		@Override
        public void onSurfaceCreated(final GL10 gl, final EGLConfig config) {
			// Disable dithering.
			gl.glDisable(GL10.GL_DITHER);

			// Sets the current clear color to transparent.
			gl.glClearColor(0, 0, 0, 0);

			// Enables/disables back face culling.
			gl.glEnable(GL10.GL_CULL_FACE);

			// Specifies a symbolic smooth shading mode.
			gl.glShadeModel(GL10.GL_SMOOTH);

			// Enables/disables depth testing.
			gl.glEnable(GL10.GL_DEPTH_TEST);

			// Specifies implementation-specific hints.
			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);

			// Slightly lower the priority of the render thread
			android.os.Process.setThreadPriority( 1 );

			// Load resources from the app's assets
			gameplay.setResourcePath("file:///android_asset");

			// Native setup runs before the render listener is told, so the listener sees an
			// initialized gameplay. renderListener must be set before the surface exists or this
			// throws NullPointerException.
			gameplay.onSurfaceCreated();
			renderListener.onSurfaceCreated();
            
            // Setting the device orientation to the native side
            final WindowManager wm = (WindowManager)Gameplay3dView.this.getContext().getSystemService(Activity.WINDOW_SERVICE);
            // The raw Surface.ROTATION_* constant (0..3) is passed, not degrees.
            final int rotation = wm.getDefaultDisplay ().getRotation ();
            orientationChanged (rotation);
        }

		/**
		 * Called when the surface is resized.
		 *
		 * @param width
		 *            the new width of the surface
		 * @param height
		 *            the new height of the surface
		 */
		@Override
        public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
			gl.glViewport(0, 0, width, height);

			// Repeats the state set up in onSurfaceCreated.
			gl.glDisable(GL10.GL_DITHER);
			gl.glClearColor(0, 0, 0, 0);
			gl.glEnable(GL10.GL_CULL_FACE);
			gl.glShadeModel(GL10.GL_SMOOTH);
			gl.glEnable(GL10.GL_DEPTH_TEST);
			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);

			// Update the field of view from the current camera parameters
			if (cameraParameters != null) {
				updateFieldOfView();

				// In landscape the vertical angle is passed, in portrait the horizontal one, so
				// the same camera axis maps to the screen's vertical axis either way.
				gameplay.setFieldOfView(SdkUtil.isDeviceLandscape(getContext()) ? verticalFov
						: horizontalFov);

			}

			gameplay.onSurfaceChanged(width, height);
			
			renderListener.onSurfaceChanged();
		}

		/**
		 * Called to draw the current frame.
		 */
		@Override
        public void onDrawFrame(final GL10 gl) {
			// Only the capture path runs while stopped, so a capture while paused reads whatever
			// frame is in the buffer.
			if (rendering) {
				gameplay.onDrawFrame();
				renderListener.onDrawFrame();
				GlobalTicker.INSTANCE.syncOnNextTick();
			}

			// Requests are taken under the view's lock, so one made while a capture is delivered
			// waits for it and is answered on a later frame.
			synchronized (Gameplay3dView.this) {
				if (captureRequested && captureCallback != null) {
					// The request stays pending until the view has a nonzero size.
					if (getWidth() > 0 && getHeight() > 0) {
						captureCallback.onScreenCaptured(readBitmapFromGl(getWidth(),
									getHeight(), gl));
							captureRequested = false;
							captureCallback = null;

					}
				}
			}
		}
	}

	class EglContextFactory implements GLSurfaceView.EGLContextFactory {
		/**
		 * The EGL attribute that selects the client API version; added here because EGL10 does not
		 * define it.
		 */
		private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

		private EglContextFactory() {}

		@Override
        public EGLContext createContext(final EGL10 egl, final EGLDisplay display, final EGLConfig eglConfig) {
            // Requests an OpenGL ES 2 context, matching setEGLContextClientVersion(2).
            final int[] attrib_list = {
                EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL10.EGL_NONE
            };
            return egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
        }

		@Override
        public void destroyContext(final EGL10 egl, final EGLDisplay display, final EGLContext context) {
			egl.eglDestroyContext(display, context);
		}
	}

	/**
	 * Creates and destroys the window surface of the GL view.
	 */
	class EglWindowSurfaceFactory implements GLSurfaceView.EGLWindowSurfaceFactory {

		private EglWindowSurfaceFactory() {}

		@Override
        public EGLSurface createWindowSurface(final EGL10 egl, final EGLDisplay display, final EGLConfig eglConfig, final Object nativeWindow) {
			int[] value = new int[1];
			// The values read here are overwritten and never used; the surface is created with
			// default attributes.
			egl.eglGetConfigAttrib(display, eglConfig, EGL10.EGL_BUFFER_SIZE, value);
			egl.eglGetConfigAttrib(display, eglConfig, EGL10.EGL_CONFIG_ID, value);
			return egl.eglCreateWindowSurface(display, eglConfig, nativeWindow, null);
		}

		@Override
        public void destroySurface(final EGL10 egl, final EGLDisplay display, final EGLSurface surface) {
			egl.eglDestroySurface(display, surface);
		}
	}


	/**
	 * Immediately deletes dynamic resources that are loaded in the gameplay.
	 */
	public void destroyGameplay() {
        // Runs the native teardown on a separate thread and blocks the caller until it is done.
        final Thread destruction = new Thread(new Runnable() {

			@Override
            public void run() {
				if(gameplay!=null){
					gameplay.onDestroy();
				}
			}

		});

		try {
			destruction.start();
			if (destruction.isAlive()) {
				destruction.join();
			}
		} catch (final InterruptedException e) {
			// An interrupt while waiting becomes an unchecked exception; the teardown thread may
			// still be running.
			throw new RuntimeException("Could not join pause/destroy thread in Evvivo SDK " + "gameplay3d view, please check life-cycle calls");
		}
	}

	public void setFarClippingPlane(final float distanceInMeters) {
		gameplay.setFarClippingPlane(distanceInMeters);
	}

	public void connectNative(final long nativeHandle ){
		architectViewHandle = nativeHandle;
		gameplay.connectNative(nativeHandle);
	}
	
	public void setCameraParameters(final Camera.Parameters cameraParameters) {
		this.cameraParameters = cameraParameters;
	}

	private Bitmap readBitmapFromGl(final int w, final int h, final GL10 gl) {
		// Four bytes per RGBA pixel; a 1080x1920 view needs 8,294,400 bytes.
		final int pixelCount = w * h;
		final ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(pixelCount * 4);
		pixelBuffer.order(ByteOrder.nativeOrder());
		gl.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer);
		final int[] pixels = new int[pixelCount];
		pixelBuffer.asIntBuffer().get(pixels);

		// GL rows start at the bottom, so they are copied in reverse order
		final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		// Starting at the last row with stride -w flips the image vertically.
		bitmap.setPixels(pixels, pixelCount - w, -w, 0, 0, w, h);

		// Swap the red and blue channels of every RGB565 pixel
		final short[] shortPixels = new short[pixelCount];
		final ShortBuffer shortBuffer = ShortBuffer.wrap(shortPixels);
		bitmap.copyPixelsToBuffer(shortBuffer);
		for (int i = 0; i < pixelCount; i++) {
			final short pixel = shortPixels[i];
			// Swaps the 5-bit red field (bits 11-15) with blue (bits 0-4) and keeps green (bits
			// 5-10); 0xF800 (pure red) becomes 0x001F.
			shortPixels[i] = (short) (((pixel & 0xf800) >> 11) | ((pixel & 0x1f) << 11) | (pixel & 0x7e0));
		}
		((Buffer) shortBuffer).rewind();
		bitmap.copyPixelsFromBuffer(shortBuffer);
		return bitmap;
	}

	/**
	 * Only one request is kept; a second call before the next frame replaces the first callback.
	 */
	public synchronized void requestScreenCapture(
			final ArchitectView.CaptureScreenCallback captureScreenCallback) {
        this.captureCallback = captureScreenCallback;
		captureRequested = true;
	}

	private void updateFieldOfView() {

		boolean useDefaultFov = false;

		// Validate camera parameters
		try {
			if (cameraParameters != null) {
				cameraParameters.getHorizontalViewAngle();
				cameraParameters.getVerticalViewAngle();
			}
		} catch (NullPointerException e) {
			cameraParameters = null;

		}

		// Use active camera view angles or go to default ones
		if (cameraParameters != null) {
			try {
				horizontalFov = cameraParameters.getHorizontalViewAngle();
				verticalFov = cameraParameters.getVerticalViewAngle();
			} catch (Exception e) {
				horizontalFov = -1;
				verticalFov = -1;
				Log.d(TAG, "Error getting FoV angles");
			}

			// Fall back to the defaults if the angles are missing or out of range
			if (horizontalFov == -1 || verticalFov == -1
					|| horizontalFov < MIN_HORIZONTAL_FOV
					|| horizontalFov > MAX_HORIZONTAL_FOV
					|| verticalFov < MIN_VERTICAL_FOV
					|| verticalFov > MAX_VERTICAL_FOV) {

				useDefaultFov = true;
			}

		} else {
			useDefaultFov = true;
		}

		if (useDefaultFov) {
			horizontalFov = DEFAULT_HORIZONTAL_FOV;


				// Derives the vertical angle from the preview aspect ratio: 54 * 480 / 640 = 40.5
				// degrees. This uses the aspect linearly, not through tangents.
				if (cameraParameters != null
						&& cameraParameters.getPreviewSize() != null) {
					verticalFov = horizontalFov
							* cameraParameters.getPreviewSize().height
							/ cameraParameters.getPreviewSize().width;
				} else {
					verticalFov = DEFAULT_VERTICAL_FOV;
				}

		}
	}

    @Override
	public boolean isStarted() {
		return rendering;
	}

	@Override
	public boolean start() {
		rendering = true;
		return true;
	}

	@Override
	public void stop() {
		rendering = false;
	}

	@Override
	public void restart() {
		destroyGameplay();
		// The freed native gameplay is replaced by a new one tied to the same architect view.
		gameplay = new Gameplay(getContext());
		gameplay.connectNative(architectViewHandle);
	}

	@Override
	public String getName() {
		return "renderservice";
	}

	@Override
	public boolean prepare(final Object parameter) {
		return true;
	}

	@Override
	public float getCullingDistance() {
		return gameplay.getCullingDistance();
	}

	@Override
	public void invalidateSurface() {
		postInvalidate();
	}

	@Override
	public void onPause() {
		// The GL thread is paused before the native pause runs on a separate thread; the caller
		// waits for that thread to finish.
		super.onPause();
		stop();
        final Thread pause = new Thread(new Runnable() {

            @Override
			public void run() {
                if(gameplay!=null){
                    gameplay.onPause();
                }
			}

        });
        pause.start();
        try {
            if (pause.isAlive()) {
                pause.join();
            }
        } catch (final InterruptedException e) {
            e.printStackTrace();
        }

	}

	@Override
	public void onResume() {
		super.onResume();
		start();
		// Runs on the caller's thread, unlike the pause and destroy paths.
		gameplay.onResume();
	}

	@Override
	public void orientationChanged(final int rotation) {
		gameplay.orientationChanged(rotation);
	}

	@Override
	public void setCullingDistance(final float distanceInMeters) {
		gameplay.setCullingDistance(distanceInMeters);		
	}

	@Override
	public void surfaceChangedNative(final int width, final int height) {
	}

	@Override
	public void setRenderListener(final RenderListener renderListener) {
		this.renderListener = renderListener;
		
	}
}
