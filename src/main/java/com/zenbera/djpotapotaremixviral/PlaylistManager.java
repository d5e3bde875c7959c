/*
 * Background service that loads, expands and saves one playlist at a time, reporting each outcome
 * through local broadcasts. onHandleIntent runs LOAD, EXPAND and SAVE on the IntentService worker
 * thread. onStartCommand catches CANCEL on the main thread before it is queued, and sets flags the
 * worker checks later. The static currentPlaylist links the steps: LOAD stores it, EXPAND builds a
 * larger copy from resource arrays and replaces it, and SAVE writes it out. Every status change
 * goes through setStatus, which also persists it to shared preferences so the static readStatus
 * helpers can answer without a reference to the service.
 */
package com.zenbera.djpotapotaremixviral;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

    public class PlaylistManager extends IntentService  {
    
	/**
	 * Created in onCreate and used for every outcome broadcast; these broadcasts are delivered
	 * only inside the app process.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
	 * broadcastError copies its current name into EXTRA_STATUS, so the status must be set before
	 * that call.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by onStartCommand and never cleared, so once a cancel arrives, every later LOAD or
	 * EXPAND handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives any one service instance; EXPAND and SAVE work on whatever LOAD or
	 * setCurrentPlaylist left here.
	 */
	static private Playlist currentPlaylist;
	
	/**
	 * Holds the loader from the latest load or save; the cancel paths set its state to CANCELLED
	 * directly.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	/**
	 * Builder from the latest EXPAND; it stays set afterwards, so its cancelled state also counts
	 * in the checks of a later LOAD.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander; 

	private static final String ACTION_PREFIX = "com.zenbera.djpotapotaremixviral.Audioplayer_1609989553_1c71a7797b.PlaylistManager"; 

	// Extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.zenbera.djpotapotaremixviral.PlaylistManager.extra.";

	public static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/**
	 * Shared by all four action strings, not only LOAD.
	 */
	private static final String ACTION_LOAD_PREFIX = ".action.";

	public static final String ACTION_LOAD = ACTION_PREFIX + ACTION_LOAD_PREFIX + "LOAD"; 
	
	private static final String ACTION_EXPAND = ACTION_PREFIX + ACTION_LOAD_PREFIX + "EXPAND";

	private static final String ACTION_CANCEL = ACTION_PREFIX + ACTION_LOAD_PREFIX + "CANCEL";

	private static final String ACTION_SAVE = ACTION_PREFIX + ACTION_LOAD_PREFIX + "SAVE";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String STATUS_PREFERENCE = "STATUS";
	
	public PlaylistManager() {
		super("Audioplayer_1609989553_1c71a7797b_PlaylistManager");
	}

	/**
	 * Sends a max age of 0, which loadPlaylist treats as no age limit, so the loaded copy is
	 * accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(final Context ctx, final String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {

		// A restarted service can be handed a null intent; nothing is done for it.
		if (intent == null)
			return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, one day is allowed; createLoadIntent sends 0 instead.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			// A null or empty filename fails before any loader is created; ERROR_LOADING is
			// reported, and the filename extra is omitted when it is null.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs); 
			
			// Cancellation wins over the load result. A cancel request, a cancelled loader, or a
			// cancelled expander left from an earlier EXPAND all end as CANCELLED_LOADING, even if
			// a playlist was read.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (loadedPlaylist != null) {
				
				if (loadedPlaylist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored for later EXPAND and SAVE requests before receivers hear about it.
					currentPlaylist = loadedPlaylist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else {
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Receivers use this status to tell why nothing loaded: STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND depends on an earlier LOAD or setCurrentPlaylist; with neither, the outer
			// else branch reports ERROR_EXPANDING with no filename or id.
			final Playlist loadedPlaylist = PlaylistManager.currentPlaylist;

			if (loadedPlaylist != null) {
				final String loadedPlaylistId = loadedPlaylist.id;
				
				
				// Each resource id must name a string array; left at the default 0, getStringArray
				// throws Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null one does not, and savePlaylist then
				// reports ERROR_SAVING.
				final boolean saveAfterExpanding =  ("".equals(savePlaylistFilename)) ? false : 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				} else if (loadedPlaylist != null) {

					final Resources resources = getResources();
					
					if (resources != null) {
				
						// The builder starts from the loaded id and title. The other header fields
						// are copied below, and then the resource arrays are added as tracks.
						playlistExpander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);

						if (playlistExpander != null) {
							
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
			
							playlistExpander.description = loadedPlaylist.description;
							playlistExpander.author = loadedPlaylist.author;
							playlistExpander.imageUrl = loadedPlaylist.imageUrl;
							playlistExpander.copyright = loadedPlaylist.copyright;
							
							expandedPlaylist = playlistExpander.addTracks(files, 
									titles, descriptions, trackTypes).build();
	
						}
					}
				}
				
				// The builder's own cancelled state is checked first, so a cancel that lands
				// during addTracks or build ends as CANCELLED_EXPANDING.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService hears of the expanded playlist before the broadcast goes out
					// and before the optional save.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, savePlaylistFilename);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedPlaylistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {

			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever is current; with no playlist yet, savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
			
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}

	}
	

	
	private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillisecs) {
				
		Playlist loadedPlaylist = null;
		
		playlistLoader = new Playlist.PlaylistLoader(); 	
		
		if (playlistLoader != null) {

			try {
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, playlistFilename);
								
				// A loader that was cancelled without failing leaves the status at LOADING here;
				// onHandleIntent then reports the cancellation.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Age of the loaded data. With now at 10,000 and a timestamp of 4,000, the age
					// is 6,000 ms: a max age of 5,000 makes that STALE, and a day or 0 makes it
					// FRESH. A timestamp in the future gives a negative age, which only a max age
					// of 0 or less accepts.
					final long lastLoaded = now - playlistLoader.timestamp;
	
					if (maxAgeMillisecs <= 0 || lastLoaded >= 0 && lastLoaded <= maxAgeMillisecs) {
						loadedPlaylist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only when no cancel has arrived, but the playlist
						// is still returned; onHandleIntent then discards it as cancelled.
						if (!cancelled)
							AudioService.onPlaylistLoaded(loadedPlaylist);
					}
					else 
						setStatus(PlaylistStatus.STALE);
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	
	private void savePlaylist(final Playlist playlist, final String savePlaylistFilename) {

		if (playlist == null || savePlaylistFilename == null || "".equals(savePlaylistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(savePlaylistFilename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Reuses the loader field, so a cancel arriving now reaches this saver through
		// onStartCommand; onDestroy leaves it alone while the status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);

		if (playlistLoader == null) {
			return;
		}
		
		try {
			playlistLoader.save(this, savePlaylistFilename);
			// SAVED is persisted before the broadcast, so a receiver that calls readStatus sees
			// it.
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(savePlaylistFilename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(savePlaylistFilename, null);
		}
	}
	
	/**
	 * The field feeds broadcastError and the preferences entry feeds readStatus, so both are
	 * updated together.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPreference(STATUS_PREFERENCE, status);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	
   	private void putStatusPreference(final String key, final PlaylistStatus value) {
		// The preferences file is named by ACTION_PREFIX and must match the name readStatus opens.
		// commit writes synchronously, so the new value is readable once setStatus returns.
		final SharedPreferences prefs = getSharedPreferences(
			ACTION_PREFIX, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, value.name());
				prefsEditor.commit();
			}
		}
	}

   	/**
   	 * Returns UNKNOWN when no status was ever stored. A stored string must be a PlaylistStatus
   	 * name, because valueOf throws IllegalArgumentException otherwise.
   	 */
   	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
   		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

   		final SharedPreferences prefs = wrapper.getSharedPreferences(
   				ACTION_PREFIX, MODE_PRIVATE);
   		if (prefs != null && prefs.contains(STATUS_PREFERENCE))
   			currentStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));

   		return currentStatus;
   	}

   	/**
   	 * These helpers read the persisted status, so any component with a context can ask, even when
   	 * no service instance exists; they reflect the last status written.
   	 */
   	static boolean isExpanding(final ContextWrapper wrapper) {
   		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
   	}

   	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
   		final PlaylistStatus status = readStatus(wrapper);
   		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   	}

   	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
   		final PlaylistStatus status = readStatus(wrapper);
   		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   	}
   	

   	
	   	
	/**
	 * Filename and id extras are added only when non-null, so receivers must treat them as
	 * optional; the status extra always comes from the field.
	 */
	private void broadcastError(final String playlistFilename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Every ACTION_ and BROADCAST_ string starts with this value, dot included; the EXTRA_ names
	 * use a different prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// IntentService queues intents and handles them one by one on its worker, so a CANCEL
		// handled there would run only after the current task. Catching it here on the main thread
		// lets the worker's checks see it mid-task.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (playlistLoader != null) 
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			
			if (playlistExpander != null) 
				playlistExpander.cancel();
			
			stopSelf(); 
		}
		// The cancel intent still goes to super and is queued, where onHandleIntent does nothing
		// for it.
		return super.onStartCommand(intent, flags, startId);
	}	


	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader field holds a saver, which is left untouched
		// here; any other pending or running loader is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

}
