/*
 * Declares no methods of its own, only the LoadCallback type that resolvers report to, with a
 * track, a loaded page or an error.
 */
package com.mivorio.dev781143.app1047138;

/**
 * Something that finds the track a live stream is playing; its LoadCallback hears the outcome.
 */
interface TrackResolver
{
	/**
	 * The outcome of one resolve, on the main thread: the track found, or the uri and status of a
	 * failure (an HTTP status, or one of HtmlFetchTask's negative codes).
	 */
	interface LoadCallback
	{
		void onLoaded(HtmlFetchResult result);

		void onResolved(ResolvedTrack track);

		void onError(String uri, int status);
	}
}
