/*
 * Entry point for running data jobs: retrieve, restore, two backup forms and cancelTasks. Every
 * job method reports through an IJobExecuteListener and declares exceptions for unsupported or
 * duplicate tasks. DataCenterManager is one implementation.
 */
package com.syteza.clone.contracts;

import android.content.Context;

import com.syteza.clone.contracts.common.IJobExecuteListener;
import com.syteza.clone.contracts.common.TaskID;
import com.syteza.clone.contracts.exception.DuplicateTaskException;
import com.syteza.clone.contracts.exception.UnSupportedTaskTypeException;

public interface IDataCenterManager {

    void retrieve(Context ctx, IJobExecuteListener jobExecuteCallback, TaskID... tasks)
            throws UnSupportedTaskTypeException, DuplicateTaskException;

    void backup(IJobExecuteListener jobExecuteCallback)
            throws UnSupportedTaskTypeException, DuplicateTaskException;

    /**
     * Declares UnSupportedTaskTypeException, although the override in DataCenterManager throws
     * only DuplicateTaskException.
     */
    void restore(Context ctx, IJobExecuteListener jobExecuteCallback, TaskID.RestoreTaskID... tasks)
            throws UnSupportedTaskTypeException, DuplicateTaskException;

    void backup(IJobExecuteListener jobExecuteCallback, TaskID.BackupTaskID... tasks)
            throws UnSupportedTaskTypeException, DuplicateTaskException;

    void cancelTasks();

}
