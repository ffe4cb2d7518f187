package com.mivorio.dev137436.app215378;

/**
 * How audio is played: STREAM plays it straight from its URL.
 */
public enum StreamType {
	STREAM
}
