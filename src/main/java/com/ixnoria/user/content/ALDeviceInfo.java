package com.ixnoria.user.content;

import android.content.Context;

import com.ixnoria.core.SessionState;
import com.ixnoria.net.NetworkClient;

/**
 * Holds the context, session and request runner for device requests.
 */
public class ALDeviceInfo {
	private Context context;
	private SessionState session;
	private NetworkClient client;

	public ALDeviceInfo(Context context, SessionState session, NetworkClient client) {
		this.context = context;
		this.session = session;
		this.client = client;
	}
}
