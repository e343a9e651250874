package com.ixnoria.user.content.data;

/**
 * Callback event types returned to use
 * 
 */
public enum ALEvents {

	/**
	 * Any error happens in callback
	 */
	GENERAL_ERROR_CALLBACK,
	/**
	 * Server couldn't handle the request
	 */
	SERVER_ERROR_CALLBACK,

	// place api
	USERSTAYS_QUERY_CALLBACK,
	/**
	 * This event and the two after it deliver a List, which is empty when nothing usable was
	 * parsed.
	 */
	PLACES_QUERY_CALLBACK,
	USERSTATS_OF_A_PLACE_CALLBACK,
	USERSTAY_CANDIDATES_CALLBACK,

	// authentication api
	REGISTRATION_CALLBACK,
	AUTHENTICATE_CALLBACK;
}
