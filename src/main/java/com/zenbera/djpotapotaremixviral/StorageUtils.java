package com.zenbera.djpotapotaremixviral;

import android.os.Environment;

public final class StorageUtils {
    private StorageUtils() {
    }

    /**
     * The cache folder lies on external storage, which must be mounted to read or write it.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
