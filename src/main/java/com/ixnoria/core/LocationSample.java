package com.ixnoria.core;

import com.ixnoria.core.model.IntPair;

/**
 * VisitTracker's entry for one grid cell; accuracy holds the visit count.
 */
final class LocationSample {
	long timestamp;
	IntPair source;
	int accuracy;

	LocationSample(long timestamp, IntPair source, int accuracy) {
		this.timestamp = timestamp;
		this.source = source;
		this.accuracy = accuracy;
	}
}
