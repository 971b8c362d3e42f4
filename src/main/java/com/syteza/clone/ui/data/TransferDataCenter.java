/*
 * Holds the process-wide state of one device-to-device data transfer and the restore that follows
 * it. It turns transport and restore callbacks into progress snapshots and status events, which it
 * posts on LiveDataBusJava under string tags. A caller first runs initDataForSender or
 * initDataForReceiver; both reset everything, index every task by ID and index every file by the
 * SHA-256 of its path, and later callbacks find files by that hash. Progress callbacks adjust one
 * running byte total and rebuild a UIData snapshot, while finish callbacks record a per-file
 * result and settle a task's status once all its files are counted. When every indexed file has a
 * result, the judge methods allow one resend round for failed files, then settle the remaining
 * task statuses and post the finish events; restore callbacks then update statuses, and
 * onRestoreCompleted splits the items into success and failure lists.
 */
package com.syteza.clone.ui.data;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.syteza.clone.baselib.AppUtils;
import com.syteza.clone.baselib.ZLog;
import com.syteza.clone.baselib.transfer.Constant;
import com.syteza.clone.baselib.transfer.file.FileInfo;
import com.syteza.clone.baselib.transfer.utils.Cache;
import com.syteza.clone.baselib.transfer.utils.SHA256Util;
import com.syteza.clone.contracts.DataItemFileInfo;
import com.syteza.clone.contracts.DataItemInfo;
import com.syteza.clone.contracts.common.TaskID;
import com.syteza.clone.contracts.job.FileScanService;
import com.syteza.clone.frame.AppGlobal;
import com.syteza.clone.ui.multilanguage.DataItemBaseInfo;
import com.syteza.clone.ui.service.DataSendReceiveRestoreService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One instance serves whichever role the device plays: initDataForSender sets isOldDevice to true
 * and initDataForReceiver sets it to false, and both share the maps and counters below.
 */
public class TransferDataCenter {
    /**
     * volatile is needed by the double-checked locking in get(), so that a second thread never
     * sees the reference before the constructor has finished.
     */
    private volatile static TransferDataCenter mDataCenter;
    private static final String TAG = "TransferDataCenter";
    /**
     * reset() sets this back to true; initDataForSender then overwrites it with its own argument.
     */
    private boolean isResend = true;
    private boolean isOldDevice = false;
    private boolean isExitByUser;// 新老机都用
    private boolean isComplete;// 新老机都用
    private boolean isInTransfer = false;

    private List<DataItemInfo> dataItemInfoSuccessList = new ArrayList<>();
    private List<DataItemInfo> dataItemInfoFailedList = new ArrayList<>();
    private List<DataItemInfo> dataItemInfoList = new ArrayList<>();
    private List<DataItemFileInfo> docFileList = new ArrayList<>();
    private List<DataItemFileInfo> appFileInfoList = new ArrayList<>();
    private List<DataItemFileInfo> audioFileInfoList = new ArrayList<>();


    /**
     * Items keyed by task ID; the restore callbacks and progress callbacks look up the item to
     * change its status here.
     */
    private final ConcurrentHashMap<Integer, DataItemInfo> mDataItemInfoMap = new ConcurrentHashMap<>();
    /**
     * Files keyed by the SHA-256 of their path; its size is the number every completion check
     * compares mTaskDataItemStatusMap against.
     */
    private final ConcurrentHashMap<String, DataItemFileInfo> mDataItemFileInfoMap = new ConcurrentHashMap<>();
    /**
     * Number of files per task, not the item count; a task counts as finished when its set in
     * mRunningTaskFileMap reaches this size.
     */
    private final ConcurrentHashMap<Integer, Integer> mTaskDataItemCountMap = new ConcurrentHashMap<>();
    /**
     * Per task, the hashes already counted toward allTransferredDataItemCount; the set keeps a
     * file from being counted twice.
     */
    private final ConcurrentHashMap<Integer, HashSet<String>> mRunningTaskFileMap = new ConcurrentHashMap<>();
    /**
     * Last progress fraction reported per file hash; calcAndUpdateUI subtracts it before adding
     * the new fraction, so repeated updates don't double-count bytes.
     */
    private final ConcurrentHashMap<String, Double> mTaskDataItemProgressMap = new ConcurrentHashMap<>();
    /**
     * Final result per file hash. The code reads a missing entry as "not yet decided" in
     * checkTaskStatusFailed but as "failed" in dataCategory.
     */
    private final ConcurrentHashMap<String, Boolean> mTaskDataItemStatusMap = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, Boolean> mTaskRestoreStatusMap = new ConcurrentHashMap<>();
    /**
     * Files whose receive failed, kept for one resend round and handed out by
     * getReceiveFailedResendData; a later success removes the entry.
     */
    private final ConcurrentHashMap<String, DataItemFileInfo> mReceiveFailedItemMap = new ConcurrentHashMap<>();
    /**
     * Restore result per app package name, filled only for the APPS restore task.
     */
    private final ConcurrentHashMap<String, Boolean> mAppRestoreResultMap = new ConcurrentHashMap<>();
    /**
     * Counts completion checks that found failed files; compared with MAX_RESEND_COUNT so that
     * only the first such check starts a resend.
     */
    private AtomicInteger mResendReceiveFailedCount = new AtomicInteger(0);
    private static final int MAX_RESEND_COUNT = 1;
    /**
     * allDataItemSize is the sum of item sizes and the base for the percentage.
     * allTransferredDataItemSize is the running byte total. lastAllTransferredDataItemSize is the
     * total as it stood after init, and it is passed unchanged into every snapshot.
     */
    private long allDataItemSize = 0, allTransferredDataItemSize = 0, lastAllTransferredDataItemSize = 0;
    /**
     * Counts are in item units, not files; see handleTransferredItemCount for how a single-file
     * task adds its whole item count at once.
     */
    private int allDataItemCount = 0, allTransferredDataItemCount = 0;
    private long transferredTotalSize = 0;//断点续传,已存在的文件大小
    /**
     * Subtracted, together with transferredTotalSize, from the byte total before the speed is
     * computed.
     */
    private long allSkipTotalSize = 0;
    /**
     * Zero means no progress callback has arrived yet; the first send or receive progress callback
     * stamps it.
     */
    private long startTime;
    /**
     * Starts at -1 so that the first computed percentage, even 0, is always posted as a
     * notification update.
     */
    private int lastAllProgress = -1;
    private boolean isReceiveComplete = false;
    private UIData mSenderCacheUIData;
    private UIData mReceiverCacheUIData;

    /**
     * Bound to the main looper, so the timeout and forced-completion runnables run on the main
     * thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Delay before a send or receive timeout event fires if no progress update re-arms it.
     */
    private long TIME_OUT_INTERVAL = Constant.TRANSFER_TIMEOUT_INTERNAL;

    public UIData getSenderCacheUIData() {
        return mSenderCacheUIData;
    }

    public UIData getReceiverCacheUIData() {
        return mReceiverCacheUIData;
    }

    private TransferDataCenter() {
    }

    public boolean isComplete() {
        return isComplete;
    }

    public boolean isReceiveComplete() {
        return isReceiveComplete;
    }

    public boolean isExitByUser() {
        return isExitByUser;
    }

    public void setExitByUser(boolean exitByUser) {
        isExitByUser = exitByUser;
    }

    public boolean isInTransfer() {
        return isInTransfer;
    }

    /**
     * Lazy singleton with double-checked locking on the class lock, which reset() also takes.
     */
    public static TransferDataCenter get() {
        if (mDataCenter == null) {
            synchronized (TransferDataCenter.class) {
                if (mDataCenter == null) {
                    mDataCenter = new TransferDataCenter();
                }
            }
        }
        return mDataCenter;
    }


