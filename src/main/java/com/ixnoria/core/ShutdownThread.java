package com.ixnoria.core;

/**
 * Cancels the tick alarm, stops the core service and stops the watchdog.
 */
final class ShutdownThread extends Thread {
	private Ixnoria ixnoria;

	ShutdownThread(Ixnoria ixnoria) {
		this.ixnoria = ixnoria;
	}

	public final void run() {
		ixnoria.cancelAlarm();
		ixnoria.stopCoreService();
		ixnoria.stopMasterService();
	}
}
