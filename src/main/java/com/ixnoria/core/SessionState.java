package com.ixnoria.core;

/**
 * The signed-in account: user id, device id, user name and token. Requests read it at send time.
 */
public final class SessionState {
	private static final SessionState instance = new SessionState();

	/** User id, -1 for none. */
	public long startTime = -1;
	/** Device id, -1 for none. */
	public long endTime = -1;
	/** User name, empty for none. */
	public String ssid = "";
	/** Token, empty for none. */
	public String bssid = "";

	public static SessionState getInstance() {
		return instance;
	}

	public final synchronized void reset() {
		startTime = -1;
		endTime = -1;
		ssid = "";
		bssid = "";
	}
}
