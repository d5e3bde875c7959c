package com.zenbera.djpotapotaremixviral;

import android.content.Context;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. The managers load it from and save it to an app-private file through
 * PlaylistLoader, and build its tracks from string arrays through PlaylistBuilder.
 */
public class Playlist implements Serializable {
	private static final long serialVersionUID = 1L;

	public String id;
	public String title;
	public String creator;
	public String info;
	public String annotation;
	public String image;
	public String description;
	public String author;
	public String imageUrl;
	public String copyright;
	public String contributors;
	public String tags;
	public String website;
	public String relNotes;
	public String baseUrl;
	public String artist;
	public String category;
	public String createdAt;
	public String version;
	public final List<AudioItem> tracks = new ArrayList<AudioItem>();

	public Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * Reads a playlist file (its save time, then the playlist), or writes one. The state is volatile
	 * because the managers cancel it from the main thread while the worker thread reads.
	 */
	public static class PlaylistLoader {
		public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile State state = State.PENDING;
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * A missing file throws FileNotFoundException. Content that is no playlist leaves the loader
		 * FAILED, and a cancel during the read leaves it CANCELLED.
		 */
		public void load(Context context, String filename) throws IOException {
			state = State.RUNNING;
			try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
				long savedAt = in.readLong();
				Object read = in.readObject();
				if (read instanceof Playlist) {
					timestamp = savedAt;
					playlist = (Playlist) read;
					finish(State.DONE);
				} else {
					finish(State.FAILED);
				}
			} catch (ObjectStreamException | EOFException | ClassNotFoundException e) {
				finish(State.FAILED);
			}
		}

		public void save(Context context, String filename) throws IOException {
			state = State.RUNNING;
			try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
				out.writeLong(System.currentTimeMillis());
				out.writeObject(playlist);
			}
			finish(State.DONE);
		}

		private void finish(State end) {
			if (state != State.CANCELLED) {
				state = end;
			}
		}

		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean hasFailed() {
			return state == State.FAILED;
		}
	}

	/**
	 * Adds one AudioItem per index of the four arrays until it is cancelled. The managers copy the
	 * descriptive fields onto it before building.
	 */
	public static class PlaylistBuilder extends Playlist {
		private static final long serialVersionUID = 1L;

		private transient volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

		public PlaylistBuilder(String id, String title) {
			super(id, title);
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			state = PlaylistLoader.State.RUNNING;
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			if (!isCancelled()) {
				state = PlaylistLoader.State.DONE;
			}
			return this;
		}

		public Playlist build() {
			return this;
		}

		public void cancel() {
			state = PlaylistLoader.State.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.State.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.State.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.State.CANCELLED;
		}
	}
}
