package com.mivorio.dev781143.app1047138;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN for the device's MediaStore, which Robolectric does not have: the host of the start and
 * the tests (ServiceHost) installs it as the "media" provider. It keeps the rows it is given, by
 * id, drops the rows of a path, and tells a row's MIME type, as SetRingtoneService and
 * RingtoneManager ask.
 */
public class MediaStoreStandIn extends ContentProvider
{
	final Map<Long, ContentValues> rows = new LinkedHashMap<>();
	private long lastId;

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		rows.put(++lastId, values);
		return ContentUris.withAppendedId(uri, lastId);
	}

	@Override
	public String getType(Uri uri)
	{
		ContentValues row = rows.get(ContentUris.parseId(uri));
		return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
	}

	// Deletes the rows whose path (_data) is the one argument.
	@Override
	public int delete(Uri uri, String where, String[] args)
	{
		int deleted = 0;
		for (Iterator<ContentValues> i = rows.values().iterator(); i.hasNext(); )
		{
			// Only args[0] is compared with each row's path, and the where clause is ignored; the
			// real provider applies the selection.
			if (args[0].equals(i.next().getAsString(MediaStore.MediaColumns.DATA)))
			{
				i.remove();
				deleted++;
			}
		}
		return deleted;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
	{
		// Always gives null, where the platform's media provider returns a cursor of the matching
		// rows.
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args)
	{
		return 0;
	}
}
