/*
 * Runs one of three call-log jobs chosen by the task id: counting the system call log, copying it
 * into a calllog.db SQLite file, or inserting that file's rows back into the system call log.
 * run() reports start, sets taskState to 1, dispatches, then sets taskState to 2, and both copy
 * loops stop early if they see 2. Rows travel as CallLogBean objects read by getCallLogInfo from
 * either source, gathered into batches and written by batchSaveCallLogs or batchRestoreCallLogs.
 * Outcomes go into the inherited result, errMsg, entriesNum and entriesSize fields, and progress
 * goes to taskStateListener.
 */
package com.syteza.clone.contracts.modules.calllogs;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.provider.CallLog;
import android.text.TextUtils;

import com.syteza.clone.baselib.ZLog;
import com.syteza.clone.contracts.DataItemFileInfo;
import com.syteza.clone.contracts.common.DBHelper;
import com.syteza.clone.contracts.common.FileUtils;
import com.syteza.clone.contracts.common.TaskID;
import com.syteza.clone.contracts.job.BaseTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 通话记录的备份和恢复功能
 */
public class CallLogTask extends BaseTask {
    private final String TAG = "CallLogsTask##";
    /**
     * Batch size for both backup and restore. Rows are buffered until this many are held, then
     * written in one call. For example, 2,000 rows give batches of 800 and 800 inside the loop and
     * a final 400 written after it.
     */
    private final int BACKUP_INTERVAL_LENGTH = 800;

    public CallLogTask(Context context, TaskID taskId) {
        super(context, taskId);
    }

    /**
     * 根据任务类型执行查询、备份或恢复
     */
    @Override
    public void run() {
        if (taskStateListener != null)
            taskStateListener.onStart(taskId);
        // 1 marks the task as running. The backup and restore loops check for 2 on every row, and
        // seeing 2 ends the copy with result 0.
        taskState = 1;
        // An id that matches none of the three branches leaves result and errMsg untouched and
        // only moves taskState from 1 to 2.
        if (TaskID.RetrievalTaskID.CALLLOG.equals(taskId)) {
            checkCallLogs();
        } else if (TaskID.BackupTaskID.CALLLOG.equals(taskId)) {
            ZLog.d(TAG, "通话记录备份开始");
            backupCallLogs();
            ZLog.d(TAG, "通话记录备份结束");
        } else if (TaskID.RestoreTaskID.CALLLOG.equals(taskId)) {
            ZLog.d(TAG, "通话记录恢复开始");
            restoreCallLogs();
            ZLog.d(TAG, "通话记录恢复结束");
        }
        taskState = 2;
    }

