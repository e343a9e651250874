/*
 * Each run refreshes the Wi-Fi state and reads the last network fix, then steps the motion state
 * controller and starts the GPS timer. Only then does it queue a "tick" record. Because gpsState
 * is read after evaluateState, the record shows the state that this tick produced. A failure while
 * building the record is logged, which drops that tick's record but not the steps before it.
 */
package com.ixnoria.core;

import android.location.Location;

import com.ixnoria.core.sensing.MotionSensor;
import com.ixnoria.core.sensing.WifiScanner;
import com.ixnoria.util.log.LoggerFactory;

import org.json.JSONObject;

/**
 * The tick of the core service: reads Wi-Fi and the network fix, steps the GPS state machine,
 * starts the GPS timer and queues one record.
 */
public final class TaskScheduler implements Runnable {
	private static final String TAG = TaskScheduler.class.getSimpleName();

	private ALCoreService service;
	private MotionStateController controller;
	private MotionSensor motionSensor;

	public TaskScheduler(ALCoreService service) {
		this.service = service;
		this.controller = new MotionStateController(service);
		this.motionSensor = MotionSensor.getInstance(service);
	}

	/**
	 * Runs one tick; call it on the main thread.
	 */
	public final void run() {
		WifiScanner.getInstance(service.appContext).updateWifiState();
		Location location = service.getLastNetworkLocation();
		controller.evaluateState();
		service.startGpsTimer();

		try {
			JSONObject record = new JSONObject();
			record.put("type", "tick");
			record.put("time", System.currentTimeMillis());
			// Without a network fix the record carries no position fields.
			if (location != null) {
				record.put("lat", location.getLatitude());
				record.put("lng", location.getLongitude());
				record.put("accuracy", (double) location.getAccuracy());
				record.put("provider", location.getProvider());
			}
			record.put("gpsState", service.getGpsState());
			record.put("battery", service.batteryMonitor.getLevel());
			record.put("motion", motionSensor.getHistoryString());
			record.put("wifi", WifiScanner.toJson());
			// Stays 0 until scheduleAlarm sets an interval.
			record.put("interval", TickTask.tickInterval);
			service.recordPipeline.addRecord(record);
		} catch (Exception e) {
			LoggerFactory.getLogger().logException(1, TAG, e, "tick record");
		}
	}

	/**
	 * Only the motion sensor is stopped here.
	 */
	public final void stop() {
		motionSensor.stop();
	}
}
