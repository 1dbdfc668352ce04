package com.evvivo.architect;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import java.io.IOException;

import unnamed.CameraPreview;
import unnamed.NativeComponent;
import unnamed.RenderListener;
import unnamed.SdkUtil;

/**
 * The AR view: the camera preview with the render view on it and the world's web view on top.
 * It owns the service manager with the camera and sensor services and a native counterpart, and
 * is driven by its activity's lifecycle (onCreate to onDestroy).
 */
public class ArchitectView extends FrameLayout implements NativeComponent {

	/**
	 * Android's URL prefix for files in the app's assets. Used as the page's base URL, so the
	 * world's relative links resolve to asset files.
	 */
	private static final String ASSET_BASE_URL = "file:///android_asset/";

	/**
	 * True from onPause to onResume; while true the camera is not told of display rotations.
	 */
	private static boolean paused = false;

	/**
	 * Passed to onCreate and kept for the view's life.
	 */
	public static class ArchitectConfig {
		private final String key;

		public ArchitectConfig(final String key) {
			this.key = key;
		}

	}

	public interface ArchitectUrlListener {
		/**
		 * @param url an architectsdk:// URL opened by the world
		 * @return whether the listener handled it
		 */
		boolean urlWasInvoked(String url);
	}

	public interface SensorAccuracyChangeListener {
		/**
		 * @param accuracy a SensorManager.SENSOR_STATUS_* value
		 */
		void onCompassAccuracyChanged(int accuracy);
	}

	public interface CaptureScreenCallback {
		void onScreenCaptured(Bitmap screenCapture);
	}

	private ArchitectConfig config;
	/**
	 * From createNative in onCreate. The camera input, the service manager and the render view all
	 * get it. destroyNative releases it in onDestroy, and it must not be used after that.
	 */
	private long nativePointer;
	private ServiceManager serviceManager;
	private CameraPreview cameraPreview;
	private Gameplay3dView renderView;
	private ArchitectWebView webView;

	/**
	 * Hands the engine's camera input its frame size and orientation again whenever the render
	 * surface is made or resized.
	 */
	private final RenderListener renderListener = new RenderListener() {

		@Override
		public void onSurfaceCreated() {
			serviceManager.sendToService(cameraPreview.getName(), null);
		}

		@Override
		public void onSurfaceChanged() {
			serviceManager.sendToService(cameraPreview.getName(), null);
		}

		@Override
		public void onDrawFrame() {
			// The engine draws the frame itself; nothing is owed to the view per frame.
		}
	};

	public ArchitectView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * True when the device has a back camera, a compass (magnetic field sensor) and an
	 * accelerometer.
	 */
	public static boolean isDeviceSupported(final Context context) {
		final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// Camera.open() in onCreate opens the first back-facing camera, so this check must hold
		// before onCreate runs.
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
				&& sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null
				&& sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
	}

	public static boolean isPaused() {
		return paused;
	}

	/**
	 * Builds the parts; the camera is opened here so its parameters can size the preview and the
	 * field of view, and the preview service uses it when started.
	 */
	public void onCreate(final ArchitectConfig config) {
		this.config = config;
		// The view must be created with an Activity context, or this cast throws
		// ClassCastException.
		final Activity activity = (Activity) getContext();
		// This comes first because the camera input, the service manager and the render view each
		// take the pointer.
		nativePointer = createNative();
		// Camera.open() returns null when there is no back-facing camera, and getParameters would
		// then throw.
		final Camera camera = Camera.open();
		final Camera.Parameters parameters = camera.getParameters();
		cameraPreview = new CameraPreview(activity, camera);
		cameraPreview.setCameraParameters(parameters);
		cameraPreview.setPlatformCamera(new PlatformCamera(nativePointer));
		serviceManager = new ServiceManager(activity, cameraPreview);
		serviceManager.attachArchitectView(nativePointer);
		renderView = new Gameplay3dView(activity);
		renderView.setCameraParameters(parameters);
		renderView.setRenderListener(renderListener);
		renderView.connectNative(nativePointer);
		// The render view goes into the preview's layout, so it is drawn over the camera image.
		cameraPreview.addViewToLayout(renderView);
		addView(cameraPreview.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		webView = new ArchitectWebView(activity);
		// Added last, so the FrameLayout draws the web view on top and it gets touches first.
		addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Starts the sensor and camera services once the activity's views exist.
	 */
	public void onPostCreate() {
		serviceManager.sendToService(cameraPreview.getName(), null);
		// The sensor service is started before the camera service.
		serviceManager.startService(serviceManager.getSensorService().getName());
		serviceManager.startService(cameraPreview.getName());
	}

	public void onResume() {
		paused = false;
		serviceManager.resume();
		renderView.onResume();
		webView.onResume();
	}

	public void onPause() {
		// Set first, so camera rotation updates stop before the services pause.
		paused = true;
		serviceManager.pause();
		renderView.onPause();
		webView.onPause();
	}

	public void onDestroy() {
		serviceManager.destroy();
		renderView.destroyGameplay();
		webView.destroy();
		// This comes last, after everything that still holds the native pointer is torn down.
		destroyNative(nativePointer);
	}

	/**
	 * Drops the web view's in-memory cache.
	 */
	public void onLowMemory() {
		// false keeps the disk cache.
		webView.clearCache(false);
	}

	public void registerUrlListener(final ArchitectUrlListener listener) {
		webView.addUrlListener(listener);
	}

	/**
	 * Loads a world page from the app's assets, with an architect://architect.js script replaced
	 * by the script itself.
	 *
	 * @param worldPath path of the page inside the assets, e.g. "template.html"
	 * @throws IOException when the page cannot be read
	 */
	public void load(final String worldPath) throws IOException {
		final String baseUrl = ASSET_BASE_URL + worldPath;
		final Document document = Jsoup.parse(getContext().getAssets().open(worldPath), "UTF-8", baseUrl);
		SdkUtil.inlineArchitectScript(document, getContext());
		webView.loadWorld(baseUrl, document.outerHtml());
	}

	/**
	 * Runs the script in the world; before the world's page has loaded it waits for it.
	 */
	public void callJavascript(final String script) {
		webView.runScript(script);
	}

	/**
	 * Hands the user's location to the world's AR.context.onLocationChanged.
	 */
	public void setLocation(final double latitude, final double longitude, final double altitude, final float accuracy) {
		// Java's double-to-string always uses '.', whatever the locale. For example, (52.5, 13.4,
		// 34.0, 10f) gives "AR.context.onLocationChanged(52.5,13.4,34.0,10.0);".
		callJavascript("AR.context.onLocationChanged(" + latitude + "," + longitude + "," + altitude + "," + accuracy + ");");
	}

	/**
	 * @param distanceInMeters objects farther than this are not drawn
	 */
	public void setCullingDistance(final float distanceInMeters) {
		renderView.setCullingDistance(distanceInMeters);
	}

	@Override
	public native long createNative();

	@Override
	public native void destroyNative(long nativePointer);
}
