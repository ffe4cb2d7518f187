package com.mivorio.dev137436.app215378;

/**
 * A CancelToken whose flag is set from the main thread and read by the worker thread.
 */
public class DownloadCancelToken implements CancelToken {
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
