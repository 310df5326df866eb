/*
 * Holds an ordered list of AudioItems and walks it in sequential or shuffled play order under a
 * repeat mode, keeping the current track as an index into the items. PlaylistBuilder gathers
 * fields and tracks, expanding RSS feeds over the network, and build() copies them into a Playlist
 * whose order setOrder validates. PlaylistLoader writes a Playlist as JSON to app-private storage
 * and parses it back through the same setOrder and setCurrentIndex checks. Both helpers keep a
 * volatile state that stays fixed once set to CANCELLED.
 */
package com.mivorio.dev781143.app1047138;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current index, a play order (shuffled or not) and a repeat mode. Built by
 * PlaylistBuilder, saved to and read from a private JSON file by PlaylistLoader.
 */
public class Playlist {
	enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** Why the player moves on: a user's request, or the end of the current track. */
	enum AdvanceReason { MANUAL, COMPLETED }

	enum PlaylistSource { AUTOMATIC }

	/**
	 * Shared by all playlists and created lazily under the class lock by ensureInitialized, which
	 * shuffle calls first.
	 */
	private static Random random;

	String id;
	String name;
	String assetFolder;
	PlaylistSource source;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	/** When the list was built (ms since the epoch); the managers judge a saved file's age by it. */
	long timestamp;
	/** The play order when shuffled: a permutation of the item indices. */
	int[] order = new int[0];
	String category;
	String settings;
	String description;
	String imageUrl;
	String author;
	String artist;
	String album;
	String artwork;

	private final List<AudioItem> items = new ArrayList<>();
	/**
	 * -1 means no current track; setCurrentIndex ignores an invalid index rather than clearing
	 * this one.
	 */
	private int currentIndex = -1;

	Playlist() {
	}

	static void ensureInitialized() {
		synchronized(Playlist.class) {
			if(random == null)
				random = new Random();
		}
	}

	/** True when an entry of the arrays is a feed, which the PlaylistManager expands. */
	static boolean isExpandable(Context context, int typesRes, int filesRes) {
		// A missing resource counts as no feed, and entries past the end of the shorter array are
		// not checked.
		String[] types;
		String[] files;
		try {
			types = context.getResources().getStringArray(typesRes);
			files = context.getResources().getStringArray(filesRes);
		} catch(Resources.NotFoundException e) {
			return false;
		}
		for(int i = 0; i < types.length && i < files.length; i++) {
			if(AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.FEED)
				return true;
		}
		return false;
	}

