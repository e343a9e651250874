package com.ixnoria.user.callback;

import com.ixnoria.net.NetworkCallback;
import com.ixnoria.net.ResponseParser;
import com.ixnoria.user.content.data.ALEvents;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Parses the answer of an API request: text that is no JSON object, or an object with "error",
 * is a server error; any other object goes to onJsonResponse, and a JSONException there is a
 * server error too.
 */
public abstract class ALBaseNetworkHandler implements NetworkCallback {
	private ALEventListener listener;

	public ALBaseNetworkHandler(ALEventListener listener) {
		this.listener = listener;
	}

	public void onComplete(String response) {
		JSONObject json;
		try {
			json = ResponseParser.parseJson(response);
		} catch (Exception e) {
			notifyCallback(ALEvents.SERVER_ERROR_CALLBACK, response);
			return;
		}
		if (json.has("error")) {
			notifyCallback(ALEvents.SERVER_ERROR_CALLBACK, json.opt("error"));
			return;
		}
		try {
			onJsonResponse(json);
		} catch (JSONException e) {
			notifyCallback(ALEvents.SERVER_ERROR_CALLBACK, response);
		}
	}

	public abstract void onJsonResponse(JSONObject json) throws JSONException;

	public void onMalformedURLException(Exception e) {
		notifyCallback(ALEvents.GENERAL_ERROR_CALLBACK, e);
	}

	public void onIOException(IOException e) {
		notifyCallback(ALEvents.GENERAL_ERROR_CALLBACK, e);
	}

	public void notifyCallback(ALEvents event, Object data) {
		if (listener != null) {
			listener.handleEvent(event, data);
		}
	}
}