    /**
     * 初始化待发送数据
     */
    public List<DataItemInfo> initDataForSender(List<DataItemInfo> dataItemInfoList, boolean resend) {
        // Precondition: the argument must not be the list returned by getSourceData, because
        // reset() clears that list first and the loop below would then see no items.
        reset();
        setExitByUser(false);
        Application app = AppGlobal.getInstance().getAppContext();
        setOldDevice(true);
        ZLog.d(TAG, "initDataForSender:isResend:" + resend);
        this.isResend = resend;
        allDataItemSize = 0;
        allDataItemCount = 0;
        transferredTotalSize = 0;
        allTransferredDataItemSize = 0;
        mDataItemInfoMap.clear();
        mTaskDataItemCountMap.clear();
        mDataItemFileInfoMap.clear();
        mTaskDataItemStatusMap.clear();
        mTaskRestoreStatusMap.clear();
        // Each item is indexed and added to the totals; the file loop then decides which files
        // count as already delivered.
        for (DataItemInfo dataItemInfo : dataItemInfoList) {
            //init值
            dataItemInfo.setShowDesc(false);
            // A resend starts every item from status 0 with no processing rate, and every file
            // from progress 0 below.
            if (resend) {
                dataItemInfo.setItemDataStatus(0);
                dataItemInfo.setItemDataOnProcessRate(0);
            }
            // For the task matching this enum constant, a missing icon is loaded from a fixed
            // package name using the application context.
            if (dataItemInfo.getTaskID() == TaskID.BackupTaskID.WeChat.getValue()
                    && dataItemInfo.getIconDrawable() == null) {
                dataItemInfo.setIconDrawable(AppUtils.getIconFromPackageName("com.tencent.mm", app));
            }
            mDataItemInfoMap.put(dataItemInfo.getTaskID(), dataItemInfo);
            List<DataItemFileInfo> dataItemFileInfoList = dataItemInfo.getDataItemFileInfoList();
            // Stores the number of files, not getItemDataCount, because the completion checks
            // compare it with the number of counted file hashes.
            mTaskDataItemCountMap.put(dataItemInfo.getTaskID(), dataItemFileInfoList.size());
            allDataItemSize += dataItemInfo.getItemDataSize();
            allDataItemCount += dataItemInfo.getItemDataCount();

            for (DataItemFileInfo dataItemFileInfo : dataItemFileInfoList) {
                // The same path hash is what FileInfo.getFileHash is looked up with in the
                // progress and finish callbacks.
                String hash = SHA256Util.getStringSHA256(dataItemFileInfo.getFilePath());
                mDataItemFileInfoMap.put(hash, dataItemFileInfo);
                if (resend) {
                    dataItemFileInfo.setProgress(0);
                    dataItemFileInfo.setReceivedDone(false);
                    dataItemFileInfo.setSendSuccess(false);
                } else {
                    //非重发，发送的就不需要再重复了
                    if (!dataItemFileInfo.isReceivedDone()) {
                        // A file the receiver never confirmed is sent again from the start, so any
                        // partial progress is discarded.
                        dataItemFileInfo.setProgress(0);
                    }
                    // Confirmed but at progress 0 is contradictory, so the confirmation is dropped
                    // and the file is sent again.
                    if (dataItemFileInfo.isReceivedDone() && dataItemFileInfo.getProgress() == 0) {
                        dataItemFileInfo.setReceivedDone(false);
                        ZLog.d(TAG, "initDataForSender:error. isReceivedDone but get progress == 0.");
                    }
                    // A file at progress 1 and confirmed counts as already delivered. For example,
                    // a 5,000-byte file adds 5,000 to both byte totals, gets a true status and is
                    // counted, so the completion check in judgeAndProcessAllSendDone already
                    // includes it. Adding it to transferredTotalSize keeps its bytes out of the
                    // speed calculation.
                    if (dataItemFileInfo.getProgress() == 1 && dataItemFileInfo.isReceivedDone()) {
                        transferredTotalSize += dataItemFileInfo.getFileSize();
                        allTransferredDataItemSize += dataItemFileInfo.getFileSize();
                        lastAllTransferredDataItemSize = allTransferredDataItemSize;
                        mTaskDataItemStatusMap.put(hash, true);
                        handleTransferredItemCount(dataItemInfo.getTaskID(), hash);
                    }
                }
            }

        }
        // Stores the caller's list itself, so later status changes made here are visible to
        // whoever holds the returned list.
        this.dataItemInfoList = dataItemInfoList == null ? new ArrayList<>() : dataItemInfoList;
        ZLog.d(TAG, "TIME_OUT_INTERVAL:" + TIME_OUT_INTERVAL);
        return this.dataItemInfoList;
    }

    /**
     * 初始化接收到的数据
     */
    public List<DataItemInfo> initDataForReceiver(List<DataItemInfo> dataItemInfoList) {
        // Same indexing as the sender side, but partial progress is kept, so a resumed receive
        // starts from the bytes it already has.
        reset();
        setExitByUser(false);
        Application app = AppGlobal.getInstance().getAppContext();
        setOldDevice(false);
        ZLog.d(TAG, "initDataForReceiver:" + dataItemInfoList);
        allDataItemSize = 0;
        allDataItemCount = 0;
        transferredTotalSize = 0;
        allTransferredDataItemSize = 0;
        mDataItemInfoMap.clear();
        mTaskDataItemCountMap.clear();
        mDataItemFileInfoMap.clear();
        mTaskDataItemStatusMap.clear();
        mTaskRestoreStatusMap.clear();
        mAppRestoreResultMap.clear();
        for (DataItemInfo dataItemInfo : dataItemInfoList) {
            //init值
            dataItemInfo.setShowDesc(false);
            mDataItemInfoMap.put(dataItemInfo.getTaskID(), dataItemInfo);
            if (dataItemInfo.getTaskID() == TaskID.BackupTaskID.WeChat.getValue()
                    && dataItemInfo.getIconDrawable() == null) {
                dataItemInfo.setIconDrawable(AppUtils.getIconFromPackageName("com.tencent.mm", app));
            }

            List<DataItemFileInfo> dataItemFileInfoList = dataItemInfo.getDataItemFileInfoList();
            mTaskDataItemCountMap.put(dataItemInfo.getTaskID(), dataItemFileInfoList.size());
            // Stays true only if every file of this item is confirmed; an item with no files
            // therefore ends with status 2.
            boolean isReceiveDone = true;
            allDataItemSize += dataItemInfo.getItemDataSize();
            allDataItemCount += dataItemInfo.getItemDataCount();
            for (DataItemFileInfo dataItemFileInfo : dataItemFileInfoList) {
                String hash = SHA256Util.getStringSHA256(dataItemFileInfo.getFilePath());
                mDataItemFileInfoMap.put(hash, dataItemFileInfo);
                // long += double narrows the product to whole bytes. For example, a 1,000-byte
                // file at progress 0.5 adds 500 to both totals.
                transferredTotalSize += dataItemFileInfo.getFileSize() * dataItemFileInfo.getProgress();
                allTransferredDataItemSize += dataItemFileInfo.getFileSize() * dataItemFileInfo.getProgress();
                // Seeding the last progress means a later update to 0.8 for that file subtracts
                // 500 and adds 800, rather than adding the full 800.
                mTaskDataItemProgressMap.put(hash, dataItemFileInfo.getProgress());
                lastAllTransferredDataItemSize = allTransferredDataItemSize;
                // Same contradiction check as on the sender: a confirmation at progress 0 is
                // dropped so the file will be received again.
                if (dataItemFileInfo.isReceivedDone() && dataItemFileInfo.getProgress() == 0) {
                    dataItemFileInfo.setReceivedDone(false);
                    ZLog.d(TAG, "initDataForReceiver:error. isReceivedDone but get progress == 0.");
                }
                if (dataItemFileInfo.isReceivedDone()) {
                    mTaskDataItemStatusMap.put(hash, true);
                    handleTransferredItemCount(dataItemInfo.getTaskID(), hash);
                } else {
                    isReceiveDone = false;
                }
            }
            // Status 2 is the value the completion code sets when no file failed; 0 leaves the
            // item to be processed again.
            if (!isReceiveDone) {
                dataItemInfo.setItemDataStatus(0);
            } else {
                dataItemInfo.setItemDataStatus(2);
            }
        }
        this.dataItemInfoList = dataItemInfoList == null ? new ArrayList<>() : dataItemInfoList;
        return this.dataItemInfoList;
    }

    public List<DataItemFileInfo> getDocFileList() {
        return docFileList;
    }

    public void setDocFileList(List<DataItemFileInfo> docFileList) {
        this.docFileList = docFileList;
    }

    public List<DataItemFileInfo> getAppFileInfoList() {
        return appFileInfoList;
    }

    public void setAppFileInfoList(List<DataItemFileInfo> appFileInfoList) {
        this.appFileInfoList = appFileInfoList;
    }

