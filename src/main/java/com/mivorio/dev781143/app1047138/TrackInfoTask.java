/*
 * AsyncTask base whose doInBackground fixes the order of calls: the listener's onPreExecuteAsync,
 * the subclass's fetch, then, unless cancelled, onPostExecuteAsync with toResolvedTrack's
 * conversion. onPostExecute calls deliver only for tasks made without a listener, so a task
 * reports through at most one of the two paths.
 */
package com.mivorio.dev781143.app1047138;

import android.os.AsyncTask;

/**
 * Base of the track-info fetches: reads one track's details off the main thread and calls back
 * once, unless cancelled: a TrackInfoTaskListener on the worker thread, any other callback on the
 * main thread.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R>
{
	// Receives a file's tags; each may be null.
	interface CompletionHandler
	{
		void onTrackInfoFetchComplete(String title, String album, String artist, String year);
	}

	private final TrackInfoTaskListener listener;

	// The track the fetch is for, handed back to the listener unchanged.
	String uri;

	TrackInfoTask(TrackInfoTaskListener listener, String uri)
	{
		this.listener = listener;
		this.uri = uri;
	}

	// Reads the details from the source on the worker thread; null when there are none.
	abstract R fetch(P source);

	// The result as the listener takes it.
	abstract ResolvedTrack toResolvedTrack(R result);

	// Hands the result to the callback the task was made with, on the main thread.
	abstract void deliver(R result);

	@Override
	@SafeVarargs
	protected final R doInBackground(P... sources)
	{
		// Only the first source is used, and a String source replaces the constructor's uri, so
		// the listener sees the uri actually fetched.
		P source = sources.length > 0 ? sources[0] : null;
		if (source instanceof String)
			uri = (String) source;

		if (listener != null)
			listener.onPreExecuteAsync(uri);

		R result = fetch(source);

		// A cancelled task still runs fetch to the end, but its listener never hears the result.
		if (listener != null && !isCancelled())
			listener.onPostExecuteAsync(uri, toResolvedTrack(result));
		return result;
	}

	@Override
	protected final void onPostExecute(R result)
	{
		if (listener == null)
			deliver(result);
	}

	// The file tags as a CompletionHandler takes them.
	static TrackInfoCallback toCallback(final CompletionHandler handler)
	{
		return new TrackInfoCallback()
		{
			@Override
			public void onTrackInfo(TrackInfo info)
			{
				// A failed fetch still calls the handler, with all four values null.
				if (info != null)
					handler.onTrackInfoFetchComplete(info.title, info.album, info.artist, info.year);
				else
					handler.onTrackInfoFetchComplete(null, null, null, null);
			}
		};
	}
}
