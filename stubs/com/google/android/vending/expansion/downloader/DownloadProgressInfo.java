/*
 * Stand-in for Google Play's APK expansion downloader library (DownloadProgressInfo): bytes in
 * all and bytes done of the expansion download.
 */
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
}
