package com.ixnoria.core;

import java.util.TimerTask;

/**
 * Ends the GPS speed watch that startGpsTimer began.
 */
final class LocationTimerTask extends TimerTask {
	private ALCoreService service;

	LocationTimerTask(ALCoreService service) {
		this.service = service;
	}

	public final void run() {
		service.stopSpeedWatch();
	}
}
