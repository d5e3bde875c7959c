package com.zenbera.djpotapotaremixviral;

/**
 * The audio cache as its clients see it. AudioCacheService implements it.
 */
public interface AudioCacheApi {
    /**
     * Told of every status change of a cached item, with the item's URL.
     */
    interface StatusListener {
        void onStatusChanged(String target, CacheItem.Status state);
    }
}
