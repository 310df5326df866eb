/*
 * Runs on the IntentService worker thread, one intent at a time: onHandleIntent reads the track,
 * folder and sound type, copyToPublicFolder streams the source through open into a public
 * directory, addToMediaStore registers the copy, and the returned content Uri becomes the system
 * default. Any IOException or RuntimeException along the way produces an ERROR broadcast instead
 * of RINGTONE_SET, sent through LocalBroadcastManager so only receivers in this process hear it.
 */
package com.mivorio.dev781143.app1047138;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it to the public
 * Ringtones, Notifications or Alarms folder, adds it to the MediaStore and sets it as the default,
 * then broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
	static final String PREFIX = "com.mivorio.dev781143.app1047138.SetRingtoneService.";
	static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String ERROR = PREFIX + "ERROR";

	/**
	 * Used for both connecting and reading network sources; the read timeout bounds each wait for
	 * data, not the whole download.
	 */
	static final int TIMEOUT_MILLISECS = 10000;

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A restarted service can be handed a null intent, and then there is nothing to do.
		if (intent == null)
			return;

		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// Without a type extra the track becomes the phone ringtone.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		Intent reply;
		try
		{
			// A missing or empty uri takes the same ERROR path as any other failure.
			if (item == null || item.uri == null || item.uri.length() == 0)
				throw new IOException("No track");

			File file = copyToPublicFolder(item, folder, type);
			Uri sound = addToMediaStore(file, item.title, type);
			// insert returns null when the provider refuses the row; treating that as a failure
			// keeps the default from being set to nothing.
			if (sound == null)
				throw new IOException("The media store did not take " + file);
			// On newer Android this needs write-settings access; without it the SecurityException
			// it throws is caught below.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
			reply = new Intent(RINGTONE_SET);
		}
		catch (IOException | RuntimeException e)
		{
			// Catching RuntimeException too means a SecurityException or an unparsable uri still
			// ends in an ERROR reply instead of stopping the worker.
			e.printStackTrace();
			reply = new Intent(ERROR);
		}
		// Every category of an intent must appear in a receiver's filter, so receivers of this
		// reply must list the default category.
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	// Copies the asset (folder/uri) or the file to the folder of its sound type.
	private File copyToPublicFolder(AudioItem item, String folder, int type) throws IOException
	{
		// TYPE_NOTIFICATION goes to Notifications, TYPE_ALARM to Alarms, and any other type,
		// TYPE_ALL included, to Ringtones.
		String kind = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
			: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		File dir = Environment.getExternalStoragePublicDirectory(kind);
		// mkdirs returns false for a folder that already exists, so isDirectory is checked first
		// to keep an existing folder from counting as a failure.
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IOException("Cannot make " + dir);

		File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
		// The nested finally blocks close out before in, and close in even when the output file
		// cannot be created.
		InputStream in = open(item, folder);
		try
		{
			OutputStream out = new FileOutputStream(file);
			try
			{
				byte[] buffer = new byte[8192];
				int n;
				// read returns -1 only at the end of the stream; each pass writes just the n bytes
				// it filled.
				while ((n = in.read(buffer)) != -1)
					out.write(buffer, 0, n);
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
		return file;
	}

	private InputStream open(AudioItem item, String folder) throws IOException
	{
		// Assets sit under the folder extra when one is given: folder sounds with uri tone.ogg
		// opens sounds/tone.ogg.
		if (item.isAsset())
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);

		Uri uri = Uri.parse(item.uri);
		// A uri with no scheme, such as /sdcard/x.mp3, is read as a local file path; anything with
		// a scheme goes through URL.
		if (uri.getScheme() == null)
			return new FileInputStream(item.uri);

		URLConnection connection = new URL(item.uri).openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLISECS);
		connection.setReadTimeout(TIMEOUT_MILLISECS);
		return connection.getInputStream();
	}

	// Adds the file as a sound of the given type, replacing an earlier entry for the same path.
	private Uri addToMediaStore(File file, String title, int type)
	{
		String path = file.getAbsolutePath();
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()));

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, title != null && title.length() > 0 ? title : file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		// For each of the three single types exactly one of these flags is true, and IS_MUSIC
		// false marks the copy as not music.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		// The table is the internal or the external audio table, chosen from the path.
		Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
		// Deleting any row for the same path first keeps repeated sets of one file from piling up
		// duplicate entries.
		getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		return getContentResolver().insert(table, values);
	}
}