	int size() {
		return items.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	void setCurrentIndex(int index) {
		// Out-of-range values, including -1, are ignored and the previous index stays.
		if(isValidIndex(index))
			currentIndex = index;
	}

	boolean isCurrentIndex(int index) {
		return currentIndex != -1 && index == currentIndex;
	}

	/**
	 * Compares with AudioItem.isSameAs rather than equals, and returns the first match or -1.
	 */
	int indexOf(AudioItem item) {
		for(int i = 0; i < items.size(); i++) {
			if(items.get(i).isSameAs(item))
				return i;
		}
		return -1;
	}

	int indexOf(String uri) {
		// A null uri finds nothing, because the loop condition fails at once.
		for(int i = 0; uri != null && i < items.size(); i++) {
			if(uri.equals(items.get(i).uri))
				return i;
		}
		return -1;
	}

	/**
	 * Moves to the next track in play order and returns its index. ONE_TRACK stays on the current
	 * track unless the user asked; ALL_TRACKS wraps at the end; otherwise the end returns -1 and
	 * the index stays.
	 */
	int next(AdvanceReason reason) {
		// ONE_TRACK repeats only when a track completes and one is current; a MANUAL next, or no
		// current track yet, steps forward as usual.
		if(repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && currentIndex != -1)
			return currentIndex;
		return step(1);
	}

	/** Moves to the previous track in play order; wraps only with ALL_TRACKS. */
	int previous() {
		return step(-1);
	}

	private int step(int delta) {
		int n = items.size();
		if(n == 0)
			return -1;
		// With no current track, the start position sits just outside the range, so step(1) lands
		// on position 0 and step(-1) on position n-1 of the play order.
		int position = (currentIndex == -1) ? (delta > 0 ? -1 : n) : playPosition(currentIndex);
		position += delta;
		// Past either end without ALL_TRACKS, -1 is returned and currentIndex stays as it was.
		// With ALL_TRACKS, adding n before the modulo wraps -1 to n-1 and n to 0. Example: n = 3
		// at position 2 with delta 1 gives 3, which becomes (3+3)%3 = 0.
		if(position < 0 || position >= n) {
			if(repeatMode != RepeatMode.ALL_TRACKS)
				return -1;
			position = (position + n) % n;
		}
		// Positions count in play order. In SHUFFLE they map through order to item indices, so
		// order must be a permutation of size n, which setOrder ensures at build and load.
		currentIndex = (shuffleMode == ShuffleMode.SHUFFLE) ? order[position] : position;
		return currentIndex;
	}

	private int playPosition(int index) {
		// A linear search for where an item index sits in the shuffled order. In SEQUENTIAL mode,
		// and for an index not found in order, the index itself is the position.
		if(shuffleMode == ShuffleMode.SHUFFLE) {
			for(int i = 0; i < order.length; i++) {
				if(order[i] == index)
					return i;
			}
		}
		return index;
	}

	/** A new random play order; the items, their indices and the current index stay. */
	void shuffle() {
		ensureInitialized();
		// A Fisher–Yates shuffle of the identity permutation: each position i from the end swaps
		// with a random j in 0..i. For 3 items, i=2 picks j from 0..2, then i=1 picks j from 0..1.
		order = identity(items.size());
		for(int i = order.length - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int t = order[i];
			order[i] = order[j];
			order[j] = t;
		}
	}

	boolean hasSameOrder(Playlist o) {
		// True for the same tracks in the same positions with an identical order array; ids are
		// not compared.
		return o == this || (o != null && sameItems(o) && java.util.Arrays.equals(order, o.order));
	}

	/** The same playlist, whatever its tracks: equal, non-null ids. */
	boolean isSamePlaylist(Playlist o) {
		return o != null && id != null && id.equals(o.id);
	}

	/** The very same list: this object, or a list of the same id and the same tracks. */
	boolean matches(Object o) {
		if(o == this)
			return true;
		if(!(o instanceof Playlist))
			return false;
		Playlist p = (Playlist) o;
		// Ids compare null-safely, and two null ids count as equal, unlike in isSamePlaylist.
		return (id == null ? p.id == null : id.equals(p.id)) && sameItems(p);
	}

	private boolean sameItems(Playlist o) {
		if(o.items.size() != items.size())
			return false;
		for(int i = 0; i < items.size(); i++) {
			// Compared position by position with AudioItem.areSame, so the same tracks in another
			// order do not match.
			if(!AudioItem.areSame(items.get(i), o.items.get(i)))
				return false;
		}
		return true;
	}

	private static int[] identity(int n) {
		int[] a = new int[n];
		for(int i = 0; i < n; i++)
			a[i] = i;
		return a;
	}

	/** Keeps the given order when it is a permutation of the items, else makes a fresh one. */
	private void setOrder(int[] given) {
		int n = items.size();
		// A usable order has one entry per item, each in 0..n-1 and none repeated. For n=3,
		// {2,0,1} is kept, while {0,0,1} or {0,1} is replaced.
		boolean valid = given != null && given.length == n;
		boolean[] seen = new boolean[n];
		for(int i = 0; valid && i < n; i++) {
			valid = given[i] >= 0 && given[i] < n && !seen[given[i]];
			if(valid)
				seen[given[i]] = true;
		}
		if(valid)
			order = given.clone();
		else if(shuffleMode == ShuffleMode.SHUFFLE)
			shuffle();
		else
			order = identity(n);
	}

	/**
	 * Collects tracks and playlist fields and builds the Playlist. addTracks(String[]...) expands
	 * feeds over the network, so it runs on a worker thread and can be cancelled between entries.
	 */
	static class PlaylistBuilder {
		String id;
		String name;
		/** The playlist's asset folder. */
		String path;
		PlaylistSource source;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		long timestamp;
		int[] order;
		String category;
		String settings;
		String description;
		String imageUrl;
		String author;
		String artist;
		String album;
		String artwork;

		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * Volatile because cancel() can come from another thread while addTracks runs; once it is
		 * CANCELLED, setState refuses any change.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
		/**
		 * Set by the feed-expanding addTracks, which makes build() return null instead of an empty
		 * playlist when nothing was found.
		 */
		private boolean expanded;

		PlaylistBuilder(Context context) {
		}

		PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** Adds the tracks of four parallel string arrays as they are. */
		PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descsRes, int typesRes) {
			Resources res = context.getResources();
			// The files array decides the count; a shorter titles, descs or types array yields
			// null for the missing entries through at(). A resource id that does not exist throws
			// Resources.NotFoundException out of this method.
			String[] files = res.getStringArray(filesRes);
			String[] titles = res.getStringArray(titlesRes);
			String[] descs = res.getStringArray(descsRes);
			String[] types = res.getStringArray(typesRes);
			for(int i = 0; i < files.length; i++)
				items.add(new AudioItem(files[i], at(titles, i), at(descs, i), AudioItem.TrackType.parse(at(types, i))));
			return this;
		}

		/**
		 * Adds the tracks, each feed replaced by the episodes it lists; a feed that cannot be read
		 * is skipped.
		 */
		PlaylistBuilder addTracks(String[] files, String[] titles, String[] descs, String[] types) {
			expanded = true;
			setState(PlaylistLoader.LoaderState.RUNNING);
			// Cancellation is checked before each entry, so a feed already being fetched runs to
			// its end first. A null files array adds nothing.
			for(int i = 0; files != null && i < files.length && !isCancelled(); i++) {
				AudioItem.TrackType type = AudioItem.TrackType.parse(at(types, i));
				if(type != AudioItem.TrackType.FEED) {
					items.add(new AudioItem(files[i], at(titles, i), at(descs, i), type));
					continue;
				}
				try {
					// A failing feed is printed and skipped, so the remaining entries are still
					// added.
					items.addAll(readFeed(files[i]));
				} catch(IOException | XmlPullParserException e) {
					e.printStackTrace();
				}
			}
			return this;
		}

		private static String at(String[] a, int i) {
			return (a != null && i < a.length) ? a[i] : null;
		}

		/** Each item of an RSS feed with an enclosure becomes a FILE track. */
		private static List<AudioItem> readFeed(String url) throws IOException, XmlPullParserException {
			List<AudioItem> episodes = new ArrayList<>();
			URLConnection connection = new URL(url).openConnection();
			// Ten seconds each for the connect and for every read.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try {
				// HTTP responses must be exactly 200. URLs of other schemes are read with no
				// status check.
				if(connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("feed " + url + ": HTTP " + ((HttpURLConnection) connection).getResponseCode());
				InputStream in = connection.getInputStream();
				try {
					XmlPullParser parser = Xml.newPullParser();
					// A null encoding lets the parser detect the charset from the document itself.
					parser.setInput(in, null);
					String title = null, description = null, enclosure = null;
					boolean inItem = false;
					for(int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
						// getName is null for text events, which is why the comparisons below put
						// the constant first.
						String tag = parser.getName();
						if(event == XmlPullParser.START_TAG) {
							if("item".equals(tag)) {
								inItem = true;
								// Reset at each item's start, so a missing title or description
								// cannot carry over from the previous item.
								title = description = enclosure = null;
							} else if(inItem && "title".equals(tag)) {
								// nextText consumes up to the matching end tag. Titles outside any
								// item, such as the channel's own, are skipped by the inItem
								// check.
								title = parser.nextText();
							} else if(inItem && "description".equals(tag)) {
								description = parser.nextText();
							} else if(inItem && "enclosure".equals(tag)) {
								enclosure = parser.getAttributeValue(null, "url");
							}
						} else if(event == XmlPullParser.END_TAG && "item".equals(tag)) {
							inItem = false;
							// Items without an enclosure url, or with an empty one, are dropped.
							if(enclosure != null && enclosure.length() > 0)
								episodes.add(new AudioItem(enclosure, title, description, AudioItem.TrackType.FILE));
						}
					}
				} finally {
					in.close();
				}
			} finally {
				if(connection instanceof HttpURLConnection)
					((HttpURLConnection) connection).disconnect();
			}
			return episodes;
		}

		void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		/**
		 * CANCELLED is final: later RUNNING or FINISHED writes are ignored, so a cancelled builder
		 * stays cancelled.
		 */
		private void setState(PlaylistLoader.LoaderState newState) {
			if(state != PlaylistLoader.LoaderState.CANCELLED)
				state = newState;
		}

		/**
		 * The playlist, or null when an expansion yielded no tracks. A builder given no tracks at
		 * all makes an empty placeholder.
		 */
		Playlist build() {
			setState(PlaylistLoader.LoaderState.FINISHED);
			// Only an expansion that produced zero tracks returns null; a builder that never
			// expanded always builds, even when it has no tracks.
			if(expanded && items.isEmpty())
				return null;
			Playlist p = new Playlist();
			p.id = id;
			p.name = name;
			p.assetFolder = path;
			p.source = source;
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			// A timestamp of 0 means unset and becomes the current time.
			p.timestamp = (timestamp != 0L) ? timestamp : System.currentTimeMillis();
			p.category = category;
			p.settings = settings;
			p.description = description;
			p.imageUrl = imageUrl;
			p.author = author;
			p.artist = artist;
			p.album = album;
			p.artwork = artwork;
			p.items.addAll(items);
			// The items are copied in before setOrder, because setOrder checks the order against
			// their count.
			p.setOrder(order);
			return p;
		}
	}

