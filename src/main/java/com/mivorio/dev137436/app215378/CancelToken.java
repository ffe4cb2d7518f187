package com.mivorio.dev137436.app215378;

/**
 * Lets another thread ask a running load or save to stop early.
 */
public interface CancelToken {
	void cancel();

	boolean isCancelled();
}
