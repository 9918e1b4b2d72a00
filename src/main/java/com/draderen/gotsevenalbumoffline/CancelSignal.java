package com.draderen.gotsevenalbumoffline;

/** Asks a running task to stop */
public interface CancelSignal {
	/**
	 * A request only: the task stops at its next isCancelled check.
	 */
	void cancel();

	boolean isCancelled();
}
