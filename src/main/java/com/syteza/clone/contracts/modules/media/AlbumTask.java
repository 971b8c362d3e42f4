/*
 * Scans the media store for images and then videos. Each row with a usable path and nonzero size
 * becomes a DataItemFileInfo in the inherited list, while entriesNum and entriesSize total the
 * count and bytes. run sets taskState to 1, dispatches on the task ID this instance holds, and
 * sets it to 2 at the end. The scan loops also stop early once taskState reads 2, which makes the
 * result a cancellation. Progress goes to the listener in batches while scanning, and as 100 once
 * the scan ends, whether it completed, was cancelled or threw.
 */
package com.syteza.clone.contracts.modules.media;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.syteza.clone.baselib.ZLog;
import com.syteza.clone.contracts.DataItemFileInfo;
import com.syteza.clone.contracts.common.TaskID;
import com.syteza.clone.contracts.job.BaseTask;

import java.util.ArrayList;

public class AlbumTask extends BaseTask {
    private final String TAG = "AlbumTask##";
    /**
     * Number of added files skipped between progress reports; because the loops test count++ <
     * 100, a report fires on every 101st added file.
     */
    private final int BACKUP_INTERVAL_LENGTH = 100;

    private static final String[] IMAGE_FIELDS = {
            MediaStore.Images.Media._ID, MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.SIZE
    };
    private static final String[] VIDEO_FIELDS = {
            MediaStore.Video.Media._ID, MediaStore.Video.Media.MIME_TYPE,
            MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.DATE_MODIFIED, MediaStore.Video.Media.SIZE
    };

    public AlbumTask(Context context, TaskID taskId) {
        super(context, taskId);
    }

    @Override
    public void run() {
        if (taskStateListener != null) {
            taskStateListener.onStart(taskId);
        }
        // State 1 marks running; the value 2 set at the end of run is also what the scan loops
        // treat as a stop signal.
        taskState = 1;
        // Retrieval and backup run the same scan, so both fill the file list and totals; a task ID
        // matching none of the three branches only flips the state.
        if (TaskID.RetrievalTaskID.PHOTO.equals(taskId)) {
            checkAlbum();
        } else if (TaskID.BackupTaskID.PHOTO.equals(taskId)) {
            ZLog.d(TAG, "相册备份开始");
            backupAlbum();
            ZLog.d(TAG, "相册备份结束");
        } else if (TaskID.RestoreTaskID.PHOTO.equals(taskId)) {
            ZLog.d(TAG, "相册恢复开始");
            restoreAlbum();
            ZLog.d(TAG, "相册恢复结束");
        }

        taskState = 2;
    }



    /**
     *  检测所需备份的相册数据
     */
    private void checkAlbum() {
        backupAlbum();

    }

    /**
     *  备份相册（照片、视频）数据
     */
    private void backupAlbum() {
        Cursor imageCursor = null, videoCursor = null;
        try {
            imageCursor = mContext.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    IMAGE_FIELDS, null, null, null);
            // entriesNum starts as the raw row count of both queries and is lowered for each row
            // with a rejected path.
            entriesNum = imageCursor.getCount();
            videoCursor = mContext.getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    VIDEO_FIELDS, null, null, null);
            entriesNum += videoCursor.getCount();
            entriesSize = 0;
            // The list is kept across runs, so it is emptied first; otherwise a second scan would
            // append duplicate entries.
            if (dataItemFileInfoList == null) {
                dataItemFileInfoList = new ArrayList<>();
            } else {
                dataItemFileInfoList.clear();
            }

