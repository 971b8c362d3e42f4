/*
 * Creates threads named "zui_clone_<prefix>-<n>" inside one thread group per factory. Each thread
 * is set to non-daemon and normal priority. Uncaught exceptions go to a shared handler that only
 * logs them with the thread's name.
 */
package com.syteza.clone.baselib.thread;

import com.syteza.clone.baselib.ZLog;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ZuiCloneThreadFactory implements ThreadFactory {
    private final ThreadGroup threadGroup = new ThreadGroup("zui_clone_group");
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final String threadNamePrefix;
    private static final ZUICloneThreadExceptionHandler EXCEPTION_HANDLER = new ZUICloneThreadExceptionHandler();

    public ZuiCloneThreadFactory(String threadName) {
        this.threadNamePrefix = threadName;
    }

    @Override
    public Thread newThread(Runnable r) {
        // n starts at 1, and AtomicInteger keeps numbers unique across concurrent callers; prefix
        // "io" gives zui_clone_io-1, then zui_clone_io-2.
        Thread t = new Thread(this.threadGroup, r, "zui_clone_" + this.threadNamePrefix + "-" + this.threadNumber.getAndIncrement());
        // A new Thread inherits the daemon flag and priority of the thread that creates it, so
        // both are reset here. 5 equals Thread.NORM_PRIORITY.
        if (t.isDaemon()) {
            t.setDaemon(false);
        }

        if (t.getPriority() != 5) {
            t.setPriority(5);
        }

        t.setUncaughtExceptionHandler(EXCEPTION_HANDLER);
        return t;
    }

    private static class ZUICloneThreadExceptionHandler implements Thread.UncaughtExceptionHandler {
        private ZUICloneThreadExceptionHandler() {
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            ZLog.e("ZUICloneThreadExceptionHandler", t.getName(), e);
        }
    }
}
