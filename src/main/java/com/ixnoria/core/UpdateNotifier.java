/*
 * A process-wide singleton Observer that passes each update, with the same Observable and
 * argument, on to every observer registered with it. Registration skips duplicates by equals, and
 * all methods lock the instance.
 */
package com.ixnoria.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

public final class UpdateNotifier implements Observer {
	private static UpdateNotifier instance = new UpdateNotifier();
	private ArrayList observers = new ArrayList();

	public static UpdateNotifier getInstance() {
		return instance;
	}

	public final synchronized void addObserver(Observer o) {
		if (!observers.contains(o)) {
			observers.add(o);
		}
	}

	public final synchronized void clearObservers() {
		observers.clear();
	}

	public final synchronized void update(Observable o, Object arg) {
		for (Iterator iter = observers.iterator(); iter.hasNext();) {
			Observer observer = (Observer) iter.next();
			// Callbacks run while the lock is held and during iteration, so an observer must not
			// add or clear observers from inside update.
			if (observer != null)
				observer.update(o, arg);
		}
	}
}
