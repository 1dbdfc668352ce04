package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.evvivo.architect.PlatformCamera;
import com.evvivo.tools.services.PlatformService;

import java.io.IOException;
import java.util.List;

/**
 * Shows a camera preview in a SurfaceView inside this layout and hands each NV21 preview frame to
 * the platform camera. setCameraParameters supplies the supported sizes; onMeasure then picks
 * previewSize from them and the measured view, and without a size startPreview does nothing. A
 * camera is opened only when the surface exists, start() has set STARTED on the UI thread, and no
 * camera is held; start, surfaceCreated and onResume each try this. stop and onPause release the
 * camera, and one callback buffer circulates between the camera and onPreviewFrame.
 */
public class CameraPreview2 extends FrameLayout implements CameraService, SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * @param context the context hosting the preview
     * @param injectedCamera camera to use instead of opening a new one; might be null
     */
    public CameraPreview2(final Context context, Camera injectedCamera) {
        super(context);
        initSurfaceView(context);
        this.injectedCamera = injectedCamera;
    }

    private void initSurfaceView(final Context context) {
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // Older Android versions need push buffers for a camera preview surface; newer ones set
        // this on their own.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    SurfaceView			surfaceView;

    private final String      tag         		= "Preview";
    private SurfaceHolder     surfaceHolder;
    private Camera.Size       previewSize;

    /**
     * Supported preview sizes from setCameraParameters; onMeasure chooses previewSize from them.
     */
    List<Camera.Size>  previewSizes;

    private PlatformCamera platformCamera;
    /**
     * Non-null while this view holds a camera; startPreviewIfReady opens one only when this is
     * null.
     */
    private Camera         camera                  = null;

    // display settings while preview runs
    private int            displayRotation;

    /**
     * Set to STARTED only inside start's UI-thread runnable, and back to STOPPED by stop.
     */
    private PlatformService.State   state                   = PlatformService.State.STOPPED;
    private boolean        previewRunning          = false;

    /** flag to prevent having started the preview multiple times when configuring the camera's viewport. */
    private boolean        previewPending          = false;

    /**
     * Set by surfaceCreated and restart, cleared by surfaceDestroyed; startPreviewIfReady needs
     * it.
     */
    private boolean        surfaceAvailable        = false;

    /** Camera handed in from outside; used instead of opening a new one. */
    private Camera injectedCamera;

    /**
     * Tries to find the best size for an image that should be presented with wantedWidth and wantedHeight.
     *
     * @param sizes
     * 		supported camera sizes
     * @param wantedWidth
     * @param wantedHeight
     *
     * @return the chosen size, or null if none was found
     */
    private Camera.Size findBestSize(List<Camera.Size> sizes, int wantedWidth, int wantedHeight) {
        // Chooses by width only. The first pass takes the smallest width not below wantedWidth:
        // widths 640, 1280 and 1920 with wantedWidth 1080 give 1280, and on equal widths the
        // earlier entry wins.
        Camera.Size bestSize = null;
        double minAspectDiff = Double.MAX_VALUE;
        double aspectRatio = (double) wantedWidth / wantedHeight;

        if (sizes != null) {
            // find the best matching image size
            double widthDiff = Double.MAX_VALUE;
            for (Camera.Size element : sizes) {
                if (element.width - wantedWidth < widthDiff && element.width - wantedWidth >= 0) {
                    bestSize = element;
                    widthDiff = Math.abs(element.width - wantedWidth);
                }
            }

            // check if a suitable size was found - if not choose the closest width
            if (bestSize == null) {
                minAspectDiff = Double.MAX_VALUE;
                for (Camera.Size element : sizes) {
                    if (Math.abs(element.width - wantedWidth) < minAspectDiff) {
                        minAspectDiff = Math.abs(element.width - wantedWidth);
                        bestSize = element;
                    }
                }
            }
        }

        return bestSize;
    }

    /**
     * Runs on the UI Thread.
     */

    private void startPreviewIfReady() {
        // Returning here keeps a held camera from being opened a second time. It also skips
        // setPreviewDisplay while there is no surface, and opens nothing while stopped.
        if (camera != null || !surfaceAvailable || state != PlatformService.State.STARTED) {
            return;
        }
        try {
            camera = acquireCamera();
            // The injected camera is used for the first acquisition only; after a release, the
            // next camera comes from Camera.open().
            injectedCamera = null;

            camera.setPreviewDisplay(surfaceHolder);
            // While previewSize is null this returns early, and the camera is held without a
            // preview until surfaceChanged or setOrientation calls startPreview again.
            startPreview();

        } catch (Exception e) {
            // A failure after opening releases the camera so the next attempt can open it again.
            if (camera != null) {
                camera.release();
            }
            camera = null;
            Log.e(tag, "Exception on Setting PreviewDisplay", e);
        }
    }

    private Camera acquireCamera() {
        // Camera.open() opens the first back-facing camera.
        return injectedCamera != null ? injectedCamera : Camera.open();
    }

    /**
     * Applies orientation, previewSize, NV21 format and one callback buffer to the held camera and
     * starts the preview. It does nothing when no camera is held or no size has been chosen, and
     * each further call restarts the preview.
     */
    public void startPreview() {
        if(camera != null && getContext() != null) {
            if (previewSize == null) {
                return;
            }

            // The preview size cannot be changed on a running preview, so it is stopped first.
            if (previewRunning) {
                camera.stopPreview();
            }

            final Camera.Parameters parameters = prepareParameters();

            // The cast needs an Activity context, and the orientation is set for camera ID 0,
            // whichever camera was opened or injected.
            CameraCompat.setCameraDisplayOrientation((Activity)getContext(), 0, camera);

            parameters.setPreviewSize(previewSize.width, previewSize.height);
            parameters.setPreviewFormat(ImageFormat.NV21);
            CameraCompat.configureParameters(parameters);

            // NV21 uses 12 bits per pixel, so 640x480 gives 640*480*3/2 = 460800 bytes. Only this
            // one buffer is queued, so a frame that arrives before onPreviewFrame hands it back is
            // dropped.
            camera.addCallbackBuffer(new byte[previewSize.width * previewSize.height * 3 / 2]);
            camera.setPreviewCallbackWithBuffer(this);

            camera.setParameters(parameters);
            try {
                camera.setPreviewDisplay(surfaceHolder);
            } catch (IOException e) {

                e.printStackTrace();
                // Without a display no preview starts; the one stopped above is no longer running.
                previewRunning = false;
                return;
            }
            camera.startPreview();
            previewRunning = true;
        }

    }


    /**
     * Sets the orientation of the device and performs the required graphical rotation.
     */
    @Override
    public void setOrientation(int _orientation) {
        // The restarted preview gets its rotation parameters from the display through
        // prepareParameters, not from this field.
        displayRotation = _orientation;
        startPreview();

        int orientationDegrees = 0;
        // Maps the Surface rotation to degrees for the platform camera: 0 gives 90, 90 gives 0,
        // 180 gives -90 and 270 gives 180; any other value leaves 0.
        switch (displayRotation) {
            case Surface.ROTATION_0:
                orientationDegrees = 90;
                break;

            case Surface.ROTATION_180:
                orientationDegrees = -90;
                break;

            case Surface.ROTATION_90:
                orientationDegrees = 0;
                break;

            case Surface.ROTATION_270:
                orientationDegrees = 180;
                break;
        }


        if (platformCamera != null) {
            platformCamera.setOrientation(orientationDegrees, 1.0f);
        }
    }


    /**
     * Sets the camera parameters.
     */
    @Override
    public void setCameraParameters(final Camera.Parameters parameters) {
        // A null argument keeps the sizes already stored; new sizes take effect at the next
        // onMeasure.
        if (parameters != null) {
            previewSizes = CameraCompat.getSupportedPreviewSizes(parameters);
        }
    }

    /**
     * Sets the platform camera.
     */
    @Override
    public void setPlatformCamera(final PlatformCamera platformCamera) {
        this.platformCamera = platformCamera;
    }

    /**
     * Configures the camera
     */

    @Override
    public boolean prepare(final Object surface) {
        boolean success = false;
        // Succeeds only after onMeasure has chosen a size and setPlatformCamera has been called;
        // it sends the same frame size and flags as onMeasure.
        if (previewSize != null && platformCamera != null) {
            platformCamera.setFrameSize(previewSize.width, previewSize.height);
            platformCamera.setActive(false);
            platformCamera.setLandscape(SdkUtil.isDeviceLandscape(getContext()));
            success = true;
        }

        return success;
    }

    /**
     * Adds a view to the layout.
     */
    @Override
    public void addViewToLayout(final View renderView) {
        addView(renderView);
    }

    /**
     * Starts the camera service.
     */
    @Override
    public boolean start() {
        // Only with an Activity context is the state set to STARTED; otherwise it stays STOPPED
        // and no camera is opened.
        if (getContext() instanceof Activity) {
            ((Activity)getContext()).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    surfaceView.setVisibility(VISIBLE);

                    state = PlatformService.State.STARTED;
                    // runOnUiThread runs this at once when called on the UI thread and otherwise
                    // posts it, so the camera may open before or after the orientation code below.
                    startPreviewIfReady();
                    // Cleared so the next surfaceChanged may start the preview once more.
                    previewPending = false;
                }
            });
        }


        // Runs on the calling thread; setOrientation restarts the preview only if a camera is
        // already held.
        WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        displayRotation = display.getRotation();
        setOrientation(displayRotation);


        return true;
    }


    /**
     * Stops the camera service.
     */

    @Override
    public void stop() {
        // Set first, so later surfaceCreated or onResume calls do not open the camera.
        state = PlatformService.State.STOPPED;
        previewRunning = false;

        if (getContext() instanceof Activity) {
            ((Activity)getContext()).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    surfaceView.setVisibility(INVISIBLE);
                }
            });
        }

        // The frame callback is cleared before release so no frame arrives for a released camera;
        // nulling the field lets startPreviewIfReady open one again.
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallbackWithBuffer(null);
            camera.release();
            camera = null;
        }

    }

    /**
     * resets camera
     */
    @Override
    public void restart() {
        // After stop, the flags are reset and surfaceAvailable is set true without any surface
        // callback, so the next start opens a camera at once.
        if (isStarted()) {
            stop();
        }

        previewRunning = false;
        previewPending = false;
        surfaceAvailable = true;
    }

    /**
     * Gets the name of the camera service.
     */

    @Override
    public String getName() {
        return "camera";
    }

    /**
     * Returns true if the camera service has been started.
     */

    @Override
    public boolean isStarted() {
        return state.equals(PlatformService.State.STARTED);
    }

    /**
     * Returns the view associated with this camera service.
     */

    @Override
    public View getView() {
        return this;
    }

    /**
     * Reads the current display rotation and writes matching "orientation" and "rotation" values
     * into the held camera's parameters; in this class only startPreview calls it, after checking
     * for a camera.
     */
    public Camera.Parameters prepareParameters() {
        final int displayOrientation = CameraCompat.getDisplayOrientation(((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());

        final Camera.Parameters parameters = camera.getParameters();

        // On ECLAIR_MR1 only "orientation" is set. Other versions also get "rotation": 90 for
        // ROTATION_0, 0 for ROTATION_90, 270 for ROTATION_180 and 180 for ROTATION_270.
        switch (displayOrientation) {
            case Surface.ROTATION_0:

                parameters.set("orientation", "portrait");
                if(Build.VERSION.SDK_INT != Build.VERSION_CODES.ECLAIR_MR1) {
                    parameters.set("rotation", 90);
                }

                break;
            case Surface.ROTATION_90:
                parameters.set("orientation", "landscape");
                if(Build.VERSION.SDK_INT != Build.VERSION_CODES.ECLAIR_MR1) {
                    parameters.set("rotation", 0);
                }


                break;

            case Surface.ROTATION_180:
                parameters.set("orientation", "portrait");
                if(Build.VERSION.SDK_INT != Build.VERSION_CODES.ECLAIR_MR1) {
                    parameters.set("rotation", 270);
                }

                break;

            case Surface.ROTATION_270:
                parameters.set("orientation", "landscape");
                if(Build.VERSION.SDK_INT != Build.VERSION_CODES.ECLAIR_MR1) {
                    parameters.set("rotation", 180);
                }

                break;
        }

        return parameters;
    }


    @Override
    public void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }


    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();

        // Nothing happens until both setCameraParameters and setPlatformCamera have supplied
        // values.
        if (previewSizes != null) {
            if (platformCamera != null) {

                // The longer measured side is passed as wantedWidth, so a 1080x1920 portrait view
                // asks for width 1920.
                if (width > height) {
                    previewSize = findBestSize(previewSizes, width, height);
                } else {
                    previewSize = findBestSize(previewSizes, height, width);
                }

                platformCamera.setFrameSize(previewSize.width, previewSize.height);
                platformCamera.setActive(false);
                platformCamera.setLandscape(SdkUtil.isDeviceLandscape(getContext()));
            }
        }

    }


    @Override
    public void onResume() {
        // After onPause the camera is null, so this reopens it when the surface exists and the
        // state is STARTED.
        startPreviewIfReady();
    }


    @Override
    public void onPause() {

        // The camera is released so others can open it while paused; onResume opens it again.
        if (camera !=null && state == PlatformService.State.STARTED) {
            camera.stopPreview();
            camera.setPreviewCallbackWithBuffer(null);
            camera.release();
            camera = null;
            previewRunning = false;
        }

    }

    @Override
    public void onPreviewFrame(final byte[] frame, final Camera camera) {
        if (platformCamera != null) {
            platformCamera.processFrame(frame, frame.length);
        }
        // The buffer goes back to the held camera, taken from the field and not the parameter, so
        // it can be filled with the next frame.
        this.camera.addCallbackBuffer(frame);
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
        // Starts the preview once per surface; previewPending blocks repeats until
        // surfaceDestroyed, restart or start clears it.
        if (camera != null && !previewPending) {
            startPreview();
            previewPending = true;
        }

    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        surfaceAvailable = true;
        // The new holder is stored before the attempt so setPreviewDisplay gets this surface.
        surfaceHolder = holder;
        startPreviewIfReady();
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        // Marks the surface as gone; the camera stays open, and the next surfaceChanged attaches
        // the preview to the new surface.
        surfaceAvailable = false;
        previewPending = false;
    }

}
