/*
 * Queues one "idle" record through the service's pipeline, holding the current time and the whole
 * seconds since the service's last off time. For example, 90,500 ms gives idleS 90. A JSON failure
 * is logged rather than thrown, so it cannot escape into the timer thread.
 */
package com.ixnoria.core;

import com.ixnoria.util.log.LoggerFactory;

import org.json.JSONObject;

import java.util.TimerTask;

/**
 * One-shot report of how long the service had been idle, queued as a record.
 */
final class ReportTimerTask extends TimerTask {
	private static final String TAG = ReportTimerTask.class.getSimpleName();
	private ALCoreService service;

	ReportTimerTask(ALCoreService service) {
		this.service = service;
	}

	public final void run() {
		try {
			JSONObject record = new JSONObject();
			record.put("type", "idle");
			record.put("time", System.currentTimeMillis());
			record.put("idleS", (System.currentTimeMillis() - service.getLastOffTime()) / 1000L);
			service.recordPipeline.addRecord(record);
		} catch (Exception e) {
			LoggerFactory.getLogger().logException(1, TAG, e, "idle report");
		}
	}
}
