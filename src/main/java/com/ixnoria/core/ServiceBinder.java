/*
 * Binder holding the ALCoreService passed to its constructor.
 */
package com.ixnoria.core;

import android.os.Binder;

public final class ServiceBinder extends Binder {
	private ALCoreService service;

	public ServiceBinder(ALCoreService service) {
		this.service = service;
	}
}
