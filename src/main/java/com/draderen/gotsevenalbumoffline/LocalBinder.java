package com.draderen.gotsevenalbumoffline;

import android.os.Binder;

/** Binder handing a bound client the service itself (same process) */
public class LocalBinder<T> extends Binder {
	/**
	 * Returned as is, so the client calls the service directly. This works only within one
	 * process.
	 */
	private final T service;

	public LocalBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
