/*
 * Implements IDataCenterManager by passing retrieve, restore and cancel on to the
 * JobResolveManager singleton and keeps no state of its own. Both backup overloads have empty
 * bodies, so calling them does nothing and throws nothing.
 */
package com.syteza.clone.contracts;

import android.content.Context;

import com.syteza.clone.contracts.common.IJobExecuteListener;
import com.syteza.clone.contracts.common.TaskID;
import com.syteza.clone.contracts.exception.DuplicateTaskException;
import com.syteza.clone.contracts.exception.UnSupportedTaskTypeException;
import com.syteza.clone.contracts.job.JobResolveManager;

public class DataCenterManager implements IDataCenterManager {

    @Override
    public void retrieve(Context ctx, IJobExecuteListener jobExecuteCallback, TaskID... tasks) throws UnSupportedTaskTypeException, DuplicateTaskException {
        // Any declared exception thrown by JobResolveManager reaches the caller unchanged.
        JobResolveManager.getInstance().retrieve(ctx, jobExecuteCallback, tasks);
    }

    @Override
    public void backup(IJobExecuteListener jobExecuteCallback) throws UnSupportedTaskTypeException, DuplicateTaskException {

    }

    @Override
    public void restore(Context ctx, IJobExecuteListener jobExecuteCallback, TaskID.RestoreTaskID... tasks) throws DuplicateTaskException {
        JobResolveManager.getInstance().restore(ctx, jobExecuteCallback, tasks);
    }

    @Override
    public void backup(IJobExecuteListener jobExecuteCallback, TaskID.BackupTaskID... tasks) throws UnSupportedTaskTypeException, DuplicateTaskException {

    }

    @Override
    public void cancelTasks() {
        // Forwards to the singleton's cancelTask, which clears whatever jobs it tracks; this class
        // has nothing of its own to reset.
        JobResolveManager.getInstance().cancelTask();
    }
}
