package com.zenbera.djpotapotaremixviral;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a track's tags with MediaMetadataRetriever on a worker thread and reports to its callback
 * from that thread.
 */
public final class TrackResolver {
    /**
     * onResult gets null when the lookup failed, after onStatus has been told why with code -1.
     */
    public interface TrackCallback {
        void onResult(TrackResult trackResult);

        void onStatus(String message, int code);
    }

    private TrackResolver() {
    }

    public static void resolve(final AudioItem item, final TrackCallback callback) {
        new Thread("TrackResolver") {
            @Override
            public void run() {
                TrackResult result;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(item.location, new HashMap<String, String>());
                    result = new TrackResult(readTags(retriever));
                } catch (RuntimeException e) {
                    callback.onStatus(String.valueOf(e.getMessage()), -1);
                    result = null;
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception ignored) {
                        // Nothing is left to free.
                    }
                }
                callback.onResult(result);
            }
        }.start();
    }

    /**
     * Returns null when the file has none of the tags shown.
     */
    private static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        if (info.artist == null && info.title == null && info.album == null && info.year == null && info.genre == null) {
            return null;
        }
        return info;
    }
}
