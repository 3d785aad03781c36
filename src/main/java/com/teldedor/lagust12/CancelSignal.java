package com.teldedor.lagust12;

/**
 * Lets one thread ask a long operation running on another thread to stop.
 */
public interface CancelSignal {
	void cancel();
	/**
	 * Polled by the long operation, which stops at its next check.
	 */
	boolean isCancelled();
}
