/*
 * Looks up a live stream's current track from the status page on the stream's own host and port.
 * fetch does the network work and sets errorStatus whenever it returns null, and deliver then
 * hands the result or that code to the LoadCallback, which forwards to a CompletionHandler.
 */
package com.mivorio.dev781143.app1047138;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Finds what a live stream is playing from its server's SHOUTcast status page,
 * scheme://host:port/7.html, read with a browser's User-Agent (without one the server sends the
 * audio stream instead).
 */
final class HtmlFetchTask extends TrackInfoTask<String, HtmlFetchResult> implements TrackResolver
{
	// Failure codes besides HTTP statuses. Only a page that was read but is no status page
	// (NOT_A_STATUS_PAGE, NO_PAGE) marks the stream as one whose page is not worth reading again.
	static final int
		NOT_A_STATUS_PAGE = -1,
		UNREACHABLE = -2,
		NO_PAGE = -3;

	static final int TIMEOUT_MILLISECS = 10000;

	// Receives the track found, or null and the uri when its page is known to be no status page.
	interface CompletionHandler
	{
		void onHtmlFetchComplete(ResolvedTrack track, String badPageUri);
	}

	private final LoadCallback callback;
	/**
	 * fetch sets this on every failure path and deliver reads it; it is not reset, so it means
	 * something only when the result is null.
	 */
	private int errorStatus;

	HtmlFetchTask(final CompletionHandler handler)
	{
		super(null, null);
		callback = new LoadCallback()
		{
			@Override
			public void onLoaded(HtmlFetchResult result)
			{
				onResolved(result);
			}

			@Override
			public void onResolved(ResolvedTrack track)
			{
				handler.onHtmlFetchComplete(track, null);
			}

			@Override
			public void onError(String uri, int status)
			{
				// Only the bad-page codes pass the uri on; HTTP errors and UNREACHABLE give null,
				// so the stream can be tried again.
				handler.onHtmlFetchComplete(null, isBadPage(status) ? uri : null);
			}
		};
	}

	HtmlFetchTask(TrackInfoTaskListener listener)
	{
		super(listener, null);
		callback = null;
	}

	static boolean isBadPage(int status)
	{
		return status == NOT_A_STATUS_PAGE || status == NO_PAGE;
	}

	@Override
	HtmlFetchResult fetch(String uri)
	{
		HttpURLConnection connection = null;
		try
		{
			URL stream = new URL(uri);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLISECS);
			connection.setReadTimeout(TIMEOUT_MILLISECS);
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36");

			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
			{
				errorStatus = code;
				return null;
			}

			String body = read(connection.getInputStream());
			// A cancelled read may have stopped partway, so its body is not parsed and errorStatus
			// is left as it was.
			if (isCancelled())
				return null;
			if (body.trim().length() == 0)
			{
				errorStatus = NO_PAGE;
				return null;
			}

			HtmlFetchResult result = HtmlFetchResult.parse(body);
			if (result == null)
				errorStatus = NOT_A_STATUS_PAGE;
			return result;
		}
		catch (IOException | RuntimeException e)
		{
			errorStatus = UNREACHABLE;
			return null;
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}

	// The page's text.
	private String read(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try
		{
			int n;
			// Cancellation is checked before each read, so a cancelled task stops at the next
			// buffer instead of draining the stream.
			while (!isCancelled() && (n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
		}
		finally
		{
			in.close();
		}
		// The bytes are decoded once at the end, so a UTF-8 character split across two buffers
		// stays whole.
		return out.toString("UTF-8");
	}

	@Override
	ResolvedTrack toResolvedTrack(HtmlFetchResult result)
	{
		return result != null ? result : ResolvedTrack.none();
	}

	@Override
	void deliver(HtmlFetchResult result)
	{
		if (result != null)
			callback.onLoaded(result);
		else
			callback.onError(uri, errorStatus);
	}
}
