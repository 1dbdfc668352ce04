/*
 * Maps the default display's rotation to a camera display orientation in degrees and applies it
 * through a reflectively looked-up setDisplayOrientation method, logging and printing any failure
 * instead of throwing. A single instance is created on first use of getInstance.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class CameraOrientationHelper {
	private static CameraOrientationHelper instance = null;
	
	private static final String TAG = "Capsule";

	/**
	 * Creates the instance on the first call and returns the same one afterwards.
	 */
	public static final CameraOrientationHelper getInstance() {
        if(instance == null) {
            instance = new CameraOrientationHelper();
        }
        return instance;
    }
	
	public int getDisplayRotation(Display display){
		return display.getRotation();
	}
	
	public void setCameraDisplayOrientation(Activity activity, Camera camera) {
		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
	    int degrees = 0;
	    // Example: ROTATION_0 gives 90 and ROTATION_90 gives 0; a value matching no case leaves
	    // degrees at 0.
	    switch (CameraCompat.getDisplayOrientation(display)) {
	    	case Surface.ROTATION_0: degrees = 90; break;
	        case Surface.ROTATION_90: degrees = 0; break;
	        case Surface.ROTATION_180: degrees = 270; break;
	        case Surface.ROTATION_270: degrees = 180; break;
	    }

	    // setDisplayOrientation() is looked up reflectively
	    try {
	    	// getMethod throws NoSuchMethodException rather than returning null, so a missing
	    	// method ends in the catch block below.
	    	Method setDisplayOrientation = camera.getClass().getMethod("setDisplayOrientation", new Class[] {int.class});
	    	if (setDisplayOrientation != null) {
	    		setDisplayOrientation.invoke(camera, degrees);
	    	}
	    } catch (Exception e) {
	    	Log.e(TAG, "error while setting display orientation");
	    	e.printStackTrace();
	    }
	    
	}
}
