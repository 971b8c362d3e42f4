/*
 * Collects audio files from the media store, then adds files found by walking a
 * manufacturer-dependent directory on external storage, skipping any path already listed. Each
 * accepted file becomes a DataItemFileInfo in the inherited list, while entriesNum and entriesSize
 * track the count and total bytes. run marks taskState 1, dispatches on the task ID and marks 2 at
 * the end. The cursor loop also stops once taskState is 2, which makes the result a cancellation
 * and skips the directory walk. Progress is sent in batches during the cursor scan and as 100 when
 * backupAudios returns.
 */
package com.syteza.clone.contracts.modules.media;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.syteza.clone.baselib.ZLog;
import com.syteza.clone.contracts.DataItemFileInfo;
import com.syteza.clone.contracts.common.TaskID;
import com.syteza.clone.contracts.job.BaseTask;

import java.io.File;
import java.util.ArrayList;

public class AudioTask extends BaseTask {
    private final String TAG = "AudioTask##";
    /**
     * With the count++ < 20 check, a progress report fires on every 21st added file.
     */
    private final int BACKUP_INTERVAL_LENGTH = 20;

    private static final String[] AUDIO_FIELDS = {
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.MIME_TYPE, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.BUCKET_DISPLAY_NAME, MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.DATE_MODIFIED, MediaStore.Audio.Media.SIZE
    };

    /**
     * Lowercase suffixes compared against lowercased file names, so matching ignores case; only
     * files from the directory walk are filtered by this list.
     */
    private static final String[] AUDIO_TYPES = {
            ".mp3", ".m4a", ".wav", ".amr", ".awb", ".wma", ".aac",
            ".mid", ".xmf", ".smf", ".imy", ".m3u", ".pls", ".ogg"
    };

    public AudioTask(Context context, TaskID taskId) {
        super(context, taskId);
    }

    @Override
    public void run() {
        if (taskStateListener != null) {
            taskStateListener.onStart(taskId);
        }
        taskState = 1;
        // Retrieval and backup share the same scan, so both leave the file list and totals filled.
        if (TaskID.RetrievalTaskID.AUDIO.equals(taskId)) {
            checkAudios();
        } else if (TaskID.BackupTaskID.AUDIO.equals(taskId)) {
            ZLog.d(TAG, "音频备份开始");
            backupAudios();
            ZLog.d(TAG, "音频备份结束");
        } else if (TaskID.RestoreTaskID.AUDIO.equals(taskId)) {
            ZLog.d(TAG, "音频恢复开始");
            restoreAudios();
            ZLog.d(TAG, "音频恢复结束");
        }

        taskState = 2;
    }

    /**
     * 检测所需备份的音频数据
     */
    private void checkAudios() {
        backupAudios();
    }

    /**
     * 备份音频数据
     */
    private void backupAudios() {
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    AUDIO_FIELDS, null, null, null);
            // Starts as the raw row count; rows with rejected paths lower it, and files from the
            // directory walk raise it.
            entriesNum = cursor.getCount();
            entriesSize = 0;
            // Emptied when reused so a repeated run does not list files twice.
            if (dataItemFileInfoList == null) {
                dataItemFileInfoList = new ArrayList<>();
            } else {
                dataItemFileInfoList.clear();
            }

            long backupNum = 0;
            int count = 0;
            while (cursor.moveToNext() && taskState != 2) {
                String filePath = cursor.getString(cursor.getColumnIndexOrThrow(
                        MediaStore.Audio.Media.DATA));
                if (!checkPathValidity(filePath)) {     //非法文件路径不计入备份，需减去对应的条目
                    ZLog.d(TAG, "非法文件路径：" + filePath);
                    entriesNum = (entriesNum >= 1) ? entriesNum - 1 : 0;
                    continue;
                }
                // Zero-size rows are kept and listed here; only the path check rejects rows.
                long size = cursor.getLong(cursor.getColumnIndexOrThrow(
                        MediaStore.Audio.Media.SIZE));
                entriesSize += size;

                DataItemFileInfo info = new DataItemFileInfo(taskId.getValue(), filePath, size);
                dataItemFileInfoList.add(info);

                backupNum++;
                // Example: with 210 accepted rows, reports go out after 21, 42, ... files, the
                // first giving 21 * 100 / 210 = 10 percent.
                if (count++ < BACKUP_INTERVAL_LENGTH) {
                    continue;
                }
                count = 0;
                updateProgress(backupNum, entriesNum);
            }

