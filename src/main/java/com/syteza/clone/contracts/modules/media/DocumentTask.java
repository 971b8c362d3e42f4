/*
 * Queries the external files table of the media store for documents matched by MIME type or
 * file-name suffix. Each readable, non-empty regular file is listed as a DataItemFileInfo, with
 * count and bytes totalled in the inherited fields. run sets taskState to 1, dispatches on the
 * task ID and sets it to 2 at the end. The scan loop also stops when taskState is 2, which turns
 * the result into a cancellation. Progress reaches the listener in batches while scanning, and as
 * 100 once the scan ends.
 */
package com.syteza.clone.contracts.modules.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.syteza.clone.baselib.ZLog;
import com.syteza.clone.contracts.DataItemFileInfo;
import com.syteza.clone.contracts.common.TaskID;
import com.syteza.clone.contracts.job.BaseTask;

import java.io.File;
import java.util.ArrayList;

public class DocumentTask extends BaseTask {
    private final String TAG = "DocumentTask##";
    /**
     * Reports fire on every 51st added file, since the loop tests count++ < 50.
     */
    private final int BACKUP_INTERVAL_LENGTH = 50;

    private final String[] DOC_COLUMNS = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME
    };

    public DocumentTask(Context context, TaskID taskId) {
        super(context, taskId);
    }

    @Override
    public void run() {
        if (taskStateListener != null) {
            taskStateListener.onStart(taskId);
        }
        taskState = 1;
        // Retrieval and backup run the same scan and leave the same list and totals.
        if (TaskID.RetrievalTaskID.DOC.equals(taskId)) {
            checkDocuments();
        } else if (TaskID.BackupTaskID.DOC.equals(taskId)) {
            ZLog.d(TAG, "文档备份开始");
            backupDocuments();
            ZLog.d(TAG, "文档备份结束");
        } else if (TaskID.RestoreTaskID.DOC.equals(taskId)) {
            restoreDocuments();
        }

        taskState = 2;
    }

    /**
     *  检测所需备份的文档数据
     */
    private void checkDocuments() {
        backupDocuments();
    }

    /**
     * 备份文档数据
     */
    private void backupDocuments() {
        Cursor cursor = null;
        try {
            Uri uri = MediaStore.Files.getContentUri("external");
            String selection = buildDocumentSelector();

            cursor = mContext.getContentResolver().query(
                    uri, DOC_COLUMNS, selection, null, null);
            // Starts at the row count and drops by one for each rejected row, so after a full scan
            // it equals the number of files listed.
            entriesNum = cursor.getCount();
            entriesSize = 0;
            // Emptied when reused so a repeated run does not append duplicates.
            if (dataItemFileInfoList == null) {
                dataItemFileInfoList = new ArrayList<>();
            } else {
                dataItemFileInfoList.clear();
            }

            long backupNum = 0;
            int count = 0;
            while (cursor.moveToNext() && taskState != 2) {
                String filePath = cursor.getString(cursor.getColumnIndexOrThrow(
                        MediaStore.Files.FileColumns.DATA));
                if (!checkPathValidity(filePath)) {     //非法文件路径不计入备份，需减去对应的条目
                    ZLog.d(TAG, "非法文件路径：" + filePath);
                    entriesNum--;
                    continue;
                }
                // Checks the file on disk: missing, directory, unreadable or zero-length files are
                // skipped, while a file whose check throws is kept.
                if (isBadFile(filePath)) {
                    //检测出问题没权限读的文件
                    ZLog.d(TAG, "检出问题文件：" + filePath);
                    entriesNum--;
                    continue;
                }

                long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE));
                // Separately rejects rows whose media-store size is zero or negative, even when
                // the file on disk has content.
                if (size <= 0) {
                    entriesNum--;
                    continue;
                }
                entriesSize += size;

                DataItemFileInfo info = new DataItemFileInfo(taskId.getValue(), filePath, size);
                dataItemFileInfoList.add(info);

                backupNum++;
                // Example: with 510 rows all accepted, reports go out after 51, 102, ... files,
                // the first giving 51 * 100 / 510 = 10 percent; later rejections shrink the
                // denominator.
                if (count++ < BACKUP_INTERVAL_LENGTH) {
                    continue;
                }
                count = 0;
                updateProgress(backupNum, entriesNum);
            }

            if (taskState == 2) {
                result = 0;
                errMsg = "文档备份已被取消";
            } else {
                result = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = 0;
            // A null cursor from query or a missing column lands here; files listed before the
            // failure stay in the list.
            errMsg = "文档数据查询异常！";
        } finally {
            closeCursor(cursor);
        }

        if (taskStateListener != null) {
            taskStateListener.onUpdateProgress(taskId, 100);
        }
    }

    /**
     * Sets result to 1 after a one-second sleep; if the sleep throws, result is untouched, but 100
     * percent is still reported.
     */
    private void restoreDocuments() {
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
     * Integer percentage of p1 over p2; it is skipped when p2 is not positive to avoid dividing by
     * zero.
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

    private void closeCursor(Cursor cursor) {
        try {
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true for a path that is missing, a directory, unreadable or zero bytes; an exception
     * during the checks leaves the result false.
     */
    private boolean isBadFile(String filePath) {
        boolean bad = false;
        try {
            File file = new File(filePath);
            if (!(file.exists() && !file.isDirectory() && file.canRead()) || (file.length() == 0)) {
                bad = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bad;
    }

    /**
     * A row matches when its MIME type is one of six document types or its display name ends with
     * one of the listed suffixes, so documents stored under another MIME type are still found by
     * name.
     */
    private String buildDocumentSelector() {
        return "mime_type in ('text/plain', 'application/pdf', 'application/vnd.ms-powerpoint', "
                + " 'application/msword', 'application/vnd.ms-excel', 'application/vnd.ms-works') "
                + " or _display_name like '%.xls' or _display_name like '%.xlsx' or _display_name like '%.pptx' "
                + "or _display_name like '%.ppt' or _display_name like '%.docx' "
                + "or _display_name like '%.doc' or _display_name like '%.txt' "
                + "or _display_name like '%.TXT' or _display_name like '%.pdf' "
                + "or _display_name like '%.PDF' or _display_name like '%.csv' "
                + "or _display_name like '%.CSV' or _display_name like '%.vsd'";
    }

}