    public List<DataItemFileInfo> getAudioFileInfoList() {
        return audioFileInfoList;
    }

    public void setAudioFileInfoList(List<DataItemFileInfo> audioFileInfoList) {
        this.audioFileInfoList = audioFileInfoList;
    }

    /**
     * Returns the live list, which reset() clears in place.
     */
    public List<DataItemInfo> getSourceData() {
        return dataItemInfoList;
    }

    // 重发时，得到接收失败的文件
    public List<DataItemFileInfo> getReceiveFailedResendData() {
        // Copies the values, so the caller can keep the list while callbacks add or remove
        // failures.
        return new ArrayList<>(mReceiveFailedItemMap.values());
    }

    public boolean isOldDevice() {
        return isOldDevice;
    }

    private void setOldDevice(boolean oldDevice) {
        isOldDevice = oldDevice;
    }


    /**
     * 传输结果分类
     */
    private void dataCategory() {
        // Rebuilds both result lists from scratch, so calling it again after more restore results
        // replaces the previous split.
        if (dataItemInfoSuccessList == null) dataItemInfoSuccessList = new ArrayList<>();
        else dataItemInfoSuccessList.clear();
        if (dataItemInfoFailedList == null) dataItemInfoFailedList = new ArrayList<>();
        else dataItemInfoFailedList.clear();

        for (DataItemInfo dataItemInfo : dataItemInfoList) {
            List<DataItemFileInfo> failedFileInfos = new ArrayList<>();
            List<DataItemFileInfo> successFileInfos = new ArrayList<>();
            List<DataItemFileInfo> dataItemFileInfoList = dataItemInfo.getDataItemFileInfoList();
            for (DataItemFileInfo dataItemFileInfo : dataItemFileInfoList) {
                String hash = SHA256Util.getStringSHA256(dataItemFileInfo.getFilePath());
                // A file that never got a result counts as a failed send, the same as one with an
                // explicit false.
                Boolean isSendFailed = mTaskDataItemStatusMap.get(hash) == null || !mTaskDataItemStatusMap.get(hash);
                Boolean isRestoreFailed = false;
                // The restore result only matters if the send succeeded and the task needs
                // restoring. Apps are judged per package, and other tasks by their single per-task
                // result; a missing result counts as failed.
                if (!isSendFailed && checkIfTaskNeedRestore(TaskID.RestoreTaskID.fromValue(dataItemInfo.getTaskID()))) {
                    if (TaskID.RestoreTaskID.APPS.getValue() == dataItemInfo.getTaskID()) {
                        Boolean restored = mAppRestoreResultMap.get(dataItemFileInfo.getAppPkgName());
                        isRestoreFailed = restored == null || !restored;
                    } else {
                        Boolean restored = mTaskRestoreStatusMap.get(dataItemInfo.getTaskID());
                        isRestoreFailed = restored == null || !restored;
                    }
                }
                if (isSendFailed || isRestoreFailed) {
                    failedFileInfos.add(dataItemFileInfo);
                } else {
                    successFileInfos.add(dataItemFileInfo);
                }
            }
            if (!failedFileInfos.isEmpty()) {
                // Deep clones are used because the same item can appear in both lists with
                // different file subsets, and the source item must stay unchanged.
                DataItemInfo _itemInfo = DataItemInfo.deepClone(dataItemInfo);
                _itemInfo.setDataItemFileInfoList(failedFileInfos);
                _itemInfo.setItemDataStatus(3);
                Integer dataCount = mTaskDataItemCountMap.get(_itemInfo.getTaskID());
                // A task with one file keeps its original count and size, since that count can
                // stand for many entries. Otherwise they are recomputed. For example, files of 10,
                // 20 and 30 bytes where the 30-byte file failed give a failed clone with count 1
                // and size 30, and a success clone with count 2 and size 30.
                if (dataCount != 1) {
                    _itemInfo.setItemDataCount(failedFileInfos.size());
                    long itemSize = 0;
                    for (DataItemFileInfo failedFileInfo : failedFileInfos) {
                        itemSize += failedFileInfo.getFileSize();
                    }
                    _itemInfo.setItemDataSize(itemSize);
                }
                dataItemInfoFailedList.add(_itemInfo);
            }
            // Mirrors the failure branch with status 2 and the files that passed both checks.
            if (!successFileInfos.isEmpty()) {
                DataItemInfo _itemInfo = DataItemInfo.deepClone(dataItemInfo);
                _itemInfo.setDataItemFileInfoList(successFileInfos);
                _itemInfo.setItemDataStatus(2);
                Integer dataCount = mTaskDataItemCountMap.get(_itemInfo.getTaskID());
                if (dataCount != 1) {
                    _itemInfo.setItemDataCount(successFileInfos.size());
                    long itemSize = 0;
                    for (DataItemFileInfo successFileInfo : successFileInfos) {
                        itemSize += successFileInfo.getFileSize();
                    }
                    _itemInfo.setItemDataSize(itemSize);
                }
                dataItemInfoSuccessList.add(_itemInfo);
            }
            ZLog.d(TAG, dataItemInfo.getItemName() + ":failedFileInfos:" + failedFileInfos.size());
            ZLog.d(TAG, dataItemInfo.getItemName() + ":successFileInfos:" + successFileInfos.size());
        }
        ZLog.d(TAG, "dataItemInfoFailedList:" + dataItemInfoFailedList.size());
        ZLog.d(TAG, "dataItemInfoSuccessList:" + dataItemInfoSuccessList.size());
    }

    public List<DataItemInfo> getDataItemInfoFailedList() {
        return dataItemInfoFailedList;
    }

    public List<DataItemInfo> getDataItemInfoSuccessList() {
        return dataItemInfoSuccessList;
    }

    /**
     * This is the number of distinct path hashes, which can be fewer than the files listed if two
     * share a path.
     */
    public int getTransferItemCount() {
        return mDataItemFileInfoMap.size();
    }

    /**
     * Returns the map's live values view, not a copy.
     */
    public Collection<DataItemFileInfo> getTransferItems() {
        return mDataItemFileInfoMap.values();
    }

    public boolean isResend() {
        return isResend;
    }

    /**
     * send:progress
     */
    public void onSendProgress(FileInfo fileInfo, double progress) {
        // The first progress callback starts the clock that the speed, remaining-time and
        // elapsed-time figures use.
        isInTransfer = true;
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
        DataItemInfo dataItemInfo = mDataItemInfoMap.get(fileInfo.getTaskId());
        // The item-state event is posted only when the status changes to 1, not on every progress
        // tick.
        if (dataItemInfo != null && dataItemInfo.getItemDataStatus() != 1) {
            dataItemInfo.setItemDataStatus(1);
            LiveDataBusJava.get().with("tag_data_send_item_state_change", DataItemInfo.class)
                    .postStickyData(dataItemInfo);
        }

        DataItemFileInfo dataItemFileInfo = mDataItemFileInfoMap.get(fileInfo.getFileHash());
        if (dataItemFileInfo != null) {
            dataItemFileInfo.setProgress(progress);
            // A file in progress is marked not sent successfully until onSendFinish reports the
            // outcome.
            dataItemFileInfo.setSendSuccess(false);
            calcAndUpdateUI(fileInfo.getFileHash(), dataItemFileInfo.getFileSize(), progress, true);
        }
    }

    /**
     * send:finish
     */
    public void onSendFinish(int taskId, String fileHash, boolean success) {
        // A local send success is not recorded as a result here; only failures go into the status
        // map. Success is recorded when the receiver confirms it in onSendGetReceiveItemFinish.
        DataItemFileInfo dataItemFileInfo = mDataItemFileInfoMap.get(fileHash);
        if (dataItemFileInfo != null) {
            dataItemFileInfo.setProgress(1);
            dataItemFileInfo.setSendSuccess(success);
        }
        // A failure here already counts toward the completion check, but it does not trigger the
        // completion check itself.
        if (!success) {
            mTaskDataItemStatusMap.put(fileHash, false);
            ZLog.d(TAG, "onSendFinish:get false:" + fileHash);
        } else {
            // A successful send is counted now, so a task can be settled before the receiver's
            // confirmation arrives.
            handleTransferredItemCount(taskId, fileHash);
        }
        // An unknown hash passes size 0, which leaves the byte total unchanged but still posts a
        // fresh snapshot and re-arms the send timeout.
        calcAndUpdateUI(fileHash, dataItemFileInfo == null ? 0 : dataItemFileInfo.getFileSize(), dataItemFileInfo == null ? 0 : dataItemFileInfo.getProgress(), true);
        updateTaskItemStatus(taskId, true);
    }

