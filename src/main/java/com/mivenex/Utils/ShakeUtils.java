package com.mivenex.Utils;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Shake detector on the accelerometer. A sample accelerates when its magnitude, less gravity, is above
 * the sensitivity (m/s^2, default 13); a shake is heard when, over the last half second, at least
 * four samples were taken and three quarters of them accelerated.
 */
public class ShakeUtils implements SensorEventListener {
	public interface Listener {
		void hearShake();
	}

	static final long WINDOW_NS = 500000000L;

	private final Listener _listener;
	private SensorManager _sm;
	private float _sensitivity = 13;
	private final long[] _times = new long[64];
	private final boolean[] _accel = new boolean[64];
	private int _head = 0, _count = 0;

	public ShakeUtils(Listener listener) {
		_listener = listener;
	}

	public void setSensitivity(float s) {
		_sensitivity = s;
	}

	/**
	 * Returns false when the device has no accelerometer.
	 */
	public boolean start(SensorManager sm) {
		if (_sm != null)
			return true;
		if (sm == null)
			return false;
		Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor == null)
			return false;
		_sm = sm;
		sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		return true;
	}

	public void stop() {
		if (_sm != null) {
			_sm.unregisterListener(this);
			_sm = null;
		}
		_count = 0;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		boolean accel = Math.abs(Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH) > _sensitivity;
		long now = event.timestamp;

		// ring buffer of the samples inside the window
		int pos = (_head + _count) % _times.length;
		_times[pos] = now;
		_accel[pos] = accel;
		if (_count < _times.length) _count++;
		else _head = (_head + 1) % _times.length;
		while (_count > 0 && now - _times[_head] > WINDOW_NS) {
			_head = (_head + 1) % _times.length;
			_count--;
		}

		int n = 0;
		for (int i = 0; i < _count; i++)
			if (_accel[(_head + i) % _times.length]) n++;
		if (_count >= 4 && n * 4 >= _count * 3) {
			_count = 0;
			_listener.hearShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
