package unnamed;

import com.evvivo.architect.ArchitectView;
import com.evvivo.architect.ServiceManager;
import com.evvivo.tools.listener.OrientationListener;

import java.util.List;

/**
 * Forwards orientation and compass accuracy changes to the service manager and its listeners.
 */
public class ServiceOrientationListener implements OrientationListener {

    final ServiceManager serviceManager;

    /**
     * @param aServiceManager the service manager receiving the orientation updates
     */
    public ServiceOrientationListener(final ServiceManager aServiceManager) {
        serviceManager = aServiceManager;
    }

    @Override
    public void onAbsoluteDeviceOrientationChanged(final int orientation) {
        // Forwarding is skipped while the view is paused or when there is no host service.
        // The call after this block runs either way.
        if (!ArchitectView.isPaused() && ServiceManager.hostServiceOf(serviceManager) != null) {
            ServiceManager.hostServiceOf(serviceManager).setOrientation(orientation);
        }
        ServiceManager.forwardOrientationChanged(serviceManager, ServiceManager.nativePointerOf(serviceManager), orientation);
    }

    @Override
    public void onRelativeDeviceOrientationChanged(final int orientation) {
    }

    @Override
    public void onDeviceAlignmentChanged(final float[] rotationMatrix, final float alignment) {
        ServiceManager.forwardOrientationMatrix(serviceManager, ServiceManager.nativePointerOf(serviceManager), rotationMatrix);
    }

    @Override
    public void onCompassAccuracyChanged(int compassAccuracy) {
        // This is an unchecked cast. The list must hold only SensorAccuracyChangeListener
        // instances, or the loop throws ClassCastException.
        for (ArchitectView.SensorAccuracyChangeListener listener : (List<ArchitectView.SensorAccuracyChangeListener>) ServiceManager.sensorAccuracyListenersOf(serviceManager)) {
            listener.onCompassAccuracyChanged(compassAccuracy);
        }
    }
}
