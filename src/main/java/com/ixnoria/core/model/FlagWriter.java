package com.ixnoria.core.model;

import com.ixnoria.util.log.LoggerFactory;

/**
 * Collects the state, reasons and transition bits of one state machine step and logs them as one
 * entry.
 */
public final class FlagWriter {
	private static final String TAG = FlagWriter.class.getSimpleName();

	private static int state = 0;
	private static int reasons = 0;
	private static int transition = 0;

	public static synchronized void appendFlags(int inState, int inReasons, int inTransition) {
		state |= inState;
		reasons |= inReasons;
		transition |= inTransition;
	}

	public static synchronized void flush() {
		LoggerFactory.getLogger().log(1, TAG, "state=" + state + " reasons=" + reasons + " transition=" + transition, 0);
		state = 0;
		reasons = 0;
		transition = 0;
	}
}
