/*
 * Holds the fields parsed from a stream status page, with one shared empty instance that callers
 * test by reference for "nothing found".
 */
package com.mivorio.dev781143.app1047138;

/**
 * What a live stream's status page tells: whether the server is online, its listener counts,
 * its bitrate and the song playing. none() stands for "nothing found".
 */
class ResolvedTrack
{
	/**
	 * Its counts stay 0 and its title null.
	 */
	private static final ResolvedTrack NONE = new ResolvedTrack();

	int
		status,
		currentListeners,
		uniqueListeners,
		peakListeners,
		maxListeners,
		bitrate;

	String
		songTitle;

	// The one "nothing found" track, compared by reference.
	static ResolvedTrack none()
	{
		return NONE;
	}

	// The song playing, "" when the page names none.
	String getSongTitle()
	{
		return songTitle != null ? songTitle : "";
	}
}