    /**
     * send:Get receive finish
     */
    public void onSendGetReceiveItemFinish(int taskId, String fileHash, Boolean success) {
        // Handles the receiver's per-file confirmation on the sending device; a null success is
        // treated as false.
        DataItemFileInfo dataItemFileInfo = mDataItemFileInfoMap.get(fileHash);
        if (dataItemFileInfo != null) {
            dataItemFileInfo.setReceivedDone(success == null ? false : success);
            if (success != null && success) {
                dataItemFileInfo.setProgress(1);
            }
            if (success != null) {
                if (!success) {
                    ZLog.d(TAG, "onSendGetReceiveItemFinish:get false:" + fileHash);
                    // Failed confirmations are collected for the single resend round; a later
                    // success for the same hash removes it again.
                    mReceiveFailedItemMap.put(fileHash, dataItemFileInfo);
                } else {
                    if (mReceiveFailedItemMap.containsKey(fileHash)) {
                        mReceiveFailedItemMap.remove(fileHash);
                        ZLog.d(TAG, "onSendGetReceiveItemFinish:get true:remove:" + fileHash);
                    }
                }
            }
        }
        // Every confirmation, successful or not, gives the hash a result, and this is what moves
        // the sender toward the completion check.
        mTaskDataItemStatusMap.put(fileHash, success == null ? false : success);
        ZLog.d(TAG, "onSendGetReceiveItemFinish:mTaskDataItemStatusMap:" + fileHash + ", success:" + success);
        handleTransferredItemCount(taskId, fileHash);
        updateTaskItemStatus(taskId, true);
        // Each confirmation re-runs the completion check, which does nothing until every indexed
        // file has a result.
        judgeAndProcessAllSendDone();
    }

    private void judgeAndProcessAllSendDone() {
        ZLog.d(TAG, "judgeAndProcessAllSendDone:mTaskDataItemStatusMap:" + mTaskDataItemStatusMap.size());
        ZLog.d(TAG, "judgeAndProcessAllSendDone:mDataItemFileInfoMap:" + mDataItemFileInfoMap.size());
        ZLog.d(TAG, "judgeAndProcessAllSendDone:allTransferredDataItemCount:" + allTransferredDataItemCount);
        ZLog.d(TAG, "judgeAndProcessAllSendDone:allDataItemCount:" + allDataItemCount);
        // Completion test: every indexed file hash has a result. Because results are keyed by
        // hash, a result for a hash that was never indexed also adds to the left side.
        if (mTaskDataItemStatusMap.size() == mDataItemFileInfoMap.size()) {
            ZLog.d(TAG, "judgeAndProcessAllSendDone.mReceiveFailedItemMap.isEmpty():" + mReceiveFailedItemMap.isEmpty()
                    + ",mResendReceiveFailedCount:" + mResendReceiveFailedCount.get());
            // The counter only advances when failures exist. The first time, it goes from 0 to 1,
            // which passes 1 <= 1, so a resend starts. The next time, it goes to 2 and the code
            // falls through to finish with the failures kept.
            if (!mReceiveFailedItemMap.isEmpty() && mResendReceiveFailedCount.incrementAndGet() <= MAX_RESEND_COUNT) {
                for (String key : mReceiveFailedItemMap.keySet()) {
                    ZLog.d(TAG, "judgeAndProcessAllSendDone.remove key:" + key);
                    // Removing the failed hashes lowers the result count below the file count, so
                    // completion waits until those files are confirmed again.
                    mTaskDataItemStatusMap.remove(key);
                }
                ZLog.d(TAG, "judgeAndProcessAllSendDone.TAG_DATA_RECEIVE_FAILED_FILE_RESEND.count:" + mResendReceiveFailedCount.get());
                // Re-arms the send timeout so that a stalled resend is still reported.
                reSchedulerUpdateTimeout(true);
                LiveDataBusJava.get().with("tag_data_receive_failed_file_resend", Boolean.class).postStickyData(true);

                return;
            } else {
                // Final pass: items whose status is not already 2 or 3 are settled from their
                // counted files. An item with no set or an incomplete set gets status 3.
                isInTransfer = false;

                // 重新检查尚未结束的任务，以最终状态为准
                for (DataItemInfo dataItemInfo : dataItemInfoList) {
                    if (dataItemInfo.getItemDataStatus() == 3
                            || dataItemInfo.getItemDataStatus() == 2)
                        continue;
                    ZLog.d(TAG, "judgeAndProcessAllSendDone:dataItemInfo.getItemDataStatus():" + dataItemInfo.getItemDataStatus());
                    HashSet<String> mRunningFileSet = mRunningTaskFileMap.get(dataItemInfo.getTaskID());
                    // The count map is unboxed here, so every item in the list must have been
                    // indexed by an init method.
                    if (mRunningFileSet != null && mRunningFileSet.size() == mTaskDataItemCountMap.get(dataItemInfo.getTaskID())) {
                        boolean failResult = checkTaskStatusFailed(mRunningFileSet);
                        if (failResult) {
                            ZLog.d(TAG, "sender:judgeAndProcessAllSendDone:failed:" + dataItemInfo.getTaskID());
                            dataItemInfo.setItemDataStatus(3);
                        } else {
                            ZLog.d(TAG, "sender:judgeAndProcessAllSendDone:success:" + dataItemInfo.getTaskID());
                            dataItemInfo.setItemDataStatus(2);
                        }
                    } else {
                        ZLog.d(TAG, "sender:judgeAndProcessAllSendDone:error:" + dataItemInfo.getTaskID());
                        dataItemInfo.setItemDataStatus(3);
                    }
                }
                // Elapsed milliseconds since the first progress callback; 1 is used when none ever
                // arrived, so that the figure is never a huge value measured from zero.
                long useTime = startTime == 0 ? 1 : (System.currentTimeMillis() - startTime);
                mSenderCacheUIData = new UIData(allDataItemSize, useTime, allTransferredDataItemCount, allDataItemCount);
                LiveDataBusJava.get().with("tag_data_send_finish", UIData.class).postValue(
                        mSenderCacheUIData
                );
                clearUpdateTimeout(true);
                LiveDataBusJava.get().with("tag_notification_send_finish", Boolean.class).postValue(true);
                // The service is checked for null because it may not be running; if it is, it is
                // asked to delete the sender's temporary files.
                if (DataSendReceiveRestoreService.getService() != null) {
                    DataSendReceiveRestoreService.getService().senderDelTempFilesAfterAllFileSendDone();
                }
                isComplete = true;

                if (AppUtils.DEBUG_WJL) {
                    AppUtils.terminiateRunningStatus();
                }
            }
        }
    }

