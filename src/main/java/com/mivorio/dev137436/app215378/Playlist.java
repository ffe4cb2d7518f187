package com.mivorio.dev137436.app215378;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The list of items a screen shows and the player plays, with the current index and the play
 * order and repeat rules used to move through it. It is built from the resource arrays by a
 * PlaylistExpander and kept in the app's private files by a PlaylistLoader.
 */
public class Playlist {

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum PlayOrder {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum LoadMode {
		AUTOMATIC
	}

	/**
	 * MANUAL is the next button: it always moves. AUTOMATIC is the end of a track: under
	 * RepeatMode.ONE_TRACK it stays on the same item.
	 */
	public enum AdvanceMode {
		MANUAL,
		AUTOMATIC
	}

	public String id;
	public String name;
	public String title;
	public String description;
	public String imageUrl;
	public String category;
	/**
	 * playlistId and key together tell which playlist this is; see matches.
	 */
	public String playlistId;
	public String key;
	/**
	 * The assets folder that holds the items whose uri has no scheme.
	 */
	public String folder;
	public String sourceInfo;
	public LoadMode loadMode = LoadMode.AUTOMATIC;
	public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * When the items were expanded, in milliseconds since the epoch. Saving keeps it, so the
	 * manager's age check measures the time since the last expansion.
	 */
	public long timestamp;
	public List<AudioItem> items;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	/**
	 * -1 while no item is current.
	 */
	private int currentIndex = -1;

	private static final Random random = new Random();

	Playlist() {
	}

	/**
	 * The playlist a PlaylistLoader read with load.
	 */
	public Playlist(PlaylistLoader loader, Context context) {
		Playlist read = loader.playlist;
		id = read.id;
		name = read.name;
		title = read.title;
		description = read.description;
		imageUrl = read.imageUrl;
		category = read.category;
		playlistId = read.playlistId;
		key = read.key;
		folder = read.folder;
		sourceInfo = read.sourceInfo;
		loadMode = read.loadMode;
		playOrder = read.playOrder;
		repeatMode = read.repeatMode;
		timestamp = read.timestamp;
		items = read.items;
		currentIndex = read.currentIndex;
	}

	/**
	 * True when the app can keep its playlist in a file: its private files directory is there
	 * and writable.
	 */
	static boolean hasSavedPlaylist(Context context) {
		File dir = context.getFilesDir();
		return dir != null && dir.isDirectory() && dir.canWrite();
	}

	/**
	 * The same playlist, perhaps another copy of it: same playlistId and key.
	 */
	public boolean matches(Playlist other) {
		return other != null
				&& CompareUtils.equal(playlistId, other.playlistId)
				&& CompareUtils.equal(key, other.key);
	}

	public int size() {
		return items != null ? items.size() : 0;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	/**
	 * Null for an index out of range.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * True when the index names an item with a uri to play.
	 */
	public boolean canPlay(int index) {
		String uri = getItemUri(index);
		return uri != null && uri.length() > 0;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Moves to the next item and returns its index. SHUFFLE picks another item at random.
	 * SEQUENTIAL takes the following one and, past the last, wraps to the first unless repeat is
	 * OFF: then it returns -1 and the current index stays. At the end of a track (AUTOMATIC),
	 * ONE_TRACK keeps the current item.
	 */
	public int advance(AdvanceMode mode) {
		int size = size();
		if (size == 0) {
			return -1;
		}
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return currentIndex;
		}
		int next;
		if (playOrder == PlayOrder.SHUFFLE && size > 1) {
			next = randomOther(size);
		}
		else {
			next = currentIndex + 1;
			if (next >= size) {
				if (repeatMode == RepeatMode.OFF) {
					return -1;
				}
				next = 0;
			}
		}
		currentIndex = next;
		return next;
	}

	/**
	 * Moves to the previous item and returns its index, by the rules of advance: before the first
	 * it wraps to the last unless repeat is OFF, which returns -1 and keeps the current index.
	 */
	public int back() {
		int size = size();
		if (size == 0) {
			return -1;
		}
		int previous;
		if (playOrder == PlayOrder.SHUFFLE && size > 1) {
			previous = randomOther(size);
		}
		else {
			previous = currentIndex - 1;
			if (previous < 0) {
				if (repeatMode == RepeatMode.OFF) {
					return -1;
				}
				previous = size - 1;
			}
		}
		currentIndex = previous;
		return previous;
	}

	/**
	 * A random index other than the current one (any index when none is current).
	 */
	private int randomOther(int size) {
		if (!isValidIndex(currentIndex)) {
			return random.nextInt(size);
		}
		int n = random.nextInt(size - 1);
		return n >= currentIndex ? n + 1 : n;
	}

	/**
	 * Builds a playlist. The screen fills it from a Context with key, playlistId and the modes
	 * (and may fill items itself); the manager builds from (id, name) and withArrays. A built
	 * playlist's id is its playlistId and its name is its key, so a playlist expanded from
	 * another's id and name matches it.
	 */
	public static class PlaylistExpander {

		public enum ExpansionState {
			PENDING,
			RUNNING,
			DONE,
			CANCELLED
		}

		public volatile ExpansionState status = ExpansionState.PENDING;
		public String key;
		public String playlistId;
		public String title;
		public String description;
		public String imageUrl;
		public String category;
		public List<AudioItem> items;
		public long timestamp;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public PlayOrder playlistMode = PlayOrder.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String name) {
			playlistId = id;
			key = name;
		}

		/**
		 * Makes one item per entry: the uri, title and description, and the MediaType named by
		 * the type. The arrays must be non-null and equally long, otherwise items stays null. A
		 * cancel stops the loop; otherwise the timestamp is set and the state becomes DONE.
		 */
		public PlaylistExpander withArrays(String[] files, String[] titles, String[] descriptions, String[] types) {
			synchronized (this) {
				if (status != ExpansionState.CANCELLED) {
					status = ExpansionState.RUNNING;
				}
			}
			items = null;
			if (files != null && titles != null && descriptions != null && types != null &&
				files.length == titles.length && files.length == descriptions.length &&
				files.length == types.length) {
				items = new ArrayList<AudioItem>(files.length);
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					AudioItem.Builder builder = new AudioItem.Builder();
					builder.uri = files[i];
					builder.title = titles[i];
					builder.description = descriptions[i];
					builder.mediaType = AudioItem.MediaType.valueOf(types[i]);
					items.add(builder.build());
				}
			}
			synchronized (this) {
				if (status != ExpansionState.CANCELLED) {
					timestamp = System.currentTimeMillis();
					status = ExpansionState.DONE;
				}
			}
			return this;
		}

		public Playlist build() {
			Playlist p = new Playlist();
			p.id = playlistId;
			p.playlistId = playlistId;
			p.name = key;
			p.key = key;
			p.title = title;
			p.description = description;
			p.imageUrl = imageUrl;
			p.category = category;
			p.loadMode = loadMode;
			p.playOrder = playlistMode;
			p.repeatMode = repeatMode;
			p.timestamp = timestamp;
			p.items = items;
			return p;
		}

		public synchronized void cancel() {
			status = ExpansionState.CANCELLED;
		}

		public boolean isCancelled() {
			return status == ExpansionState.CANCELLED;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in a file of the app's private files directory.
	 * load fills timestamp (the playlist's own) for the manager's age check.
	 */
	public static class PlaylistLoader {

		public enum LoadStatus {
			PENDING,
			RUNNING,
			CANCELLED,
			ERROR
		}

		public volatile LoadStatus status = LoadStatus.PENDING;
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		/**
		 * A loader that saves the given playlist.
		 */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return status == LoadStatus.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException when the file is not there. A file that is not a playlist
		 * leaves the status ERROR; a cancel stops the reading with the status CANCELLED.
		 */
		public void load(Context context, String filename) throws IOException {
			if (status != LoadStatus.CANCELLED) {
				status = LoadStatus.RUNNING;
			}
			String text;
			InputStream in = new FileInputStream(new File(context.getFilesDir(), filename));
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, n);
				}
				text = bytes.toString("UTF-8");
			}
			finally {
				in.close();
			}
			try {
				JSONObject json = new JSONObject(text);
				Playlist p = new Playlist();
				p.id = json.optString("id", null);
				p.name = json.optString("name", null);
				p.title = json.optString("title", null);
				p.description = json.optString("description", null);
				p.imageUrl = json.optString("imageUrl", null);
				p.category = json.optString("category", null);
				p.playlistId = json.optString("playlistId", null);
				p.key = json.optString("key", null);
				p.folder = json.optString("folder", null);
				p.sourceInfo = json.optString("sourceInfo", null);
				p.loadMode = LoadMode.valueOf(json.getString("loadMode"));
				p.playOrder = PlayOrder.valueOf(json.getString("playOrder"));
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				p.timestamp = json.getLong("timestamp");
				p.currentIndex = json.getInt("currentIndex");
				JSONArray array = json.optJSONArray("items");
				if (array != null) {
					p.items = new ArrayList<AudioItem>(array.length());
					for (int i = 0; i < array.length(); i++) {
						if (isCancelled()) {
							return;
						}
						JSONObject o = array.getJSONObject(i);
						AudioItem.Builder builder = new AudioItem.Builder();
						builder.uri = o.optString("uri", null);
						builder.title = o.optString("title", null);
						builder.description = o.optString("description", null);
						builder.artist = o.optString("artist", null);
						builder.album = o.optString("album", null);
						builder.year = o.optString("year", null);
						builder.mediaType = AudioItem.MediaType.valueOf(o.getString("mediaType"));
						p.items.add(builder.build());
					}
				}
				playlist = p;
				timestamp = p.timestamp;
			}
			catch (JSONException e) {
				status = LoadStatus.ERROR;
			}
		}

		/**
		 * Writes the playlist given to the constructor, replacing the file.
		 */
		public void save(Context context, String filename) throws IOException {
			status = LoadStatus.RUNNING;
			String text;
			try {
				JSONObject json = new JSONObject();
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("title", playlist.title);
				json.put("description", playlist.description);
				json.put("imageUrl", playlist.imageUrl);
				json.put("category", playlist.category);
				json.put("playlistId", playlist.playlistId);
				json.put("key", playlist.key);
				json.put("folder", playlist.folder);
				json.put("sourceInfo", playlist.sourceInfo);
				json.put("loadMode", playlist.loadMode.name());
				json.put("playOrder", playlist.playOrder.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("timestamp", playlist.timestamp);
				json.put("currentIndex", playlist.currentIndex);
				if (playlist.items != null) {
					JSONArray array = new JSONArray();
					for (AudioItem item : playlist.items) {
						JSONObject o = new JSONObject();
						o.put("uri", item.uri);
						o.put("title", item.title);
						o.put("description", item.description);
						o.put("artist", item.artist);
						o.put("album", item.album);
						o.put("year", item.year);
						o.put("mediaType", item.mediaType.name());
						array.put(o);
					}
					json.put("items", array);
				}
				text = json.toString();
			}
			catch (JSONException e) {
				throw new IOException(e);
			}
			FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename));
			try {
				out.write(text.getBytes("UTF-8"));
			}
			finally {
				out.close();
			}
		}
	}
}
