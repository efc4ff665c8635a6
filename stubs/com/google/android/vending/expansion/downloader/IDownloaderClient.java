/*
 * Stand-in for Google Play's APK expansion downloader library (IDownloaderClient): what the
 * download service tells its client.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient {
    /** m reaches the download service; hand it to DownloaderServiceMarshaller.CreateProxy. */
    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
