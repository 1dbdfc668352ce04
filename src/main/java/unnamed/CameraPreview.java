/*
 * A FrameLayout that hosts a SurfaceView and runs the camera preview, feeding each frame to a
 * PlatformCamera. setCameraParameters picks the supported preview size closest to 640x480, and
 * prepare pushes that size and the orientation to the PlatformCamera. start marks the state
 * STARTED and, on the UI thread, attaches the surface view and tries to open the camera. The
 * camera opens only when the surface exists (wantsPreview), no camera is held and the state is
 * STARTED, so start, surfaceCreated and onResume each retry and the order they arrive in does not
 * matter. stop, onPause and the camera error callback release the camera.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.evvivo.architect.PlatformCamera;
import com.evvivo.tools.services.PlatformService;

import java.io.IOException;
import java.util.List;

public class CameraPreview extends FrameLayout implements CameraService, Camera.PreviewCallback, SurfaceHolder.Callback {
	
	/**
	 * Target size that setCameraParameters passes to findClosestSize.
	 */
	private static int DEFAULT_WIDTH = 640;
	private static int DEFAULT_HEIGHT = 480;
	
	private final String tag = "Preview";
	
	private SurfaceHolder surfaceHolder;
	
	/**
	 * Null until start or stop runs; isStarted is false while null.
	 */
	private State state;
	private Camera camera = null;
	private Camera.Size previewSize;
	private PlatformCamera platformCamera;

	/**
	 * Keeps startPreview from configuring a camera twice; stop, onPause, restart and the error
	 * callback clear it.
	 */
	private boolean previewing = false;
	/**
	 * Set by surfaceChanged and cleared by restart.
	 */
	private boolean surfaceReady = false;
	/**
	 * True from surfaceCreated until surfaceDestroyed; restart also sets it.
	 */
	private boolean wantsPreview = false;
	/**
	 * Camera handed to the constructor; the first openCamera uses it instead of Camera.open(),
	 * then it is cleared.
	 */
	private Camera pendingCamera;

	SurfaceView surfaceView;
	
	List<Camera.Size> supportedSizes;

	
	/**
	 * The surface view is built here but attached only when start runs.
	 */
	public CameraPreview(Context context, Camera cam) {
		super(context);
		
		initSurfaceView(context);
		
		this.pendingCamera = cam;
				
	}

	/**
	 * Returns an exact match at once; otherwise returns the entry with the smallest sum of width
	 * and height differences, and the strict < keeps the first one on ties. Example for 640x480:
	 * 720x480 scores 80 and 640x360 scores 120, so 720x480 wins. A null or empty list gives null,
	 * which keeps prepare returning false and startPreview doing nothing.
	 */
	private Camera.Size findClosestSize(List<Camera.Size> list, int width, int height) {
		Camera.Size closestEntry = null;
        
		if (list != null) {
			for (Camera.Size entry : list) {
				if (entry.width == width && entry.height == height)
					return entry;
				
				if (closestEntry == null || Math.abs(entry.width-width)+Math.abs(entry.height-height) < Math.abs(closestEntry.width-width)+Math.abs(closestEntry.height-height)) {
					closestEntry = entry;
				}
			}
		}
		
		return closestEntry;
	}
	
	private void initSurfaceView(Context context) {
		surfaceView = new SurfaceView(context);
		surfaceHolder = surfaceView.getHolder();		
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	private void startCameraIfReady() {
		// wantsPreview is set by surfaceCreated, so this does nothing until the surface exists and
		// the service is started.
		if (wantsPreview && camera == null && state == State.STARTED) {
			try {
				// pendingCamera is cleared so that reopening after onPause or an error calls
				// Camera.open().
				camera = openCamera();
				pendingCamera = null;

				startPreview();
			} catch (Exception e) {
				// On failure the camera is released and cleared, so a later call starts over.
				if (camera!=null) camera.release();
				camera = null;
				
				Log.e(tag, "Exception on setting up Camera", e);
			}
		}
	}

	private Camera openCamera() {
		return pendingCamera != null ? pendingCamera : Camera.open();
	}
	
	/**
	 * With no parent, the view is added filling the frame. Otherwise it is removed and re-added
	 * right after a GLSurfaceView child. If no child is a GLSurfaceView, it stays detached.
	 */
	private void attachSurfaceView() {	
		if (surfaceView.getParent() == null)
			addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		else {
			removeView(surfaceView);
			for (int i=0; i<getChildCount(); i++) {
				if (getChildAt(i) instanceof GLSurfaceView) {
					addView(surfaceView, i+1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				}
			}
				
		}
		// Made visible so its surface can be created and surfaceCreated can fire.
		surfaceView.setVisibility(View.VISIBLE);
	}



	/**
	 * Does nothing unless a camera is held, a context exists, a preview size was chosen and no
	 * preview is running.
	 */
	public void startPreview() throws IOException {
		if (camera != null && getContext() != null && previewSize != null & !previewing) {
			
			Camera.Parameters params = camera.getParameters();
			params.setPreviewSize(previewSize.width, previewSize.height);

			// model specific parameter setup for the Nexus 4
			if (android.os.Build.MODEL.equalsIgnoreCase("Nexus 4")) {
				CameraCompat.enableRecordingHint(params);
			}
			CameraCompat.configureParameters(params);
			// On a camera error, the camera is released and cleared so that startCameraIfReady can
			// open a new one later.
			camera.setErrorCallback(new Camera.ErrorCallback() {
				
				@Override
				public void onError(int error, Camera camera) {
					if (CameraPreview.this.camera != null) {
						CameraPreview.this.camera.release();
						CameraPreview.this.camera = null;
						previewing = false;
					}
				}
			});

			// two callback buffers, each large enough for a frame with 12 bits per pixel
			camera.addCallbackBuffer(new byte[previewSize.width*previewSize.height*3/2]);
			// At 640x480, each buffer is 640*480*3/2 = 460800 bytes.
			camera.addCallbackBuffer(new byte[previewSize.width*previewSize.height*3/2]);
			// Frames arrive only in the queued buffers, and onPreviewFrame returns each one to the
			// queue.
			camera.setPreviewCallbackWithBuffer(this);

			camera.setParameters(params);
			
			// The preview is sent to the target from CameraCompat rather than to the SurfaceView,
			// which is hidden once previewing starts.
			previewTexture = CameraCompat.createSurfaceTexture();
			
			CameraCompat.setPreviewTarget(camera, previewTexture);
			camera.startPreview();
			previewing = true;
			surfaceView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Preview target replaced each time startPreview configures a camera.
	 */
	private Object previewTexture;

	@Override
	public void setOrientation(int orientation) {
		// unused at the moment
	}

	/**
	 * A null argument is ignored, so the previously chosen size stays.
	 */
	@Override
	public void setCameraParameters(Camera.Parameters parameters) {
		if (parameters != null) {			
			
			supportedSizes = parameters.getSupportedPreviewSizes();			

			previewSize = findClosestSize(supportedSizes, DEFAULT_WIDTH, DEFAULT_HEIGHT);
		}
	}

	@Override
	public void setPlatformCamera(PlatformCamera platformCamera) {
		this.platformCamera = platformCamera;
	}

	/**
	 * Returns false until setCameraParameters has found a size and setPlatformCamera has been
	 * called.
	 */
	@Override
	public boolean prepare(Object o) {
		if (previewSize != null && platformCamera != null) {
			platformCamera.setFrameSize(previewSize.width, previewSize.height);
			platformCamera.setActive(true);
			platformCamera.setLandscape(SdkUtil.isDeviceLandscape(getContext()));
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void addViewToLayout(View view) {
		addView(view);
	}

	/**
	 * Returns false while a camera is held. Otherwise it returns true at once, while attaching and
	 * opening happen later on the UI thread. If the context is not an Activity, nothing is
	 * attached or opened here.
	 */
	@Override
	public boolean start() {
		if (camera != null)
			return false;
			
		state = State.STARTED;

		if (getContext() instanceof Activity) {
			((Activity)getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					attachSurfaceView();
					startCameraIfReady();
				}
			});
		}
		
		return true;
	}

	@Override
	public void stop() {	
		this.state = State.STOPPED;
		if (camera != null) {
			// The frame callback is removed before the preview stops and the camera is released,
			// so onPreviewFrame gets no further frames.
			camera.setPreviewCallbackWithBuffer(null);
			
			camera.stopPreview();
			previewing = false;
			camera.release();
			camera = null;
		}
	}

	/**
	 * Does not reopen the camera: the state is left not STARTED, so startCameraIfReady waits for a
	 * later start.
	 */
	@Override
	public void restart() {
		if (this.isStarted()) {
			this.stop();
		}
		previewing = false;
		surfaceReady = false;
		wantsPreview = true;
	}

	@Override
	public String getName() {
		return "camera";
	}

	@Override
	public boolean isStarted() {
		return state == State.STARTED;
	}

	@Override
	public View getView() {
		return this;
	}
	
	@Override
	public void onPause() {				 
		// Releases the camera so others can open it while paused; onResume opens it again.
		if (camera != null && state == State.STARTED) {
			camera.setPreviewCallbackWithBuffer(null);
			
			camera.stopPreview();
			previewing = false;
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		
		// The whole buffer length is passed, which is the width*height*3/2 size allocated in
		// startPreview.
		if (platformCamera != null) platformCamera.processFrame(data, data.length);		
		
		
		// Returning the buffer keeps the two-buffer queue from running dry, which would stop frame
		// delivery.
		this.camera.addCallbackBuffer(data);
	}

	@Override
	public void onResume() {
		startCameraIfReady();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (!surfaceReady) {
			surfaceReady = true;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// If a camera is already held, it is bound to this holder before the preview start is
		// attempted.
		this.surfaceHolder = holder;
		try {
            if (camera != null) {
                camera.setPreviewDisplay(surfaceHolder);
            }
		} catch (IOException e) {
			e.printStackTrace();
		}

		wantsPreview = true;
		
		startCameraIfReady();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only clears the flag; a running camera keeps running.
		wantsPreview = false;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Sizes the children to the preview's aspect ratio, filling the layout's longer side,
		// instead of FrameLayout's normal layout.
		if (getChildCount()>0)
		{
			final int nw = r - l;
			final int nh = b - t;
			
			// The derived sizes are the longer and the shorter side of the new layout;
			// they stand in for the preview size when previewSize is null
			final int derivedPrevWidth = nh > nw ? nh : nw;
			final int derivedPrevHeight = nh > nw ? nw : nh;
			
			
			
			final int previewWith = previewSize != null ? previewSize.width : derivedPrevWidth;
			final int previewHeight = previewSize != null ? previewSize.height : derivedPrevHeight;
			
			int pw = previewWith;
			int ph = previewHeight;
			
			// difference between the preview and the longer/shorter side of the layout
			final int wDiff = previewWith - derivedPrevWidth;
			final int hDiff = previewHeight - derivedPrevHeight;
			
			// Example: a 1080x1920 layout gives derived sizes 1920x1080; a 640x480 preview gives
			// wDiff -1280 and hDiff -600, so ph = (1920/640)*480 = 1440 and pw = 1920.
			if (hDiff >= 0 && wDiff >= 0) {
				pw = previewWith; // pw already has the right parameters
				ph = previewHeight; // ph already has the right parameters
			} else if (wDiff < hDiff) {
				// width falls short the most: fill the longer side
				ph = (int) (((float) derivedPrevWidth / (float) previewWith) * previewHeight);
				pw = derivedPrevWidth;
			} else {
				// height falls short the most: fill the shorter side
				pw = (int) (((float) derivedPrevHeight / (float) previewHeight) * previewWith);
				ph = derivedPrevHeight;
			}
			
			for (int i=0; i<getChildCount(); i++) {
				final View child = getChildAt(i);
				// When the view is taller than wide, pw and ph are swapped. They are passed as the
				// right and bottom edges, so the example lays each child out as (l, t, 1440,
				// 1920).
				if (getMeasuredHeight() > getMeasuredWidth())
					child.layout(l, t, ph, pw);
				else
					child.layout(l, t, pw, ph);
			}
			// FrameLayout's own pass would lay the children out at their measured size again.
			return;
		}
		super.onLayout(changed, l, t, r, b);
	}
}
