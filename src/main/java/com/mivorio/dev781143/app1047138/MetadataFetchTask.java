package com.mivorio.dev781143.app1047138;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track that is a local path or a remote file.
 */
final class MetadataFetchTask extends TrackInfoTask<String, TrackInfo>
{
	private final TrackInfoCallback callback;

	MetadataFetchTask(TrackInfoTask.CompletionHandler handler)
	{
		super(null, null);
		callback = toCallback(handler);
	}

	MetadataFetchTask(TrackInfoTaskListener listener)
	{
		super(listener, null);
		callback = null;
	}

	@Override
	TrackInfo fetch(String uri)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			if (uri.startsWith("http://") || uri.startsWith("https://"))
				retriever.setDataSource(uri, new HashMap<String, String>());
			else
				retriever.setDataSource(uri);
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
