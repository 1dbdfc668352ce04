package unnamed;

import android.annotation.SuppressLint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.io.IOException;

/**
 * Lazy singleton, not synchronised; intended for single-threaded use. Methods take Object so
 * callers need no SurfaceTexture type in their signatures.
 */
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
	public void setPreviewTexture(Camera _camera, Object surfaceTexture2) throws IOException {
		_camera.setPreviewTexture((SurfaceTexture)surfaceTexture2);
	}

	@SuppressLint("NewApi")
	public void updateTexImage2(Object surfaceTexture2) {
		((SurfaceTexture)surfaceTexture2).updateTexImage();
	}

	@SuppressLint("NewApi")
	public void getTransformMatrix2(Object surfaceTexture2, float[] transformationMatrix) {
		((SurfaceTexture)surfaceTexture2).getTransformMatrix(transformationMatrix);
	}
	
	/**
	 * 10 is passed as the GL texture name; the camera frames are bound to that texture id.
	 */
	@SuppressLint("NewApi")
	public SurfaceTexture createSurfaceTexture() {
		return new SurfaceTexture(10);
	}

}
