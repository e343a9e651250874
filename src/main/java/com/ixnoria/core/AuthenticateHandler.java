/*
 * Handles an authentication answer just like RegistrationHandler, saving the returned account, but
 * reports AUTHENTICATE_CALLBACK on success.
 */
package com.ixnoria.core;

import com.ixnoria.user.callback.ALEventListener;
import com.ixnoria.user.content.data.ALEvents;

/**
 * As RegistrationHandler, ending in AUTHENTICATE_CALLBACK.
 */
final class AuthenticateHandler extends RegistrationHandler {

	AuthenticateHandler(Ixnoria ixnoria, ALEventListener listener) {
		super(ixnoria, listener, ALEvents.AUTHENTICATE_CALLBACK);
	}
}
