package com.ixnoria.user.content.data;

/**
 * An enum describe a device's movement state.
 * 
 * 
 */
public enum MotionState {
	/**
	 * The device is staying in the same area.
	 */
	STATIONARY,
	
	/**
	 * The device is walking.
	 */
	WALKING,
	
	/**
	 * The device is doing micro movement.
	 */
	MICROMOVEMENT,
	
	/**
	 * No data is retrieved to tell the division of the movement state.
	 */
	NODATA,
	
	/**
	 * The device is in a big movement, it could be in a vehicle or other ways of transportation.
	 */
	BIGMOVEMENT;
}