	/**
	 * Saves a playlist to a private file as JSON and reads one back. open() reads the whole file;
	 * a file that does not parse fails it with an IOException, as a write that fails does save().
	 */
	static class PlaylistLoader {
		enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/** Set to CANCELLED from the main thread while the worker runs. */
		volatile LoaderState state = LoaderState.PENDING;
		/** The saved playlist's timestamp, known after open(). */
		long timestamp;
		private Playlist playlist;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		boolean isPending() {
			return state == LoaderState.PENDING;
		}

		private void setState(LoaderState newState) {
			if(state != LoaderState.CANCELLED)
				state = newState;
		}

		/**
		 * Reads the whole file into memory as UTF-8 and stops early when cancelled. A cancelled
		 * read returns without parsing, leaving playlist and timestamp as they were.
		 */
		void open(Context context, String filename) throws IOException {
			setState(LoaderState.RUNNING);
			String text;
			try {
				InputStream in = context.openFileInput(filename);
				try {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					for(int n; !isCancelled() && (n = in.read(buffer)) != -1; )
						bytes.write(buffer, 0, n);
					text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
				} finally {
					in.close();
				}
			} catch(IOException e) {
				// A missing file, as a FileNotFoundException from openFileInput, also lands here
				// and marks FAILED.
				setState(LoaderState.FAILED);
				throw e;
			}
			if(isCancelled())
				return;
			try {
				playlist = fromJson(new JSONObject(text));
				timestamp = playlist.timestamp;
				setState(LoaderState.FINISHED);
			} catch(JSONException e) {
				playlist = null;
				setState(LoaderState.FAILED);
				// JSON errors, including a bad enum name or a missing required key, are rethrown
				// wrapped in an IOException.
				throw new IOException(e);
			}
		}

