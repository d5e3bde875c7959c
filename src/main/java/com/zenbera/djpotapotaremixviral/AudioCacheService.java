/*
 * Keeps an in-memory map from audio URLs to cached files, lets clients query it and start or
 * cancel downloads, and hands the real work to other services: a loader and a saver for the map's
 * file, a downloader for each URL, and an updater for downloads that belong to a cache file other
 * than the current one. Those services report back through local broadcasts. Receivers registered
 * in onCreate catch those broadcasts, update the current map and send this service's own local
 * broadcasts. Shared state ties the steps together. currentFileName and currentCache name the
 * active map, loadingFileName and savingFileName stop a second request for the same file, and
 * lastChangeTime against lastSaveTime decides whether a save is needed. A static registry keyed by
 * file name passes maps between this service and the components it starts, and a counter keeps the
 * service in the foreground while downloads run.
 */
package com.zenbera.djpotapotaremixviral;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients either bind and get this instance through LocalBinder, or send intents that
 * onStartCommand dispatches by action.
 */
public class AudioCacheService extends Service
        implements AudioCacheApi {

    /**
     * Assigned in onCreate; every broadcast helper and receiver uses it, so none of them may run
     * before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * An empty name means no cache file has been selected yet; selectCache then keeps the items
     * already in the map when the first file is chosen.
     */
    private String currentFileName = "";
    /**
     * A load waiting for a save to end; each saver result starts it if it is non-empty and then
     * clears it, and loadFile clears it when that same file starts loading.
     */
    private String pendingLoadFileName = "";
    /**
     * Receives the map's deletion results and turns them into DELETED or ERROR broadcasts for the
     * affected URL.
     */
    private AudioCacheMap.FileDeleteListener cacheListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String target, String message, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(target, message);
                return;
            }
            // The same message value travels as the path extra on success and as the argument of
            // the formatted error text on failure.
            AudioCacheService.this.broadcastErrorFor(target, AudioCacheService.this.getString(R.string.unable_to_delete_file, message));
        }

    };
    /**
     * Built when the instance is created, so a map exists before onCreate; onCreate replaces it
     * only when it is null or the EMPTY map.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
    /**
     * URLs whose download is under way; the set is null rather than empty once its last entry
     * goes, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Set on every item status change and on each LOADED result; compared with lastSaveTime, for
     * example a change at 1000 after a save at 900 means unsaved changes.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for the file being saved, so a cancelled or failed
     * save leaves the changes pending.
     */
    private long lastSaveTime;
    /**
     * Set in onCreate and used by the PROGRESS handler to replace the foreground notification in
     * place.
     */
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each progress update changes the text and bar of the same
     * notification instead of building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts foreground requests made by download(). Each call that gets past the pending-URL
     * check adds one, and onDownloadFinished takes one away, when that download ends or at once
     * when download returns without starting one. The foreground notification is dropped only when
     * the count is back to zero.
     */
    private int activeDownloadCount;
    /**
     * Every call must be matched by exactly one onDownloadFinished; all downloads share one
     * notification id, so a later call only replaces the content of the notification already
     * shown.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloadCount;
        startForeground(R.id.audio_download_notification, notification);
    }
    /**
     * Optional outside listener; when non-null it gets each status change after the local
     * broadcast has gone out.
     */
    private AudioCacheApi.StatusListener listener;
    /**
     * Attached as statusListener to whichever map is current, so status changes reach clients no
     * matter which map instance is active.
     */
    private AudioCacheApi.StatusListener itemListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String target, CacheItem.Status state) {
            // Recording the time makes hasPendingChanges true, so the next saveIfChanged writes
            // the map.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            // Carries the status as the enum name, so receivers rebuild it with valueOf and the
            // name must stay stable.
            broadcast.setAction("com.zenbera.djpotapotaremixviral.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory("android.intent.category.DEFAULT");
            broadcast.putExtra("com.zenbera.djpotapotaremixviral.extra.STATUS", state.name());
            broadcast.putExtra("com.zenbera.djpotapotaremixviral.extra.FILE", target);
            broadcastManager.sendBroadcast(broadcast);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(target, state);
            }
        }
    };
    /**
     * Used when a download finished for a cache file that is not the current one: asks
     * AudioCacheUpdater to mark key as downloaded at destPath inside that file. If any of the
     * three strings is null or empty, nothing starts and the updater's SAVED broadcast never
     * comes.
     */
    private void startUpdater(String fileName, String key, String destPath, Intent downloaderIntent) {
       if (fileName != null && !fileName.isEmpty() && key != null && !key.isEmpty() && destPath != null && !destPath.isEmpty()) {
          Intent updaterIntent = new Intent("com.zenbera.djpotapotaremixviral.AudioCacheUpdater.action.SET_DOWNLOADED", null, this.getApplicationContext(), AudioCacheUpdater.class);
          // The downloader's extras are copied first, so the autoplay flag and PendingIntent reach
          // the updater and come back in its SAVED broadcast; the explicit putExtra calls after
          // this overwrite any copied extras with the same keys.
          if (downloaderIntent != null) {
             updaterIntent.putExtras(downloaderIntent.getExtras());
          }
          updaterIntent.putExtra("com.zenbera.djpotapotaremixviral.extra.AUDIO_CACHE_FILENAME", fileName);
          updaterIntent.putExtra("com.zenbera.djpotapotaremixviral.extra.KEY", key);
          updaterIntent.putExtra("com.zenbera.djpotapotaremixviral.extra.PATH", destPath);
          ContextCompat.startForegroundService(this, updaterIntent);
          return;
       }
    }
    /**
     * Lazily creates a low-key ongoing notification on the "audio_cache" channel that alerts only
     * once; the channel itself is created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
       if (this.notificationBuilder == null) {
          this.notificationBuilder = (new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")).setContentTitle(this.getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
       }
       return this.notificationBuilder;
    }
    /**
     * Removing an unknown URI does nothing; dropping the set when it empties lets
     * isPendingDownload answer false from the null check alone.
     */
    private void removePendingDownload(String uri) {
       if (this.pendingDownloads != null) {
          this.pendingDownloads.remove(uri);
          if (this.pendingDownloads.isEmpty()) {
             this.pendingDownloads = null;
          }
       }
    }
    /**
     * Ends one foreground request. When the count reaches zero it saves unsaved changes and
     * removes the notification. A surplus call is clamped to zero rather than left negative. For
     * example, with a count of 1 two calls give 0 and then -1, which becomes 0, so the next
     * download's single finish still stops the foreground state.
     */
    private void onDownloadFinished() {
       --this.activeDownloadCount;
       if (this.activeDownloadCount <= 0) {
          this.activeDownloadCount = 0;
          this.saveIfChanged();
          this.stopForeground(true);
       }
    }
    /**
     * Returns the text after the last '/', or after the last '\' when the path has no '/'. For
     * example "a/b/song.mp3" gives "song.mp3", "C:\x\y.mp3" gives "y.mp3", "song.mp3" comes back
     * unchanged and null gives "".
     */
    private static String getBaseName(String path) {
       if (path == null) {
          return "";
       } else {
          int separator = path.lastIndexOf('/');
          if (separator < 0) {
             separator = path.lastIndexOf('\\');
          }
          return separator >= 0 ? path.substring(separator + 1) : path;
       }
    }
    /**
     * Static, so it outlives any one service instance and is shared with the loader, saver and
     * updater, which look maps up by file name; created on the first registration.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Null or empty names are ignored, and a null cache removes the entry instead of storing it,
     * since ConcurrentHashMap accepts no null values.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }
    /**
     * Returns null for a null or empty name, before any registration, or when nothing is stored
     * under the name.
     */
    public static AudioCacheMap findCache(String filename) {
        return filename != null && filename.length() > 0 && cacheRegistry != null ? cacheRegistry.get(filename) : null;
    }
    /**
     * Stores a "notfound_" flag for the file in this service's private preferences; mergeAndDelete
     * reads it and skips the file afterwards. apply writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Capacity passed to every map this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Registers the map before starting AudioCacheSaver so the saver can find it by the name in
     * the extra. A second save of the file already being saved is skipped until the saver's SAVED,
     * CANCELLED or ERROR broadcast clears savingFileName.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(this.savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            saverIntent.putExtra("com.zenbera.djpotapotaremixviral.extra.FILENAME", filename);
            this.savingFileName = filename;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * With no map registered under songCacheFile, a fresh map becomes current at once (holding the
     * current items when transferItems is true) and the file is loaded in the background. When the
     * loader reports LOADED for the current file, this method runs again with transferItems true
     * and picks up whatever map is then registered under that name. It also reattaches this
     * service's listeners.
     */
    private void switchCache(String songCacheFile, boolean transferItems) {
        AudioCacheMap partialCache = findCache(songCacheFile);
        if (partialCache == null) {
            AudioCacheMap previousCache = currentCache;
            // A fresh map stands in at once so callers keep working while the file loads; it is
            // filled from the previous map only when transferItems is true.
            currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
            if (transferItems && previousCache != null) {
                currentCache.mergeFrom(previousCache);
            }
            // The listener is attached before registering and loading, so any status change from
            // this point is broadcast.
            currentCache.statusListener = itemListener;
            registerCache(songCacheFile, currentCache);
            // The map is registered before the load starts, so the loader and the later LOADED
            // handling can find it under this name.
            this.loadFile(songCacheFile);
        } else {
            // A map taken from the registry may carry other listeners or none, so both are
            // replaced with this service's.
            partialCache.deleteListener = cacheListener;
            partialCache.statusListener = itemListener;
            // The identity check stops a map from merging into itself when the registered map is
            // already the current one.
            if (transferItems && currentCache != null && partialCache != currentCache) {
                partialCache.mergeFrom(currentCache);
            }
            currentCache = partialCache;
        }
        // Set in both branches, so later downloads and saves use the new file name.
        currentFileName = songCacheFile;
    }

    /**
     * Runs after a MERGE_AND_DELETE load of another file. It merges the current items into the
     * loaded map, makes that map current under the current file name, then deletes the loaded file
     * and forgets it. For example, with current file "a" and loaded file "b", b's map ends up
     * holding a's items and registered as "a", while "b" is deleted from disk, flagged not found
     * and dropped from the registry. Returns false, changing nothing, for the current file's own
     * name or when no map is registered under filename.
     */
    private boolean mergeCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
            AudioCacheMap partialCache = findCache(filename);
            if (partialCache != null) {
                if (partialCache != null) {
                    partialCache.deleteListener = cacheListener;
                    partialCache.statusListener = itemListener;
                    if (partialCache != currentCache && currentCache != null) {
                        partialCache.mergeFrom(currentCache);
                    }
                    currentCache = partialCache;
                    // Re-registering under the current name means a later save or switch finds the
                    // merged map, not the one registered before it.
                    registerCache(currentFileName, currentCache);
                }
                // getFileStreamPath resolves the name inside the app's private files directory,
                // where the cache file is expected to be stored.
                File file = getFileStreamPath(filename);
                String filePath = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public final void onComplete(boolean success) {
                            // The merged file is removed in the background; the result is not used.
                        }
                    }).execute(new String[]{filePath});
                }
                // The file is flagged even when it did not exist on disk, so mergeAndDelete never
                // asks for it again.
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                    cacheRegistry.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file the saver is writing; empty while no save runs, and reset in onCreate and
     * onDestroy.
     */
    private String savingFileName;
    /**
     * Saves only when a change is newer than the last completed save; used when the last download
     * finishes and in onDestroy.
     */
    private void saveIfChanged() {
        if (this.hasPendingChanges()) {
            this.startSaver(this.currentFileName, this.currentCache);
        }
    }
    private boolean hasPendingChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }
    /**
     * Saves the current map under the given name even when nothing changed; selectCache uses it to
     * write the old file before switching.
     */
    private void saveCache(String fileName) {
        this.startSaver(fileName, this.currentCache);
    }

    /**
     * Sent in place of a download when the URL's file is already on disk.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zenbera.djpotapotaremixviral.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.zenbera.djpotapotaremixviral.extra.FROM_URI", uri);
        broadcast.putExtra("com.zenbera.djpotapotaremixviral.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * ArraySet ignores duplicates, so a URL tracked by download and again on the DOWNLOADING
     * broadcast stays a single entry.
     */
    private void trackPendingDownload(String uri) {
       if (this.pendingDownloads == null) {
          this.pendingDownloads = new ArraySet<>();
       }
       this.pendingDownloads.add(uri);
    }

    final boolean isPendingDownload(String uri) {
       return this.pendingDownloads != null && uri != null && this.pendingDownloads.contains(uri);
    }
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file being loaded; empty when idle, so a second loadFile for the same name is
     * skipped until a loader result clears it.
     */
    private String loadingFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Starts AudioCacheLoader with a plain startService, unlike the saver and updater. Null, empty
     * or already-loading names do nothing, and the result comes back through
     * AudioCacheLoaderReceiver.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.zenbera.djpotapotaremixviral.extra.FILENAME", filename);
            this.loadingFileName = filename;
            this.startService(loaderIntent);
            if (filename.equals(this.pendingLoadFileName)) {
                this.pendingLoadFileName = "";
            }
        }
    }

    /**
     * This delegate and the next three do nothing when there is no current map, which is the case
     * after onDestroy.
     */
    public final void setProgress(String target, int progress) {
        if (this.currentCache != null) {
            this.currentCache.setProgress(target, progress);
        }
    }

    public final void updateItem(String target, int progress, CacheItem.Status state) {
        if (this.currentCache != null) {
            this.currentCache.updateItem(target, progress, state);
        }

    }

    public final void setStatus(String target, CacheItem.Status state) {
        if (this.currentCache != null) {
            this.currentCache.setStatus(target, state);
        }
    }

    public final void setDownloaded(String target, boolean downloaded) {
        if (this.currentCache != null) {
            this.currentCache.setDownloaded(target, downloaded);
        }
    }

    /**
     * Same as download with no overwrite and no autoplay.
     */
    public final boolean queueDownload(String url) {
        return download(url, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, when its file is already cached, or when a
     * download was started, and false when there is no map, the URL is empty or storage is
     * unavailable. Every path past the pending check raises the foreground count once. The cached
     * and failed paths lower it again before returning, and a started download keeps it until a
     * downloader or updater result finishes it.
     */
    public final boolean download(String url, boolean overwriteExisting, boolean shouldAutoplay, PendingIntent autoplayIntent) {
        // A repeat request for a URL already in flight returns before the counter moves, so no
        // extra finish call is needed.
        if (this.isPendingDownload(url)) {
            return true;
        }
        this.showForegroundNotification(this.getDownloadNotificationBuilder().setContentText("").build());
        if (this.currentCache != null && url != null && url.length() > 0) {
            // If the entry says downloaded but its file is gone, execution falls through and the
            // file is downloaded again.
            if (!overwriteExisting && this.currentCache.isDownloaded(url)) {
                String cachedPath = this.currentCache.getPath(url);
                // A null cachedPath makes the File constructor throw, so a map that reports a URL
                // as downloaded is expected to hold a path for it.
                if (new File(cachedPath).exists()) {
                    this.currentCache.setStatus(url, CacheItem.Status.READY);
                    this.broadcastAlreadyInCache(url, cachedPath);
                    this.onDownloadFinished();
                    return true;
                }
            }
            if (StorageUtils.isStorageAvailable()) {
                // Setting QUEUED goes through itemListener, so clients get a STATUS_CHANGE before
                // the download starts.
                this.currentCache.setStatus(url, CacheItem.Status.QUEUED);
                // mkdirs returns false when the folder already exists; the result is not checked.
                new File(this.currentCache.getFolder()).mkdirs();
                // Stored with setPath so the getPath call below returns this new destination.
                String destPath = this.currentCache.createPath(url);
                this.currentCache.setPath(url, destPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.zenbera.djpotapotaremixviral.extra.FROM_URI", url);
                downloadIntent.putExtra("com.zenbera.djpotapotaremixviral.extra.TO_PATH", this.currentCache.getPath(url));
                downloadIntent.putExtra("com.zenbera.djpotapotaremixviral.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.zenbera.djpotapotaremixviral.extra.AUTOPLAY", shouldAutoplay);
                // The cache file name lets FileDownloaderReceiver tell whether the result belongs
                // to the current map or must go to AudioCacheUpdater.
                downloadIntent.putExtra("com.zenbera.djpotapotaremixviral.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                downloadIntent.putExtra("com.zenbera.djpotapotaremixviral.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.zenbera.djpotapotaremixviral.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.zenbera.djpotapotaremixviral.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.zenbera.djpotapotaremixviral.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                this.startService(downloadIntent);
                // Tracked only after the service has been started; the DOWNLOADING broadcast
                // tracks it again with no effect.
                this.trackPendingDownload(url);
                return true;
            }
        }
        // Reached when there is no map, the URL is null or empty, or storage is unavailable; this
        // balances the count raised above.
        this.onDownloadFinished();
        return false;
    }

    public final String getCacheFolder() {
        if (this.currentCache != null) {
            return this.currentCache.getFolder();
        }
        return "";
    }

    /**
     * Each broadcast helper sends through LocalBroadcastManager, so the intents stay inside this
     * app's process.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zenbera.djpotapotaremixviral.AudioCache.broadcast.LOADED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.zenbera.djpotapotaremixviral.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String url, String pathTo) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zenbera.djpotapotaremixviral.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.zenbera.djpotapotaremixviral.extra.FROM_URI", url);
        broadcast.putExtra("com.zenbera.djpotapotaremixviral.extra.TO_PATH", pathTo);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Used for both the loader and the saver, so the file name is the only way to tell which
     * operation was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zenbera.djpotapotaremixviral.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.zenbera.djpotapotaremixviral.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }
    final void broadcastDeleted(String url, String pathToDelete) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zenbera.djpotapotaremixviral.AudioCache.broadcast.DELETED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.zenbera.djpotapotaremixviral.extra.FROM_URI", url);
        broadcast.putExtra("com.zenbera.djpotapotaremixviral.extra.TO_PATH", pathToDelete);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Generic error with an empty FILE extra and no message; used when a load or save fails or a
     * downloader error carries no text.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zenbera.djpotapotaremixviral.AudioCache.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.zenbera.djpotapotaremixviral.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * FILE holds the URL or file the error concerns, and ERROR_MESSAGE holds readable text for the
     * user.
     */
    final void broadcastErrorFor(String file, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zenbera.djpotapotaremixviral.AudioCache.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.zenbera.djpotapotaremixviral.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.zenbera.djpotapotaremixviral.extra.FILE", file);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * filename must not be null. Asks the loader to read another cache file with MERGE_AND_DELETE
     * set; AudioCacheLoaderReceiver then calls mergeCache, which folds the file into the current
     * map and deletes it. Nothing starts for the current file or for a file already flagged not
     * found.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            int length = filename.length();
            boolean notFound = false;
            if (length > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.zenbera.djpotapotaremixviral.extra.FILENAME", filename);
                loaderIntent.putExtra("com.zenbera.djpotapotaremixviral.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * filename must not be null. Selecting the current name does nothing. When no file has been
     * selected yet, the switch keeps the existing items, so items added earlier move into the new
     * file; for example, with three items and no file, selecting "x" gives a new map holding those
     * three while "x" loads. Otherwise the current map is registered and saved under its old name
     * first, then replaced without transfer. With no current map at all, it switches directly.
     */
    public final void selectCache(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                registerCache(currentFileName, currentCache);
                saveCache(currentFileName);
            }
            switchCache(filename, false);
        }
    }

    /**
     * Sends a cancel only when the item is QUEUED or DOWNLOADING. The downloader's CANCELLED
     * broadcast then updates the status and finishes the foreground count.
     */
    public final void cancelDownload(String url) {
       if (this.currentCache != null && url != null && url.length() > 0) {
          CacheItem.Status s = this.currentCache.getStatus(url);
          if (s == CacheItem.Status.QUEUED || s == CacheItem.Status.DOWNLOADING) {
             Intent cancelIntent = new Intent("com.zenbera.djpotapotaremixviral.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
             cancelIntent.putExtra("com.zenbera.djpotapotaremixviral.extra.FROM_URI", url);
             cancelIntent.putExtra("com.zenbera.djpotapotaremixviral.extra.TIMESTAMP", System.currentTimeMillis());
             cancelIntent.putExtra("com.zenbera.djpotapotaremixviral.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
             this.startService(cancelIntent);
          }
       }

    }

    /**
     * Returns false when the URL or map is missing, storage is unavailable or the item is not
     * downloaded. Deletion runs in the background, so true means the deletion was started or the
     * entry was reset, not that the file is already gone.
     */
    public final boolean deleteCache(final String url) {
       if (url != null && this.currentCache != null && url.length() > 0) {
          if (!StorageUtils.isStorageAvailable()) {
             return false;
          } else if (this.currentCache.isDownloaded(url)) {
             final String destPath = this.currentCache.getPath(url);
             if (destPath != null && destPath.length() > 0) {
                if (new File(destPath).exists()) {
                 FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.Callback() {
                     @Override
                     public final void onComplete(boolean success) {
                         // On success the entry goes back to not downloaded with status READY
                         // before DELETED is broadcast; on failure the entry is left unchanged and
                         // an ERROR names the path.
                         if (success) {
                             currentCache.setDownloaded(url, false);
                             currentCache.setStatus(url, CacheItem.Status.READY);
                             AudioCacheService.this.broadcastDeleted(url, destPath);
                         } else {
                             AudioCacheService.this.broadcastErrorFor(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, destPath));
                         }

                     }
                 });
                    deleter.execute(new String[]{destPath});
                } else {
                    // The file is already missing, so only the entry is reset, and no DELETED
                    // broadcast is sent.
                    this.currentCache.setDownloaded(url, false);
                    this.currentCache.setStatus(url, CacheItem.Status.READY);
                }
             }
             return true;
          } else {
             return false;
          }
       } else {
          return false;
       }
    }

    /**
     * With no current map these lookups return neutral values: an empty item, false or an empty
     * string.
     */
    public final CacheItem getItem(String target) {
        if (currentCache != null) {
            return currentCache.getItem(target);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String target) {
        if (currentCache != null) {
            return currentCache.contains(target);
        }
        return false;
    }

    public final boolean isDownloaded(String target) {
        if (currentCache != null) {
            return currentCache.isDownloaded(target);
        }
        return false;
    }

    public final String getPath(String target) {
        if (currentCache != null) {
            return currentCache.getPath(target);
        }
        return "";
    }

    public final String getFileName(String target) {
        if (currentCache != null) {
            return currentCache.getFileName(target);
        }
        return "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this instance, through which clients call the
        // AudioCacheApi methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // "notification" is the value of Context.NOTIFICATION_SERVICE.
        notificationManager = (NotificationManager) getSystemService("notification");
        // Notification channels exist only from Android O. This one is low importance, hidden on
        // the lock screen, with no badge, lights or vibration, and its id matches the one used by
        // getDownloadNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has already created a map, so it is replaced only if it is null or
        // the EMPTY map.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
        }
        currentCache.statusListener = itemListener;
        // Each receiver is registered only while its field is null, so a receiver is never
        // registered twice; onDestroy unregisters each one and sets its field back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenbera.djpotapotaremixviral.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zenbera.djpotapotaremixviral.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.zenbera.djpotapotaremixviral.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.zenbera.djpotapotaremixviral.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zenbera.djpotapotaremixviral.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenbera.djpotapotaremixviral.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.zenbera.djpotapotaremixviral.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.zenbera.djpotapotaremixviral.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // No save can be in progress when the receiver is first registered, so the guard
                // starts empty.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenbera.djpotapotaremixviral.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.zenbera.djpotapotaremixviral.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.zenbera.djpotapotaremixviral.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.zenbera.djpotapotaremixviral.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, the load guard starts empty so the first loadFile call goes through.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenbera.djpotapotaremixviral.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.zenbera.djpotapotaremixviral.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.zenbera.djpotapotaremixviral.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the map is dropped, so no broadcast handler runs
        // against a null currentCache.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // startSaver registers the map, so the saver can still find it after currentCache is
        // cleared below; the SAVED result is no longer received, because saverReceiver is already
        // unregistered.
        saveIfChanged();
        if (currentCache != null) {
            // Detaching the listeners stops a map kept in the registry from calling back into this
            // destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null. START does nothing beyond starting the
        // service, and SET_ITEM and unknown actions are ignored.
        String action = intent.getAction();
        if (!action.equals("com.zenbera.djpotapotaremixviral.AudioCache.action.START")) {
            if (action.equals("com.zenbera.djpotapotaremixviral.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.zenbera.djpotapotaremixviral.extra.FILENAME");
                // With no FILENAME extra, the current file is saved. When ONLY_IF_CHANGED is true
                // the save runs only if hasPendingChanges, so a change at 1000 after a save at 900
                // saves, and a change at 800 does not.
                if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
                if (!intent.getBooleanExtra("com.zenbera.djpotapotaremixviral.extra.ONLY_IF_CHANGED", false) || hasPendingChanges()) {
                    saveCache(filename);
                }
            } else if (action.equals("com.zenbera.djpotapotaremixviral.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.zenbera.djpotapotaremixviral.extra.FILENAME");
                // Uses the same fallback to the current file name when the intent carries no file
                // name.
                loadFile((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0 ? currentFileName
                        : filename);
            } else if (!action.equals("com.zenbera.djpotapotaremixviral.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.zenbera.djpotapotaremixviral.AudioCache.action.DOWNLOAD")) {
                    download(intent.getStringExtra("com.zenbera.djpotapotaremixviral.extra.FROM_URI"),
                            intent.getBooleanExtra("com.zenbera.djpotapotaremixviral.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.zenbera.djpotapotaremixviral.extra.AUTOPLAY", false),
                            intent.getParcelableExtra("com.zenbera.djpotapotaremixviral.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.zenbera.djpotapotaremixviral.AudioCache.action.DELETE")) {
                    deleteCache(intent.getStringExtra("com.zenbera.djpotapotaremixviral.extra.FROM_URI"));
                }
            }
        }
        // The system does not restart this service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles results of startUpdater. SAVED fires the autoplay intent if one was requested and
     * announces the download. CANCELLED and ERROR only finish the foreground count, and only for
     * keys still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenbera.djpotapotaremixviral.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.zenbera.djpotapotaremixviral.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.zenbera.djpotapotaremixviral.extra.PATH");
                    // The autoplay extras arrive here because startUpdater copied the downloader's
                    // extras into the updater intent.
                    if (intent.getBooleanExtra("com.zenbera.djpotapotaremixviral.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.zenbera.djpotapotaremixviral.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The autoplay target no longer accepts the intent.
                            }
                        }
                    }
                    // FileDownloaderReceiver may already have removed this key and finished its
                    // count, so checking the set keeps one download from being counted off twice.
                    if (AudioCacheService.this.isPendingDownload(key)) {
                        AudioCacheService.this.removePendingDownload(key);
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.onDownloadFinished();
                        return;
                    }
                    AudioCacheService.this.broadcastDownloaded(key, path);
                }
                return;
            }
            if ("com.zenbera.djpotapotaremixviral.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.zenbera.djpotapotaremixviral.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPendingDownload(key)) {
                    AudioCacheService.this.removePendingDownload(key);
                    AudioCacheService.this.onDownloadFinished();
                }
                return;
            }
            if ("com.zenbera.djpotapotaremixviral.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.zenbera.djpotapotaremixviral.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPendingDownload(key)) {
                    AudioCacheService.this.removePendingDownload(key);
                    AudioCacheService.this.onDownloadFinished();
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A result counts for the current map when its
     * AUDIO_CACHE_FILENAME equals currentFileName or when the current map already holds the URL.
     * currentCache is used without a null check, which holds because onDestroy unregisters this
     * receiver before clearing the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.zenbera.djpotapotaremixviral.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentFileName);
            if ("com.zenbera.djpotapotaremixviral.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.zenbera.djpotapotaremixviral.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && (isCurrentCache || AudioCacheService.this.currentCache.contains(uri))) {
                    String toPath = intent.getStringExtra("com.zenbera.djpotapotaremixviral.extra.TO_PATH");
                    AudioCacheService.this.currentCache.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    // Tracking again here matters for downloads that are under way but were not
                    // started by this instance's download call; ArraySet keeps the URL a single
                    // entry.
                    AudioCacheService.this.trackPendingDownload(uri);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.zenbera.djpotapotaremixviral.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.zenbera.djpotapotaremixviral.extra.FROM_URI", uri);
                    broadcast.putExtra("com.zenbera.djpotapotaremixviral.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            // Updates the current map when the result applies to it. If the download belongs to
            // another cache file, it also passes the result to AudioCacheUpdater, even when the
            // current map handled it too.
            if ("com.zenbera.djpotapotaremixviral.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.zenbera.djpotapotaremixviral.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.currentCache.contains(uri)) {
                        String toPath = intent.getStringExtra("com.zenbera.djpotapotaremixviral.extra.TO_PATH");
                        AudioCacheService.this.currentCache.setDownloaded(uri, true);
                        AudioCacheService.this.currentCache.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.zenbera.djpotapotaremixviral.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.zenbera.djpotapotaremixviral.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The autoplay target no longer accepts the intent.
                                }
                            }
                        }
                        // Read before removePendingDownload, because after the removal
                        // isPendingDownload would always be false.
                        boolean wasTracked = isCurrentCache || AudioCacheService.this.isPendingDownload(uri);
                        AudioCacheService.this.removePendingDownload(uri);
                        AudioCacheService.this.broadcastDownloaded(uri, toPath);
                        if (wasTracked) {
                            AudioCacheService.this.onDownloadFinished();
                        }
                    }
                    // The updater writes the result into the other cache file, and its SAVED
                    // broadcast then announces the download and finishes any count still pending.
                    if (!isCurrentCache) {
                        String toPath = intent.getStringExtra("com.zenbera.djpotapotaremixviral.extra.TO_PATH");
                        AudioCacheService.this.startUpdater(cacheFileName, uri, toPath, intent);
                    }
                }
                return;
            }
            if ("com.zenbera.djpotapotaremixviral.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.zenbera.djpotapotaremixviral.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && (isCurrentCache || AudioCacheService.this.currentCache.contains(uri))) {
                    // Progress is shown on the foreground notification id, so this replaces that
                    // notification in place; the text is the file's base name, for example
                    // "song.mp3" from ".../cache/song.mp3".
                    long progressBytes = intent.getLongExtra("com.zenbera.djpotapotaremixviral.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.zenbera.djpotapotaremixviral.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.zenbera.djpotapotaremixviral.extra.TO_PATH");
                    String baseName = toPath != null ? AudioCacheService.getBaseName(toPath) : "";
                    Notification notification = AudioCacheService.this.getDownloadNotificationBuilder().setContentText(baseName)
                            .setProgress((int) totalBytes, (int) progressBytes, false).build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if ("com.zenbera.djpotapotaremixviral.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.zenbera.djpotapotaremixviral.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && (isCurrentCache || AudioCacheService.this.currentCache.contains(uri))) {
                    // The status is set first. The count is finished only for current-file
                    // downloads or tracked URLs, matching the one increment that download made.
                    AudioCacheService.this.currentCache.setStatus(uri, CacheItem.Status.CANCELLED);
                    if (isCurrentCache || AudioCacheService.this.isPendingDownload(uri)) {
                        AudioCacheService.this.removePendingDownload(uri);
                        AudioCacheService.this.onDownloadFinished();
                    }
                }
                return;
            }
            if ("com.zenbera.djpotapotaremixviral.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.zenbera.djpotapotaremixviral.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && (isCurrentCache || AudioCacheService.this.currentCache.contains(uri))) {
                    // An error with text is broadcast with the URL and message; without text the
                    // generic ERROR goes out. Either way the foreground count is finished for
                    // current-file or tracked downloads.
                    AudioCacheService.this.currentCache.setStatus(uri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.zenbera.djpotapotaremixviral.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // The message is sent in the ERROR_MESSAGE extra and the URL in FILE.
                        AudioCacheService.this.broadcastErrorFor(uri, errorMessage);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    if (isCurrentCache || AudioCacheService.this.isPendingDownload(uri)) {
                        AudioCacheService.this.removePendingDownload(uri);
                        AudioCacheService.this.onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. Merge-and-delete loads go to mergeCache. Plain loads are
     * applied only for the current file, and results for other names are dropped. Errors and
     * cancellations are reported only for the file recorded in loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenbera.djpotapotaremixviral.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.zenbera.djpotapotaremixviral.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.zenbera.djpotapotaremixviral.extra.MERGE_AND_DELETE", false)) {
                        if (AudioCacheService.this.mergeCache(filename)) {
                            // Stamping a change makes the next saveIfChanged write the merged
                            // items to the current file.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                            return;
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFileName)) {
                        // switchCache now finds the map the loader registered and merges the items
                        // gathered while loading. If no map is registered, switchCache calls
                        // loadFile, which skips the request because loadingFileName still names
                        // this file.
                        AudioCacheService.this.switchCache(filename, true);
                        if (filename.equals(AudioCacheService.this.pendingLoadFileName)) {
                            AudioCacheService.this.pendingLoadFileName = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        // Cleared only after switchCache, which is what stops the call above from
                        // starting a second load of the same file.
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
                return;
            }
            if ("com.zenbera.djpotapotaremixviral.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zenbera.djpotapotaremixviral.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFileName = "";
                }
                return;
            }
            if ("com.zenbera.djpotapotaremixviral.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.zenbera.djpotapotaremixviral.extra.FILENAME");
                // A merge source that does not exist is flagged so mergeAndDelete skips it from
                // now on; no error is broadcast for it.
                if (intent.getBooleanExtra("com.zenbera.djpotapotaremixviral.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
                return;
            }
            if ("com.zenbera.djpotapotaremixviral.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zenbera.djpotapotaremixviral.extra.FILENAME");
                // Errors during a merge-and-delete load are not reported; a later mergeAndDelete
                // call tries the file again.
                if (!intent.getBooleanExtra("com.zenbera.djpotapotaremixviral.extra.MERGE_AND_DELETE", false)
                        && filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the file recorded in savingFileName. Every outcome
     * clears that guard and starts any waiting load. Only SAVED stamps lastSaveTime, so after a
     * cancelled or failed save hasPendingChanges stays true.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenbera.djpotapotaremixviral.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.zenbera.djpotapotaremixviral.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    // Stamping the save time makes hasPendingChanges false until the next status
                    // change or load.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.zenbera.djpotapotaremixviral.AudioCache.broadcast.SAVED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.zenbera.djpotapotaremixviral.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        // The waiting load starts only after the save has ended.
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
                return;
            }
            if ("com.zenbera.djpotapotaremixviral.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zenbera.djpotapotaremixviral.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
                return;
            }
            if ("com.zenbera.djpotapotaremixviral.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zenbera.djpotapotaremixviral.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
            }
        }
    }
}
