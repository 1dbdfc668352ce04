/*
 * A single, lazily created helper that wraps SurfaceTexture calls behind Object-typed parameters,
 * so callers can hold a texture without naming its type. Each method casts to SurfaceTexture, so
 * passing any other object throws ClassCastException. It also turns on the recording hint in
 * camera parameters. The SuppressLint annotations silence lint's API-level warnings for these
 * calls.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.io.IOException;

public class CameraTextureHelper {
	private static CameraTextureHelper instance = null;

	private CameraTextureHelper() {}
	
	public static final CameraTextureHelper getInstance() {
        if(instance == null) {
            instance = new CameraTextureHelper();
        }
        return instance;
    }
	
	public void enableRecordingHint(Camera.Parameters params) {
		params.setRecordingHint(true);
	}
	
	@SuppressLint("NewApi")
	public void setPreviewTexture(Camera camera, Object surfaceTexture) throws IOException {
		camera.setPreviewTexture((SurfaceTexture)surfaceTexture);
	}

	@SuppressLint("NewApi")
	public void updateTexImage(Object surfaceTexture) {
		((SurfaceTexture)surfaceTexture).updateTexImage();
	}

	@SuppressLint("NewApi")
	public void getTransformMatrix(Object surfaceTexture, float[] transformationMatrix) {
		((SurfaceTexture)surfaceTexture).getTransformMatrix(transformationMatrix);
	}
	
	@SuppressLint("NewApi")
	public SurfaceTexture createSurfaceTexture() {
		return new SurfaceTexture(10);
	}

}