    /**
     * 直接执行最后判断，不管发送数量对不对
     */
    public void judgeAndProcessAllForceSendDone() {
        // Skips both the "every file has a result" test and the resend round, and settles and
        // posts the finish exactly as judgeAndProcessAllSendDone does.
        ZLog.d(TAG, "judgeAndProcessAllSendDone:mTaskDataItemStatusMap:" + mTaskDataItemStatusMap.size());
        ZLog.d(TAG, "judgeAndProcessAllSendDone:mDataItemFileInfoMap:" + mDataItemFileInfoMap.size());
        ZLog.d(TAG, "judgeAndProcessAllSendDone:allTransferredDataItemCount:" + allTransferredDataItemCount);
        ZLog.d(TAG, "judgeAndProcessAllSendDone:allDataItemCount:" + allDataItemCount);
        ZLog.d(TAG, "judgeAndProcessAllSendDone.mReceiveFailedItemMap.isEmpty():" + mReceiveFailedItemMap.isEmpty()
                + ",mResendReceiveFailedCount:" + mResendReceiveFailedCount.get());
        isInTransfer = false;

        // 重新检查尚未结束的任务，以最终状态为准
        for (DataItemInfo dataItemInfo : dataItemInfoList) {
            if (dataItemInfo.getItemDataStatus() == 3 ||
                    dataItemInfo.getItemDataStatus() == 2)
                continue;
            ZLog.d(TAG, "judgeAndProcessAllSendDone:dataItemInfo.getItemDataStatus():" + dataItemInfo.getItemDataStatus());
            HashSet<String> mRunningFileSet = mRunningTaskFileMap.get(dataItemInfo.getTaskID());
            if (mRunningFileSet != null && mRunningFileSet.size() == mTaskDataItemCountMap.get(dataItemInfo.getTaskID())) {
                boolean failResult = checkTaskStatusFailed(mRunningFileSet);
                if (failResult) {
                    ZLog.d(TAG, "sender:judgeAndProcessAllSendDone:failed:" + dataItemInfo.getTaskID());
                    dataItemInfo.setItemDataStatus(3);
                } else {
                    ZLog.d(TAG, "sender:judgeAndProcessAllSendDone:success:" + dataItemInfo.getTaskID());
                    dataItemInfo.setItemDataStatus(2);
                }
            } else {
                ZLog.d(TAG, "sender:judgeAndProcessAllSendDone:error:" + dataItemInfo.getTaskID());
                dataItemInfo.setItemDataStatus(3);
            }
        }
        long useTime = startTime == 0 ? 1 : (System.currentTimeMillis() - startTime);
        mSenderCacheUIData = new UIData(allDataItemSize, useTime, allTransferredDataItemCount, allDataItemCount);
        LiveDataBusJava.get().with("tag_data_send_finish", UIData.class).postValue(
                mSenderCacheUIData
        );
        clearUpdateTimeout(true);
        LiveDataBusJava.get().with("tag_notification_send_finish", Boolean.class).postValue(true);
        if (DataSendReceiveRestoreService.getService() != null) {
            DataSendReceiveRestoreService.getService().senderDelTempFilesAfterAllFileSendDone();
        }
        isComplete = true;
    }

    /**
     * receive:progress
     */
    public void onReceiveProgress(FileInfo receiveFileInfo, double progress) {
        // Receiving counterpart of onSendProgress: it starts the clock, moves the item to status 1
        // once, and updates the byte total.
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
        isInTransfer = true;
        DataItemInfo dataItemInfo = mDataItemInfoMap.get(receiveFileInfo.getTaskId());
        if (dataItemInfo != null && dataItemInfo.getItemDataStatus() != 1) {
            ZLog.d(TAG, "onReceiveProgress:dataItemInfo.getItemDataStatus():" + dataItemInfo.getItemDataStatus() + ", for task:" + dataItemInfo.getTaskID());
            dataItemInfo.setItemDataStatus(1);
            LiveDataBusJava.get().with("tag_data_receive_item_state_change", DataItemInfo.class)
                    .postStickyData(dataItemInfo);
        }

        DataItemFileInfo dataItemFileInfo = mDataItemFileInfoMap.get(receiveFileInfo.getFileHash());
        if (dataItemFileInfo != null) {
            dataItemFileInfo.setProgress(progress);
            dataItemFileInfo.setSendSuccess(false);
            calcAndUpdateUI(receiveFileInfo.getFileHash(), dataItemFileInfo.getFileSize(), progress, false);
        }
    }


    /**
     * receive:finish
     */
    public void onReceiveFinish(FileInfo receiveFileInfo, File file, boolean success) {
        // Unlike the sender, the receiver records both success and failure, then runs its own
        // completion check.
        DataItemFileInfo dataItemFileInfo = mDataItemFileInfoMap.get(receiveFileInfo.getFileHash());
        if (dataItemFileInfo != null) {
            // A failed file falls back to progress 0 on the item, while progress 1 is still passed
            // to calcAndUpdateUI, so the byte total moves to its full size either way.
            dataItemFileInfo.setProgress(success ? 1 : 0);
            dataItemFileInfo.setSendSuccess(success);
            if (!success) {
                ZLog.d(TAG, "onReceiveFinish:get false:" + receiveFileInfo.getFileHash());
                mReceiveFailedItemMap.put(receiveFileInfo.getFileHash(), dataItemFileInfo);
            } else {
                if (mReceiveFailedItemMap.containsKey(receiveFileInfo.getFileHash())) {
                    mReceiveFailedItemMap.remove(receiveFileInfo.getFileHash());
                    ZLog.d(TAG, "onReceiveFinish:get true:remove:" + receiveFileInfo.getFileHash());
                }
            }
        }
        mTaskDataItemStatusMap.put(receiveFileInfo.getFileHash(), success);
        handleTransferredItemCount(receiveFileInfo.getTaskId(), receiveFileInfo.getFileHash());
        calcAndUpdateUI(receiveFileInfo.getFileHash(), dataItemFileInfo == null ? 0 : dataItemFileInfo.getFileSize(), 1, false);
        updateTaskItemStatus(receiveFileInfo.getTaskId(), false);
        judgeAndProcessAllReceiveDone(false);
    }

    /**
     * With forceReceiveDone set, both the "every file has a result" test and the resend round are
     * skipped.
     */
    private void judgeAndProcessAllReceiveDone(boolean forceReceiveDone) {
        ZLog.d(TAG, "judgeAndProcessAllReceiveDone:mTaskDataItemStatusMap:" + mTaskDataItemStatusMap.size());
        ZLog.d(TAG, "judgeAndProcessAllReceiveDone:mDataItemFileInfoMap:" + mDataItemFileInfoMap.size());
        ZLog.d(TAG, "judgeAndProcessAllReceiveDone:allTransferredDataItemCount:" + allTransferredDataItemCount);
        ZLog.d(TAG, "judgeAndProcessAllReceiveDone:allDataItemCount:" + allDataItemCount);

        if (mTaskDataItemStatusMap.size() == mDataItemFileInfoMap.size() || forceReceiveDone) {
            if (!forceReceiveDone) {
                ZLog.d(TAG, "judgeAndProcessAllReceiveDone.mReceiveFailedItemMap.isEmpty():" + mReceiveFailedItemMap.isEmpty());
                // On the receiving device a resend only clears the failed hashes and returns; the
                // files then need fresh results before completion is reached.
                if (!mReceiveFailedItemMap.isEmpty() && mResendReceiveFailedCount.incrementAndGet() <= MAX_RESEND_COUNT) {
                    ZLog.d(TAG, "judgeAndProcessAllReceiveDone.receive failed data resend.");
                    for (String key : mReceiveFailedItemMap.keySet()) {
                        ZLog.d(TAG, "judgeAndProcessAllReceiveDone.remove key:" + key);
                        mTaskDataItemStatusMap.remove(key);
                    }
                    return;
                }
            }
            isInTransfer = false;
            // 重新检查尚未结束的任务，以最终状态为准
            for (DataItemInfo dataItemInfo : dataItemInfoList) {
                if (dataItemInfo.getItemDataStatus() == 3 ||
                        dataItemInfo.getItemDataStatus() == 2)
                    continue;
                ZLog.d(TAG, "judgeAndProcessAllReceiveDone:dataItemInfo.getItemDataStatus():" + dataItemInfo.getItemDataStatus());
                HashSet<String> mRunningFileSet = mRunningTaskFileMap.get(dataItemInfo.getTaskID());
                if (mRunningFileSet != null && mRunningFileSet.size() == mTaskDataItemCountMap.get(dataItemInfo.getTaskID())) {
                    boolean failResult = checkTaskStatusFailed(mRunningFileSet);
                    if (failResult) {
                        ZLog.d(TAG, "receive:judgeAndProcessAllReceiveDone:failed:" + dataItemInfo.getTaskID());
                        dataItemInfo.setItemDataStatus(3);
                    } else {
                        ZLog.d(TAG, "receive:judgeAndProcessAllReceiveDone:success:" + dataItemInfo.getTaskID());
                        dataItemInfo.setItemDataStatus(2);
                    }
                } else {
                    ZLog.d(TAG, "receive:judgeAndProcessAllReceiveDone:error:" + dataItemInfo.getTaskID());
                    dataItemInfo.setItemDataStatus(3);
                }
            }
            // Elapsed milliseconds since the first receive progress callback.
            long useTime = System.currentTimeMillis() - startTime;
            // The receiver's finish snapshot carries the bytes counted and the elapsed time; its
            // other fields keep their defaults.
            mReceiverCacheUIData = new UIData(allTransferredDataItemSize, useTime);
            clearUpdateTimeout(false);
            LiveDataBusJava.get().with("tag_data_receive_finish", UIData.class).postValue(
                    mReceiverCacheUIData
            );
            List<String> mediaFilePaths = new ArrayList<>();
            // This overwrites the statuses just computed. Photo, audio and document tasks become
            // status 2 and have their paths collected for the media scan, while every other task
            // goes back to 0 so the restore callbacks can drive it.
            for (DataItemInfo dataItemInfo : dataItemInfoList) {
                int taskID = dataItemInfo.getTaskID();
                if (taskID == TaskID.RetrievalTaskID.PHOTO.getValue()
                        || taskID == TaskID.RetrievalTaskID.AUDIO.getValue()
                        || taskID == TaskID.RetrievalTaskID.DOC.getValue()) {
                    dataItemInfo.setItemDataStatus(2);
                    List<DataItemFileInfo> list = dataItemInfo.getDataItemFileInfoList();
                    if (list != null && !list.isEmpty()) {
                        for (DataItemFileInfo dataItemFileInfo : list) {
                            mediaFilePaths.add(dataItemFileInfo.getFilePath());
                        }
                    }
                } else {
                    dataItemInfo.setItemDataStatus(0);
                }
            }

            // 分批通知媒体扫描，每批最多100个文件
            if (!mediaFilePaths.isEmpty()) {
                final int MAX_COUNT = 100;
                int size = mediaFilePaths.size();
                // Splits the paths into batches of at most 100. For example, 250 paths give
                // ceil(2.5) = 3 batches: [0,100), [100,200) and [200,250), with the last end
                // clamped to the size.
                int precount = (int) Math.ceil(size / (MAX_COUNT * 1f));
                for (int i = 0; i < precount; i++) {
                    int start = i * MAX_COUNT;
                    int end = (i + 1) * MAX_COUNT;
                    if (end > size)
                        end = size;
                    // subList is only a view, and the Intent extra needs an ArrayList, so each
                    // batch is copied.
                    updateMediaInfo(new ArrayList<>(mediaFilePaths.subList(start, end)));

                }
            }

            LiveDataBusJava.get().with("tag_notification_receive_finish", Boolean.class).postValue(true);
            isReceiveComplete = true;
            // Restore start is announced after receiving is marked complete.
            LiveDataBusJava.get().with("tag_data_restore_start", Boolean.class).postValue(true);
            if (DataSendReceiveRestoreService.getService() != null) {
                DataSendReceiveRestoreService.getService().receiverClearAfterAllFileReceiveDone();
            }
        }
    }

