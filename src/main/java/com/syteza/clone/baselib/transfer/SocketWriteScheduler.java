/*
 * Runs socket write work on a single background HandlerThread that is shared through a lazily
 * created singleton. Each post or remove call first checks that the shared thread is still alive.
 * It then uses the handler of whatever instance getInstance returns at that moment, which can be a
 * newer instance than the one it was called on. clear(true) quits the thread and drops the
 * singleton.
 */
package com.syteza.clone.baselib.transfer;

import android.os.Handler;
import android.os.HandlerThread;

import com.syteza.clone.baselib.transfer.utils.TransferLog;

/**
 * Socket信息写入数据调度线程，与收文件线程分开。
 */
public class SocketWriteScheduler {
    private final HandlerThread mHandlerThread;
    private final Handler mHandler;
    private static volatile SocketWriteScheduler mSocketWriteScheduler;

    private SocketWriteScheduler() {
        mHandlerThread = new HandlerThread("TransferSocketWrite");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    /**
     * Double-checked locking on the class; the volatile field makes the fully built instance
     * visible to other threads.
     */
    public static SocketWriteScheduler getInstance() {
        if(mSocketWriteScheduler == null) {
            synchronized (SocketWriteScheduler.class) {
                if(mSocketWriteScheduler == null) {
                    mSocketWriteScheduler = new SocketWriteScheduler();
                }
            }
        }
        return mSocketWriteScheduler;
    }

    /**
     * If this is the shared instance and its thread has died or been interrupted, the shared
     * instance is dropped, and getInstance() builds one with a new thread.
     */
    private void checkThread() {
        if(mSocketWriteScheduler == this && (mHandlerThread == null || !mHandlerThread.isAlive() || mHandlerThread.isInterrupted())) {
            TransferLog.d("mHandlerThread is dead. init.");
            mSocketWriteScheduler = null;
            getInstance();
        }
    }

    /**
     * Going through getInstance means that an old reference still posts to the current thread once
     * checkThread has replaced the instance.
     */
    private Handler handler() {
        return getInstance().mHandler;
    }

    /**
     * postAtFrontOfQueue makes this runnable run before anything already queued.
     */
    public void postPriority(Runnable runnable) {
        checkThread();
        handler().postAtFrontOfQueue(runnable);
    }

    public void post(Runnable runnable) {
        checkThread();
        handler().post(runnable);
    }

    public void postDelay(Runnable runnable, long delay){
        checkThread();
        handler().postDelayed(runnable, delay);
    }

    public void removeCallback(Runnable runnable) {
        checkThread();
        handler().removeCallbacks(runnable);
    }

    /**
     * Acts on this instance's own handler and thread. Quitting discards queued messages, and
     * nulling the singleton makes the next getInstance start a new thread. Exceptions are printed
     * only when Constant.DEBUG is set.
     */
    public void clear(boolean needQuit) {
        try {
            mHandler.removeCallbacksAndMessages(null);
            if(needQuit) {
                TransferLog.e("SocketWriteScheduler:clear:needQuit.");
                mHandlerThread.quit();
                mSocketWriteScheduler = null;
            }
        } catch (Exception e) {
            if (Constant.DEBUG) e.printStackTrace();
        }
    }
}
