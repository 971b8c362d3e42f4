/*
 * Abstract base for tasks that run through ITask, holding the context, task id, state, result and
 * the file entries that subclasses fill in. Subclasses update the result, counts and summary while
 * running, and getDateItemInfo packs them into a DataItemInfo. Path helpers build locations under
 * the app cache directory, picking an sms or contacts name from the task id and creating missing
 * directories. A new task starts pending; stopTask only flips the state, so run implementations
 * must check taskState to honour it.
 */
package com.syteza.clone.contracts.job;

import android.content.Context;
import android.os.UserHandle;
import android.text.TextUtils;

import com.syteza.clone.contracts.DataItemFileInfo;
import com.syteza.clone.contracts.DataItemInfo;
import com.syteza.clone.contracts.common.TaskID;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseTask implements ITask {

    public static final int TASK_PENDDING = 0;
    public static final int TASK_RUNNING = 1;
    public static final int TASK_STOPED = 2;
    public static final int RESULT_FAILD = 0;
    public static final int RESULT_SUCCESS = 1;
    protected final Context mContext;
    protected final TaskID taskId;
    /**
     * Defaults to 0, which equals RESULT_FAILD, so a task counts as failed until it sets
     * RESULT_SUCCESS.
     */
    protected int result;
    protected int taskState;
    protected String summaryContent;
    protected int entriesNum;
    protected long entriesSize;
    protected String errMsg;
    /**
     * Starts as an empty list, so a task that records no files reports an empty list rather than
     * null.
     */
    protected List<DataItemFileInfo> dataItemFileInfoList = new ArrayList<>();
    protected ITaskStateListener taskStateListener;

    public BaseTask(Context context, TaskID taskId) {
        this.mContext = context;
        this.taskId = taskId;
        this.taskState = TASK_PENDDING;
    }

    @Override
    public TaskID getTaskId() {
        return taskId;
    }

    @Override
    public int getResult() {
        return result;
    }

    public String getErrMsg() {
        return errMsg;
    }

    /**
     * Synchronized, so the snapshot is built under the same lock as any synchronized subclass
     * update; it reads the current field values on each call.
     */
    @Override
    public synchronized DataItemInfo getDateItemInfo() {
        DataItemInfo dataItemInfo = new DataItemInfo();
        dataItemInfo.setTaskID(taskId.getValue());
        dataItemInfo.setItemDesc(this.summaryContent);
        dataItemInfo.setItemDataSize(this.entriesSize);
        dataItemInfo.setItemDataCount(this.entriesNum);
        dataItemInfo.setDataItemFileInfoList(this.dataItemFileInfoList);
        return dataItemInfo;
    }

    public void setTaskStateListener(ITaskStateListener taskStateListener) {
        this.taskStateListener = taskStateListener;
    }

    protected String getOrCreateBackupPath() {
        String desDir = "";
        String subPath = "";
        // Each mode's SMS constant is checked because constants of different enums never match;
        // any other task id leaves subPath empty and the cache directory itself is used.
        if (TaskID.RetrievalTaskID.SMS.equals(this.taskId) || TaskID.BackupTaskID.SMS.equals(this.taskId) || TaskID.RestoreTaskID.SMS.equals(this.taskId)) {
            subPath = "sms";
        } else if (TaskID.RetrievalTaskID.CONTACT.equals(this.taskId) || TaskID.BackupTaskID.CONTACT.equals(this.taskId) || TaskID.RestoreTaskID.CONTACT.equals(this.taskId)) {
            subPath = "contacts";
        }
        try {
            File desDirFile = mContext.getCacheDir();
            // With a subfolder the path ends in a slash, e.g. <cache>/sms/; without one there is
            // no trailing slash.
            desDir = !TextUtils.isEmpty(subPath) ? desDirFile.getAbsolutePath() + "/" + subPath + "/" : desDirFile.getAbsolutePath();
            File desDirFile2 = new File(desDir);
            if (!desDirFile2.exists())
                desDirFile2.mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return desDir;
    }

    public String getOrCreateDBPath(String sourceDB) {
        String desFilePath = "";
        try {
            File desDirFile = new File(getOrCreateBackupPath());
            if (!desDirFile.exists())
                desDirFile.mkdirs();

            // getAbsolutePath drops the trailing slash of the backup path, so an SMS task with
            // sourceDB "a.db" yields <cache>/sms/a.db.
            desFilePath = desDirFile.getAbsolutePath() + "/" + sourceDB;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return desFilePath;
    }

    public String getOrCreateZipPath() {
        String desZipPath = "";
        // Other task ids fall back to a file named only .zip; all zip files sit in the cache root,
        // not in the sms or contacts subfolders.
        String zipName = ".zip";
        if (TaskID.RetrievalTaskID.SMS.equals(this.taskId) || TaskID.BackupTaskID.SMS.equals(this.taskId) || TaskID.RestoreTaskID.SMS.equals(this.taskId)) {
            zipName = "sms.zip";
        } else if (TaskID.RetrievalTaskID.CONTACT.equals(this.taskId) || TaskID.BackupTaskID.CONTACT.equals(this.taskId) || TaskID.RestoreTaskID.CONTACT.equals(this.taskId)) {
            zipName = "contacts.zip";
        }
        try {
            File desDirFile = mContext.getCacheDir();
            if (!desDirFile.exists())
                desDirFile.mkdirs();
            desZipPath = desDirFile.getAbsolutePath() + "/" + zipName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return desZipPath;
    }

    /**
     * Only records the request; nothing here interrupts a run already in progress.
     */
    public void stopTask() {
        this.taskState = TASK_STOPED;
    }

    public boolean checkPathValidity(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        android.os.Process.myUserHandle();
        // Accepts only paths under the current user's emulated storage, e.g.
        // /storage/emulated/0/DCIM/a.jpg for user 0; empty or null paths return false earlier.
        return path.startsWith("/storage/emulated/" + UserHandle.myUserId());
    }

    /**
     * The base class only stores this callback, so subclasses decide when to report start and
     * which progress values to send.
     */
    public interface ITaskStateListener {
        void onUpdateProgress(TaskID taskID, int progress);

        void onStart(TaskID taskID);
    }
}
