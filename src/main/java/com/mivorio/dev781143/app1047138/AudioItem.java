/*
 * A mutable value whose fields the package reads directly; uri, title, description and type come
 * from the constructor, while artist, album and year are filled in later. Two items are the same
 * track when uri, title and type match, so the same uri under another title counts as a different
 * track. The parcel holds all seven fields in a fixed order that createFromParcel reads back in
 * that order.
 */
package com.mivorio.dev781143.app1047138;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset in the playlist's asset folder, a remote file, a live stream
 * or a podcast feed. Parcelable, so it travels in intents and saved instance state.
 */
public class AudioItem implements Parcelable {
	/**
	 * The kinds of track, parsed case-insensitively from the strings of the *_track_types arrays.
	 */
	enum TrackType {
		ASSET, FILE, STREAM, FEED;

		boolean isLiveStream() {
			return this == STREAM;
		}

		/** An unknown or missing type string counts as an asset. */
		static TrackType parse(String type) {
			for(TrackType t : values()) {
				// The input is trimmed and compared case-insensitively, so " Stream " parses to
				// STREAM; null matches no name and falls through to ASSET.
				if(t.name().equalsIgnoreCase(type == null ? null : type.trim()))
					return t;
			}
			return ASSET;
		}
	}

	private static final AudioItem NONE = new AudioItem(null, null, null, TrackType.ASSET);

	String uri;
	String title;
	String description;
	String artist;
	String album;
	String year;
	TrackType trackType;

	AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		// A null type becomes ASSET, so a newly built item always has a type.
		this.trackType = (trackType == null) ? TrackType.ASSET : trackType;
	}

	/** The "no item" sentinel: it has no uri, so it is the same as no item. */
	static AudioItem none() {
		return NONE;
	}

	static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls are the same through ==; a null and a non-null never are.
		return a == b || (a != null && a.isSameAs(b));
	}

	boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	boolean isUrlShareable() {
		return isHttp(uri);
	}

	boolean isDownloadable() {
		return trackType == TrackType.FILE && isHttp(uri);
	}

	/** Same uri, title and type; false when either uri is null. */
	boolean isSameAs(AudioItem o) {
		if(o == null || uri == null || o.uri == null)
			return false;
		return uri.equals(o.uri) && trackType == o.trackType
			&& (title == null ? o.title == null : title.equals(o.title));
	}

	private static boolean isHttp(String s) {
		if(s == null)
			return false;
		String lower = s.toLowerCase(java.util.Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(trackType.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The constructor's null type stands until the parcelled name is read at the end; the
			// read order must match writeToParcel, and valueOf throws on a name that is not a
			// TrackType.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.trackType = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