		Playlist read(Context context) throws IOException {
			if(playlist == null)
				throw new IOException("no playlist has been read");
			return playlist;
		}

		/** Writes the playlist with its own timestamp, so a re-save does not make it fresh. */
		void save(Context context, String filename) throws IOException {
			setState(LoaderState.RUNNING);
			try {
				// The whole JSON is built before the file is opened, so a JSONException never
				// touches an existing file.
				byte[] data = toJson(playlist).toString().getBytes(StandardCharsets.UTF_8);
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(data);
				} finally {
					out.close();
				}
				setState(LoaderState.FINISHED);
			} catch(JSONException e) {
				setState(LoaderState.FAILED);
				throw new IOException(e);
			} catch(IOException e) {
				setState(LoaderState.FAILED);
				throw e;
			}
		}

		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONObject o = new JSONObject();
			// org.json's put with a null value leaves the key out, and fromJson reads that back as
			// null through string() and has().
			o.put("id", p.id);
			o.put("name", p.name);
			o.put("assetFolder", p.assetFolder);
			o.put("source", p.source == null ? null : p.source.name());
			o.put("shuffleMode", p.shuffleMode.name());
			o.put("repeatMode", p.repeatMode.name());
			o.put("timestamp", p.timestamp);
			o.put("currentIndex", p.currentIndex);
			o.put("category", p.category);
			o.put("settings", p.settings);
			o.put("description", p.description);
			o.put("imageUrl", p.imageUrl);
			o.put("author", p.author);
			o.put("artist", p.artist);
			o.put("album", p.album);
			o.put("artwork", p.artwork);
			JSONArray order = new JSONArray();
			for(int i : p.order)
				order.put(i);
			o.put("order", order);
			JSONArray items = new JSONArray();
			for(AudioItem item : p.items) {
				JSONObject j = new JSONObject();
				j.put("uri", item.uri);
				j.put("title", item.title);
				j.put("description", item.description);
				j.put("artist", item.artist);
				j.put("album", item.album);
				j.put("year", item.year);
				// Required on reading, so one item without a valid trackType fails the whole file.
				j.put("trackType", item.trackType.name());
				items.put(j);
			}
			o.put("items", items);
			return o;
		}

		private static Playlist fromJson(JSONObject o) throws JSONException {
			Playlist p = new Playlist();
			p.id = string(o, "id");
			p.name = string(o, "name");
			p.assetFolder = string(o, "assetFolder");
			p.source = o.has("source") ? enumValue(PlaylistSource.class, o.getString("source")) : null;
			// shuffleMode, repeatMode, timestamp and items are required; any of them missing
			// throws from its getter.
			p.shuffleMode = enumValue(ShuffleMode.class, o.getString("shuffleMode"));
			p.repeatMode = enumValue(RepeatMode.class, o.getString("repeatMode"));
			p.timestamp = o.getLong("timestamp");
			p.category = string(o, "category");
			p.settings = string(o, "settings");
			p.description = string(o, "description");
			p.imageUrl = string(o, "imageUrl");
			p.author = string(o, "author");
			p.artist = string(o, "artist");
			p.album = string(o, "album");
			p.artwork = string(o, "artwork");
			JSONArray items = o.getJSONArray("items");
			for(int i = 0; i < items.length(); i++) {
				JSONObject j = items.getJSONObject(i);
				AudioItem item = new AudioItem(string(j, "uri"), string(j, "title"), string(j, "description"),
					enumValue(AudioItem.TrackType.class, j.getString("trackType")));
				item.artist = string(j, "artist");
				item.album = string(j, "album");
				item.year = string(j, "year");
				p.items.add(item);
			}
			// A missing order array becomes an empty one, which setOrder replaces for any
			// non-empty list. The mode is already set, so a shuffled list gets a new random order.
			JSONArray order = o.optJSONArray("order");
			int[] given = new int[order == null ? 0 : order.length()];
			for(int i = 0; i < given.length; i++)
				given[i] = order.getInt(i);
			p.setOrder(given);
			// Applied after the items are loaded; an out-of-range saved index is ignored and
			// leaves -1.
			p.setCurrentIndex(o.optInt("currentIndex", -1));
			return p;
		}

		private static String string(JSONObject o, String key) throws JSONException {
			// isNull is true both for a missing key and for an explicit JSON null.
			return o.isNull(key) ? null : o.getString(key);
		}

		private static <E extends Enum<E>> E enumValue(Class<E> type, String name) throws JSONException {
			try {
				// Unknown names become a JSONException, so open() reports them as a parse failure.
				return Enum.valueOf(type, name);
			} catch(IllegalArgumentException e) {
				throw new JSONException("bad " + type.getSimpleName() + ": " + name);
			}
		}
	}
}
