/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND rebuilds the last playlist from four string-array resources, and SAVE writes the
 * last playlist to a file. CANCEL is handled in onStartCommand on the main thread, which flags the
 * instance and cancels the current loader and builder. Each status change is kept in a volatile
 * field and in private SharedPreferences, so other components can read it through readStatus.
 * Results go out as local broadcasts. A successful LOAD or EXPAND stores its playlist in the
 * static lastPlaylist, which EXPAND and SAVE then use as input.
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

public class
    Audioplayer_1609987587_aa861b30bd_PlaylistManager
    extends IntentService
{

    /**
     * ACTION_ strings select the branch in onHandleIntent, and ACTION_CANCEL is also checked in
     * onStartCommand. All of them begin with the text returned by getActionPrefix.
     */
    private static final String ACTION_LOAD =
        "com.zenbera.djpotapotaremixviral.Audioplayer_1609987587_aa861b30bd.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        "com.zenbera.djpotapotaremixviral.Audioplayer_1609987587_aa861b30bd.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
        "com.zenbera.djpotapotaremixviral.Audioplayer_1609987587_aa861b30bd.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE =
        "com.zenbera.djpotapotaremixviral.Audioplayer_1609987587_aa861b30bd.PlaylistManager.action.SAVE";
    /**
     * Sent through the LocalBroadcastManager, so only receivers registered in this process get
     * them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
        "com.zenbera.djpotapotaremixviral.Audioplayer_1609987587_aa861b30bd.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.zenbera.djpotapotaremixviral.Audioplayer_1609987587_aa861b30bd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.zenbera.djpotapotaremixviral.Audioplayer_1609987587_aa861b30bd.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        "com.zenbera.djpotapotaremixviral.Audioplayer_1609987587_aa861b30bd.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Used for every failed or cancelled action; receivers tell the cases apart by the
     * PARAM_STATUS extra.
     */
    private static final String BROADCAST_ERROR =
        "com.zenbera.djpotapotaremixviral.Audioplayer_1609987587_aa861b30bd.PlaylistManager.broadcast.ERROR";
	
    /**
     * Private preferences file; PREF_STATUS is its only key and holds the PlaylistStatus name
     * written by saveStatus.
     */
    private static final String PREFS_NAME =
        "com.zenbera.djpotapotaremixviral.Audioplayer_1609987587_aa861b30bd.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Extra keys for both incoming intents and outgoing broadcasts; they use a shorter prefix than
     * the actions, so getActionPrefix does not match them.
     */
    private static final String PARAM_FILENAME =
        "com.zenbera.djpotapotaremixviral.PlaylistManager.extra.FILENAME";
    private static final String PARAM_MAX_AGE_MILLISECS =
        "com.zenbera.djpotapotaremixviral.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PARAM_FILES_RES_ID =
        "com.zenbera.djpotapotaremixviral.PlaylistManager.extra.FILES_RES_ID";
    private static final String PARAM_TITLES_RES_ID =
        "com.zenbera.djpotapotaremixviral.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PARAM_DESCRIPTIONS_RES_ID =
        "com.zenbera.djpotapotaremixviral.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PARAM_TRACK_TYPES_RES_ID =
        "com.zenbera.djpotapotaremixviral.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PARAM_SAVE_AFTER_EXPANDING =
        "com.zenbera.djpotapotaremixviral.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PARAM_STATUS =
        "com.zenbera.djpotapotaremixviral.PlaylistManager.extra.STATUS";
    private static final String PARAM_PLAYLIST_ID =
        "com.zenbera.djpotapotaremixviral.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread; updateStatus mirrors every change into the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL in onStartCommand and never cleared, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    /**
     * Shared by all instances and by callers of getLastPlaylist and setLastPlaylist; it is the
     * input of EXPAND and SAVE and is replaced after each successful LOAD or EXPAND.
     */
    private static Playlist lastPlaylist;

    /**
     * Kept in fields so that a cancel or onDestroy on the main thread can reach the current work;
     * savePlaylist also replaces loader with a loader made for saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Assigned in onCreate; every broadcast goes through it, so it must not be used before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    public
    Audioplayer_1609987587_aa861b30bd_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1609987587_aa861b30bd_PlaylistManager");
    }

    @Override
    public
    void onCreate()
    {
        // Vergeet niet om eerst de super-class
        // - hier IntentService - via het overschreven
        // - onCreate()-event te laten opstarten!
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public
    void onDestroy()
    {
        // While saving, loader holds the loader that savePlaylist made, and it is left untouched;
        // in every other status a pending or running loader is marked CANCELLED.
        if (this.status != PlaylistStatus.SAVING)
        {
            if (this.loader != null)
            {
                if (this.loader.isPending() || this.loader.isRunning())
                {
                    this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }

        // A pending or running builder is cancelled regardless of the status.
        if ((this.builder != null) &&
            (this.builder.isPending() || this.builder.isRunning()))
        {
            this.builder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Maakt een Intent die de Playlist uit het gegeven Bestand laadt.
     */
    static
    Intent newLoadIntent(Context context, String filename)
    {
        // Sets the max age to 0 explicitly, because onHandleIntent falls back to one day when the
        // extra is missing.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1609987587_aa861b30bd_PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME, filename);

        // 0: geen beperking op de ouderdom van het bestand
        intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected
    void onHandleIntent(Intent intent)
    {
        // IntentService hands intents to this method one at a time on a single worker thread, so
        // LOAD, EXPAND and SAVE never overlap within an instance; a null intent is ignored.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the filename is checked, so isLoading reports true even
                // for a request that then fails at once.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                // Without the extra, the file may be at most one day old; the 0 set by
                // newLoadIntent turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(
                    PARAM_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS
                );
                // A null or empty filename skips loading and reports ERROR_LOADING; the error
                // broadcast carries no filename when it is null.
                if ((filename != null) && ("".equals(filename) == false))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist loaded just before
                    // a cancel is dropped and not stored in lastPlaylist.
                    if (this.cancelled ||
                        ((loader != null) && (loader.isCancelled())) ||
                        ((builder != null) && (builder.isCancelled())))
                    {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        // loadPlaylist has already set NOT_FOUND, STALE or ERROR_LOADING, and that
                        // name goes into the broadcast so receivers can tell why nothing was
                        // loaded.
                        if (playlist == null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(PARAM_STATUS, status.name());
                            broadcastIntent.putExtra(PARAM_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else
                        {
                            if (playlist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // lastPlaylist is set before the broadcast is sent, so a receiver
                                // calling getLastPlaylist gets this playlist.
                                lastPlaylist = playlist;
                                broadcastIntent.putExtra(PARAM_FILENAME, filename);
                                broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }
                else
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else
            {
                if (ACTION_EXPAND.equals(action))
                {
                    // EXPANDING makes both isLoading and isSaving return true while this branch
                    // runs.
                    updateStatus(PlaylistStatus.EXPANDING);
                    Playlist playlist;
                    // Reads the static field once, so the whole expand works on one object even if
                    // lastPlaylist changes meanwhile.
                    Playlist inputPlaylist = lastPlaylist;
                    String inputPlaylistId = null;
                    if (inputPlaylist != null)
                    {
                        // Verkrijg het ID van de Playlist
                        inputPlaylistId = inputPlaylist.id;
                        // Each of these IDs must name a string-array resource; the default 0 is
                        // not a valid resource ID, and getStringArray throws
                        // Resources.NotFoundException for it.
                        int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                        int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                        int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                        int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                        String filename = intent.getStringExtra(PARAM_FILENAME);
                        // Saving after the expand needs the flag extra set to true; an empty
                        // filename turns it off.
                        boolean saveAfterExpanding =
                            ("".equals(filename) == false) &&
                            (intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false));
                        // A CANCEL received before this point ends the intent here with
                        // CANCELLED_EXPANDING and the input playlist's id, without building
                        // anything.
                        if (this.cancelled)
                        {
                            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, inputPlaylist.id);
                            playlist = null;
                            return;
                        }
                        else
                        {
                            if (inputPlaylist != null)
                            {
                                // Vertaal het Resource-ID van de Bestandsnamen naar
                                // de feitelijke content van de Resource
                                Resources resources = getResources();
                                if (resources != null)
                                {
                                    // The builder takes the id and title of the input, and below
                                    // its creator, info, annotation and image; the tracks come
                                    // only from the four arrays. It is kept in the field so a
                                    // cancel or onDestroy can stop it.
                                    this.builder = new Playlist.PlaylistBuilder(
                                        inputPlaylist.id,
                                        inputPlaylist.title
                                    );
                                    if (this.builder != null)
                                    {
                                        // Bestandsnamen
                                        String[] filenames = resources.getStringArray(
                                            filesResId
                                        );
                                        // Titels
                                        String[] titles = resources.getStringArray(titlesResId);
                                        // Beschrijvingen
                                        String[] descriptions = resources.getStringArray(
                                            descriptionsResId
                                        );
                                        // Track-Types
                                        String[] trackTypes = resources.getStringArray(
                                            trackTypesResId
                                        );
                                        // Het bouwen van een Playlist uit de String-Resources
                                        builder.creator = inputPlaylist.creator;
                                        builder.info = inputPlaylist.info;
                                        builder.annotation = inputPlaylist.annotation;
                                        builder.image = inputPlaylist.image;
                                        // addTracks takes the arrays in the order files, titles,
                                        // descriptions, track types; build() returns the new
                                        // playlist.
                                        playlist =
                                            builder.addTracks(
                                                filenames,
                                                titles,
                                                descriptions,
                                                trackTypes
                                            ).build();
                                    }
                                    else
                                    {
                                        playlist = null;
                                    }
                                }
                                else
                                {
                                    playlist = null;
                                }
                            }
                            else
                            {
                                playlist = null;
                            }
                        }

                        // A builder cancelled by CANCEL or onDestroy overrides any result, so a
                        // playlist that was built is discarded.
                        if ((this.builder != null) && (this.builder.isCancelled()))
                        {
                            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, inputPlaylistId);
                        }
                        else
                        {
                            if (playlist != null)
                            {
                                updateStatus(PlaylistStatus.EXPANDED);

                                // This is called with the expanded playlist, before lastPlaylist
                                // is replaced by it.
                                AudioService.onPlaylistExpanded(playlist);

                                if (playlist != null)
                                {
                                    Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // From here on lastPlaylist holds the expanded playlist, so a
                                    // later SAVE writes this one.
                                    lastPlaylist = playlist;
                                    broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                                    broadcastManager.sendBroadcast(broadcastIntent);
                                }

                                // The save runs within the same intent, so its SAVED or
                                // ERROR_SAVING status replaces EXPANDED.
                                if (saveAfterExpanding)
                                {
                                    savePlaylist(playlist, filename);
                                }
                            }
                            else
                            {
                                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, inputPlaylistId);
                            }
                        }
                    }
                    else
                    {
                        // No playlist has been loaded in this process, so the error carries
                        // neither a filename nor an id.
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                }
                else
                {
                    if (ACTION_SAVE.equals(action))
                    {
                        // SAVE writes whatever lastPlaylist holds; savePlaylist reports
                        // ERROR_SAVING when that is null or the filename is null or empty.
                        updateStatus(PlaylistStatus.SAVING);
                        final String filename = intent.getStringExtra(PARAM_FILENAME);
                        savePlaylist(lastPlaylist, filename);
                    }
                    else
                    {
                        // By the time CANCEL gets here, onStartCommand has already acted on it.
                        if (ACTION_CANCEL.equals(action))
                        {
                            // Annuleren wordt in onStartCommand() afgehandeld
                        }
                    }
                }
            }
        }
    }

    @Override
    public
    int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as each intent arrives and before it is queued, so CANCEL can
        // reach work that onHandleIntent is running on the worker thread.
        int result;
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // The flag and the cancels are set before stopSelf, so work in progress sees them;
                // stopSelf leads to onDestroy, which also cancels a pending or running builder.
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (builder != null)
                {
                    builder.cancel();
                }
                stopSelf();
                // super is still called, so IntentService queues this intent as usual;
                // onHandleIntent does nothing with CANCEL.
                result = super.onStartCommand(intent, flags, startId);
            }
            else
            {
                result = super.onStartCommand(intent, flags, startId);
            }
        }
        else
        {
            result = super.onStartCommand(intent, flags, startId);
        }
        return result;
    }

    /**
     * Returns the loaded playlist, or null when the load was cancelled or failed, the file was not
     * found, or the file is too old. Each outcome except a cancel sets its own status.
     */
    private
    Playlist loadPlaylist(
        String filename,
        long    maxAgeMillisecs
    )
    {
        // Het laden van de Playlist uit een Bestand
        Playlist playlist;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so the time spent loading does not add to the
                // age.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancel leaves status unchanged on this path, and a failure sets ERROR_LOADING.
                // onHandleIntent decides between CANCELLED_LOADING and the not-loaded broadcast.
                if (this.loader.isCancelled() || this.loader.hasFailed())
                {
                    playlist = null;
                    if (this.loader.hasFailed())
                    {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    // Example: a maxAge of 86400000 (one day) and a timestamp two hours back give
                    // an age of 7200000, within the limit, so FRESH. A timestamp later than
                    // currentTimeMillis gives a negative age and STALE. With a maxAge of 0, every
                    // age passes.
                    long ageMillisecs = currentTimeMillis - loader.timestamp;
                    // Geen foutmelding oplevert wanneer dit bestand bestaat en
                    // geen beperking gesteld wordt op de ouderdom van het bestand.
                    if ((maxAgeMillisecs > 0) &&
                        ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)))
                    {
                        playlist = null;
                        updateStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // FRESH is stored before onHandleIntent checks for a cancel, which may
                        // then overwrite it with CANCELLED_LOADING.
                        playlist = this.loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService hears only about fresh playlists of a load not cancelled,
                        // and before the LOADED broadcast.
                        if (!this.cancelled)
                        {
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                }
            }
            catch (FileNotFoundException ex)
            {
                playlist = null;
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                playlist = null;
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        else
        {
            playlist = null;
        }
        return playlist;
    }

    /**
     * Called for SAVE and for EXPAND with saving; it ends with either a SAVED broadcast or an
     * error broadcast carrying the filename.
     */
    private
    void savePlaylist(Playlist playlist, String filename)
    {
        // Playlist wordt opgeslagen
        if ((playlist != null) &&
            (filename != null) &&
            (("".equals(filename)) == false))
        {
            // SAVING is set again because on the EXPAND path the status is EXPANDED at this point;
            // from now on onDestroy leaves loader alone.
            updateStatus(PlaylistStatus.SAVING);

            // Replaces the loader field with one wrapping the playlist, dropping any load loader
            // still held there.
            this.loader = new Playlist.PlaylistLoader(playlist);
            // completed becomes true only after the save, the status update and the broadcast have
            // all run; an IOException leaves it false, which leads to ERROR_SAVING.
            boolean completed = false;
            if (this.loader != null)
            {
                try
                {
                    this.loader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    completed = true;
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
            if (completed == false)
            {
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
        else
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private
    void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PARAM_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private
    void broadcastError(String fileName, String playlistId)
    {
        // The status name is always included, but the filename and playlist id only when non-null,
        // so receivers must check whether those extras are present.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read when the broadcast is sent, so callers set it with updateStatus
        // first.
        broadcastIntent.putExtra(PARAM_STATUS, status.name());
        if (fileName != null)
        {
            broadcastIntent.putExtra(PARAM_FILENAME, fileName);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private
    void updateStatus(PlaylistStatus status)
    {
        // Every status change in this class goes through here, which keeps the field and the
        // stored copy equal.
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private
    void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // All calls come from onHandleIntent, so the synchronous commit blocks only the
                // worker thread, and the status is written before the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored value, so it works without a running service and returns the last status
     * written, even by an instance that has since been destroyed; it returns UNKNOWN when nothing
     * is stored.
     */
    static
    PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREF_STATUS)))
        {
            String s = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant; stored names come from status.name(), so renaming a constant breaks
            // reading values written earlier.
            status = PlaylistStatus.valueOf(s);
        }
        else
        {
            status = PlaylistStatus.UNKNOWN;
        }
        return status;
    }

    static
    Playlist getLastPlaylist()
    {
        return Audioplayer_1609987587_aa861b30bd_PlaylistManager.lastPlaylist;
    }

    static
    void setLastPlaylist(Playlist playlist)
    {
        // Writes the same static field the service reads, which gives EXPAND and SAVE a playlist
        // without a prior LOAD.
        Audioplayer_1609987587_aa861b30bd_PlaylistManager.lastPlaylist = playlist;
    }

    static
    boolean isExpanding(ContextWrapper context)
    {
        return (Audioplayer_1609987587_aa861b30bd_PlaylistManager.readStatus(context) ==
            PlaylistStatus.EXPANDING);
    }

    static
    boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = Audioplayer_1609987587_aa861b30bd_PlaylistManager.readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving.
        return (status == PlaylistStatus.LOADING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    static
    boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = Audioplayer_1609987587_aa861b30bd_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    public static
    String getActionPrefix()
    {
        // Matches the start of every ACTION_ and BROADCAST_ string and equals PREFS_NAME plus a
        // dot; the PARAM_ keys use a different prefix.
        return "com.zenbera.djpotapotaremixviral.Audioplayer_1609987587_aa861b30bd.PlaylistManager.";
    }
}
