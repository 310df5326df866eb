/*
 * Copies four tags out of an already opened retriever in the constructor, so the retriever can be
 * released right afterwards.
 */
package com.mivorio.dev781143.app1047138;

import android.media.MediaMetadataRetriever;

/**
 * A file's tags: title, artist, album and year; any of them may be null.
 */
final class TrackInfo
{
	String
		title,
		artist,
		album,
		year;

	// Reads the tags of the retriever's data source; the year falls back to the date tag.
	TrackInfo(MediaMetadataRetriever retriever)
	{
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// Some files carry only a date tag; year then holds that tag's raw text, which may be a
		// full date rather than a bare year.
		if (year == null)
			year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
	}
}
