/*
 * Load, expand and save states of a playlist manager; renaming a constant makes earlier stored
 * names fail valueOf.
 */
package com.mivorio.dev781143.app1047138;

/**
 * What a PlaylistManager is doing or last did; the names are stored in preferences and sent in
 * broadcasts, and read back with valueOf.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
