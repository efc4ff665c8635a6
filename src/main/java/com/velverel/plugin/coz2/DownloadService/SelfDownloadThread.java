/*
 * Downloads a set of files in parallel byte ranges over HTTP, saving each range's progress in the
 * database so an interrupted download can resume. run() matches stored ranges against the
 * requested files, drops those whose file is gone or whose md5 changed, splits new files into
 * ranges, then starts up to five workers and loops on this thread's own Looper. Workers write into
 * a preallocated temp file with the ".mtd" suffix and post MSG_UPDATE or MSG_ERROR messages. The
 * handler does all bookkeeping on this thread: finished counts, totals, starting more workers, and
 * the md5 check and rename when a file completes. Progress and errors reach SelfDownloadService as
 * startService intents, and the volatile stopped flag is read by workers to end their read loops.
 */
package com.velverel.plugin.coz2.DownloadService;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class SelfDownloadThread extends Thread {
    private List<DownloaderFile> mDownloadFiles = null;
    /**
     * Every range of every requested file, including ranges already complete; the handler updates
     * finished counts in these objects in place.
     */
    private List<SelfDownloadModel> mDownloadTasks = null;
    /**
     * Ranges not yet handed to a worker, polled in order by addDownloadThreads.
     */
    private Queue<SelfDownloadModel> mDownloadQueues = null;
    private SelfDownloadDAO mDAO;
    private Handler mHandler;
    /**
     * Running workers; incremented when one starts and decremented when a range reports its last
     * byte.
     */
    private int currentDownloadThreads = 0;

    private Context applicationContext;

    /* 5 threads for everything */
    private static int maxDownloadThreads = 5;
    /**
     * Worker progress: arg1 is the range start, arg2 the cumulative bytes done in that range, obj
     * the file.
     */
    private static final int MSG_UPDATE = 1001;
    /**
     * Failure, with the reason string in obj.
     */
    private static final int MSG_ERROR = 1002;
    private static String fileTmpSuffix = ".mtd";
    private static int normalParticleSize = 1024 * 1024; /* 1M */

    /**
     * Sum of all requested file sizes and of bytes done across them; both go out in each progress
     * intent.
     */
    private int _totalSize;
    private int _downloadSize;

    /**
     * Volatile because worker threads read it while this thread or the handler sets it.
     */
    private volatile boolean stopped;
    /**
     * True once Looper.loop() is entered, so onError knows the looper must be quit to end run().
     */
    private boolean looping;
    /**
     * Set when the service asked for the stop, so onError does not send an error back to the
     * service.
     */
    private boolean stopByService;

    public SelfDownloadThread(Context context, List<DownloaderFile> downfiles) {
        applicationContext = context.getApplicationContext();
        mDownloadFiles = downfiles;
        mDAO = new SelfDownloadDAO(applicationContext);
        stopped = false;
        looping = false;
        stopByService = false;
    }

    /**
     * Posts to the handler so shutdown runs on this thread's looper; before run() has created
     * mHandler, the thread is only marked stopped, so it starts no worker and does not loop.
     */
    public void stopThread() {
        // Only the first call acts; later calls and calls after an error do nothing.
        if (!stopped && !stopByService) {
            stopByService = true;
            if (mHandler == null) {
                stopped = true;
                return;
            }
            // The stop goes through onError on the handler thread, where stopByService keeps it
            // from being reported back to the service.
            Message message = Message.obtain(mHandler, MSG_ERROR, "Service stopped");
            message.sendToTarget();
        }
    }

    /**
     * Runs at most once because stopped is set first. Quitting the looper ends Looper.loop() in
     * run(), which ends this thread.
     */
    private void onError(String reason) {
        if (!stopped) {
            stopped = true;
            if (looping) {
                Looper.myLooper().quit();
            }
            // Only failures this thread found itself are reported; the service broadcasts the
            // reason and stops itself.
            if (!stopByService) {
                Intent intent = new Intent();
                String pkg = applicationContext.getPackageName();
                String cls = SelfDownloadService.class.getName();
                intent.setClassName(pkg, cls);
                intent.putExtra(SelfDownloadService.EXTRA_ERROR_REASON, reason);
                intent.setAction(SelfDownloadService.ACTION_DOWNLOAD_ERROR);
                applicationContext.startService(intent);
            }
        }
    }

    @Override
    public void run() {
        // Must come before the handler is created so the handler is bound to this thread's looper.
        Looper.prepare();

        /* get current data from database */
        List<SelfDownloadModel> currentTasks = null;
        try {
            currentTasks = mDAO.selectAllThreads();
        } catch (Exception ex) {
            // With no stored state the thread returns before any worker or loop starts.
            onError("full disk maybe");
            return;
        }
        List<SelfDownloadModel> newDownloadTasks = new ArrayList<>();
        HashMap<String, DownloaderFile> tFiles = new HashMap<>();
        HashMap<String, Integer> _tmpMask = new HashMap<>();
        // Requested files keyed by name for the match against stored rows.
        for (DownloaderFile df : mDownloadFiles) {
            tFiles.put(df.getFileName(), df);
        }
        /* delete mismatched older files. */
        for (SelfDownloadModel dt : currentTasks) {
            String fileName = dt.getFileName();
            boolean shouldDelete = false;
            if (tFiles.containsKey(fileName)) {
                if (dt.getMd5().equals(tFiles.get(fileName).getMd5())) {
                    newDownloadTasks.add(dt);
                } else {
                    shouldDelete = true;
                }
            } else {
                shouldDelete = true;
            }
            // Several stored rows share one file name; _tmpMask makes the temp file and the rows
            // for that name go only once. Example: three stale ranges of one file delete its temp
            // file and rows on the first and skip the other two.
            if (shouldDelete && !_tmpMask.containsKey(fileName)) {
                File tmpFile = new File(fileName + fileTmpSuffix);
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
                mDAO.deleteThreadByName(fileName);
                _tmpMask.put(fileName, 1);
            }
        }
        /* add new task mission */
        int totalSize = 0;
        int downloadFinish = 0;
        for (DownloaderFile df : mDownloadFiles) {
            int fileSize = df.getFileSize();
            int fileFinishSize = 0;
            totalSize += fileSize;
            boolean isBrandNew = true;
            // A file with stored ranges is resumed: their finished bytes count toward both totals,
            // and each stored range gets the current DownloaderFile, which rows from the database
            // do not carry.
            for (SelfDownloadModel dt : newDownloadTasks) {
                if (dt.getFileName().equals(df.getFileName())) {
                    isBrandNew = false;
                    fileFinishSize += dt.getFinished();
                    downloadFinish += dt.getFinished();
                    dt.setDownloaderFile(df);
                }
            }
            if (isBrandNew) {
                int range = 0;
                List<SelfDownloadModel> newThreads = new ArrayList<>();
                // A zero-size file gets no ranges. The end offset is exclusive.
                while (range < fileSize) {
                    SelfDownloadModel dt = new SelfDownloadModel();
                    dt.setMd5(df.getMd5());
                    dt.setStart(range);
                    // A remainder under 1.5 MiB joins the current range instead of leaving a small
                    // tail. Example: a 2.5 MiB file (2,621,440 bytes) gives 0–1,048,576, then
                    // 1,048,576–2,097,152, and the last 524,288 bytes form the third range.
                    if (fileSize - range < (normalParticleSize + (normalParticleSize / 2))) {
                        range = fileSize;
                    } else {
                        range += normalParticleSize;
                    }
                    dt.setEnd(range);
                    dt.setFinished(0);
                    dt.setFileName(df.getFileName());
                    dt.setDownloaderFile(df);
                    newDownloadTasks.add(dt);
                    newThreads.add(dt);
                }
                mDAO.insertDownloadThreads(newThreads);
            } else if (fileFinishSize >= fileSize) {
                String md5sum = DownloaderFile.md5sum(df.getFileName() + fileTmpSuffix);
                if (md5sum == null) {
                    mDAO.deleteThreadByName(df.getFileName());
                } else if (md5sum.equals(df.getMd5())) {
                    File oldFile = new File(df.getFileName());
                    if (oldFile.exists()) {
                        oldFile.delete();
                    }
                    File newFile = new File(df.getFileName() + fileTmpSuffix);
                    newFile.renameTo(oldFile);
                    mDAO.deleteThreadByName(df.getFileName());
                } else {
                    new File(df.getFileName() + fileTmpSuffix).delete();
                    mDAO.deleteThreadByName(df.getFileName());
                    onError("md5 check error, please try again");
                }
            }
        }

        // Complete ranges are queued too; addDownloadThreads skips them.
        mDownloadTasks = newDownloadTasks;

        mDownloadQueues = new LinkedList<SelfDownloadModel>();
        for (SelfDownloadModel item : newDownloadTasks) {
            mDownloadQueues.add(item);
        }

        // Until this line stopThread only sets stopped, since the handler does not exist yet.
        mHandler = new InnerDownloadHandler();
        _totalSize = totalSize;
        _downloadSize = downloadFinish;

        // When no worker started and all bytes count as done, one final progress report lets the
        // service stop, and run() returns without looping. Otherwise the loop runs until onError
        // quits it.
        addDownloadThreads();
        if (currentDownloadThreads == 0 && _downloadSize >= _totalSize) {
            Intent intent = new Intent();
            String pkg = applicationContext.getPackageName();
            String cls = SelfDownloadService.class.getName();
            intent.setClassName(pkg, cls);
            intent.putExtra(SelfDownloadService.EXTRA_DOWNLOAD_TOTAL, _totalSize);
            intent.putExtra(SelfDownloadService.EXTRA_DOWNLOAD_FINISHED, _downloadSize);
            intent.setAction(SelfDownloadService.ACTION_DOWNLOAD_PROGRESS);
            applicationContext.startService(intent);
        } else if (!stopped) {
            looping = true;
            Looper.loop();
        }
    }

    private void addDownloadThreads() {
        // Fills free worker slots from the queue. Ranges with no bytes left are polled without
        // taking a slot, so the loop moves on to the next one.
        while (currentDownloadThreads < maxDownloadThreads && !stopped) {
            SelfDownloadModel dt = mDownloadQueues.poll();
            if (dt == null) {
                break;
            }
            try {
                DownloaderFile df = dt.getDownloaderFile();
                // The directory part of the path is created when missing.
                String dirName = dt.getFileName().substring(0, dt.getFileName().lastIndexOf(File.separator));
                File rootDir = new File(dirName);
                if (!rootDir.exists()) {
                    rootDir.mkdirs();
                }
                // The temp file is created once at the full file size so each worker can seek
                // straight to its own offset.
                File rootFile = new File(dt.getFileName() + fileTmpSuffix);
                if (rootFile.exists() == false) {
                    RandomAccessFile raf = new RandomAccessFile(rootFile, "rwd");
                    raf.setLength(df.getFileSize());
                    raf.close();
                }
                // Only ranges with bytes left get a worker.
                if (dt.getFinished() + dt.getStart() < dt.getEnd()) {
                    InnerDownloadThread thread = new InnerDownloadThread(dt, mHandler);
                    thread.start();
                    currentDownloadThreads++;
                }
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                onError("File Not Found!");
            } catch (IOException ex) {
                ex.printStackTrace();
                onError("IO Error, maybe disk full!");
            }
        }
    }

    /**
     * Fetches one range from its resume point into the temp file and reports progress to the
     * handler.
     */
    private class InnerDownloadThread extends Thread {
        private SelfDownloadModel myDownload;
        private Handler myHandler;

        public InnerDownloadThread(SelfDownloadModel dt, Handler handler) {
            myDownload = dt;
            myHandler = handler;
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            InputStream is = null;
            RandomAccessFile raf = null;
            try {
                URL url = new URL(myDownload.getDownloaderFile().getDownloadUrl());
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setRequestMethod("GET");

                // The resume offset is start plus finished, and HTTP range ends are inclusive,
                // hence end - 1. Example: start 1,048,576, end 2,097,152 and finished 300,000 send
                // "bytes=1348576-2097151".
                int start = myDownload.getStart() + myDownload.getFinished();
                conn.setRequestProperty("Range", "bytes=" + start + "-" + (myDownload.getEnd() - 1));

                File file = new File(myDownload.getFileName() + fileTmpSuffix);
                raf = new RandomAccessFile(file, "rwd");
                raf.seek(start);

                FileChannel rfc = raf.getChannel();
                // Lock arguments are position and size: the range's own bytes.
                FileLock flock = rfc.lock(myDownload.getStart(), myDownload.getEnd() - myDownload.getStart(), false);

                // Counts bytes done within the range, starting from the stored value, so updates
                // carry cumulative counts.
                int total = myDownload.getFinished();
                boolean isOk = true;

                // Only a 206 partial response is accepted; any other status is reported as an
                // error.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                    is = conn.getInputStream();
                    byte[] bt = new byte[1024];
                    int len = -1;
                    long time = System.currentTimeMillis();
                    // stopped is checked after each read, so a stop ends the loop once the current
                    // chunk is written.
                    while ((len = is.read(bt)) != -1 && !stopped) {
                        raf.write(bt, 0, len);
                        total += len;
                        // Intermediate updates go out at most every 500 ms and only while the
                        // range is incomplete; the final count is sent after the loop.
                        if (System.currentTimeMillis() - time > 500) {
                            if (total < (myDownload.getEnd() - myDownload.getStart())) {
                                time = System.currentTimeMillis();
                                Message.obtain(myHandler, MSG_UPDATE, myDownload.getStart(), total, myDownload.getDownloaderFile()).sendToTarget();
                            }
                        }
                    }
                } else {
                    isOk = false;
                    flock.release();
                    raf.close();
                    Message.obtain(myHandler, MSG_ERROR, "Do not support particle!").sendToTarget();
                }

                if (isOk == true) {
                    flock.release();
                    raf.close();
                    // The handler treats a count equal to the range length as completion of the
                    // range.
                    Message.obtain(myHandler, MSG_UPDATE, myDownload.getStart(), total, myDownload.getDownloaderFile()).sendToTarget();
                    // A stream that ends before the range is full fails the download; the bytes
                    // stored above let the next request resume the range.
                    if (total < (myDownload.getEnd() - myDownload.getStart())) {
                        Message.obtain(myHandler, MSG_ERROR, "Particle not complete!").sendToTarget();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any exception becomes an error message that carries the exception's message.
                Message.obtain(myHandler, MSG_ERROR, ex.getMessage()).sendToTarget();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Closing the file also releases the range's lock, on the exception path too.
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Runs on this thread's looper, so worker reports are handled one at a time. Messages that
     * arrive after stopped is set are ignored.
     */
    private class InnerDownloadHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (!stopped) {
                switch (msg.what) {
                    case MSG_UPDATE:
                        DownloaderFile mdt = (DownloaderFile) msg.obj;
                        for (SelfDownloadModel dt : mDownloadTasks) {
                            // The range is found by file name and start offset, which arg1
                            // carries.
                            if (dt.getFileName().equals(mdt.getFileName()) && dt.getStart() == msg.arg1) {
                                // Only forward progress counts, and the difference is added to the
                                // overall total. Example: stored 300,000 and arg2 500,000 add
                                // 200,000 to _downloadSize.
                                if (msg.arg2 > dt.getFinished()) {
                                    _downloadSize = _downloadSize + (msg.arg2 - dt.getFinished());
                                    dt.setFinished(msg.arg2);
                                    mDAO.updateDownloadThread(dt.getFinished(), dt.getFileName(), dt.getStart());

                                    // The range is complete. The file is finished only when none
                                    // of its other ranges has bytes left.
                                    if (dt.getFinished() + dt.getStart() == dt.getEnd()) {
                                        boolean isLast = true;
                                        for (SelfDownloadModel mdt2 : mDownloadTasks) {
                                            if (mdt2.getFileName().equals(dt.getFileName())) {
                                                if (mdt2.getFinished() + mdt2.getStart() < mdt2.getEnd()) {
                                                    isLast = false;
                                                    break;
                                                }
                                            }
                                        }
                                        // The worker's slot is freed.
                                        currentDownloadThreads--;
                                        if (isLast) {
                                            // The whole file is checked against its md5. A match
                                            // replaces the target file with the temp file and
                                            // drops the rows; a mismatch deletes the temp file and
                                            // rows and reports an error.
                                            String md5sum = DownloaderFile.md5sum(dt.getFileName() + fileTmpSuffix);
                                            if (md5sum != null && md5sum.equals(dt.getMd5())) {
                                                File oldFile = new File(dt.getFileName());
                                                if (oldFile.exists()) {
                                                    oldFile.delete();
                                                }
                                                File newFile = new File(dt.getFileName() + fileTmpSuffix);
                                                newFile.renameTo(oldFile);
                                                mDAO.deleteThreadByName(dt.getFileName());
                                            } else {
                                                File newFile = new File(dt.getFileName() + fileTmpSuffix);
                                                newFile.delete();
                                                mDAO.deleteThreadByName(dt.getFileName());
                                                onError("md5 check error, please try again");
                                            }
                                        }
                                        // Refills free slots; after onError the stopped flag keeps
                                        // new workers from starting.
                                        addDownloadThreads();
                                    }
                                    // Each accepted update sends the service the running totals;
                                    // the service stops the download when finished reaches total.
                                    if (!stopped && !stopByService) {
                                        Intent intent = new Intent();
                                        String pkg = applicationContext.getPackageName();
                                        String cls = SelfDownloadService.class.getName();
                                        intent.setClassName(pkg, cls);
                                        intent.putExtra(SelfDownloadService.EXTRA_DOWNLOAD_TOTAL, _totalSize);
                                        intent.putExtra(SelfDownloadService.EXTRA_DOWNLOAD_FINISHED, _downloadSize);
                                        intent.setAction(SelfDownloadService.ACTION_DOWNLOAD_PROGRESS);
                                        applicationContext.startService(intent);
                                    }
                                }
                            }
                        }
                        break;
                    case MSG_ERROR:
                        onError((String) msg.obj);
                        break;
                }
                super.handleMessage(msg);
            }
        }
    }
}