            long backupNum = 0;
            int emptyNum = 0;   //文件大小为0的文件
            int count = 0;  //备份进度计数
            while (imageCursor.moveToNext() && taskState != 2) {//图片
                String data = imageCursor.getString(imageCursor.getColumnIndexOrThrow(
                        MediaStore.Images.Media.DATA));
                if (!checkPathValidity(data)) {     //非法文件路径不计入备份，需减去对应的条目
                    ZLog.d(TAG, "非法文件路径：" + data);
                    // Clamped at zero; a row with a rejected path is neither counted in backupNum
                    // nor listed.
                    entriesNum = (entriesNum >= 1) ? entriesNum - 1 : 0;
                    continue;
                }
                // Counted before the size check, so zero-size files still raise backupNum and with
                // it the progress numerator.
                backupNum++;

                long size = imageCursor.getLong(imageCursor.getColumnIndexOrThrow(
                        MediaStore.Images.Media.SIZE));
                if (size == 0) {
                    emptyNum++;
                    continue;
                }
                entriesSize += size;

                DataItemFileInfo info = new DataItemFileInfo(taskId.getValue(), data, size);
                dataItemFileInfoList.add(info);

                // count is shared by the image and video loops, so one batch can span both; for
                // example, 60 added images followed by 41 added videos trigger a single report.
                if (count++ < BACKUP_INTERVAL_LENGTH) {
                    continue;
                }
                count = 0;
                // Example: backupNum 303 with entriesNum 1000 reports 30 percent.
                updateProgress(backupNum, entriesNum);
            }

            while (videoCursor.moveToNext() && taskState != 2) {               //视频
                String data = videoCursor.getString(videoCursor.getColumnIndexOrThrow(
                        MediaStore.Video.Media.DATA));
                if (!checkPathValidity(data)) {     //非法文件路径不计入备份，需减去对应的条目
                    ZLog.d(TAG, "非法文件路径：" + data);
                    entriesNum = (entriesNum >= 1) ? entriesNum - 1 : 0;
                    continue;
                }
                backupNum++;

                long size = videoCursor.getLong(videoCursor.getColumnIndexOrThrow(
                        MediaStore.Video.Media.SIZE));
                if (size == 0) {
                    emptyNum++;
                    continue;
                }
                entriesSize += size;

                DataItemFileInfo info = new DataItemFileInfo(taskId.getValue(), data, size);
                dataItemFileInfoList.add(info);

                if (count++ < BACKUP_INTERVAL_LENGTH) {
                    continue;
                }
                count = 0;
                updateProgress(backupNum, entriesNum);
            }

            //备份结果
            if (taskState == 2) {
                result = 0;
                errMsg = "相册备份已被取消";
            } else {
                // Zero-size files stayed in entriesNum during the scan, matching backupNum for
                // progress; they are taken out only on a completed scan, so a cancelled run keeps
                // them.
                entriesNum -= emptyNum; //过滤文件大小为0的条目
                result = 1;
            }
        } catch (Exception e) {
            // A null cursor from query, a missing column or any other failure ends up here,
            // leaving whatever was already listed in dataItemFileInfoList.
            e.printStackTrace();
            result = 0;
            errMsg = "相册数据查询异常！";
        } finally {
            // Both cursors are closed even when the first query threw, because closeCursor ignores
            // null.
            closeCursor(imageCursor);
            closeCursor(videoCursor);
        }

        if (taskStateListener != null) {
            taskStateListener.onUpdateProgress(taskId, 100);
        }
    }

    /**
     * Sets result to 1 after a one-second sleep; if the sleep throws, result is left as it was,
     * but 100 percent is still reported.
     */
    private void restoreAlbum() {
        try {
            Thread.sleep(1000);
            result = 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (taskStateListener != null) {
            taskStateListener.onUpdateProgress(taskId, 100);
        }
    }

    /**
     * Integer percentage of p1 over p2; it is skipped when p2 is not positive, so no division by
     * zero occurs.
     */
    private void updateProgress(long p1, long p2) {
        if (p2 <= 0) {
            return;
        }
        int percent = (int) (p1 * 100 / p2);
        if (taskStateListener != null) {
            taskStateListener.onUpdateProgress(taskId, percent);
        }
    }

    /**
     * Closing errors are printed and swallowed, so a failure on one cursor does not stop the other
     * from closing or the final progress report.
     */
    private void closeCursor(Cursor cursor) {
        try{
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
