/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker. Each
 * step records a PlaylistStatus both in a field and in a private SharedPreferences file, so other
 * components can poll progress through the static readStatus and is… helpers. LOAD reads a file
 * through PlaylistLoader, rejects it when too old, and on success makes it the static current
 * playlist. EXPAND rebuilds that current playlist with extra tracks from four string-array
 * resources and can chain into a save; SAVE writes the current playlist. A CANCEL intent acts on
 * the main thread, setting a flag and marking the loader and expander cancelled, which the worker
 * checks between steps.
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

// Les opérations sur les playlists (chargement, extension, enregistrement) sont exécutées dans le thread de travail
// de l'IntentService. Le résultat de chaque opération est diffusé par un broadcast local.

public class Audioplayer_1609990754_2f991013ab_PlaylistManager extends IntentService {
    /**
     * Mirror of the last value passed to setStatus. sendErrorBroadcast and the NOT_LOADED
     * broadcast read it, so it must be set before they are sent. It is volatile because onDestroy
     * reads it on the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by a CANCEL intent and read by the worker between steps. Nothing in
     * this class sets it back to false, so it applies to every later request handled by this
     * instance.
     */
    private volatile boolean cancelled;


    /**
     * Kept in a field rather than a local so onStartCommand and onDestroy can mark a running load
     * or save cancelled from the main thread.
     */
    private volatile PlaylistLoader loader;

    /**
     * Holds the builder used by EXPAND, so onDestroy and a CANCEL intent can call its cancel()
     * while it runs.
     */
    private volatile PlaylistBuilder expander;

    // Playlist courante, partagée entre les requêtes du service
    private static Playlist currentPlaylist;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. It is used only when a LOAD intent carries no max-age
     * extra; createLoadIntent always puts 0, which turns the check off.
     */
    private static final long DEFAULT_MAX_AGE_IN_MILLISECS = 24 * 60 * 60 * 1000; // 1 jour

    /**
     * Shared by every action and broadcast name; getActionPrefix exposes it so outside code can
     * build or match them.
     */
    private static final String ACTION_PREFIX = "com.zenbera.djpotapotaremixviral.Audioplayer_1609990754_2f991013ab.PlaylistManager.";

    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * Actions dispatched by onHandleIntent. CANCEL is acted on in onStartCommand, because the
     * worker would only reach it after the current request ends.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Sent after a successful step. LOADED carries the file name and playlist id, EXPANDED only
     * the id, SAVED only the file name.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Sent when a LOAD ends without a playlist and without being cancelled; the status extra tells
     * why, for example STALE or NOT_FOUND.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Carries the status name plus whichever of file name and playlist id the failing step knew.
     */
    private static final String BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast helper can use
     * it.
     */
    private LocalBroadcastManager localBroadcastManager;

    private static final String EXTRA_PREFIX = "com.zenbera.djpotapotaremixviral.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Age maximal accepté pour une playlist chargée ; une valeur <= 0 désactive le contrôle
    private static final String EXTRA_MAX_AGE_IN_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * This file holds only the status, written by persistStatus and read by the static readStatus.
     * Any component with a context can therefore see progress without holding the service
     * instance.
     */
    private static final String PREFERENCES_FILENAME = "com.zenbera.djpotapotaremixviral.Audioplayer_1609990754_2f991013ab.PlaylistManager";

    private static final String PREFERENCE_NAME_PLAYLIST_LOAD_STATUS = "STATUS";


