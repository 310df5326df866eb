/*
 * Turns a status page into a track: tags are stripped, the first six comma fields are read as
 * integers and the rest becomes the title; any mismatch gives null.
 */
package com.mivorio.dev781143.app1047138;

import android.text.Html;

/**
 * A live stream's track as read from its SHOUTcast status page (/7.html), whose body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
final class HtmlFetchResult extends ResolvedTrack
{
	// The track the page tells, or null when the page is not such a status line.
	static HtmlFetchResult parse(String page)
	{
		// For example "<body>3,1,9,50,7,128,Artist - Song</body>" becomes "3,1,9,50,7,128,Artist -
		// Song".
		String text = page.replaceAll("<[^>]*>", "").trim();
		// The song title may hold commas itself, so it is everything after the sixth comma.
		String[] fields = text.split(",", 7);
		if (fields.length < 6)
			return null;

		HtmlFetchResult result = new HtmlFetchResult();
		try
		{
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.status = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.uniqueListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
		}
		catch (NumberFormatException e)
		{
			// A non-numeric field is rejected the same way as too few fields.
			return null;
		}
		// Html.fromHtml turns entities in the title back into characters; with exactly six fields
		// the title is empty.
		result.songTitle = fields.length > 6 ? Html.fromHtml(fields[6]).toString().trim() : "";
		return result;
	}
}
