/*
 * Adds camera hooks to the service lifecycle: parameter and orientation input, the PlatformCamera
 * that receives frames, and the view that hosts the preview and added child views.
 */
package unnamed;

import android.hardware.Camera;
import android.view.View;

import com.evvivo.architect.PlatformCamera;
import com.evvivo.tools.services.PlatformService;

public interface CameraService extends PlatformService {

	public void setOrientation(int orientation);

	public void setCameraParameters(Camera.Parameters parameters);

	public void setPlatformCamera(PlatformCamera platformCamera);

	public void addViewToLayout(View view);

	public View getView();

}
