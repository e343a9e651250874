package com.ixnoria.core.model;

/**
 * One stored location sample.
 */
public final class BaseRecord {
	public int latE6;
	public int lngE6;
	/**
	 * Epoch seconds.
	 */
	public int timeS;
	/**
	 * Accuracy in metres.
	 */
	public int radiusM;
	/**
	 * Seconds since the previous stored sample of the same provider, 0 for the first.
	 */
	public int intervalS;

	public BaseRecord() {
	}
}