            if (taskState == 2) {
                result = 0;
                errMsg = "音频备份已被取消";
            } else {
                // 录音文件不一定在媒体库中，按厂商目录补充
                String recordPath = getRecordDriPath();
                // The walk runs only after a completed cursor scan, so its files come after all
                // media-store entries and can be checked against them.
                if (!TextUtils.isEmpty(recordPath)) {
                    addExtraFiles(recordPath);
                }
                result = 1;
            }
        } catch (Exception e) {
            // A null cursor from query, a missing column or a failure during the walk lands here;
            // entries added before the failure stay in the list.
            e.printStackTrace();
            result = 0;
            errMsg = "音频数据查询异常！";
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
    private void restoreAudios() {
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
     * Depth-first walk that passes every regular file under the directory to checkFileInList; a
     * missing path, a plain file, or a directory whose listFiles returns null ends that branch
     * without error.
     */
    private void addExtraFiles(String filePathDire) {
        File file = new File(filePathDire);
        if (!file.exists()) {
            return;
        }

        if (!file.isDirectory()) {
            return;
        }
        File[] files = file.listFiles();
        if (files == null) {
            return;
        }

        for (File recordFile : files) {
            if (recordFile.isFile()) {
                checkFileInList(recordFile);
            } else {
                // Anything that is not a regular file is recursed into; for a non-directory, the
                // recursive call returns at its isDirectory check.
                addExtraFiles(recordFile.getAbsolutePath());
            }
        }
    }

    /**
     * Adds the file only when its suffix is in AUDIO_TYPES and no listed entry has the same
     * absolute path string; the duplicate check scans the whole list, so its cost grows with the
     * list.
     */
    private void checkFileInList(File file) {
        if (dataItemFileInfoList == null) {
            return;
        }

        String name = file.getName();
        boolean matched = false;
        for (String type : AUDIO_TYPES) {
            if (name != null && name.toLowerCase().endsWith(type)) {
                matched = true;
                break;
            }
        }
        if (!matched) {
            return;
        }

        String extraFilePath = file.getAbsolutePath();
        boolean exist = false;
        for (DataItemFileInfo fileInfo : dataItemFileInfoList) {
            String filePath = fileInfo.getFilePath();
            // Exact string comparison, so a listed file is recognised only when the media store
            // recorded the same absolute path.
            if (filePath.equals(extraFilePath)) {
                exist = true;
                break;
            }
        }
        if (!exist) {
            try {
                file = new File(extraFilePath);
                // Totals grow here so they include walked files, whose size is taken from the file
                // system rather than the media store; no progress report is sent for them.
                entriesSize += file.length();
                entriesNum += 1;
                DataItemFileInfo info = new DataItemFileInfo(taskId.getValue(), extraFilePath, file.length());
                dataItemFileInfoList.add(info);
            } catch (Exception e) {
                e.printStackTrace();
            }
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

    /**
     * Errors on close are printed and swallowed, so the final progress report in backupAudios is
     * still sent.
     */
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
     * Maps the lowercased manufacturer string to a folder under external storage; an empty
     * manufacturer or one with no matching case yields null, and the caller then skips the walk.
     */
    private String getRecordDriPath() {
        String brand = Build.MANUFACTURER;

        if (TextUtils.isEmpty(brand)) {
            return null;
        }

        String record = null;
        switch (brand.toLowerCase()) {
            case "xiaomi":
                record = Environment.getExternalStorageDirectory() + "/MIUI/sound_recorder/";
                break;
            case "oppo":
            case "realme":
            case "honor":
                record = Environment.getExternalStorageDirectory() + "/Recordings/";
                break;
            case "vivo":
                record = Environment.getExternalStorageDirectory() + "/Record/";
                break;
            case "samsung":
            case "huawei":
                record = Environment.getExternalStorageDirectory() + "/Sounds/";
                break;
            case "oneplus":
                record = Environment.getExternalStorageDirectory() + "/Music/Record/";
                break;
            case "lenovo":
            case "motorola":
                record = Environment.getExternalStorageDirectory() + "/Sounds/CallRecord/";
                break;
        }

        return record;
    }

}
