package com.ixnoria.user.content;

import com.ixnoria.core.model.Event;
import com.ixnoria.core.model.EventType;
import com.ixnoria.user.content.data.MotionState;

import java.util.Observable;
import java.util.Observer;

/**
 * Keeps the motion state that the latest MOTION event reported; the motion codes 0 to 4 are the
 * MotionState values in order.
 */
public class ALMotionManager implements Observer {
	private volatile MotionState motionState = MotionState.NODATA;

	public ALMotionManager() {
	}

	public void update(Observable observable, Object data) {
		if (data instanceof Event && ((Event) data).getType() == EventType.MOTION) {
			motionState = MotionState.values()[((Integer) ((Event) data).getData()).intValue()];
		}
	}

	public MotionState getMotionState() {
		return motionState;
	}
}
