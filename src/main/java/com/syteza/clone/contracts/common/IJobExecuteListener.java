/*
 * Receives callbacks about backup tasks keyed by TaskID: start, fractional progress, success or
 * failure with item details, and a final task-less completion.
 */
package com.syteza.clone.contracts.common;

import com.syteza.clone.contracts.DataItemInfo;

public interface IJobExecuteListener {
    void onStart(TaskID taskID);
    void onProgress(TaskID taskID, float progress);
    void onSuccess(TaskID taskID, DataItemInfo itemInfo);
    void onFailed(TaskID taskID, String error, DataItemInfo itemInfo);
    void onCompleted();
}