    /**
     * Records an explicit failure and counts the file, so its task can still be settled and the
     * completion check can still be reached.
     */
    public void onReceiveFailed(int taskId, String fileHash) {
        ZLog.d(TAG, "taskId:" + taskId + ",fileHash:" + fileHash);
        mTaskDataItemStatusMap.put(fileHash, false);
        DataItemFileInfo dataItemFileInfo = mDataItemFileInfoMap.get(fileHash);
        if (dataItemFileInfo != null) {
            dataItemFileInfo.setProgress(1);
            dataItemFileInfo.setSendSuccess(false);
            handleTransferredItemCount(taskId, fileHash);
            calcAndUpdateUI(fileHash, dataItemFileInfo.getFileSize(), 1, false);
        }
        updateTaskItemStatus(taskId, false);
        judgeAndProcessAllReceiveDone(false);
    }

    /**
     * Always waits a fixed 10,000 ms before forcing completion; reset() removes all pending
     * handler callbacks, which cancels it.
     */
    public void setForceReceiveDone(long time) {
        ZLog.d(TAG, "setForceReceiveDone:sender:time:" + time);
        mHandler.postDelayed(setForceReceiveDoneRunnable, 10000);
    }

    /**
     * If receiving finished in the meantime this does nothing. Otherwise it logs the files that
     * still have no result and forces completion, which settles tasks with incomplete sets as
     * status 3.
     */
    private Runnable setForceReceiveDoneRunnable = () -> {
        if (!isReceiveComplete) {
            ZLog.d(TAG, "setForceReceiveDone:in.");
            getTransferItems().stream().forEach(dataItemFileInfo -> {
                int taskId = dataItemFileInfo.getTaskID();
                String filePath = dataItemFileInfo.getFilePath();
                String hash = SHA256Util.getStringSHA256(dataItemFileInfo.getFilePath());
                // Logging only: files without a result are reported here but left without a
                // result.
                if (!mTaskDataItemStatusMap.containsKey(hash)) {
                    ZLog.d(TAG, "setForceReceiveDone:taskId:" + taskId
                            + ",filePath:" + filePath + ",fileHash:" + hash);
                }
            });
            judgeAndProcessAllReceiveDone(true);
        } else {
            ZLog.d(TAG, "setForceReceiveDone:do nothing.");
        }
    };

    /**
     * Photo, audio and document restore tasks are ignored by all restore callbacks. For the
     * others, the start event is posted only when the status changes to 1.
     */
    public void onRestoreStart(TaskID taskId) {
        if (!checkIfTaskNeedRestore(taskId)) {
            return;
        }
        DataItemInfo dataItemInfo = mDataItemInfoMap.get(taskId.getValue());
        if (dataItemInfo != null && dataItemInfo.getItemDataStatus() != 1) {
            dataItemInfo.setItemDataStatus(1);
            LiveDataBusJava.get().with("tag_data_restore_item_start", DataItemInfo.class)
                    .postStickyData(dataItemInfo);
        }
    }

    /**
     * Unlike onRestoreStart, this posts on every call, carrying the latest rate.
     */
    public void onRestoreProgress(TaskID taskId, float progress) {
        if (!checkIfTaskNeedRestore(taskId)) {
            return;
        }
        DataItemInfo dataItemInfo = mDataItemInfoMap.get(taskId.getValue());
        if (dataItemInfo != null) {
            dataItemInfo.setItemDataStatus(1);
            dataItemInfo.setItemDataOnProcessRate(progress);
            LiveDataBusJava.get().with("tag_data_restore_item_state_progress", DataItemInfo.class)
                    .postStickyData(dataItemInfo);
        }
    }

    /**
     * Stores per-app results first, so that dataCategory can judge APPS files per package.
     */
    public void onRestoreSuccess(TaskID taskId, DataItemInfo dataItemInfo) {
        if (!checkIfTaskNeedRestore(taskId)) {
            return;
        }
        DataItemInfo oldItem = mDataItemInfoMap.get(taskId.getValue());
        setAppRestoreResult(taskId, dataItemInfo);
        if (oldItem != null && oldItem.getItemDataStatus() != 2) {
            oldItem.setItemDataStatus(2);
            LiveDataBusJava.get().with("tag_data_restore_item_state_change", DataItemInfo.class)
                    .postStickyData(oldItem);
        }
        // This per-task result is what dataCategory uses for restored tasks other than APPS.
        this.mTaskRestoreStatusMap.put(taskId.getValue(), true);
    }

    /**
     * Mirrors onRestoreSuccess, but with status 3 and a false result; the reason is not stored.
     */
    public void onRestoreFailed(TaskID taskId, String reason, DataItemInfo dataItemInfo) {
        if (!checkIfTaskNeedRestore(taskId)) {
            return;
        }
        DataItemInfo oldItem = mDataItemInfoMap.get(taskId.getValue());
        setAppRestoreResult(taskId, dataItemInfo);
        if (oldItem != null && oldItem.getItemDataStatus() != 3) {
            oldItem.setItemDataStatus(3);
            LiveDataBusJava.get().with("tag_data_restore_item_state_change", DataItemInfo.class)
                    .postStickyData(oldItem);
        }
        this.mTaskRestoreStatusMap.put(taskId.getValue(), false);
    }

    /**
     * Any item the restore never settled becomes status 3. If the user exited, the finish is not
     * posted and the result lists are not rebuilt.
     */
    public void onRestoreCompleted() {
        for (DataItemInfo dataItemInfo : dataItemInfoList) {
            if (dataItemInfo.getItemDataStatus() == 2 || dataItemInfo.getItemDataStatus() == 3)
                continue;
            dataItemInfo.setItemDataStatus(3);
        }
        if (!isExitByUser()) {
            isComplete = true;
            LiveDataBusJava.get().with("tag_data_restore_finish", Boolean.class).postValue(true);
            dataCategory();
        }
    }


