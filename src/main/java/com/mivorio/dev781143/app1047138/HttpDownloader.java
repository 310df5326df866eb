/*
 * Streams one successful http or https response into a sibling ".part" file, and puts it under the
 * target name only after every check passes. connect checks the scheme and the status and hands an
 * open connection to download. download then filters the content type, reads the length through
 * getContentLength and copies the body in 64 KiB reads, reporting progress as it goes. Its finally
 * block closes both streams, deletes the part file unless the rename succeeded, and disconnects.
 * The callback runs on the downloading thread, so a slow callback slows the copy.
 */
package com.mivorio.dev781143.app1047138;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads an http(s) URL to a file, blocking, with progress reported to a callback that can
 * cancel it. The file appears under its name only when complete.
 */
public final class HttpDownloader {
	/**
	 * setTotalBytes comes first (0 when the size is unknown); onProgress then comes at the start,
	 * every getBufferSize bytes and at the end, and returning true from it cancels the download.
	 */
	public interface DownloadCallback {
		int getBufferSize();

		boolean onProgress(long currentBytes);

		void setTotalBytes(long totalBytes);
	}

	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	private HttpDownloader() {
	}

	/**
	 * Errors (a bad URL, an error status, an unacceptable MIME type, a broken or short transfer)
	 * throw an IOException with a readable message and leave no file behind. A cancelled download
	 * returns normally, also without a file.
	 */
	public static void download(String fromUri, File file, String acceptHeader,
			Collection<String> unacceptableMimeTypes, DownloadCallback cb) throws IOException {
		HttpURLConnection connection = connect(fromUri, acceptHeader);
		// The partial data sits beside the target under a ".part" suffix, so a file already at the
		// target path is untouched until the final rename.
		File partFile = new File(file.getPath() + ".part");
		boolean complete = false;
		InputStream in = null;
		OutputStream out = null;
		try {
			String mimeType = connection.getContentType();
			if (mimeType != null && unacceptableMimeTypes != null) {
				// Parameters are cut off before the comparison, so "text/html; charset=utf-8"
				// matches an entry "text/html", ignoring case.
				int i = mimeType.indexOf(';');
				mimeType = ((i >= 0) ? mimeType.substring(0, i) : mimeType).trim();
				for (String unacceptable : unacceptableMimeTypes) {
					if (mimeType.equalsIgnoreCase(unacceptable)) {
						throw new IOException("Unacceptable content type " + mimeType + " from " + connection.getURL());
					}
				}
			}
			long totalBytes = getContentLength(connection);
			// An unknown length (-1) is reported as 0.
			cb.setTotalBytes(Math.max(totalBytes, 0));
			// Clamped to 1 so that a zero or negative buffer size still gives a positive
			// threshold; progress then comes after every read.
			long step = Math.max(cb.getBufferSize(), 1);
			in = connection.getInputStream();
			out = new FileOutputStream(partFile);
			long bytes = 0;
			long reported = 0;
			if (cb.onProgress(0)) {
				return;
			}
			byte[] buffer = new byte[65536];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				bytes += count;
				// A report fires once at least step bytes have arrived since the last report, not
				// at exact multiples. With step 100000 and every read filling the 65536-byte
				// buffer, reports come at 131072, 262144 and so on.
				if (bytes - reported >= step) {
					reported = bytes;
					if (cb.onProgress(bytes)) {
						return;
					}
				}
			}
			// Closing here, before the length check and the rename, finishes the file; out is set
			// to null so the finally block does not close it a second time.
			out.close();
			out = null;
			// Checked only when the server sent a length; a response without one is accepted at
			// whatever size arrived.
			if (totalBytes >= 0 && bytes != totalBytes) {
				throw new IOException("Download incomplete: " + bytes + " of " + totalBytes + " bytes from " + fromUri);
			}
			// The final report is skipped when the last chunk was already reported. Cancelling
			// here still discards the complete data.
			if (bytes != reported && cb.onProgress(bytes)) {
				return;
			}
			// If the rename fails, the exception leaves complete false, so the finally block
			// removes the part file.
			if (!partFile.renameTo(file)) {
				throw new IOException("Unable to write " + file);
			}
			complete = true;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
			// Every early return on cancel and every exception reaches here with complete still
			// false.
			if (!complete) {
				partFile.delete();
			}
			connection.disconnect();
		}
	}

	/**
	 * Opens the connection, which follows redirects itself; an error status throws.
	 */
	private static HttpURLConnection connect(String fromUri, String acceptHeader) throws IOException {
		URL url = new URL(fromUri);
		String protocol = url.getProtocol();
		// Other schemes such as file or ftp are refused before any connection is opened.
		if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
			throw new IOException("Unsupported URL: " + url);
		}
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		if (acceptHeader != null) {
			connection.setRequestProperty("Accept", acceptHeader);
		}
		int status;
		try {
			// getResponseCode sends the request. If it fails, the connection is disconnected
			// before the rethrow because the caller never receives it.
			status = connection.getResponseCode();
		} catch (IOException e) {
			connection.disconnect();
			throw e;
		}
		// Any non-2xx status throws. A 3xx that reaches here also throws, such as a redirect
		// between http and https, which HttpURLConnection does not follow.
		if (status < 200 || status >= 300) {
			String message = connection.getResponseMessage();
			connection.disconnect();
			throw new IOException("Server returned " + status + ((message != null) ? " " + message : "") + " for " + url);
		}
		return connection;
	}

	/**
	 * The Content-Length as a long, or -1 when it is missing or not a number.
	 */
	private static long getContentLength(HttpURLConnection connection) {
		// The header is parsed as a long, so sizes beyond the int range of
		// HttpURLConnection.getContentLength() are kept.
		String length = connection.getHeaderField("Content-Length");
		try {
			return (length != null) ? Long.parseLong(length.trim()) : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// Nothing more to release.
			}
		}
	}
}
