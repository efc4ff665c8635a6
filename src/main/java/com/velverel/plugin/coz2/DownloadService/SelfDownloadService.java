package com.velverel.plugin.coz2.DownloadService;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import java.util.List;

/**
 * Started service that relays download state: the worker thread reports back through startService
 * intents and this class rebroadcasts them.
 */
public class SelfDownloadService extends Service {
    public static final String EXTRA_DOWNLOAD_TOTAL = "EXTRA_DOWNLOAD_TOTAL";
    public static final String EXTRA_DOWNLOAD_FINISHED = "EXTRA_DOWNLOAD_FINISHED";
    public static final String EXTRA_ERROR_REASON = "EXTRA_ERROR_REASON";

    /**
     * The keys here differ from their constant names; senders must use the constants, not the
     * names.
     */
    public static final String EXTRA_DOWNLOAD_FILES = "EXT_DOWNLOAD_FILES";
    public static final String EXTRA_PENDING_INTENT = "EXT_PENDING_INTENT";

    public static final String ACTION_DOWNLOAD_UPDATE = "ACTION_DOWNLOAD_UPDATE";
    public static final String ACTION_DOWNLOAD_PROGRESS = "ACTION_DOWNLOAD_PROGRESS";

    public static final String ACTION_DOWNLOAD_ERROR = "ACTION_DOWNLOAD_ERROR";

    private List<DownloaderFile> mDownloadFiles = null;
    private SelfDownloadThread mThread = null;

    @Override
    public @Nullable
    IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action is assumed present; an intent without an action or a null redelivered intent
        // would throw here.
        if (intent.getAction().equals(ACTION_DOWNLOAD_UPDATE)) {
            String json = intent.getStringExtra(EXTRA_DOWNLOAD_FILES);

            mDownloadFiles = DownloaderFile.decodeFiles(json);
            if (mDownloadFiles != null && mDownloadFiles.size() > 0) {
                // Only one worker per service instance; later update requests while it exists
                // replace mDownloadFiles but start nothing.
                if (mThread == null) {
                    mThread = new SelfDownloadThread(SelfDownloadService.this, mDownloadFiles);
                    mThread.start();
                }
            }
        } else if (intent.getAction().equals(ACTION_DOWNLOAD_ERROR)) {
            String reason = intent.getStringExtra(EXTRA_ERROR_REASON);
            {
                Intent errorBroadcast = new Intent(ACTION_DOWNLOAD_ERROR);
                // Listeners receive the reason under "reason", not under EXTRA_ERROR_REASON.
                errorBroadcast.putExtra("reason", reason);
                getApplicationContext().sendBroadcast(errorBroadcast);
            }
            // Dropping the reference lets onDestroy skip a second error broadcast for the same
            // failure.
            if (mThread != null) {
                mThread = null;
            }
            stopSelf();
        } else if (intent.getAction().equals(ACTION_DOWNLOAD_PROGRESS)) {
            int total = intent.getIntExtra(EXTRA_DOWNLOAD_TOTAL, 0);
            int finished = intent.getIntExtra(EXTRA_DOWNLOAD_FINISHED, 0);

            Intent progress = new Intent(ACTION_DOWNLOAD_PROGRESS);
            // Rebroadcast keys are "total" and "finish", not the EXTRA_ names used on the way in.
            progress.putExtra("total", total);
            progress.putExtra("finish", finished);
            getApplicationContext().sendBroadcast(progress);
            // Progress ends the service when no worker was started by this instance, or when the
            // worker reports all done (also its all-done report at startup): that worker is stopped
            // and dropped, so onDestroy reports no error for a download that succeeded.
            if (mThread != null && finished >= total) {
                mThread.stopThread();
                mThread = null;
            }
            if (mThread == null) {
                stopSelf();
            }
        }
        // Not restarted by the system after being killed; the caller must send
        // ACTION_DOWNLOAD_UPDATE again to resume from the stored ranges.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // A worker still referenced at destruction means the download ended neither by error nor
        // by completion, so it is stopped and listeners get an error.
        if (mThread != null) {
            mThread.stopThread();
            Intent errorBroadcast = new Intent(ACTION_DOWNLOAD_ERROR);
            errorBroadcast.putExtra("reason", "Service stoped!");
            getApplicationContext().sendBroadcast(errorBroadcast);
        }
    }
}