    /**
     * handle transferred item count
     */
    private void handleTransferredItemCount(int taskId, String fileHash) {
        // The set is created on first use and kept in the map, so later calls for the same task
        // add to the same set.
        HashSet<String> runningTaskFiles = mRunningTaskFileMap.get(taskId);
        if (runningTaskFiles == null) {
            runningTaskFiles = new HashSet<>();
            mRunningTaskFileMap.put(taskId, runningTaskFiles);
        }
        ZLog.d(TAG, "handleTransferredItemCount:11:" + allTransferredDataItemCount);
        DataItemFileInfo dataItemFileInfoInMap = mDataItemFileInfoMap.get(fileHash);
        if (dataItemFileInfoInMap != null) {
            // HashSet.add returns false for a hash already counted, so a repeated or resent result
            // never adds to the count again.
            if (runningTaskFiles.add(fileHash)) {
                // A task with several files adds 1 per file. A task with one file adds the item's
                // whole count at once, so a single file whose item count is 500 adds 500.
                if (mTaskDataItemCountMap.get(taskId) > 1) {
                    allTransferredDataItemCount++;
                    ZLog.d(TAG, "handleTransferredItemCount:22:" + allTransferredDataItemCount);
                } else {
                    DataItemInfo dataItemInfo = mDataItemInfoMap.get(taskId);
                    allTransferredDataItemCount += dataItemInfo.getItemDataCount();
                    ZLog.d(TAG, "handleTransferredItemCount:33:" + allTransferredDataItemCount);
                }
            }

        }
    }

    /**
     * A task is settled only once every one of its files has been counted; then one explicit false
     * anywhere makes it status 3, and otherwise it is status 2.
     */
    private void updateTaskItemStatus(int taskID, boolean isSender) {
        HashSet<String> mRunningFileSet = mRunningTaskFileMap.get(taskID);
        DataItemInfo dataItemInfo = mDataItemInfoMap.get(taskID);
        if (dataItemInfo != null && mRunningFileSet != null
                && mRunningFileSet.size() == mTaskDataItemCountMap.get(taskID)) {
            boolean failResult = checkTaskStatusFailed(mRunningFileSet);
            if (failResult) {
                ZLog.e(TAG, "updateTaskItemStatus:" + taskID + ",isSender: " + isSender);
                dataItemInfo.setItemDataStatus(3);
            } else {
                dataItemInfo.setItemDataStatus(2);
            }
            LiveDataBusJava.get().with(
                    isSender ? "tag_data_send_item_state_change" : "tag_data_receive_item_state_change",
                    DataItemInfo.class)
                    .postStickyData(dataItemInfo);
        }
    }

