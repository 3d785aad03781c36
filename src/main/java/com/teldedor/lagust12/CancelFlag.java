package com.teldedor.lagust12;

/**
 * A CancelSignal that stays cancelled once cancel has been called.
 */
public class CancelFlag implements CancelSignal {
	/**
	 * volatile so that a cancel set on one thread is seen by the thread that polls it.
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
