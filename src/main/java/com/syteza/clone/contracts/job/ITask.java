/*
 * Contract for runnable tasks that expose their TaskID, an integer result code and a DataItemInfo
 * summary.
 */
package com.syteza.clone.contracts.job;

import com.syteza.clone.contracts.DataItemInfo;
import com.syteza.clone.contracts.common.TaskID;

/**
 * 定义了一个任务接口。任务可以运行，并提供获取任务ID和结果的方法。
 */
public interface ITask extends Runnable {

    /**
     * 获取任务ID。
     *
     * @return 任务ID
     */
    TaskID getTaskId();

    /**
     * 获取任务结果。
     *
     * @return 任务结果
     */
    int getResult();

    DataItemInfo getDateItemInfo();
}
