package com.ixnoria.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixed-size ring; the newest entry overwrites the oldest once the ring is full.
 */
public final class CircularBuffer {
	private Object[] slots;
	private int head = -1;
	private int count = 0;

	public CircularBuffer(int capacity) {
		slots = new Object[capacity];
	}

	public final synchronized void add(Object o) {
		head = (head + 1) % slots.length;
		slots[head] = o;
		if (count < slots.length) {
			count++;
		}
	}

	public final synchronized int size() {
		return count;
	}

	public final synchronized Object get(int i) {
		if (i < 0 || i >= slots.length) {
			return null;
		}
		return slots[i];
	}

	/**
	 * Slot of the newest entry, -1 while empty.
	 */
	public final synchronized int getHead() {
		return head;
	}

	/**
	 * Slots from start to end inclusive, both taken modulo the capacity, wrapping past the last
	 * slot. start == end + 1 means nothing was added since, and gives an empty list.
	 */
	public final synchronized List getRange(int start, int end) {
		ArrayList range = new ArrayList();
		if (start == end + 1) {
			return range;
		}
		int n = slots.length;
		int last = ((end % n) + n) % n;
		int i = ((start % n) + n) % n;
		while (true) {
			range.add(slots[i]);
			if (i == last) {
				break;
			}
			i = (i + 1) % n;
		}
		return range;
	}
}
