package com.draderen.gotsevenalbumoffline;

/** A {@link CancelSignal} that may be set from any thread */
public class BasicCancelSignal implements CancelSignal {
	/**
	 * volatile, so a cancel from one thread is seen by the next isCancelled on another. It is
	 * never cleared.
	 */
	private volatile boolean cancelled;

	@Override
	public void cancel() {
		cancelled = true;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}
}
