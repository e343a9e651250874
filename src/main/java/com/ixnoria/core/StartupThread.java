package com.ixnoria.core;

/**
 * Starts the core service as a manual start, then schedules the watchdog and the tick alarm.
 */
final class StartupThread extends Thread {
	private Ixnoria ixnoria;

	StartupThread(Ixnoria ixnoria) {
		this.ixnoria = ixnoria;
	}

	public final void run() {
		ixnoria.startCoreService(true);
		ixnoria.scheduleAutoReboot(ixnoria.getAppContext());
		ixnoria.scheduleAlarm();
	}
}
