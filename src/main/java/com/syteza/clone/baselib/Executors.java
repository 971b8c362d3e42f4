package com.syteza.clone.baselib;

import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Executors {

    private static final int KEEP_ALIVE = 1;

    /**
     * At least two threads, even on a single-core device.
     */
    private static final int POOL_SIZE = Math.max(Runtime.getRuntime().availableProcessors(), 2);

    /**
     * An {@link java.util.concurrent.Executor} to be used with async task with no limit on the queue size.
     */
    public static final ThreadPoolExecutor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(POOL_SIZE,
            POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    /**
     * An executor which runs on the main thread.
     */
    public static final LooperExecutor MAIN_EXECUTOR = new LooperExecutor(Looper.getMainLooper());

    /**
     * An executor which runs on a helper thread with foreground priority.
     */
    public static final LooperExecutor UI_HELPER_EXECUTOR = new LooperExecutor(
            createAndStartNewLooper("UiThreadHelper", Process.THREAD_PRIORITY_FOREGROUND));

    /**
     * An executor which runs on a dedicated model thread.
     */
    public static final LooperExecutor MODEL_EXECUTOR =
            new LooperExecutor(createAndStartNewLooper("zui_model_executor"));

    public static Looper createAndStartNewLooper(String threadName) {
        return createAndStartNewLooper(threadName, Process.THREAD_PRIORITY_DEFAULT);
    }

    /**
     * getLooper blocks until the new thread has prepared its Looper, so the returned Looper is
     * ready to use. These threads start during class initialisation.
     */
    public static Looper createAndStartNewLooper(String threadName, int priority) {
        HandlerThread thread = new HandlerThread(threadName, priority);
        thread.start();
        return thread.getLooper();
    }
}
