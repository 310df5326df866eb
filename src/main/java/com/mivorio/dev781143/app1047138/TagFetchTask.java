/*
 * Subclasses supply open, and close when they hold resources; fetch runs both on the worker thread
 * around one MediaMetadataRetriever and turns any RuntimeException into a null result. Tags only
 * travel the CompletionHandler path, while a listener is told ResolvedTrack.none().
 */
package com.mivorio.dev781143.app1047138;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Base of the fetches that read a file's tags through MediaMetadataRetriever: each kind of
 * source opens the retriever in its own way.
 */
abstract class TagFetchTask<P> extends TrackInfoTask<P, TrackInfo>
{
	private final TrackInfoCallback callback;

	TagFetchTask(TrackInfoTask.CompletionHandler handler)
	{
		// With no listener, TrackInfoTask calls deliver on the main thread, and the uri comes from
		// a String source, if any.
		super(null, null);
		callback = toCallback(handler);
	}

	TagFetchTask(TrackInfoTaskListener listener, String uri)
	{
		super(listener, uri);
		// With a listener, deliver is never called, so no callback is needed.
		callback = null;
	}

	// Sets the retriever's data source; a source that cannot be read throws.
	abstract void open(MediaMetadataRetriever retriever, P source);

	// Releases what the source holds once the tags are read.
	void close(P source) throws IOException
	{
	}

	@Override
	TrackInfo fetch(P source)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			open(retriever, source);
			return new TrackInfo(retriever);
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			try
			{
				retriever.release();
				close(source);
			}
			catch (IOException e)
			{
				// Nothing was written, so a failed release loses nothing.
			}
		}
	}

	@Override
	ResolvedTrack toResolvedTrack(TrackInfo result)
	{
		return ResolvedTrack.none();
	}

	@Override
	void deliver(TrackInfo result)
	{
		callback.onTrackInfo(result);
	}
}
