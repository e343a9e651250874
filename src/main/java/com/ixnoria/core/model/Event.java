package com.ixnoria.core.model;

/**
 * What observers of UpdateNotifier receive: a MOTION event carries the motion code as an Integer,
 * a LOCATION event the Location.
 */
public final class Event {
	private EventType type;
	private Object data;

	public Event(EventType type, Object data) {
		this.type = type;
		this.data = data;
	}

	public final EventType getType() {
		return type;
	}

	public final Object getData() {
		return data;
	}
}
