package com.evvivo.architect;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.WindowManager;

import com.evvivo.tools.listener.OrientationListener;
import com.evvivo.tools.services.PlatformService;

import unnamed.CameraCompat;

/**
 * Reads the accelerometer and the magnetic field while started (and not paused) and reports to its
 * listener how the device is turned, where it points and how accurate the compass is.
 */
public class SensorService implements PlatformService, SensorEventListener {

	private final Context context;
	private final OrientationListener orientationListener;
	private final SensorManager sensorManager;
	/**
	 * Preallocated and reused, so sensor events allocate nothing.
	 */
	private final float[] gravity = new float[3];
	private final float[] geomagnetic = new float[3];
	/**
	 * 16 entries, so getRotationMatrix fills a 4x4 matrix.
	 */
	private final float[] rotationMatrix = new float[16];
	private final float[] orientation = new float[3];
	private boolean hasGravity = false;
	private boolean hasGeomagnetic = false;
	/**
	 * -1 means nothing has been reported yet, so the first real reading always differs and is
	 * reported.
	 */
	private int relativeOrientation = -1;
	private int compassAccuracy = -1;
	private State state = State.STOPPED;
	private long architectViewPointer;

	public SensorService(final Context context, final OrientationListener orientationListener) {
		this.context = context;
		this.orientationListener = orientationListener;
		this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * True when the device has both sensors.
	 */
	@Override
	public boolean prepare(final Object o) {
		// The argument is ignored.
		return sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null && sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null;
	}

	@Override
	public boolean start() {
		if (!register()) {
			return false;
		}
		state = State.STARTED;
		return true;
	}

	/**
	 * Registers for both sensors; on failure neither stays registered.
	 */
	private boolean register() {
		// '&' rather than '&&', so the second registration is tried even when the first fails.
		final boolean registered = sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME)
				& sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
		if (!registered) {
			// Removes both registrations, including one that succeeded.
			sensorManager.unregisterListener(this);
		}
		return registered;
	}

	@Override
	public void stop() {
		sensorManager.unregisterListener(this);
		state = State.STOPPED;
	}

	/**
	 * Stops and forgets the readings, so a later start reports afresh.
	 */
	@Override
	public void restart() {
		// Leaves the service stopped; a later start is still needed.
		stop();
		hasGravity = false;
		hasGeomagnetic = false;
		relativeOrientation = -1;
		compassAccuracy = -1;
	}

	@Override
	public String getName() {
		return "sensors";
	}

	@Override
	public boolean isStarted() {
		return state == State.STARTED;
	}

	@Override
	public void onPause() {
		// The state stays STARTED, so isStarted stays true while paused.
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onResume() {
		// The state is left as it is.
		register();
	}

	/**
	 * @return the display rotation, a Surface.ROTATION_* value
	 */
	public int getAbsoluteDeviceOrientation() {
		return CameraCompat.getDisplayOrientation(((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
	}

	/**
	 * @param architectViewPointer native pointer of the architect view the readings are for
	 */
	public void setArchitectViewPointer(final long architectViewPointer) {
		this.architectViewPointer = architectViewPointer;
	}

	@Override
	public void onSensorChanged(final SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// Copied because the event's values array is not ours to keep.
			System.arraycopy(event.values, 0, gravity, 0, 3);
			hasGravity = true;
			// Gravity's direction in the screen plane, rounded to a quarter turn.
			final int relative = ((int) Math.round(Math.toDegrees(Math.atan2(gravity[0], gravity[1])) / 90) * 90 + 360) % 360;
			if (relative != relativeOrientation) {
				relativeOrientation = relative;
				orientationListener.onRelativeDeviceOrientationChanged(relative);
			}
		} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			System.arraycopy(event.values, 0, geomagnetic, 0, 3);
			hasGeomagnetic = true;
			// Magnetic events also carry their accuracy, so accuracy changes are seen from every
			// reading.
			onAccuracyChanged(event.sensor, event.accuracy);
		}
		// Fails while the device is in free fall or the field is too weak; nothing is reported then.
		if (hasGravity && hasGeomagnetic && SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic)) {
			SensorManager.getOrientation(rotationMatrix, orientation);
			// The azimuth comes in radians from -π to π and is mapped to 0–360. For example, -90°
			// becomes 270.
			orientationListener.onDeviceAlignmentChanged(rotationMatrix, (float) ((Math.toDegrees(orientation[0]) + 360) % 360));
		}
	}

	/**
	 * Reports the compass accuracy when it changes.
	 */
	@Override
	public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
		// Only compass accuracy is reported, and only when it changes.
		if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD && accuracy != compassAccuracy) {
			compassAccuracy = accuracy;
			orientationListener.onCompassAccuracyChanged(accuracy);
		}
	}
}