    /**
     * 通话记录信息查询的功能
     */
    private void checkCallLogs() {
        // Same columns as the backup query, but only the row count is used here.
        String[] projection = new String[]{
                CallLog.Calls.DATE,
                CallLog.Calls.TYPE,
                CallLog.Calls.IS_READ,
                CallLog.Calls.NUMBER,
                CallLog.Calls.CACHED_LOOKUP_URI,
                CallLog.Calls.CACHED_NUMBER_TYPE,
                CallLog.Calls.CACHED_NAME,
                CallLog.Calls.GEOCODED_LOCATION,
                CallLog.Calls.DURATION,
                CallLog.Calls.CACHED_MATCHED_NUMBER,
                CallLog.Calls.CACHED_FORMATTED_NUMBER,
                CallLog.Calls.COUNTRY_ISO,
                CallLog.Calls._ID,
        };

        ContentResolver cr = mContext.getContentResolver();
        Cursor callLogCursor = null;
        try {
            callLogCursor = cr.query(CallLog.Calls.CONTENT_URI, projection, null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
            // A null cursor makes getCount throw a NullPointerException, which the catch below
            // turns into result 0.
            entriesNum = callLogCursor.getCount();// 通话记录数量
            result = 1;
        } catch (Exception e) {
            e.printStackTrace();
            result = 0;
            errMsg = "通话记录查询异常！";
        } finally {
            // closeCursor catches anything close throws, so this finally cannot replace the
            // outcome set above.
            closeCursor(callLogCursor);
        }

        if (taskStateListener != null)
            taskStateListener.onUpdateProgress(taskId, 100);
    }

    /**
     * 通话记录备份的功能
     */
    private void backupCallLogs() {
        // 清空之前备份遗留的文件
        cleanOldBackUpFiles();

        // The projection names every column getCallLogInfo reads. Dropping one makes
        // getColumnIndexOrThrow fail on the first row.
        String[] projection = new String[]{
                CallLog.Calls.DATE,
                CallLog.Calls.TYPE,
                CallLog.Calls.IS_READ,
                CallLog.Calls.NUMBER,
                CallLog.Calls.CACHED_LOOKUP_URI,
                CallLog.Calls.CACHED_NUMBER_TYPE,
                CallLog.Calls.CACHED_NAME,
                CallLog.Calls.GEOCODED_LOCATION,
                CallLog.Calls.DURATION,
                CallLog.Calls.CACHED_MATCHED_NUMBER,
                CallLog.Calls.CACHED_FORMATTED_NUMBER,
                CallLog.Calls.COUNTRY_ISO,
                CallLog.Calls._ID,
        };

        ContentResolver cr = mContext.getContentResolver();
        Cursor callLogCursor = null;
        try {
            callLogCursor = cr.query(CallLog.Calls.CONTENT_URI, projection, null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A query that throws and a query that returns null both end here as a failure.
        if (callLogCursor == null) {
            result = 0;
            errMsg = "通话记录查询异常！";
            return;
        }

        // entriesNum is set before the empty check, so an empty call log reports 0 rows. That case
        // returns result 1 without creating a file or a file-info entry.
        entriesNum = callLogCursor.getCount();
        if (callLogCursor.getCount() <= 0) {
            closeCursor(callLogCursor);
            result = 1;
            return;
        }

        // 创建回话记录文件
        String saveFilePath = "";
        SQLiteDatabase db = null;
        try {
            saveFilePath = getOrCreateDBPath("calllog.db");
            File callLogFile = new File(saveFilePath);
            // The old file is deleted first so that DBHelper opens a fresh database instead of
            // adding rows to an earlier backup.
            callLogFile.delete();
            DBHelper dbHelper = new DBHelper(mContext, saveFilePath);
            db = dbHelper.getWritableDatabase(); // open
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (db == null) {
            closeCursor(callLogCursor);
            result = 0;
            errMsg = "通话记录临时保存文件打开失败！";
            return;
        }

        boolean finished = true;// 是否执行完毕
        long currentNumber = 0;// 当前执行通话记录的数据条数
        List<CallLogBean> callLogBeans = new ArrayList<>();

        try {
            // One transaction spans every batch. Nothing is committed unless result is 1 when the
            // finally block runs.
            db.beginTransaction();
            while (callLogCursor.moveToNext()) {
                if (taskState == 2) {// 任务已结束时中断
                    finished = false;
                    break;
                }

                CallLogBean callLogBean = getCallLogInfo(callLogCursor);
                callLogBeans.add(callLogBean);
                currentNumber = currentNumber + 1;
                if (callLogBeans.size() < BACKUP_INTERVAL_LENGTH) {
                    continue;
                }

                // 批量进行入库操作
                long saved = batchSaveCallLogs(db, callLogBeans);
                // batchSaveCallLogs returns the id of the last row it inserted, which is above 0
                // only if every row in the batch was stored.
                if (saved <= 0) {// 说明没有存入成功
                    finished = false;
                    break;
                }

                ZLog.d(TAG, "通话记录已备份了：" + currentNumber + "条");
                // For example, after 1,600 of 2,000 rows this reports 80.
                updateProgress(currentNumber, entriesNum);
                callLogBeans.clear();
            }
            // Reached when the cursor is used up without a cancel or a failed batch. The rows left
            // over from the last partial batch still have to be saved here.
            if (finished) {// 正常执行结束一部分数据后进入
                if (callLogBeans.size() > 0) {
                    long saved = batchSaveCallLogs(db, callLogBeans);
                    ZLog.d(TAG, "通话记录已备份结束了");
                    result = saved > 0 ? 1 : 0;
                } else {// 无通话记录数据时
                    result = 1;
                }
            } else {// 执行过程出现异常
                result = 0;
            }
        } catch (Exception e) {
            result = 0;
            e.printStackTrace();
        } finally {
            if (db != null) {
                try {
                    // setTransactionSuccessful must come before endTransaction. Without it,
                    // endTransaction rolls back, so a failed or cancelled backup leaves none of
                    // its rows in the file.
                    if (result == 1)
                        db.setTransactionSuccessful();
                    db.endTransaction();
                    db.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            closeCursor(callLogCursor);
        }

        if (result == 0)
            errMsg = "通话记录数据保存失败";
        else {
            // The list is reset so that it holds only the file from this run.
            if (dataItemFileInfoList == null)
                dataItemFileInfoList = new ArrayList<DataItemFileInfo>();
            else {
                dataItemFileInfoList.clear();
            }

            try {
                File f = new File(saveFilePath);
                // entriesSize is the size of the backup file in bytes, read after the database has
                // been closed.
                entriesSize = f.length();
                dataItemFileInfoList.add(new DataItemFileInfo(taskId.getValue(), saveFilePath, f.length()));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        if (taskStateListener != null) {
            taskStateListener.onUpdateProgress(taskId, 100);
        }
    }

    /**
     * 批量存储通话记录数据
     */
    private long batchSaveCallLogs(SQLiteDatabase db, List<CallLogBean> callLogBeans) {
        // On success this is the row id of the last inserted row, which is above 0. It is 0 when
        // any executeInsert returns -1 or throws, and for an empty list.
        long result = 0;// 通话记录批量存入结果，>0则表示成功，其他则表示失败
        try {
            // The statement is compiled once per batch and bound again for each row. The order of
            // the columns in the SQL must match the order of the binds below.
            SQLiteStatement sqLiteStatement = db.compileStatement("insert into calllogs(_id, number, date, type, is_read, lookup_uri, numbertype,name, geocoded_location, duration, matched_number, formatted_number,countryiso)  values(?,?,?,?,?,?,?,?,?,?,?,?,?)");

            for (CallLogBean callLogBean : callLogBeans) {
                // index starts again at 1 for each row, and each bind replaces the previous row's
                // value at that position.
                int index = 1;
                sqLiteStatement.bindLong(index++, callLogBean.getId());
                // Null strings are bound with bindNull because bindString does not accept null.
                if (callLogBean.getNumber() != null)
                    sqLiteStatement.bindString(index++, callLogBean.getNumber());
                else
                    sqLiteStatement.bindNull(index++);
                sqLiteStatement.bindLong(index++, callLogBean.getDateTimes());
                sqLiteStatement.bindLong(index++, callLogBean.getType());
                sqLiteStatement.bindLong(index++, callLogBean.getIs_read());
                if (callLogBean.getLookup_uri() != null)
                    sqLiteStatement.bindString(index++, callLogBean.getLookup_uri());
                else
                    sqLiteStatement.bindNull(index++);
                sqLiteStatement.bindLong(index++, callLogBean.getNumber_type());
                if (callLogBean.getName() != null)
                    sqLiteStatement.bindString(index++, callLogBean.getName());
                else
                    sqLiteStatement.bindNull(index++);
                if (callLogBean.getLocation() != null)
                    sqLiteStatement.bindString(index++, callLogBean.getLocation());
                else
                    sqLiteStatement.bindNull(index++);
                sqLiteStatement.bindLong(index++, callLogBean.getDuration());
                if (callLogBean.getMatchedNum() != null)
                    sqLiteStatement.bindString(index++, callLogBean.getMatchedNum());
                else
                    sqLiteStatement.bindNull(index++);
                if (callLogBean.getFormatNum() != null)
                    sqLiteStatement.bindString(index++, callLogBean.getFormatNum());
                else
                    sqLiteStatement.bindNull(index++);
                if (callLogBean.getCountyIso() != null)
                    sqLiteStatement.bindString(index++, callLogBean.getCountyIso());
                else
                    sqLiteStatement.bindNull(index++);
                result = sqLiteStatement.executeInsert();// 插入成功时为新行的ID
                // Returning at the first failing row leaves earlier rows of this batch inserted.
                // The caller then sees 0, leaves result at 0 and so rolls the whole transaction
                // back.
                if (result <= 0) // 存入失败
                    return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = 0;
        }
        return result;
    }

    /**
     * 通话记录恢复的功能
     */
    private void restoreCallLogs() {
        SQLiteDatabase db = null;
        Cursor callLogCursor = null;
        try {
            // 打开通话记录文件数据库
            String filePath = getOrCreateDBPath("calllog.db");
            // Opened read-only because restore only reads the backup. NO_LOCALIZED_COLLATORS skips
            // setting up locale collation for this file.
            db = SQLiteDatabase.openDatabase(filePath, null,
                    SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            // Sorts by the provider's default order against the backup table. This works because
            // the backup table uses the same column names as CallLog.Calls.
            callLogCursor = db.query("calllogs", null, null,
                    null, null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
        } catch (Exception e) {
            e.printStackTrace();
            // Progress is reported as 100 on this failure path so that listeners do not wait for
            // it.
            closeDatabase(db);
            result = 0;
            errMsg = "通话记录备份数据打开失败";
            if (taskStateListener != null)
                taskStateListener.onUpdateProgress(taskId, 100);
            return;
        }

        if (callLogCursor == null) {
            closeDatabase(db);
            result = 0;
            errMsg = "通话记录备份数据打开失败";
            return;
        }

        // 计算通话记录的数据量
        entriesNum = callLogCursor.getCount();
        // An empty backup counts as success and keeps the file, because cleanOldBackUpFiles runs
        // only at the end of a restore that processed rows.
        if (entriesNum <= 0) {
            result = 1;
            closeCursor(callLogCursor);
            closeDatabase(db);
            return;
        }

        boolean finished = true;// 是否执行完毕
        long currentNumber = 0;// 当前执行通话记录的数据条数
        List<CallLogBean> callLogBeans = new ArrayList<>();
        while (callLogCursor.moveToNext()) {
            if (taskState == 2) {// 任务已结束时中断
                finished = false;
                break;
            }

            // A row that cannot be read becomes null, which stops the loop with result 0 instead
            // of skipping the row.
            CallLogBean callLogBean = null;
            try {
                callLogBean = getCallLogInfo(callLogCursor);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (callLogBean != null) {
                callLogBeans.add(callLogBean);
                currentNumber = currentNumber + 1;

                if (callLogBeans.size() < BACKUP_INTERVAL_LENGTH) {
                    continue;
                }

                // 批量进行通话记录恢复的操作
                boolean batchRet = batchRestoreCallLogs(callLogBeans);
                // Each batch is applied separately, so a failure here leaves earlier batches
                // already in the system call log.
                if (!batchRet) {// 说明没有执行成功
                    finished = false;
                    break;
                }

                ZLog.d(TAG, "通话记录已恢复了：" + currentNumber + "条");
                updateProgress(currentNumber, entriesNum);
                callLogBeans.clear();
            } else {// 读取数据失败
                finished = false;
                break;
            }
        }

        if (finished) {// 正常执行结束一部分数据后进入
            if (callLogBeans.size() > 0) {
                // 批量进行通话记录恢复的操作
                boolean batchRet = batchRestoreCallLogs(callLogBeans);
                ZLog.d(TAG, "通话记录已恢复结束了");
                result = batchRet ? 1 : 0;
            } else {// 无需恢复通话记录数据时
                result = 1;
            }
        } else {// 执行过程出现异常
            result = 0;
        }

        // The backup file is deleted only after every row has been restored, so a failed restore
        // can be run again from the same file.
        if (result == 0)
            errMsg = "通话记录数据恢复失败";
        else
            cleanOldBackUpFiles();
        closeCursor(callLogCursor);
        closeDatabase(db);

        if (taskStateListener != null)
            taskStateListener.onUpdateProgress(taskId, 100);
    }

    /**
     * 从游标中获取通话记录数据
     *
     * @param callLogCursor 备份通话记录时为系统数据库的游标，恢复时从备份的文件中获取的游标
     */
    private CallLogBean getCallLogInfo(Cursor callLogCursor) throws Exception {
        // Serves both directions because the backup insert uses the same column names as the
        // CallLog.Calls constants. getColumnIndexOrThrow throws if a column is missing. Backup
        // then fails the whole run, while restore stops at that row.
        CallLogBean callLogBean = new CallLogBean();
        callLogBean.setId(callLogCursor.getLong(callLogCursor.getColumnIndexOrThrow(CallLog.Calls._ID)));
        callLogBean.setDateTimes(callLogCursor.getLong(callLogCursor.getColumnIndexOrThrow(CallLog.Calls.DATE)));
        callLogBean.setType(callLogCursor.getInt(callLogCursor.getColumnIndexOrThrow(CallLog.Calls.TYPE)));
        callLogBean.setIs_read(callLogCursor.getInt(callLogCursor.getColumnIndexOrThrow(CallLog.Calls.IS_READ)));
        callLogBean.setNumber(callLogCursor.getString(callLogCursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER)));
        callLogBean.setLookup_uri(callLogCursor.getString(callLogCursor.getColumnIndexOrThrow(CallLog.Calls.CACHED_LOOKUP_URI)));
        callLogBean.setNumber_type(callLogCursor.getInt(callLogCursor.getColumnIndexOrThrow(CallLog.Calls.CACHED_NUMBER_TYPE)));
        callLogBean.setName(callLogCursor.getString(callLogCursor.getColumnIndexOrThrow(CallLog.Calls.CACHED_NAME)));
        callLogBean.setLocation(callLogCursor.getString(callLogCursor.getColumnIndexOrThrow(CallLog.Calls.GEOCODED_LOCATION)));
        callLogBean.setDuration(callLogCursor.getLong(callLogCursor.getColumnIndexOrThrow(CallLog.Calls.DURATION)));
        callLogBean.setMatchedNum(callLogCursor.getString(callLogCursor.getColumnIndexOrThrow(CallLog.Calls.CACHED_MATCHED_NUMBER)));
        callLogBean.setFormatNum(callLogCursor.getString(callLogCursor.getColumnIndexOrThrow(CallLog.Calls.CACHED_FORMATTED_NUMBER)));
        callLogBean.setCountyIso(callLogCursor.getString(callLogCursor.getColumnIndexOrThrow(CallLog.Calls.COUNTRY_ISO)));
        return callLogBean;
    }

    /**
     * 批量恢复通话记录
     */
    private boolean batchRestoreCallLogs(List<CallLogBean> callLogBeans) {
        boolean result = false;
        // A null or empty list counts as success and makes no provider call.
        if (callLogBeans == null || callLogBeans.isEmpty()) {
            result = true;
        } else {
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            for (CallLogBean callLogBean : callLogBeans) {
                ContentValues values = new ContentValues();
                try {
                    // _ID is left out so the provider assigns a new id instead of clashing with
                    // existing rows.
                    values.put(CallLog.Calls.DATE, callLogBean.getDateTimes());
                    values.put(CallLog.Calls.TYPE, callLogBean.getType());
                    values.put(CallLog.Calls.IS_READ, callLogBean.getIs_read());
                    // Null strings are omitted rather than put, so the provider applies its own
                    // defaults for those columns.
                    if (callLogBean.getNumber() != null)
                        values.put(CallLog.Calls.NUMBER, callLogBean.getNumber());
                    if (callLogBean.getLookup_uri() != null)
                        values.put(CallLog.Calls.CACHED_LOOKUP_URI, callLogBean.getLookup_uri());
                    values.put(CallLog.Calls.CACHED_NUMBER_TYPE, callLogBean.getNumber_type());
                    if (callLogBean.getName() != null)
                        values.put(CallLog.Calls.CACHED_NAME, callLogBean.getName());
                    if (callLogBean.getLocation() != null)
                        values.put(CallLog.Calls.GEOCODED_LOCATION, callLogBean.getLocation());
                    values.put(CallLog.Calls.DURATION, callLogBean.getDuration());

                    if (callLogBean.getMatchedNum() != null)
                        values.put(CallLog.Calls.CACHED_MATCHED_NUMBER, callLogBean.getMatchedNum());
                    if (callLogBean.getFormatNum() != null)
                        values.put(CallLog.Calls.CACHED_FORMATTED_NUMBER, callLogBean.getFormatNum());
                    if (callLogBean.getCountyIso() != null) // 国家编号
                        values.put(CallLog.Calls.COUNTRY_ISO, callLogBean.getCountyIso());
                    ContentProviderOperation.Builder builder = ContentProviderOperation
                            .newInsert(CallLog.Calls.CONTENT_URI);

                    ops.add(builder.withValues(values).build());

                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            // 进行批量插入操作
            try {
                // All inserts of the batch go to the call-log authority in a single applyBatch
                // call.
                ContentProviderResult[] results = mContext.getContentResolver()
                        .applyBatch(CallLog.AUTHORITY, ops);
                // Success needs exactly one result for each operation, and every result must carry
                // a uri with a non-empty path.
                if ((results != null) && ops.size() == results.length) {
                    result = true;
                    for (ContentProviderResult result1 : results) {
                        if ((result1.uri == null) || TextUtils.isEmpty(result1.uri.getPath())) {
                            result = false;
                            break;
                        }
                    }
                } else {
                    result = false;
                }
            } catch (Exception e) {
                // result is still false here, so an exception from applyBatch counts as a failed
                // batch.
                return result;
            }
        }
        return result;
    }

    /**
     * 进度更新
     */
    private void updateProgress(long currentNumber, long entriesNum) {
        // Returns without reporting anything when the total is 0, so there is no division by zero.
        if (entriesNum <= 0) // 除数为0的情况
            return;
        // The count is multiplied before it is divided, using long arithmetic. For example, 800 of
        // 2,000 gives 80,000 / 2,000 = 40, whereas dividing first would give 0.
        int progress = (int) (currentNumber * 100 / entriesNum);
        if (taskStateListener != null)
            taskStateListener.onUpdateProgress(taskId, progress);
    }

    /**
     * Catches and prints anything close throws, so cleanup cannot change an outcome that has
     * already been set.
     */
    private void closeCursor(Cursor cursor) {
        try {
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null database is skipped. Errors on close are only printed.
     */
    private void closeDatabase(SQLiteDatabase sqLiteDatabase) {
        try {
            if (sqLiteDatabase != null)
                sqLiteDatabase.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 清理之前存储的过期备份文件
     */
    private boolean cleanOldBackUpFiles() {
        // Resolves the same calllog.db path that backup writes and restore reads. It returns false
        // if getOrCreateDBPath or the delete throws. Both callers ignore the return value.
        boolean isSuccess = false;
        try {
            String oldFileName = "calllog.db";
            String oldDirPath = getOrCreateDBPath(oldFileName);
            isSuccess = FileUtils.deleteFile(new File(oldDirPath));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }
}
