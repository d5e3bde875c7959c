package com.zenbera.djpotapotaremixviral;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in an index file that is not the service's current one: SET_DOWNLOADED
 * marks KEY downloaded at PATH in the map registered under AUDIO_CACHE_FILENAME (else the one read
 * from that file), saves the file, and answers SAVED with every extra it was given, or ERROR with
 * KEY. It is started in the foreground like AudioCacheSaver.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.zenbera.djpotapotaremixviral.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.zenbera.djpotapotaremixviral.AudioCacheUpdater.broadcast.";
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.zenbera.djpotapotaremixviral.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.zenbera.djpotapotaremixviral.extra.KEY");
        Intent broadcast = new Intent(BROADCAST_PREFIX + "SAVED");
        try {
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            if (cache == null) {
                cache = AudioCacheMap.readFrom(this, filename);
            }
            cache.setPath(key, intent.getStringExtra("com.zenbera.djpotapotaremixviral.extra.PATH"));
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.writeTo(this, filename);
            broadcast.putExtras(intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast.setAction(BROADCAST_PREFIX + "ERROR");
            broadcast.putExtra("com.zenbera.djpotapotaremixviral.extra.KEY", key);
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