    /**
     * Only an explicit false counts as a failure; a hash with no result yet does not fail the task
     * here.
     */
    private boolean checkTaskStatusFailed(HashSet<String> mRunningFileSet) {
        for (String taskFileHash : mRunningFileSet) {
            if (mTaskDataItemStatusMap.get(taskFileHash) != null
                    && !mTaskDataItemStatusMap.get(taskFileHash)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 计算传输速度，传输时间
     */
    private void calcAndUpdateUI(String hash, long fileSize, double progress, boolean isSend) {
        ZLog.d(TAG, "calcAndUpdateUI:" + hash + ",fileSize：" + fileSize + ",progress:" + progress);
        // Works from the change since the last report. For example, a 1,000-byte file moving from
        // 0.4 to 0.7 first subtracts 400 and then adds 700, a net gain of 300.
        Double lastProgress = mTaskDataItemProgressMap.get(hash);
        if (lastProgress != null) {
            allTransferredDataItemSize -= fileSize * lastProgress;
        }
        allTransferredDataItemSize += fileSize * progress;
        mTaskDataItemProgressMap.put(hash, progress);
        ZLog.d(TAG, "calcAndUpdateUI:allTransferredDataItemSize:" + allTransferredDataItemSize);
        // The total is capped at the overall size, so the percentage is at most 100 and the
        // remaining bytes are never negative.
        if (allTransferredDataItemSize > allDataItemSize) {
            ZLog.d(TAG, "allTransferredDataItemSize > allDataItemSize");
            allTransferredDataItemSize = allDataItemSize;
        }
        long useTime = System.currentTimeMillis() - startTime;
        // Whole seconds; under one second this is 0 and the speed stays 0.
        useTime /= 1000;
        long theoryTransportRate = 0;//理论传输速度
        if (useTime != 0)
            theoryTransportRate = (allTransferredDataItemSize - transferredTotalSize - allSkipTotalSize) / useTime;

        // A speed of 0 is shown as a fixed 20 MiB/s, and the same figure is used for the
        // remaining-time estimate below.
        String theoryTransportRateStr = AppUtils.newFormatSize(theoryTransportRate == 0 ? (20 * 1024 * 1024) : theoryTransportRate);

        // Integer percent. For example, 250 of 1,000 bytes gives 25; an empty transfer shows 0
        // rather than dividing by zero.
        int allProgress = allDataItemSize == 0 ? 0 : (int) (allTransferredDataItemSize * 100 / allDataItemSize);
        // Result in milliseconds. For example, 40 MiB remaining at the 20 MiB/s fallback gives
        // 40·1024·1024·1000 / (20·1024·1024) = 2,000 ms.
        long needTime = (allDataItemSize - allTransferredDataItemSize) * 1000 / (theoryTransportRate == 0 ? 20 * 1024 * 1024 : theoryTransportRate);
        if (allTransferredDataItemCount > allDataItemCount) {
            ZLog.d(TAG, "allTransferredDataItemCount > allDataItemCount");
            allTransferredDataItemCount = allDataItemCount;
        }
        UIData uiData = new UIData(
                theoryTransportRateStr,
                lastAllTransferredDataItemSize,
                allTransferredDataItemSize,
                allDataItemSize,
                allTransferredDataItemCount,
                allDataItemCount,
                allProgress,
                needTime);
        if (isSend) {
            mSenderCacheUIData = uiData;
        } else {
            mReceiverCacheUIData = uiData;
        }
        // Every progress report pushes the timeout back, so the timeout fires only after a full
        // interval passes with no report.
        reSchedulerUpdateTimeout(isSend);
        LiveDataBusJava.get().with(
                isSend ? "tag_data_send_ui_update" : "tag_data_receive_ui_update",
                UIData.class).postStickyData(
                uiData
        );

        if (allProgress > 100) {
            ZLog.d(TAG, "allProgress > 100");
            allProgress = 100;
        }
        // The notification is posted only when the whole percent changes, not on every byte
        // update.
        if (allProgress != lastAllProgress) {
            lastAllProgress = allProgress;
            LiveDataBusJava.get().with(
                    isSend ? "tag_notification_send_progress_update" : "tag_notification_receive_progress_update",
                    Integer.class).postStickyData(allProgress);
        }
    }


    /**
     * Handler.hasCallbacks exists only from API 29 onward; on older versions removeCallbacks is
     * called directly, which is harmless when nothing is queued.
     */
    private void clearUpdateTimeout(boolean isSend) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (mHandler.hasCallbacks(isSend ? mSendTimeOutCallback : mReceiveTimeOutCallback)) {
                mHandler.removeCallbacks(isSend ? mSendTimeOutCallback : mReceiveTimeOutCallback);
            }
        } else {
            mHandler.removeCallbacks(isSend ? mSendTimeOutCallback : mReceiveTimeOutCallback);
        }
    }

    /**
     * Removing before posting keeps at most one pending timeout per direction.
     */
    public void reSchedulerUpdateTimeout(boolean isSend) {
        clearUpdateTimeout(isSend);
        mHandler.postDelayed(isSend ? mSendTimeOutCallback : mReceiveTimeOutCallback, TIME_OUT_INTERVAL);
    }

    /**
     * 传输超时，不一定是真的中断。传输进度停止会导致
     */
    private Runnable mSendTimeOutCallback = () -> {
        // Posted only if no progress report re-armed the timer within TIME_OUT_INTERVAL, so it
        // signals a stall rather than a confirmed break.
        LiveDataBusJava.get().with("tag_data_send_timeout", Boolean.class).postStickyData(true);
    };
    private Runnable mReceiveTimeOutCallback = () -> {
        LiveDataBusJava.get().with("tag_data_receive_timeout", Boolean.class).postStickyData(true);
    };


    /**
     * Snapshot handed to the UI. Each constructor fills a different subset of fields, and the
     * fields it leaves out keep their default of 0 or null.
     */
    public static final class UIData {
        public String transportRateMStr;
        public long lastAllTransferredDataItemSize;
        public long allTransferredDataItemSize;
        public long allDataItemSize;

        public int allTransferredDataItemCount;
        public int allDataItemCount;
        /**
         * calcAndUpdateUI passes the overall percentage here.
         */
        public int itemProgress;

        /**
         * needTime and useTime are both in milliseconds.
         */
        public long needTime;
        public long useTime;
        public double transportRateM;


        public UIData(String transportRateMStr, long lastAllTransferredDataItemSize, long allTransferredDataItemSize, long allDataItemSize,
                      int allTransferredDataItemCount, int allDataItemCount, int itemProgress, long needTime) {
            this.transportRateMStr = transportRateMStr;
            this.lastAllTransferredDataItemSize = lastAllTransferredDataItemSize;
            this.allTransferredDataItemSize = allTransferredDataItemSize;
            this.allDataItemSize = allDataItemSize;
            this.allTransferredDataItemCount = allTransferredDataItemCount;
            this.allDataItemCount = allDataItemCount;
            this.itemProgress = itemProgress;
            this.needTime = needTime;
        }

        /**
         * Used for the receiver's finish snapshot.
         */
        public UIData(long allTransferredDataItemSize, long useTime) {
            this.allTransferredDataItemSize = allTransferredDataItemSize;
            this.useTime = useTime;
        }

        /**
         * Used for the sender's finish snapshot; the elapsed time is at least 1 when no progress
         * ever arrived.
         */
        public UIData(long allDataItemSize, long useTime, int allTransferredDataItemCount, int allDataItemCount) {
            this.allDataItemSize = allDataItemSize;
            this.useTime = useTime;
            this.allTransferredDataItemCount = allTransferredDataItemCount;
            this.allDataItemCount = allDataItemCount;
        }


        @Override
        public String toString() {
            return "UIData{" +
                    "transportRateMStr=" + transportRateMStr +
                    ", lastAllTransferredDataItemSize=" + lastAllTransferredDataItemSize +
                    ", allTransferredDataItemSize=" + allTransferredDataItemSize +
                    ", allDataItemSize=" + allDataItemSize +
                    ", allTransferredDataItemCount=" + allTransferredDataItemCount +
                    ", allDataItemCount=" + allDataItemCount +
                    ", itemProgress=" + itemProgress +
                    ", needTime=" + needTime +
                    ", useTime=" + useTime +
                    '}';
        }
    }

    /**
     * 更新媒体库信息
     */
    private void updateMediaInfo(ArrayList<String> filePaths) {
        // Sends one batch of paths to FileScanService under the extra key "files_key";
        // judgeAndProcessAllReceiveDone calls it once per batch of up to 100 paths.
        Context context = AppGlobal.getInstance().getAppContext();
        Intent it = new Intent(context, FileScanService.class);
        it.putStringArrayListExtra("files_key", filePaths);
        context.startService(it);
    }


    public DataItemFileInfo getDataItemByFileHash(String filehash) {
        return mDataItemFileInfoMap.get(filehash);
    }

    /**
     * Returns the localized name followed by a space, or an empty string for a task ID that was
     * never indexed.
     */
    public String getDataItemName(int taskID) {
        DataItemInfo dataItemInfo = mDataItemInfoMap.get(taskID);
        if (dataItemInfo != null) {
            String name = DataItemBaseInfo.getDataItemNameByCode(dataItemInfo.getTaskID());
            return name + " ";
        }
        return "";
    }

    /**
     * Photo, audio and document tasks are excluded from restore tracking, so dataCategory judges
     * them by their transfer result alone.
     */
    private boolean checkIfTaskNeedRestore(TaskID taskId) {
        if (taskId == TaskID.RestoreTaskID.PHOTO ||
                taskId == TaskID.RestoreTaskID.AUDIO ||
                taskId == TaskID.RestoreTaskID.DOC) {
            return false;
        } else {
            return true;
        }
    }


    public void saveDataItemInfoList() {
        // Serializes the whole current item list with Gson and stores it in the cache under a
        // fixed key.
        Cache.getCache().saveDataItemInfoList("dataItemInfoList", new Gson().toJson(dataItemInfoList));
    }

    public void clearDataItemInfo() {
        Cache.getCache().clearDataItemInfo();
    }

    /**
     * Takes the same class lock as get(). It clears the shared item list in place, so any list
     * obtained earlier from getSourceData or an init method is emptied too.
     */
    public void reset() {
        synchronized (TransferDataCenter.class) {
            ZLog.d(TAG, "reset.");
            if (dataItemInfoList != null) {
                dataItemInfoList.clear();
            }
            // Cancels every pending timeout and any forced receive completion scheduled on the
            // main-looper handler.
            mHandler.removeCallbacksAndMessages(null);
            mDataItemInfoMap.clear();
            isResend = true;
            mDataItemInfoMap.clear();
            mDataItemFileInfoMap.clear();
            mTaskDataItemCountMap.clear();
            mReceiveFailedItemMap.clear();
            mTaskRestoreStatusMap.clear();
            mAppRestoreResultMap.clear();
            mResendReceiveFailedCount.set(0);
            // Empties each counted-file set before dropping the map, so a set still held elsewhere
            // is emptied too.
            for (int taskId : mRunningTaskFileMap.keySet()) {
                HashSet<String> fileNames = mRunningTaskFileMap.get(taskId);
                if (fileNames != null) {
                    fileNames.clear();
                }
            }
            mRunningTaskFileMap.clear();
            mTaskDataItemProgressMap.clear();
            mTaskDataItemStatusMap.clear();
            allDataItemSize = 0;
            allDataItemCount = 0;
            allTransferredDataItemSize = 0;
            allTransferredDataItemCount = 0;
            lastAllTransferredDataItemSize = 0;
            transferredTotalSize = 0;
            allSkipTotalSize = 0;
            startTime = 0;
            isComplete = false;
            isReceiveComplete = false;
            isInTransfer = false;

            if (AppUtils.DEBUG_WJL) {
                Log.d("DevTrace", "Init");
                AppUtils.initConsumed();
                AppUtils.initProduced();
            }
        }
    }

    /**
     * @return 该次传输所有数据项的大小
     */
    public long getTotalSendingDataSize() {
        // The sum of item sizes from the last init call; 0 after reset().
        return allDataItemSize;
    }

    // 设置每个App备份恢复结果
    public void setAppRestoreResult(TaskID taskId, DataItemInfo dataItemInfo) {
        // Only the APPS restore task carries per-package results; other tasks and null input leave
        // the map unchanged.
        if (!TaskID.RestoreTaskID.APPS.equals(taskId)) return;
        if (dataItemInfo == null) return;
        List<DataItemFileInfo> dataItemFileInfoList = dataItemInfo.getDataItemFileInfoList();
        if (dataItemFileInfoList == null) return;
        for (DataItemFileInfo fileInfo : dataItemFileInfoList) {
            mAppRestoreResultMap.put(fileInfo.getAppPkgName(), fileInfo.isRestoreSuccessed());
        }
    }

    // 设置App为安装成功，并从失败列表中移除
    public void setAppRestoredSuccessed(String appPkgName) {
        // Works on the first APPS item in the failure list only, and stops there whether or not
        // the package was found.
        if (appPkgName == null) return;
        if (dataItemInfoFailedList != null && dataItemInfoFailedList.size() > 0) {
            for (DataItemInfo dataItemInfo : dataItemInfoFailedList) {
                if (TaskID.RestoreTaskID.APPS.getValue() != dataItemInfo.getTaskID()) continue;
                List<DataItemFileInfo> dataItemFileInfoList = dataItemInfo.getDataItemFileInfoList();
                if (dataItemFileInfoList == null || dataItemFileInfoList.isEmpty()) break;
                for (DataItemFileInfo fileInfo : dataItemFileInfoList) {
                    if (appPkgName.equals(fileInfo.getAppPkgName())) {
                        // Removing while iterating is followed immediately by break, so the
                        // iterator is never advanced after the list changes.
                        dataItemFileInfoList.remove(fileInfo);
                        break;
                    }
                }
                break;
            }
        }
        // Recorded even when the package was not in the failure list, so a later dataCategory
        // counts this app as restored.
        mAppRestoreResultMap.put(appPkgName, true);
    }
}
