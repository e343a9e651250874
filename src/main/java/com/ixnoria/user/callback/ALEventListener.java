package com.ixnoria.user.callback;

import com.ixnoria.user.content.data.ALEvents;

/**
 * Handed in by the app to receive the results of the SDK's requests. It is called on the
 * request's own thread.
 */
public interface ALEventListener {
	public void handleEvent(ALEvents event, Object data);
}
