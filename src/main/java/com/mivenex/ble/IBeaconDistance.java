package com.mivenex.ble;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Distance of the key module from its RSSI, for passive keyless entry. Samples are kept as |rssi|
 * and compared, averaged, with the calibrated "carMin,carMax,nearMin,nearMax" of the current
 * device (BleNetController): in the car, near it, or away. Entering a class sends its PKE command.
 */
public class IBeaconDistance {
	public static final int DIS_UNKNOWN = 0;
	public static final int DIS_CAR = 1;
	public static final int DIS_NEAR = 2;
	public static final int DIS_FAR = 3;

	private final LinkedList<Double> _rssis = new LinkedList<>();
	private ArrayList<Double> _capture = null;
	private double[] _dis = null;
	private int _count = 4;
	private int _distance = DIS_UNKNOWN;
	// class whose command was accepted last
	private int _done = DIS_UNKNOWN;

	/**
	 * Starts afresh with the thresholds and rate of the current settings.
	 */
	public synchronized void init() {
		_rssis.clear();
		_distance = DIS_UNKNOWN;
		_done = DIS_UNKNOWN;
		_dis = null;
		TreeNode dev = UtilsField.curdev();
		String[] vals = dev == null ? new String[0] : dev.get("bt_dev").split(",");
		if (vals.length == 4) {
			try {
				double[] dis = new double[4];
				for (int i = 0; i < 4; i++)
					dis[i] = Double.parseDouble(vals[i].trim());
				_dis = dis;
			} catch (NumberFormatException e) {
			}
		}
		updateRate();
	}

	/**
	 * config.btpkerate is a percentage; a higher rate averages fewer samples and so reacts faster.
	 * Rates under 30% count as 100%, as for shake.
	 */
	public synchronized void updateRate() {
		float rate = UtilsApp.gsRuntime().getFloat("config.btpkerate") / 100;
		if (rate < 0.3)
			rate = 1;
		_count = Math.max(1, Math.round(4 / rate));
	}

	public synchronized void setCapture(ArrayList<Double> list) {
		_capture = list;
	}

	public synchronized int getDistance() {
		return _distance;
	}

	public void addRssi(int rssi) {
		int dis;
		synchronized (this) {
			double val = Math.abs(rssi);
			if (_capture != null)
				_capture.add(val);
			_rssis.add(val);
			while (_rssis.size() > _count)
				_rssis.removeFirst();
			if (_dis == null)
				return;
			double avg = 0;
			for (double v : _rssis)
				avg += v;
			avg = avg / _rssis.size();
			if (avg <= _dis[1])
				_distance = DIS_CAR;
			else if (avg <= _dis[3])
				_distance = DIS_NEAR;
			else
				_distance = DIS_FAR;
			dis = _distance;
			if (dis == _done || !UtilsField.btpke())
				return;
		}
		int ret;
		if (dis == DIS_FAR)
			ret = BLESend.bleLock();
		else if (dis == DIS_NEAR)
			ret = BLESend.bleUnlock();
		else
			ret = BLESend.bleLockSet();
		// a refused command is tried again with the next sample
		if (ret == 0) {
			synchronized (this) {
				_done = dis;
			}
		}
	}
}
