package com.ixnoria.core;

/**
 * The signed-in account: user id, device id, user name and token. Requests read it at send time.
 */
public final class SessionState {
	private static final SessionState instance = new SessionState();

	/** User id, -1 for none. */
	public long userId = -1;
	/** Device id, -1 for none. */
	public long deviceId = -1;
	/** User name, empty for none. */
	public String userName = "";
	/** Token, empty for none. */
	public String token = "";

	public static SessionState getInstance() {
		return instance;
	}

	public final synchronized void reset() {
		userId = -1;
		deviceId = -1;
		userName = "";
		token = "";
	}
}
