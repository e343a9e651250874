package com.ixnoria.core.model;

/**
 * Immutable pair of ints, such as a latitude and longitude in E6 units.
 */
public final class IntPair {
	private final int first;
	private final int second;

	public IntPair(int first, int second) {
		this.first = first;
		this.second = second;
	}

	public final int getFirst() {
		return first;
	}

	public final int getSecond() {
		return second;
	}
}
