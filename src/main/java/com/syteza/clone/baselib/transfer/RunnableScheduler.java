/*
 * Posts runnables to the main thread, either at once or after a delay, through a Handler bound to
 * the main looper. After clear() the handler is null, so posting only logs an error,
 * removeCallbacks does nothing and hasCallbacks returns false.
 */
package com.syteza.clone.baselib.transfer;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.syteza.clone.baselib.transfer.utils.TransferLog;

public class RunnableScheduler {
    private Handler handler;

    public RunnableScheduler(){
        handler = new Handler(Looper.getMainLooper());
    }

    public void run(Runnable r) {
        if (handler != null) {
            handler.post(r);
        } else {
            TransferLog.e("RunnableWrapper:run:handler is null.");
        }
    }

    public void runDelay(Runnable r, long delay) {
        if (handler != null) {
            handler.postDelayed(r, delay);
        } else {
            TransferLog.e("RunnableWrapper:runDelay:handler is null.");
        }
    }

    /**
     * Handler.hasCallbacks exists only from Android Q, so on older versions this returns true
     * whenever a handler exists.
     */
    public boolean hasCallbacks(Runnable r) {
        boolean has = false;
        if (handler != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                has = handler.hasCallbacks(r);
            } else {
                has = true;
            }
        }
        return has;
    }

    public void removeCallbacks(Runnable r) {
        if (handler != null) {
            handler.removeCallbacks(r);
        }
    }

    /**
     * Drops every pending runnable and message before releasing the handler.
     */
    public void clear() {
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }
}
