package com.ixnoria.core;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Flags shared by the service, the sensors and the GPS state machine.
 */
public final class StateFlags {
	public static final AtomicBoolean gpsFix = new AtomicBoolean(false);
	public static final AtomicBoolean moving = new AtomicBoolean(false);
	public static final AtomicBoolean stationary = new AtomicBoolean(false);
	public static final AtomicBoolean alarmSet = new AtomicBoolean(false);
	public static final AtomicBoolean wakeLock = new AtomicBoolean(false);
	public static final AtomicBoolean batteryLow = new AtomicBoolean(false);
	public static final AtomicBoolean firstRun = new AtomicBoolean(false);
	public static final AtomicBoolean placeStable = new AtomicBoolean(false);
	public static final AtomicBoolean motionDetected = new AtomicBoolean(false);
	public static final AtomicBoolean networkEnabled = new AtomicBoolean(false);
	public static final AtomicBoolean clusterReady = new AtomicBoolean(false);
	public static final AtomicBoolean sessionOpen = new AtomicBoolean(false);
	public static final AtomicBoolean gpsEnabled = new AtomicBoolean(false);
	public static final AtomicBoolean sensorActive = new AtomicBoolean(false);
	public static final AtomicBoolean uploadPending = new AtomicBoolean(false);
	public static final AtomicBoolean locationKnown = new AtomicBoolean(false);
	public static final AtomicBoolean cellScanning = new AtomicBoolean(false);

	public static int startState;

	private static final AtomicBoolean[] ALL = { gpsFix, moving, stationary, alarmSet, wakeLock,
			batteryLow, firstRun, placeStable, motionDetected, networkEnabled, clusterReady,
			sessionOpen, gpsEnabled, sensorActive, uploadPending, locationKnown, cellScanning };

	public static void reset() {
		for (int i = 0; i < ALL.length; i++) {
			ALL[i].set(false);
		}
	}
}
