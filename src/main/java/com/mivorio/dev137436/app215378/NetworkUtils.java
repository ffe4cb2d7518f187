package com.mivorio.dev137436.app215378;

/**
 * Downloads are allowed whenever the device has a network connection.
 */
public class NetworkUtils {
	public static boolean isDownloadAllowed() {
		return NetworkChecker.isAvailable();
	}
}
