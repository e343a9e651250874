package com.ixnoria.user.content;

/**
 * State of the current place detection
 * 
 */
enum PlaceState {
	/**
	 * Initial state 
	 */
	UNKNOWN, 
		/**
	 * In process of asking server for arrival data
	 */
	ARRIVAL_SYNCING,
	/**
	 * In process of asking server for departure data
	 */
	DEPARTURE_SYNCING,
	/**
	 * Data has arrived from server about arrival user stay
	 */
	ARRIVAL_DETECTED, 
	/**
	 * Data has arrived from server about departure user stay
	 */
	DEPARTURE_DETECTED
}
