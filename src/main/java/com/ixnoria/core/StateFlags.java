/*
 * Flags shared by several threads, each held in an AtomicBoolean so that reads and writes need no
 * lock. reset clears every flag in ALL. startState is a plain int and is neither atomic nor reset.
 */
package com.ixnoria.core;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Flags shared by the service, the sensors and the GPS state machine.
 */
public final class StateFlags {
	public static final AtomicBoolean serviceRunning = new AtomicBoolean(false);
	public static final AtomicBoolean moving = new AtomicBoolean(false);
	public static final AtomicBoolean stationary = new AtomicBoolean(false);
	public static final AtomicBoolean alarmSet = new AtomicBoolean(false);
	public static final AtomicBoolean wakeLock = new AtomicBoolean(false);
	public static final AtomicBoolean batteryLow = new AtomicBoolean(false);
	public static final AtomicBoolean alarmActive = new AtomicBoolean(false);
	public static final AtomicBoolean inTransit = new AtomicBoolean(false);
	public static final AtomicBoolean wifiChanged = new AtomicBoolean(false);
	public static final AtomicBoolean deviceStill = new AtomicBoolean(false);
	public static final AtomicBoolean clusterReady = new AtomicBoolean(false);
	public static final AtomicBoolean newCellSeen = new AtomicBoolean(false);
	public static final AtomicBoolean noMotionData = new AtomicBoolean(false);
	public static final AtomicBoolean wifiScanEmpty = new AtomicBoolean(false);
	public static final AtomicBoolean wifiStable = new AtomicBoolean(false);
	public static final AtomicBoolean waiting = new AtomicBoolean(false);
	public static final AtomicBoolean wifiDisabled = new AtomicBoolean(false);

	public static int startState;

	/**
	 * reset clears only what this array lists; it names all 17 flags above, and a flag added
	 * without an entry here would keep its value across reset.
	 */
	private static final AtomicBoolean[] ALL = { serviceRunning, moving, stationary, alarmSet, wakeLock,
			batteryLow, alarmActive, inTransit, wifiChanged, deviceStill, clusterReady,
			newCellSeen, noMotionData, wifiScanEmpty, wifiStable, waiting, wifiDisabled };

	public static void reset() {
		for (int i = 0; i < ALL.length; i++) {
			ALL[i].set(false);
		}
	}
}
