/*
 * Stand-in for Google Play's APK expansion downloader library (impl.DownloaderService): the
 * service that checks the app's licence with Google Play's licence server and then downloads the
 * expansion files. That server is not here, so the check gets no licence and the service reports
 * STATE_FAILED_UNLICENSED to its client instead of downloading.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;

public abstract class DownloaderService extends Service {
    public static final int STATE_FAILED_UNLICENSED = 15;

    /** 0 until the licence check has run. */
    private int mState;
    private Messenger mClient;
    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_CLIENT_UPDATED) {
                mClient = msg.replyTo;
                reportState();
            }
        }
    });

    /** The app's Base64 public key, which checks the licence server's signed answer. */
    public abstract String getPublicKey();

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("DownloaderService", "licence check for " + getPackageName() + " with key " + getPublicKey()
                + ": no licence server, not licensed");
        mState = STATE_FAILED_UNLICENSED;
        reportState();
        return START_NOT_STICKY;
    }

    private void reportState() {
        if (mClient != null && mState != 0) {
            try {
                mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_STATE_CHANGED, mState, 0));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
