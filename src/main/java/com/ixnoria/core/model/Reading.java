package com.ixnoria.core.model;

/**
 * One speed segment built by TrackAnalyzer.buildSegments.
 */
public final class Reading {
	/**
	 * Speed in m/s.
	 */
	public float speed;
	public int timeS;
	/**
	 * Half the span of the segment in seconds: the time it covers.
	 */
	public int spanS;

	public Reading(float speed, int timeS, int spanS) {
		this.speed = speed;
		this.timeS = timeS;
		this.spanS = spanS;
	}
}
