package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.hardware.Camera;

import java.util.List;

/**
 * Camera calls that need API level 9 (Gingerbread); lazy, unsynchronised singleton like the other
 * camera helpers.
 */
@SuppressLint("NewApi")
public class CameraApi9 {

	private static CameraApi9 instance = null;

	private CameraApi9() {}

	public static final CameraApi9 getInstance() {
		if (instance == null) {
			instance = new CameraApi9();
		}
		return instance;
	}

	/**
	 * Clockwise degrees the preview must turn so it stands upright on a screen turned by degrees;
	 * uses the mounting of the first back-facing camera (Camera does not say which one it is).
	 */
	public int getCameraDisplayOrientation(int degrees, Camera camera) {
		final Camera.CameraInfo info = new Camera.CameraInfo();
		// If there is no back camera, info keeps the last camera's data. With no cameras at all,
		// its orientation stays 0.
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				break;
			}
		}
		// Adding 360 keeps the result non-negative: mounting 90 on a screen at 270 gives (90 - 270
		// + 360) % 360 = 180.
		return (info.orientation - degrees + 360) % 360;
	}

	public void setCameraDisplayOrientation(Activity activity, int degrees, Camera camera) {
		camera.setDisplayOrientation(getCameraDisplayOrientation(degrees, camera));
	}

	/**
	 * Continuous video focus (API 9) keeps the live preview sharp without focus calls.
	 */
	public void configureParameters(Camera.Parameters parameters) {
		final List<String> focusModes = parameters.getSupportedFocusModes();
		// The list can be null. Otherwise the focus mode is left as it was. The caller still has
		// to apply the parameters to the camera.
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		}
	}
}
