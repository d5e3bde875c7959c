/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step records a PlaylistStatus both in the status field and in SharedPreferences, so other
 * components can read it through the static getStatus and is* helpers. Results go out as local
 * broadcasts whose actions start with ACTION_PREFIX. A load reads a file with PlaylistLoader,
 * checks its age, hands it to AudioService and keeps it in the static currentPlaylist. An expand
 * rebuilds currentPlaylist with PlaylistBuilder from four string-array resources and may save the
 * result. A cancel request is caught in onStartCommand, which sets the canceled flag and stops the
 * running loader or expander.
 */
package com.zenbera.djpotapotaremixviral;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.zenbera.djpotapotaremixviral.Playlist.PlaylistBuilder;
import com.zenbera.djpotapotaremixviral.Playlist.PlaylistLoader;
import com.zenbera.djpotapotaremixviral.Playlist.PlaylistLoader.State;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1609990184_56a51b5c1b_PlaylistManager extends IntentService {

	/**
	 * getActionPrefix exposes this value, so receivers can build the broadcast action names below
	 * from it.
	 */
	private static final String ACTION_PREFIX="com.zenbera.djpotapotaremixviral.Audioplayer_1609990184_56a51b5c1b.PlaylistManager.";
	private static final String PREFS_NAME="com.zenbera.djpotapotaremixviral.Audioplayer_1609990184_56a51b5c1b.PlaylistManager";
	private static final String EXTRA_PREFIX="com.zenbera.djpotapotaremixviral.PlaylistManager.extra.";
	
	private static final String INTENDED_ACTION_LOAD	=	ACTION_PREFIX+"action.LOAD";
	private static final String INTENDED_ACTION_EXPAND	=	ACTION_PREFIX+"action.EXPAND";
	private static final String INTENDED_ACTION_SAVE	=	ACTION_PREFIX+"action.SAVE";
	private static final String INTENDED_ACTION_CANCEL	=	ACTION_PREFIX+"action.CANCEL";
	private static final String NOTIFY_ERROR	=	ACTION_PREFIX+"broadcast.ERROR";
	private static final String NOTIFY_PLAYLIST_LOADED	=	ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	private static final String NOTIFY_PLAYLIST_SAVED	=	ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	private static final String NOTIFY_PLAYLIST_EXPANDED	=	ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	private static final String NOTIFY_PLAYLIST_NOT_LOADED	=	ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Key inside the PREFS_NAME preferences file; saveStatus writes the enum constant name under
	 * it and getStatus reads it back.
	 */
	private static final String PREF_PLAYLIST_STATUS = "STATUS";
	
	private static final String EXTRA_PARAM_FILES_RES_ID    = EXTRA_PREFIX+"FILES_RES_ID"; 
	private static final String EXTRA_PARAM_TITLES_RES_ID   = EXTRA_PREFIX+"TITLES_RES_ID"; 
	private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID   = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_PARAM_FILENAME		   = EXTRA_PREFIX+"FILENAME";
	private static final String EXTRA_PARAM_STATUS   = EXTRA_PREFIX+"STATUS";
	private static final String EXTRA_PARAM_PLAYLIST_ID   = EXTRA_PREFIX+"PLAYLIST_ID";
	private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING   = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PARAM_MAX_AGE_MILLISECS   = EXTRA_PREFIX+"MAX_AGE_MILLISECS";

	// one day
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;
	 
	/**
	 * Static, so it outlives a single service instance. A successful load or expand writes it,
	 * expand and save read it, and the static accessors reach it from outside.
	 */
	private static Playlist currentPlaylist=null;

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistLoader loader = null;
	private volatile PlaylistBuilder expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The shown code only ever sets this to true, so once a cancel arrives it stays set for the
	 * rest of this service instance.
	 */
	private volatile boolean canceled=false;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Passes a maximum age of 0, so loads started through this intent skip the age check. An
	 * intent without that extra gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, final String fileName) {

		Intent intent = new Intent(INTENDED_ACTION_LOAD, null, context,Audioplayer_1609990184_56a51b5c1b_PlaylistManager.class);

		intent.putExtra(EXTRA_PARAM_FILENAME, fileName);
		// 0 means: accept a playlist of any age
		intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audioplayer_1609990184_56a51b5c1b_PlaylistManager() {
		super("Audioplayer_1609990184_56a51b5c1b_PlaylistManager");
	}

	/**
	 * Returns the playlist only when it loaded and is young enough. Every other outcome returns
	 * null, and the reason is left in status for onHandleIntent to broadcast.
	 */
	private Playlist loadPlaylist(String playlistName, long maxPlaylistAgeMillisecs) {

		Playlist thisPlaylist = null;
		PlaylistStatus playlistStatus;

		// A new loader is made on each call and stored in the field, so onStartCommand and
		// onDestroy can cancel the load that is in progress.
		loader= new PlaylistLoader();
				
		if (loader!=null) {
			try {
				// attempt to load the playlist and, if it could be loaded at all,
				// check whether it is new enough to be acceptable
				long timeNowMillisecs = System.currentTimeMillis();
				loader.load(Audioplayer_1609990184_56a51b5c1b_PlaylistManager.this,playlistName);
				// On cancel the status stays as the caller set it (LOADING), a failure without an
				// exception sets ERROR_LOADING, and null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with a timestamp of 1000, a current time of 90000000 and a maximum
					// of 86400000, the age is 89999000, which is over the limit, so the status
					// becomes STALE. A timestamp later than now gives a negative age, which is
					// rejected unless the maximum is 0 or less.
					long playlistAgeMillisecs = timeNowMillisecs - loader.timestamp;
					// by convention, maxPlaylistAgeMillisecs <= 0 means: don't care
					if (maxPlaylistAgeMillisecs<=0 || (playlistAgeMillisecs >= 0 && playlistAgeMillisecs <= maxPlaylistAgeMillisecs)) {
						thisPlaylist = loader.getPlaylist(Audioplayer_1609990184_56a51b5c1b_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						if (!canceled) {
							// AudioService learns of the playlist here, before onHandleIntent
							// stores it in currentPlaylist and sends the broadcast.
							AudioService.onPlaylistLoaded(thisPlaylist);
						}
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return thisPlaylist;
			} catch (FileNotFoundException fnfe) {
				playlistStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				playlistStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only through one of the catch blocks, because the try block returns on every
			// path.
			setStatus(playlistStatus);
		}
		return thisPlaylist;
	}
	
	// returns previously saved state
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		// Returns UNKNOWN when no status has ever been saved, so the helpers below work even if
		// this service has never run.
		PlaylistStatus returnedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
		
		if (prefs!=null && prefs.contains(PREF_PLAYLIST_STATUS)) {
			// The stored text must be a PlaylistStatus constant name, which is what saveStatus
			// writes.
			returnedStatus = PlaylistStatus.valueOf(prefs.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return returnedStatus;
		
	}
	
	public static String getActionPrefix() {
		return Audioplayer_1609990184_56a51b5c1b_PlaylistManager.ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist thisPlaylist) {
		currentPlaylist=thisPlaylist;
	}

	/**
	 * A null or empty file name fails before anything is written. The error broadcast then carries
	 * that null or empty name.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) { 
		if (playlist==null || playlistFilename==null || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// brdcst error. reason= no playlist object or no file name to save to
			broadcastError(playlistFilename,null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field. Because status is SAVING during the save, onDestroy
			// leaves this loader uncancelled.
			loader = new PlaylistLoader(playlist);
			if (loader!=null) {
				try {
					loader.save(Audioplayer_1609990184_56a51b5c1b_PlaylistManager.this, playlistFilename);
					setStatus(PlaylistStatus.SAVED);
							
					broadcastPlaylistSaved(playlistFilename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFilename,null);

				}
			}
		}
	}

	/**
	 * The field is set before preferences are written. broadcastError reads the field, so
	 * setStatus has to be called before any broadcast.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		saveStatus(PREF_PLAYLIST_STATUS, newStatus);
	}
	
	private void broadcastPlaylistSaved(String playlistFileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(NOTIFY_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, playlistFileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit() writes synchronously, so a getStatus call made after this returns sees the new
	 * value.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
	    SharedPreferences pref = getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
	    if(pref != null) {
	        SharedPreferences.Editor editor = pref.edit();
	        if(editor != null) {
	            editor.putString(key, value.name());
	            editor.commit();
	        }
	    }
	}
	
	/**
	 * The status extra comes from the field, so it reflects the most recent setStatus call.
	 */
	private void broadcastError(String playlistFilename, String playlistID) {
		// the broadcast carries the current status in EXTRA_PARAM_STATUS and, when known,
		// the playlistFilename or playlistID the error is about
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(NOTIFY_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
		if (playlistFilename!=null) {
			broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, playlistFilename);
		}
		if (playlistID!=null) {
			broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the instance field, so they need no
	 * running service instance.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return (getStatus(wrapper)==PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return ((status==PlaylistStatus.LOADING) || (status==PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return ((status==PlaylistStatus.SAVING) || (status==PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
	    super.onCreate();
		// Every broadcast helper uses broadcastManager, so it has to be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	

	@Override
	public void onDestroy() {
	    // A save in progress is not marked cancelled. Only a pending or running load is cancelled,
	    // by setting its state directly.
	    if (status!=PlaylistStatus.SAVING) {
		    if (loader!=null && (loader.isPending() || loader.isRunning())) {
				loader.state = State.CANCELLED;
			}
	    }
        
		if (expander!=null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent!=null) {
			final String action=intent.getAction();
    		if (INTENDED_ACTION_LOAD.equals(action)) { // load playlist from file
				setStatus(PlaylistStatus.LOADING);
				
				String playlistFilename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				// Falls back to one day when the extra is absent. createLoadIntent always passes 0
				// instead.
				long maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
				if (playlistFilename==null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					// broadcast error
					broadcastError(playlistFilename,null);
				} else {
					Playlist thisPlaylist =  loadPlaylist(playlistFilename,maxPlaylistAgeMillisecs);
					
					// All three cancel sources are checked, because onStartCommand can set any of
					// them on the main thread while loadPlaylist is running.
					if (canceled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						// broadcast error
						broadcastError(playlistFilename,null);
						
					} else { // not canceled 
						// A null result here means not cancelled, so the status is NOT_FOUND,
						// STALE or ERROR_LOADING.
						if (thisPlaylist==null) {
							// brdcst error. reason= couldn't load playlist; the status set while loading tells why
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(NOTIFY_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left: NOT_FOUND, STALE or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, playlistFilename);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else { // playlist has been loaded
							if (thisPlaylist!=null) {
								// broadcast that playlist has been loaded	
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(NOTIFY_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast is sent, so receivers that call
								// getCurrentPlaylist get the new playlist.
								currentPlaylist=thisPlaylist;
								broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, playlistFilename);
								broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, thisPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} // END successload
					}
				} // END else filename is valid
    		} else if (INTENDED_ACTION_EXPAND.equals(action)) { // expand the current playlist from resource arrays
				setStatus(PlaylistStatus.EXPANDING);
				
	    		Playlist thisPlaylist = currentPlaylist;
	    		if (thisPlaylist != null) {
	    			String playlistId = thisPlaylist.id;
		    		Playlist expandedPlaylist = null;
					Resources res=null;
					String playlistInfoSourceFilename = "";
		    		int filesResId=0;
		    		int titlesResId=0;
		    		int descriptionsResId=0;
		    		int trackTypesResId=0;
		    		boolean saveAfterExpanding=false;

		    		// A missing extra gives id 0. All four ids must name string-array resources
		    		// for the getStringArray calls to succeed.
		    		filesResId=intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
		    		titlesResId=intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
		    		descriptionsResId=intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
		    		trackTypesResId=intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
		    		playlistInfoSourceFilename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
		    		// Only a non-empty string excludes saving here. A missing file name with the
		    		// flag set still reaches savePlaylist, which then reports ERROR_SAVING.
		    		saveAfterExpanding = !"".equals(playlistInfoSourceFilename) && intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);

		    		// This checks for a cancel that arrived before building starts. A cancel that
		    		// arrives during the build is caught through expander.isCancelled after it.
		    		if (canceled) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			
		    			broadcastError(null,thisPlaylist.id);
		    			return;
		    		} else if (thisPlaylist != null) {
			    		res = getResources();
						if (res!=null) {
							// The builder takes the id and title, and the next lines copy baseUrl,
							// imageUrl, artist and category, so the expanded playlist keeps the
							// identity and metadata of currentPlaylist.
							expander = new PlaylistBuilder(thisPlaylist.id,thisPlaylist.title);
							if (expander!=null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.baseUrl=thisPlaylist.baseUrl;
								expander.imageUrl=thisPlaylist.imageUrl;
								expander.artist=thisPlaylist.artist;
								expander.category=thisPlaylist.category;
			    				// The four arrays are passed as one group of per-track values:
			    				// file, title, description and track type.
			    				expandedPlaylist=expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
			    		}
		    		}
						
					if (expander!=null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// broadcast that user canceled playlist processing
						broadcastError(null,playlistId);
					} else if (expandedPlaylist!=null) {
						setStatus(PlaylistStatus.EXPANDED);
		 				// AudioService gets the expanded playlist before currentPlaylist is
		 				// replaced and the broadcast goes out.
		 				AudioService.onPlaylistExpanded(expandedPlaylist);
						
		 				if (expandedPlaylist!=null) {
	                        Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(NOTIFY_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist=expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);								
	       				}
		 				
		 				// The save runs after the EXPANDED broadcast and moves the status on to
		 				// SAVING, then SAVED or ERROR_SAVING.
		 				if (saveAfterExpanding) {
		 					savePlaylist(expandedPlaylist, playlistInfoSourceFilename);
		 				}						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						// broadcast error
						broadcastError(null,playlistId);
					}
	    		} else {
	    			// With no current playlist there is nothing to expand, so the error carries
	    			// neither a file name nor an id.
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					// broadcast error
					broadcastError(null,null);
	    		}
	    		
	    		
    		} else if (INTENDED_ACTION_SAVE.equals(action)) { // write active playlist to disk
				setStatus(PlaylistStatus.SAVING); 
	    		
    			String playlistFileName = intent.getStringExtra(EXTRA_PARAM_FILENAME);
    			// A null currentPlaylist or a missing file name ends in ERROR_SAVING inside
    			// savePlaylist.
    			savePlaylist(currentPlaylist,playlistFileName);
    		} else if (INTENDED_ACTION_CANCEL.equals(action)) { // cancel expansion/save/load operation
    			// handled in onStartCommand
    		}
		}
	}
	
	@Override
 	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread as each start request arrives, before the
			// intent is queued. A cancel therefore takes effect while the worker is still busy
			// with an earlier intent.
			if (INTENDED_ACTION_CANCEL.equals(action)) {
				canceled = true;
				if (loader != null) {
					loader.state = State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// Stops the service. onDestroy then also cancels any pending or running expander,
				// and any loader unless a save is in progress.
				stopSelf();
			}
		}
		// The cancel intent is still passed on, so it is queued and later reaches the empty cancel
		// branch of onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	} 
}
