/*
 * Holds one accelerometer reading: time, three axis values, magnitude and proximity. The magnitude
 * is stored as given and is not computed from the axes.
 */
package com.ixnoria.core.model;

/**
 * One accelerometer reading.
 */
public final class SensorSample {
	public long time;
	public float accelX;
	public float accelY;
	public float accelZ;
	public float magnitude;
	public float proximity;

	public SensorSample(long time, float accelX, float accelY, float accelZ, float magnitude, float proximity) {
		this.time = time;
		this.accelX = accelX;
		this.accelY = accelY;
		this.accelZ = accelZ;
		this.magnitude = magnitude;
		this.proximity = proximity;
	}
}
