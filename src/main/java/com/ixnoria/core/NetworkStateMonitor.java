/*
 * A process-wide single instance that checks connectivity and, when the active network is
 * connected, asks Ixnoria to flush queued records. The first getInstance call fixes the Context;
 * later calls return that same instance and ignore their argument.
 */
package com.ixnoria.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the active network and, when it is connected, asks Ixnoria to upload queued records.
 */
public final class NetworkStateMonitor {
	private static NetworkStateMonitor instance = null;
	private Context context;

	private NetworkStateMonitor(Context context) {
		this.context = context;
	}

	public static synchronized NetworkStateMonitor getInstance(Context context) {
		if (instance == null) {
			instance = new NetworkStateMonitor(context);
		}
		return instance;
	}

	public final void refresh() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			Ixnoria.getInstance().flush();
		}
	}
}
