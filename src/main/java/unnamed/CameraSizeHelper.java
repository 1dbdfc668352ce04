/*
 * A lazily created single instance that returns the preview sizes listed by the given camera
 * parameters, unchanged.
 */
package unnamed;

import android.hardware.Camera;

import java.util.List;

public class CameraSizeHelper {
	
	private static CameraSizeHelper instance = null;
	
	public static final CameraSizeHelper getInstance() {
        if(instance == null) {
            instance = new CameraSizeHelper();
        }
        return instance;
    }

	public List<Camera.Size> getSupportedPreviewSizes(Camera.Parameters parameters) {
		return parameters.getSupportedPreviewSizes();
	}
}
