package com.ixnoria.core;

import java.util.TimerTask;

/**
 * Tick of the in-process timer: runs the service's tick on its main thread.
 */
final class PostTimerTask extends TimerTask {
	private ALCoreService service;

	PostTimerTask(ALCoreService service) {
		this.service = service;
	}

	public final void run() {
		service.mainHandler.post(new Runnable() {
			public void run() {
				service.alarmTask.run();
			}
		});
	}
}
