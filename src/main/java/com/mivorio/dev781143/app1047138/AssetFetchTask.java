package com.mivorio.dev781143.app1047138;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled as an asset, from its open descriptor, which it closes.
 */
final class AssetFetchTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
	private final TrackInfoCallback callback;

	AssetFetchTask(TrackInfoTask.CompletionHandler handler)
	{
		super(null, null);
		callback = toCallback(handler);
	}

	// The descriptor does not tell which track it is, so the uri comes along for the listener.
	AssetFetchTask(TrackInfoTaskListener listener, String uri)
	{
		super(listener, uri);
		callback = null;
	}

	@Override
	TrackInfo fetch(AssetFileDescriptor afd)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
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
				afd.close();
			}
			catch (IOException e)
			{
				// Nothing was written, so a failed close loses nothing.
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
