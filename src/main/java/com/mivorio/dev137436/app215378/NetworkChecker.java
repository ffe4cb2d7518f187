package com.mivorio.dev137436.app215378;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the device whether a network connection is up.
 */
public class NetworkChecker {
	/**
	 * The application context, set by AudioCacheService when it starts.
	 */
	static Context context;

	public static boolean isAvailable() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}
}
