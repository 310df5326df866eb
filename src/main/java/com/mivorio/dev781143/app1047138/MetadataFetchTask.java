/*
 * Gives TagFetchTask its way of opening a track in a MediaMetadataRetriever: the URL form of
 * setDataSource for http and https, and the path form for anything else.
 */
package com.mivorio.dev781143.app1047138;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track that is a local path or a remote file.
 */
final class MetadataFetchTask extends TagFetchTask<String>
{
	MetadataFetchTask(TrackInfoTask.CompletionHandler handler)
	{
		super(handler);
	}

	MetadataFetchTask(TrackInfoTaskListener listener)
	{
		super(listener, null);
	}

	@Override
	void open(MediaMetadataRetriever retriever, String uri)
	{
		if (uri.startsWith("http://") || uri.startsWith("https://"))
			retriever.setDataSource(uri, new HashMap<String, String>());
		else
			retriever.setDataSource(uri);
	}
}
