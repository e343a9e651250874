/*
 * MOTION events carry an Integer motion code; LOCATION events carry a Location.
 */
package com.ixnoria.core.model;

public enum EventType {
	MOTION,
	LOCATION
}
