/*
 * Runs tasks like a plain ThreadPoolExecutor; then, on the worker thread that ran each task, it
 * prints any throwable the task ended with and passes the runnable to the current end listener, if
 * one is set.
 */
package com.syteza.clone.contracts.job;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A thread pool that tells its listener about every task that ends, also one that threw.
 */
public class JobExecutor extends ThreadPoolExecutor {

    public interface OnTaskEndListener {
        void onTaskEnd(Runnable runnable);
    }

    /**
     * volatile so a listener set from any thread is seen by the workers.
     */
    private volatile OnTaskEndListener onTaskEndListener;

    public JobExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                       BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory,
                       RejectedExecutionHandler handler) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
    }

    public void setOnTaskEndListener(OnTaskEndListener listener) {
        onTaskEndListener = listener;
    }

    @Override
    protected void afterExecute(Runnable runnable, Throwable throwable) {
        super.afterExecute(runnable, throwable);
        // Tasks given to submit() arrive here with a null throwable, as their FutureTask keeps the
        // exception.
        if (throwable != null) {
            throwable.printStackTrace();
        }
        // Read once, so a concurrent set to null cannot land between the check and the call.
        OnTaskEndListener listener = onTaskEndListener;
        if (listener != null) {
            listener.onTaskEnd(runnable);
        }
    }
}
