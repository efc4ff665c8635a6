package com.velverel.plugin.coz2.DownloadService;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/** The expansion-file download service; its base checks the licence with the key set here. */
public class GpDownloaderService extends DownloaderService {
    /**
     * Static, so it has to be set before the service starts; until then getPublicKey returns null.
     */
    private static String sBase64PublicKey;

    public static void setBase64PublicKey(String key) {
        sBase64PublicKey = key;
    }

    @Override
    public String getPublicKey() {
        return sBase64PublicKey;
    }
}
