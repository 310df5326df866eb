/*
 * Both methods run on the AsyncTask worker thread, so implementations must move any view changes
 * onto the main thread.
 */
package com.mivorio.dev781143.app1047138;

/**
 * Follows a track-info fetch on its worker thread: its start, then its result for the uri it was
 * given (ResolvedTrack.none() when nothing was found, and for files, whose tags it does not carry).
 */
interface TrackInfoTaskListener
{
	void onPreExecuteAsync(String uri);

	void onPostExecuteAsync(String uri, ResolvedTrack track);
}
