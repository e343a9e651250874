/*
 * Runs one motion detection on the handler thread. At most once per Config.uploadInterval, it then
 * switches the alarm service off when the device is still, or refreshes the network monitor and
 * switches the alarm service on otherwise.
 */
package com.ixnoria.core.sensing;

import com.ixnoria.core.Ixnoria;
import com.ixnoria.core.Config;
import com.ixnoria.core.NetworkStateMonitor;
import com.ixnoria.core.StateFlags;
import com.ixnoria.util.log.LoggerFactory;

final class MotionDetectTask implements Runnable 
{
	private MotionSensor owner;

	MotionDetectTask(MotionSensor owner) 
	{
		this.owner = owner;
	}

	public final void run() {
		try {
			owner.detectMove();
		} catch (Exception e) {
			// A failed detection is logged and skips the alarm logic, leaving lastTaskTime
			// unchanged.
			LoggerFactory.getLogger().log(11, "ALMotionSensor", "Thread of detectMove() has a crash !!!" + e.getMessage(), 3);
			return;
		}
		long now = System.currentTimeMillis();
		long d = now - this.owner.lastTaskTime;
		if (d < Config.uploadInterval) {
			return;
		}
		// Updated before the flag checks, so the interval restarts even when noMotionData returns
		// early.
		this.owner.lastTaskTime = now;
		if (StateFlags.noMotionData.get()) {
			return;
		}
		else if (StateFlags.deviceStill.get()) {
			Ixnoria.getInstance().turnOffAlarmService();
		} else {
			NetworkStateMonitor nm = NetworkStateMonitor.getInstance(this.owner.core.appContext);
			nm.refresh();
			// A startState of 7 skips turning the alarm service on.
			if (StateFlags.startState != 7) {
				Ixnoria.getInstance().turnOnAlarmService();
			}
		}
	}
}
