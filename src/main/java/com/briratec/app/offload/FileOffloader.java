/*
 * Runs a repeating timer on an Android Handler that calls the listener's doOffload every
 * offloadCheckInterval milliseconds (300000, five minutes, by default), and holds a synchronized
 * flag read through isBlockingOta. One shared instance comes from getInstance; the loop starts
 * only when restartOffloadLoop is called, and endOffloadLoop or unhook cancel it.
 */
package com.briratec.app.offload;

import android.os.Handler;
import android.util.Log;

public class FileOffloader {
    private static FileOffloader instance;

    private FileOffloadListener listener;

    private int offloadCheckInterval = 300000;

    public interface FileOffloadListener {
        void doOffload();
    }

    private Handler handler;
    private boolean blockingOta = false;

    /**
     * Runs the offload, then reposts itself, so each run schedules the next; the interval is read
     * at each posting, so a changed interval applies from the next run.
     */
    private final Runnable offloadChecker = new Runnable() {
        @Override
        public void run() {
            listener.doOffload();
            handler.postDelayed(offloadChecker, offloadCheckInterval);
        }
    };

    /**
     * new Handler() binds to the looper of the thread that first calls getInstance, so
     * offloadChecker runs on that thread.
     */
    private FileOffloader(FileOffloadListener listener) {
        handler = new Handler();
        this.listener = listener;
    }

    public static FileOffloader getInstance(FileOffloadListener listener) {
        if (instance == null) {
            instance = new FileOffloader(listener);
        } else {
            // A later caller's listener replaces the earlier one; the handler and any loop already
            // scheduled are kept.
            instance.listener = listener;
        }
        return instance;
    }

    public void endOffloadLoop() {
        if (handler != null) {
            handler.removeCallbacks(offloadChecker);
        }
    }

    public synchronized boolean isBlockingOta() {
        return blockingOta;
    }

    public void restartOffloadLoop() {
        if (handler == null) {
            handler = new Handler();
        } else {
            // Removing any pending run first keeps a single chain of posts alive.
            handler.removeCallbacks(offloadChecker);
        }

        handler.postDelayed(offloadChecker, offloadCheckInterval);
    }

    public void restartOffloadLoop(int interval) {
        offloadCheckInterval = interval;
        restartOffloadLoop();
    }

    public synchronized void setBlockingOta(boolean isBlocking) {
        Log.d("BackgroundService", "blocking ota set to " + isBlocking);
        blockingOta = isBlocking;
    }

    public void unhook() {
        endOffloadLoop();
        listener = null;
    }
}
