package com.ixnoria.core;

import com.ixnoria.user.callback.ALBaseNetworkHandler;
import com.ixnoria.user.callback.ALEventListener;
import com.ixnoria.user.content.data.ALEvents;

import org.json.JSONObject;

/**
 * Saves the account that the server answers with, then tells the listener.
 */
class RegistrationHandler extends ALBaseNetworkHandler {
	private Ixnoria ixnoria;
	private ALEvents doneEvent;

	RegistrationHandler(Ixnoria ixnoria, ALEventListener listener) {
		this(ixnoria, listener, ALEvents.REGISTRATION_CALLBACK);
	}

	RegistrationHandler(Ixnoria ixnoria, ALEventListener listener, ALEvents doneEvent) {
		super(listener);
		this.ixnoria = ixnoria;
		this.doneEvent = doneEvent;
	}

	/**
	 * An answer without "user" is a server error.
	 */
	@Override
	public void onJsonResponse(JSONObject json) {
		if (json.optJSONObject("user") == null) {
			notifyCallback(ALEvents.SERVER_ERROR_CALLBACK, json);
			return;
		}
		ixnoria.getProfileManager().parseAndSaveAccount(json);
		notifyCallback(doneEvent, json);
	}
}
