package com.mivorio.dev137436.app215378;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Handed to bound clients, which reach the service through serviceRef.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
