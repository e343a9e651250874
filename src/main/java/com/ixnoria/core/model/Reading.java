package com.ixnoria.core.model;

/**
 * One speed segment built by TrackAnalyzer.buildSegments.
 */
public final class Reading {
	/**
	 * Speed in m/s.
	 */
	public float score;
	public int timeS;
	/**
	 * Half the span of the segment in seconds: the time it covers.
	 */
	public int state;

	public Reading(float score, int timeS, int state) {
		this.score = score;
		this.timeS = timeS;
		this.state = state;
	}
}
