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
        // Forwarding is skipped when ArchitectView.a() is true or ServiceManager.g returns null.
        // The call after this block runs either way.
        if (!ArchitectView.a() && ServiceManager.g(serviceManager) != null) {
            ServiceManager.g(serviceManager).a(orientation);
        }
        ServiceManager.a(serviceManager, ServiceManager.e(serviceManager), orientation);
    }

    @Override
    public void onRelativeDeviceOrientationChanged(final int orientation) {
    }

    @Override
    public void onDeviceAlignmentChanged(final float[] rotationMatrix, final float alignment) {
        ServiceManager.a(serviceManager, ServiceManager.e(serviceManager), rotationMatrix);
    }

    @Override
    public void onCompassAccuracyChanged(int compassAccuracy) {
        // This is an unchecked cast. The list must hold only SensorAccuracyChangeListener
        // instances, or the loop throws ClassCastException.
        for (ArchitectView.SensorAccuracyChangeListener listener : (List<ArchitectView.SensorAccuracyChangeListener>) ServiceManager.f(serviceManager)) {
            listener.onCompassAccuracyChanged(compassAccuracy);
        }
    }
}
