/*
 * Stand-in for Google Play's APK expansion downloader library (IDownloaderService): what a client
 * tells the download service.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    /** The service sends its state to clientMessenger from now on. */
    void onClientUpdated(Messenger clientMessenger);
}
