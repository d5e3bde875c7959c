/*
 * Keeps the playlist most recently loaded or expanded by a playlist manager in one static field.
 * Each ACTION_PLAY start plays one track through a single MediaPlayer, which the next start
 * replaces.
 */
package com.zenbera.djpotapotaremixviral;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Playback service. The playlist managers hand it each playlist they load or expand, and a start
 * with ACTION_PLAY plays the track whose URI is the intent's data.
 */
public class AudioService extends Service {
	public static final String ACTION_PLAY = "com.zenbera.djpotapotaremixviral.AudioService.action.PLAY";

	/**
	 * Static and volatile so that a write from a manager's thread is seen by getPlaylist callers
	 * on other threads. The latest write wins.
	 */
	private static volatile Playlist playlist;

	private MediaPlayer player;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	static Playlist getPlaylist() {
		return playlist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_PLAY.equals(intent.getAction()) && intent.getData() != null) {
			play(intent.getData());
		}
		return START_NOT_STICKY;
	}

	private void play(Uri uri) {
		// Frees any earlier player first, so at most one track plays at a time.
		release();
		player = new MediaPlayer();
		try {
			player.setDataSource(this, uri);
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			// Returns before the track is ready; onPrepared starts it.
			player.prepareAsync();
		} catch (IOException e) {
			Log.e("AudioService", "Unable to play " + uri, e);
			release();
		}
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
