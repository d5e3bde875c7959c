package com.zenbera.djpotapotaremixviral;

import java.io.Serializable;

/**
 * One entry of the audio cache index: where the download of a URL stands and where its file is.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public int progress;
    public boolean downloaded;
    public String path = "";

    public static CacheItem empty() {
        return new CacheItem();
    }
}
