package com.ixnoria.util.log;

import android.util.Log;

/**
 * Writes the SDK's log lines to android.util.Log: level 0 as info, any other level as a warning.
 * The type is the caller's category and is not written.
 */
public final class Logger {

	public final void log(int type, String tag, String msg, int level) {
		if (level == 0) {
			Log.i(tag, msg);
		} else {
			Log.w(tag, msg);
		}
	}

	public final void logException(int type, String tag, Exception e, String msg) {
		Log.w(tag, msg, e);
	}
}
