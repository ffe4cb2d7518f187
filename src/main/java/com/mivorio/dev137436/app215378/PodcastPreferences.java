package com.mivorio.dev137436.app215378;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads the user's playback settings from the app's default shared preferences.
 */
public class PodcastPreferences {
	/**
	 * Holds a StreamType name; STREAM when nothing is stored.
	 */
	static final String STREAM_TYPE = "stream_type";

	@SuppressWarnings("deprecation")
	static StreamType getStreamType(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return StreamType.valueOf(prefs.getString(STREAM_TYPE, StreamType.STREAM.name()));
	}
}
