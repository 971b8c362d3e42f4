/*
 * Process-wide counters and shared monitors that coordinate file transfer. The receiving server
 * socket checks the atomic count of running receive tasks before it accepts more connections.
 * Separate counts track open send sockets and send tasks. The sending controller uses the
 * heartbeat monitor and gloabalConsumed to pace how it submits sections. Every member is static,
 * so all transfers in the process share them.
 */
package com.syteza.clone.baselib.transfer.client.transfer;

import com.syteza.clone.baselib.transfer.Constant;

import java.util.concurrent.atomic.AtomicInteger;

public class ReceiveLockUtil {

    /**
     * Ceiling on running receive tasks; the cast truncates before the multiplication, so a thread
     * max of 3 gives (int) 4.5 = 4, then 4 * 5 = 20.
     */
    public static final int MAX_RUNNING_TASK = (int) (Constant.SEND_FILE_TASK_THREAD_MAX_COUNT * 1.5) * 5;
    private static final AtomicInteger mRunningReceiveTaskCount = new AtomicInteger(0);
    private static final AtomicInteger mRunningSendSocketCount = new AtomicInteger(0);
    private static final AtomicInteger mSendFileTaskCount = new AtomicInteger(0);
    public static Object mLock = new Object();
    public static Object mHearbeatLock = new Object();
    public static int gloabalConsumed = 0;
    public static int gloabalConsumedCostTime = 0;
    public static int gloabalProduceCostTime = 0;

    public static int getTaskCount() {
        return mRunningReceiveTaskCount.get();
    }

    /**
     * 添加任务
     *
     * @return 正在运行的任务计数
     */
    public static int onTaskAdd() {
        return mRunningReceiveTaskCount.incrementAndGet();
    }

    public static void initTaskCount() {
        mRunningReceiveTaskCount.set(0);
    }

    /**
     * 移除一个任务
     *
     * @return 剩余任务计数
     */
    public static int onSocketClose() {
        // Only the returned value is clamped at 0; the stored counter keeps the decremented value
        // even below zero.
        int count = mRunningReceiveTaskCount.decrementAndGet();
        if (count <= 0) {
            return 0;
        }
        return count;
    }

    public static int getSendSocketCount() {
        return mRunningSendSocketCount.get();
    }

    public static int onSendSocketCreated() {
        return mRunningSendSocketCount.incrementAndGet();
    }

    public static int onSendSocketClose() {
        return mRunningSendSocketCount.decrementAndGet();
    }

    public static int getSendTaskCount() {
        return mSendFileTaskCount.get();
    }

    /**
     * 添加一个发送任务
     *
     * @return 发送任务计数
     */
    public static int onSendTaskCreated() {
        return mSendFileTaskCount.incrementAndGet();
    }

    public static int onSendTaskFinished() {
        return mSendFileTaskCount.decrementAndGet();
    }

}
