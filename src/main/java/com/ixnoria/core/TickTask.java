package com.ixnoria.core;

/**
 * Keeps the tick interval that Ixnoria.scheduleAlarm sets; each tick's record carries it.
 */
public final class TickTask {
	static long tickInterval = 0;

	public static void setTickInterval(long interval) {
		tickInterval = interval;
	}
}
