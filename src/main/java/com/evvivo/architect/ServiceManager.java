/*
 * Keeps a registry of platform services keyed by name and a native counterpart created in the
 * constructor. The registry holds a sensor service built here and a camera service passed in.
 * startService, sendToService and stopService look services up by name. pause and resume switch an
 * orientation event listener and forward to started services. destroy restarts every service and
 * then frees the native object. The orientation callback reads the absolute device orientation
 * from the sensor service and passes on only changes, and static helpers give outside code the
 * native pointer, listener list, host service and the private native orientation calls.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

import com.evvivo.tools.listener.OrientationListener;
import com.evvivo.tools.services.PlatformService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.CameraService;
import unnamed.NativeComponent;
import unnamed.ServiceOrientationListener;

public class ServiceManager implements NativeComponent {

	private static final String TAG = ServiceManager.class.getSimpleName();

	private final Activity activity;
	private final List<ArchitectView.SensorAccuracyChangeListener> sensorAccuracyListeners;
	private final SensorService sensorService;
	private final CameraService hostService;
	/**
	 * Keys come from each service's getName(); the host service is put second, so if both names
	 * match it replaces the sensor service.
	 */
	private final Map<String, PlatformService> services;
	/**
	 * Handle returned by createNative; it is set once and passed to every native call, including
	 * destroyNative.
	 */
	private final long nativePointer;
	private int lastOrientation = 0;
	/**
	 * Without this flag the first reading would be dropped whenever it equals the initial 0.
	 */
	private boolean orientationKnown = false;
	private final OrientationEventListener orientationEventListener;

	/**
	 * Field initializers run before the constructor body, so this listener exists when the sensor
	 * service is built from it.
	 */
	private final OrientationListener orientationListener = new ServiceOrientationListener(this);

	public ServiceManager(final Activity activity, final CameraService hostService) {
		this.services = new HashMap<String, PlatformService>();
		this.activity = activity;
		this.sensorAccuracyListeners = new ArrayList<ArchitectView.SensorAccuracyChangeListener>();
		this.sensorService = new SensorService(activity, orientationListener);
		this.services.put(sensorService.getName(), sensorService);
		this.hostService = hostService;
		this.services.put(this.hostService.getName(), this.hostService);
		this.nativePointer = createNative();
		// Created disabled; nothing reaches the callback until resume enables it.
		this.orientationEventListener = new OrientationEventListener(activity, SensorManager.SENSOR_DELAY_GAME) {

			@Override
			public void onOrientationChanged(int fullOrientation) {
				// The fullOrientation argument is ignored. Readings of 90, 90, 180 forward 90 once
				// and then 180.
				int newOrientation = sensorService.getAbsoluteDeviceOrientation();
				if (!orientationKnown || newOrientation != lastOrientation) {
					lastOrientation = newOrientation;
					orientationKnown = true;
					orientationListener.onAbsoluteDeviceOrientationChanged(newOrientation);
				}
			}
		};
	}

	/**
	 * The listener is disabled first, and services that were never started get no onPause.
	 */
	public void pause() {
		orientationEventListener.disable();

		for (PlatformService platformService : services.values()) {
			if (platformService.isStarted()) {
				platformService.onPause();
			}
		}
	}

	public void resume() {
		orientationEventListener.enable();
		for (PlatformService platformService : services.values()) {
			if (platformService.isStarted()) {
				platformService.onResume();
			}
		}
	}

	public void onServiceEvent(String service) {

	}

	public SensorService getSensorService() {
		return sensorService;
	}

	/**
	 * The native manager and the sensor service both receive the same view pointer.
	 */
	public void attachArchitectView(final long architectViewNativePointer) {
		setNativeArchitectView(this.nativePointer, architectViewNativePointer);
		this.sensorService.setArchitectViewPointer(architectViewNativePointer);
	}

	/**
	 * Every registered service is restarted, started or not, before the native object is released.
	 */
	public void destroy() {
		for (PlatformService platformService : services.values()) {
			platformService.restart();
		}
		destroyNative(nativePointer);

	}

	public void addSensorAccuracyChangeListener(ArchitectView.SensorAccuracyChangeListener listener) {
		this.sensorAccuracyListeners.add(listener);
	}

	public void removeSensorAccuracyChangeListener(ArchitectView.SensorAccuracyChangeListener listener) {
		this.sensorAccuracyListeners.remove(listener);
	}

	/**
	 * Unknown names and already started services are no-ops; a start failure is reported to native
	 * code. The result is true in all cases.
	 */
	public boolean startService(final String service) {
		final PlatformService platformService = services.get(service);
		if (platformService != null && !platformService.isStarted()) {
			if (platformService.start()) {
				platformServiceStarted(nativePointer, service);
			} else {
				platformServiceFailed(nativePointer, service, "could not start service");
			}
		}
		return true;
	}

	/**
	 * Unknown names give false; otherwise the result is whatever prepare returns.
	 */
	public boolean sendToService(final String serviceName, final Object message) {
		final PlatformService platformService = services.get(serviceName);
		return platformService != null ? platformService.prepare(message) : false;
	}

	public void stopService(final String service) {
		final PlatformService platformService = services.get(service);
		// While the activity is finishing nothing is stopped, so services stay marked as started.
		if (activity != null && !activity.isFinishing()) {
			if (platformService != null && platformService.isStarted()) {
				platformService.stop();
			}
		}
	}

	@Override
	public native long createNative();

	@Override
	public native void destroyNative(long nativePointer);

	private native void platformServiceFailed(long nativePointer, String platformServiceName, String reason);

	private native void platformServiceStarted(long nativePointer, String platformServiceName);

	private native void orientationChanged(long nativePointer, int screenOrientation);

	private native void setNativeArchitectView(long nativePointer, long architectViewNativePointer);

	private native void setOrientationMatrix(long nativePointer, float[] orientationMatrix);

	public CameraService getHostService() {
		return hostService;
	}

	/**
	 * The pointer argument is passed through as given, not taken from the manager's own field.
	 */
	public static void forwardOrientationMatrix(ServiceManager serviceManager, long nativePointer, float[] orientationMatrix) {
		serviceManager.setOrientationMatrix(nativePointer, orientationMatrix);
	}

	public static long nativePointerOf(ServiceManager serviceManager) {
		return serviceManager.nativePointer;
	}

	/**
	 * Returns the live list, not a copy, so callers see later add and remove calls.
	 */
	public static List sensorAccuracyListenersOf(ServiceManager serviceManager) {
		return serviceManager.sensorAccuracyListeners;
	}

	public static void forwardOrientationChanged(ServiceManager serviceManager, long nativePointer, int screenOrientation) {
		serviceManager.orientationChanged(nativePointer, screenOrientation);
	}

	public static CameraService hostServiceOf(ServiceManager serviceManager) {
		return serviceManager.hostService;
	}
}
