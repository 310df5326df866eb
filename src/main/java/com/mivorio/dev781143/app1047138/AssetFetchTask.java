/*
 * Adapts TagFetchTask to tracks bundled as assets: the retriever reads the bytes inside the open
 * asset descriptor, and close releases that descriptor when TagFetchTask calls it.
 */
package com.mivorio.dev781143.app1047138;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled as an asset, from its open descriptor, which it closes.
 */
final class AssetFetchTask extends TagFetchTask<AssetFileDescriptor>
{
	AssetFetchTask(TrackInfoTask.CompletionHandler handler)
	{
		super(handler);
	}

	// The descriptor does not tell which track it is, so the uri comes along for the listener.
	AssetFetchTask(TrackInfoTaskListener listener, String uri)
	{
		super(listener, uri);
	}

	@Override
	void open(MediaMetadataRetriever retriever, AssetFileDescriptor afd)
	{
		// Offset and length are passed because an asset descriptor may point into the package file
		// rather than at a file of its own.
		retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
	}

	@Override
	void close(AssetFileDescriptor afd) throws IOException
	{
		afd.close();
	}
}