    /**
     * The name passed to IntentService labels its worker thread.
     */
    public Audioplayer_1609990754_2f991013ab_PlaylistManager() {
        super("Audioplayer_1609990754_2f991013ab_PlaylistManager");
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or finds no file. If the loader
     * reports cancelled without throwing, the status is left as the caller set it; a failure
     * without throwing sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMilliSecs) {

        // A new loader per request, stored in the field so a CANCEL arriving during the read can
        // reach it.
        loader = new PlaylistLoader();
        if (loader == null) {
            return null;
        }

        Playlist lPlaylist = null;

        PlaylistStatus errorStatus = null;

        try {
            // Taken before the read, so the time spent loading is not counted in the file's age.
            long now = System.currentTimeMillis();

            loader.load(this, fileName);

            if (loader.isCancelled()) {
            }
            else if (loader.hasFailed()) {
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            else {
                // Example: with the one-day limit of 86,400,000 and a file stamped 90,000,000 ms
                // before now, the age exceeds the limit, so the status becomes STALE and null is
                // returned. A timestamp in the future gives a negative age and is STALE too. A
                // limit of 0 accepts any age.
                long age = now - loader.timestamp;
                if (maxAgeInMilliSecs > 0 && (age < 0 || age > maxAgeInMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    lPlaylist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Envoyer au service de lecture
                    if (!cancelled) {
                        // AudioService is told directly, and only while no CANCEL has arrived. If
                        // a CANCEL has arrived, onHandleIntent reports CANCELLED_LOADING instead
                        // of a success broadcast.
                        AudioService.onPlaylistLoaded(lPlaylist);
                    }
                }
            }
        }
        catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }

        // Both caught exceptions and a failed loader end up here, so the error status is stored in
        // one place.
        if (errorStatus != null) {
            setStatus(errorStatus);
        }

        return lPlaylist;
    }

    /**
     * Static so callers without the service instance can read progress. It rereads the preferences
     * file on each call and returns UNKNOWN when no status was ever stored.
     */
    static PlaylistStatus readStatus(ContextWrapper owner) {
        final PlaylistStatus DEFAULT = PlaylistStatus.UNKNOWN;
        PlaylistStatus result = DEFAULT;
        SharedPreferences prefs = owner.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            return prefs.contains(PREFERENCE_NAME_PLAYLIST_LOAD_STATUS) ? PlaylistStatus.valueOf(prefs.getString(PREFERENCE_NAME_PLAYLIST_LOAD_STATUS, DEFAULT.name())) : result;
        }
        return result;
    }


