package com.ixnoria.core;

import com.ixnoria.core.model.IntPair;

/**
 * VisitTracker's entry for one grid cell: its position, last visit time and visit count.
 */
final class LocationSample {
	long timestamp;
	IntPair position;
	int visits;

	LocationSample(long timestamp, IntPair position, int visits) {
		this.timestamp = timestamp;
		this.position = position;
		this.visits = visits;
	}
}