    /**
     * Used by SAVE and by EXPAND with saving requested. A null or empty input fails before any
     * loader is created. Success ends in SAVED plus a SAVED broadcast; an IOException ends in
     * ERROR_SAVING plus an error broadcast carrying the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
            return;
        }

        // SAVING is stored before the write, so isSavingOrExpanding reports true meanwhile.
        // onDestroy also leaves the loader uncancelled while the status is SAVING.
        setStatus(PlaylistStatus.SAVING);

        loader = new PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        PlaylistStatus status;
        try {
            loader.save(this, fileName);
            status = PlaylistStatus.SAVED;
            setStatus(status);
            sendSavedBroadcast(fileName);
            // Returning here skips the shared error tail below.
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_SAVING;
        }

        setStatus(status);
        sendErrorBroadcast(fileName, null);
    }

    /**
     * commit() blocks until the value is written, so once setStatus returns, readStatus from
     * another context sees the new status.
     */
    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit(); // Operation synchrone
            }
        }
    }

    /**
     * Every status change goes through here, keeping the field and the stored value in step.
     */
    private void setStatus(PlaylistStatus sta) {
        status = sta;
        persistStatus(PREFERENCE_NAME_PLAYLIST_LOAD_STATUS, status);
    }

    private void sendSavedBroadcast(String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    private void sendErrorBroadcast(String fileName, String currentPlaylistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // status is read at send time, so callers call setStatus first.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        // un ou les deux extras peuvent etre null
        if (fileName != null) {
            localIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (currentPlaylistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Static so the playlist outlives a service instance. LOAD and EXPAND replace it; EXPAND and
     * SAVE read it.
     */
    static void setCurrentPlaylist(Playlist newCurrent) {
        currentPlaylist = newCurrent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Works from the stored status, so the answer reflects the last setStatus made by any
     * instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper owner) {
        PlaylistStatus sta = readStatus(owner);
        return sta == PlaylistStatus.LOADING || sta == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper owner) {
        return readStatus(owner) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper owner) {
        PlaylistStatus sta = readStatus(owner);
        return sta == PlaylistStatus.SAVING || sta == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 disables the staleness check, so intents built here load a file of any age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1609990754_2f991013ab_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only when not saving, so destroying the service does not
        // flag a write in progress. The expander is cancelled whenever it is pending or running.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent joins the worker queue, so it can flag work
        // the worker is busy with. The intent is still passed on and later reaches the empty
        // CANCEL branch of onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = State.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding is true for the whole request,
                // including the empty-name failure.
                setStatus(PlaylistStatus.LOADING);

                String fichier = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra means the one-day default.
                long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, DEFAULT_MAX_AGE_IN_MILLISECS);

                Playlist lPlaylist = null;
                if (fichier == null || "".equals(fichier)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fichier, null);
                    return;
                }

                lPlaylist = loadPlaylist(fichier, maxAgeInMilliSecs);

                // Cancellation is tested before the null check, so a cancelled load reports
                // CANCELLED_LOADING through BROADCAST_ERROR rather than NOT_LOADED. Three signals
                // count: the CANCEL flag, the loader's state and the expander's state.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(fichier, null);
                    return;
                }

                if (lPlaylist == null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, fichier);
                    localBroadcastManager.sendBroadcast(localIntent);
                    return;
                }

                if (lPlaylist != null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced before the broadcast, so a receiver calling
                    // getCurrentPlaylist gets the one just loaded.
                    setCurrentPlaylist(lPlaylist);
                    localIntent.putExtra(EXTRA_FILENAME, fichier);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, lPlaylist.id);
                    localBroadcastManager.sendBroadcast(localIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on the playlist from the last successful LOAD or EXPAND. With none,
                // it fails at once with no ids to report.
                Playlist currentPlaylist = Audioplayer_1609990754_2f991013ab_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }

                String playlistId = currentPlaylist.id;

                Resources res;
                String[] filesArray;
                String[] titlesArray;
                String[] descriptionsArray;
                String[] typesArray;
                // Callers must supply all four array resource ids. The default 0 names no
                // resource, and getStringArray throws Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // A null name with SAVE_AFTER_EXPANDING set passes the test below; savePlaylist
                // then records ERROR_SAVING.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // La playlist etendue n'est sauvegardee que si un nom de fichier non vide est fourni et que la sauvegarde est demandee
                boolean cancelSavePlaylist = "".equals(fileName) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist lPlaylist = null;
                // A CANCEL seen before building returns without reading any resources.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }
                else if (currentPlaylist != null) {
                    res = getResources();
                    if (res != null) {
                        // The builder starts from the current id and title, and the remaining
                        // metadata is copied below, so the expanded playlist keeps the same
                        // identity; only the tracks come from the four arrays.
                        expander = new PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                        if (expander != null) {
                            filesArray = res.getStringArray(filesResId);
                            titlesArray = res.getStringArray(titlesResId);
                            descriptionsArray = res.getStringArray(descriptionsResId);
                            typesArray = res.getStringArray(typesResId);

                            expander.description = currentPlaylist.description;
                            expander.createdAt = currentPlaylist.createdAt;
                            expander.category = currentPlaylist.category;
                            expander.version = currentPlaylist.version;

                            lPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, typesArray).build();
                        }
                    }
                }

                // Checked after build in case a CANCEL or onDestroy hit the builder while it ran;
                // that result is dropped.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }

                if (lPlaylist != null) {
                    // The order is: status, the audio service, the current playlist with its
                    // broadcast, then the optional save. The save moves the status on to SAVING
                    // and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Envoyer au service de lecture
                    AudioService.onPlaylistExpanded(lPlaylist);

                    // Envoyer a l'activite
                    if (lPlaylist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(lPlaylist);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, lPlaylist.id);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }

                    if (!cancelSavePlaylist) {
                        savePlaylist(lPlaylist, fileName);
                    }
                }
                else {
                    // Reached when resources are unavailable or the builder produced no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist currentPlaylist = Audioplayer_1609990754_2f991013ab_PlaylistManager.getCurrentPlaylist();
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist (no LOAD yet) or no file name, savePlaylist records
                // ERROR_SAVING and sends an error broadcast.
                savePlaylist(currentPlaylist, fileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }
}
