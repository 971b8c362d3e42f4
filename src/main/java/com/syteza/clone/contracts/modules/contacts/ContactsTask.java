/*
 * Backs up, restores or counts the device's contacts through the Android contacts provider, with
 * run choosing the job from the task id. Backup copies non-deleted raw contacts and their Data
 * rows into tables of a local SQLite file inside one transaction, writes full-size photos as
 * separate files named by Data _ID, saves the groups those contacts belong to, then zips the
 * backup folder and records the zip as a DataItemFileInfo. Restore unzips, recreates the saved
 * groups first to build an old-to-new group id map, then replays each raw contact and its data as
 * batched ContentProviderOperations, rewriting group memberships through that map and preferring
 * photo files over the stored DATA15 bytes. Outcomes go into the inherited fields result, errMsg
 * and entriesNum, and progress goes to taskStateListener.
 */
package com.syteza.clone.contracts.modules.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.syteza.clone.baselib.ZLog;
import com.syteza.clone.contracts.DataItemFileInfo;
import com.syteza.clone.contracts.common.DBHelper;
import com.syteza.clone.contracts.common.FileUtils;
import com.syteza.clone.contracts.common.TaskID;
import com.syteza.clone.contracts.job.BaseTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance runs one of three jobs picked by taskId; validGroupIdList and groupMap carry state
 * between the steps of a single backup or restore and are reset at the start of each.
 */
public class ContactsTask extends BaseTask {
    private final String TAG = "ContactsTask##";

    /**
     * During restore a batch is sent as soon as this many queued contacts carry DATA15 bytes; at
     * 1, each such contact ends its batch on its own.
     */
    private final int RESTORE_MAX_PHOTO_BATCH_LENGTH = 1;
    private final int BACKUP_INTERVAL_LENGTH = 25; //备份操作每25条，做一次进度的计算
    /**
     * Group row ids, as the strings found in DATA1 of group-membership rows, gathered without
     * duplicates while contact data is saved; saveGroupInfo reads it after the contact loop.
     */
    private List<String> validGroupIdList;
    /**
     * Keys are the group _IDs stored in the backup, values are the ids the provider gave the
     * recreated groups; group-membership rows are rewritten through it.
     */
    private Map<Integer, Integer> groupMap;     //恢复联系人时，在将分组数据插入到表中时，需要创建一个新的Map

    public ContactsTask(Context context, TaskID taskId) {
        super(context, taskId);
    }

    /**
     * Reports start, sets taskState to 1 while the chosen job runs, then 2; a taskId matching none
     * of the three branches does no work but still passes through both states.
     */
    @Override
    public void run() {
        if (taskStateListener != null) {
            taskStateListener.onStart(taskId);
        }
        // Backup and restore loops treat a taskState of 2 as a stop request and end as failed, so
        // it must read 1 before they start.
        taskState = 1;
        // Each branch fills result and errMsg itself; run does not inspect them.
        if (TaskID.RetrievalTaskID.CONTACT.equals(taskId)) {
            checkContact();
        } else if (TaskID.BackupTaskID.CONTACT.equals(taskId)) {
            ZLog.d(TAG, "联系人备份开始");
            backupContact();
            ZLog.d(TAG, "联系人备份结束");
        } else if (TaskID.RestoreTaskID.CONTACT.equals(taskId)) {
            ZLog.d(TAG, "联系人恢复开始");
            restoreContact();
            ZLog.d(TAG, "联系人恢复结束");
        }
        // Set after the job returns, whether it succeeded or not.
        taskState = 2;
    }

    /**
     * Counts aggregated contacts only; nothing is read beyond their ids and nothing is written.
     */
    private void checkContact() {
        String[] projection = {ContactsContract.Contacts._ID};
        Cursor cursor = null;

        try {
            cursor = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection,
                    null, null);
            // A null cursor makes getCount throw, which lands in the catch below and sets result
            // to 0.
            entriesNum = cursor.getCount();
            result = 1;
        } catch (Exception exception) {
            exception.printStackTrace();
            result = 0;
            errMsg = "联系人信息查询异常！";
        } finally {
            closeCursor(cursor);
        }
        // Progress 100 is sent on success and on failure alike.
        if (taskStateListener != null) {
            taskStateListener.onUpdateProgress(taskId, 100);
        }
    }

    /**
     * Backup pipeline: clear old files, count contacts, copy raw contacts and their Data rows into
     * contact.db in one transaction, copy referenced groups, then zip the backup folder and
     * publish the zip in dataItemFileInfoList.
     */
    private void backupContact() {
        //先清除所有已有的备份文件；
        cleanOldBackUpFiles();
        //在备份之前，先查询需要备份的联系人总数
        String[] projection = {ContactsContract.Contacts._ID};
        Cursor cursor = null;
        try {
            // This query serves only to count aggregated contacts; the cursor is closed right
            // after.
            cursor = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection,
                    null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor == null) {
            result = 0;
            errMsg = "联系人数量查询失败";
            return;
        }
        int counts = cursor.getCount();         //需要备份的联系人总数
        // entriesNum holds the aggregated contact count, while progress below is measured against
        // raw contacts; several raw contacts can join into one contact, so the two counts can
        // differ.
        entriesNum = counts;
        closeCursor(cursor);                  //关闭Cursor，准备使用新的Cursor，进行其它的查询

        //先查询统计真实联系人的个数
        if (counts == 0) {  //联系人为空，说明没有联系人啊，不需要备份
            result = 1;
            return;
        }
        int realCounts = 0;
        // Raw contacts flagged as deleted in the provider are left out of the copy.
        String selection = ContactsContract.RawContacts.DELETED + " = 0";//0,代表未删除
        cursor = null;
        try {
            // Every column saveRawContactInfo reads must be in ContactContent.rawContactFields, or
            // getColumnIndexOrThrow throws and the backup fails.
            cursor = mContext.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                    ContactContent.rawContactFields, selection, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor == null) {
            result = 0;
            errMsg = "联系人信息查询失败";
            return;
        }
        // realCounts is the denominator for the weighted progress in the loop.
        realCounts = cursor.getCount();

        ZLog.d(TAG, "realCounts=" + realCounts);

        //把联系人数据备份信息插入到数据库文件
        SQLiteDatabase db = null;
        try {
            String dbFilePath = getOrCreateDBPath("contact.db");
            DBHelper dbHelper = new DBHelper(mContext, dbFilePath);
            db = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The cursor is closed here because this early return skips the finally block further
        // down.
        if (db == null) {
            result = 0;
            errMsg = "联系人临时保存文件打开失败！";
            closeCursor(cursor);
            return;
        }

        // Reset so group ids gathered by an earlier run on this instance are not saved again.
        if (validGroupIdList == null) {
            validGroupIdList = new ArrayList<>();
        } else {
            validGroupIdList.clear();
        }

        int interval = 0;   //为了计算进度，备份times次，便更新一次进度
        try {
            // All inserts share one transaction; the finally block commits only when result is 1,
            // so a failed or stopped backup leaves none of this run's rows in contact.db.
            db.beginTransaction();
            boolean hasException = false;
            long contactIndex = 0;
            while (cursor.moveToNext()) {
                // A stop request ends the loop and is treated as a failure, which rolls the
                // transaction back.
                if (this.taskState == 2) {
                    hasException = true;
                    break;
                }

                // Returns the raw contact's provider _ID on success or -1; an exception from it
                // goes to the catch below.
                long rawContactIdx = saveRawContactInfo(cursor, db);
                if (rawContactIdx < 0) {
                    hasException = true;
                    break;
                }
                //保存了RawContactInfo后，需要保存对应的contactData
                long contactId = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.CONTACT_ID));
                boolean isOK = queryAndSaveContactData(rawContactIdx, contactId, db);//关联的contact_data联系人的具体数据，如电话，邮箱之类的
                if (!isOK) {
                    hasException = true;
                    break;
                }
                contactIndex++;
                // interval climbs 0 to 25 over the first 25 contacts; the 26th finds it at 25,
                // resets it and reports, so reports come at contacts 26, 52 and so on. With
                // realCounts 100 and contactIndex 26: 100*26*0.95/100 = 24.7, sent as 24.
                if (interval < BACKUP_INTERVAL_LENGTH) {
                    interval++;
                    continue;
                }
                interval = 0;
                updateProgressWithWeight(contactIndex, realCounts, 0.95f);

                ZLog.d(TAG, "备份了" + contactIndex + "条联系人");
            }

            if (hasException) {
                result = 0;
            } else {
                // The contact loop fills 0 to 95 percent; 95 marks it done before groups are
                // copied.
                if (this.taskStateListener != null) {
                    this.taskStateListener.onUpdateProgress(taskId, 95);
                }
                // Groups can only be saved after the loop, because validGroupIdList is filled by
                // saveContactData as Data rows are copied.
                boolean groupIsOk = saveGroupInfo(db);
                if (!groupIsOk) {
                    result = 0;
                } else {
                    result = 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = 0;
        } finally {
            // endTransaction commits only if setTransactionSuccessful was called, which happens
            // only for result 1; any other result rolls back.
            if (db != null) {
                try {
                    if (result == 1) {
                        db.setTransactionSuccessful();
                    }
                    db.endTransaction();
                    db.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            closeCursor(cursor);
        }

        if (result == 0) {
            errMsg = "联系人数据保存失败";
        } else {
            // The whole backup folder, including the photo files written by exportHeadPhoto, goes
            // into the zip.
            String backUpFilePath = getOrCreateBackupPath();
            String backUpZipPath = getOrCreateZipPath();
            boolean isZipOk = false;
            try {
                isZipOk = FileUtils.folderZip(backUpFilePath, backUpZipPath);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (isZipOk) {
                result = 1;
                // The list ends up with exactly one entry, the zip, with its path and length in
                // bytes.
                if (dataItemFileInfoList == null) {
                    dataItemFileInfoList = new ArrayList<>();
                } else {
                    dataItemFileInfoList.clear();
                }
                try {
                    File file = new File(backUpZipPath);
                    entriesSize = file.length();
                    DataItemFileInfo dataItemFileInfo = new DataItemFileInfo(taskId.getValue(), backUpZipPath, file.length());
                    dataItemFileInfoList.add(dataItemFileInfo);

                    //删除备份的保存文件
                    File backUpFile = new File(backUpFilePath);
                    // The unzipped folder is removed once zipped; restore recreates it by
                    // unzipping. An exception in this block is only logged and result stays 1.
                    FileUtils.deleteFile(backUpFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (taskStateListener != null) {
                    taskStateListener.onUpdateProgress(taskId, 100);
                }
            } else {
                // A zip failure turns the whole backup into a failure even though contact.db was
                // committed.
                result = 0;
                errMsg = "备份数据压缩失败";
            }
        }
    }

    //保存联系人RawContactInfo
    private long saveRawContactInfo(Cursor cursor, SQLiteDatabase db) throws Exception {
        // The provider _ID is kept as the row id, so contact_data rows, which store
        // RAW_CONTACT_ID, can be matched back to it on restore. Nullable text columns use bindNull
        // because bindString rejects null.
        String rawContactInsertStmt = "insert into raw_contacts" +
                "(" +
                ContactsContract.RawContacts._ID +
                ", " + ContactsContract.RawContacts.ACCOUNT_NAME +
                ", " + ContactsContract.RawContacts.ACCOUNT_TYPE +
                ", " + ContactsContract.RawContacts.DIRTY +
                ", " + ContactsContract.RawContacts.STARRED +
                ", " + ContactsContract.RawContacts.AGGREGATION_MODE +
                ", " + ContactsContract.RawContacts.SYNC1 +
                ", " + ContactsContract.RawContacts.SYNC2 +
                ", " + ContactsContract.RawContacts.SYNC3 +
                ", " + ContactsContract.RawContacts.SYNC4 +
                ")  values(?,?,?,?,?,?,?,?,?,?)";
        // -1 is the failure value backupContact checks for.
        long result = -1;
        SQLiteStatement statement = null;
        try {
            // A statement is compiled for each row and closed in finally; exceptions are not
            // caught here and reach backupContact.
            statement = db.compileStatement(rawContactInsertStmt);
            long id = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts._ID));
            statement.bindLong(1, id);

            String accountName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.ACCOUNT_NAME));
            if (accountName == null) {
                statement.bindNull(2);
            } else {
                statement.bindString(2, accountName);
            }

            String accountType = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.ACCOUNT_TYPE));
            if (accountType == null) {
                statement.bindNull(3);
            } else {
                statement.bindString(3, accountType);
            }
            statement.bindLong(4, cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.DIRTY)));
            statement.bindLong(5, cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.STARRED)));

            long aggregationMode = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.AGGREGATION_MODE));//合并
            statement.bindLong(6, aggregationMode);

            String sync1 = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.SYNC1));
            if (sync1 == null) {
                statement.bindNull(7);
            } else {
                statement.bindString(7, sync1);
            }
            String sync2 = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.SYNC2));
            if (sync2 == null) {
                statement.bindNull(8);
            } else {
                statement.bindString(8, sync2);
            }
            String sync3 = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.SYNC3));
            if (sync3 == null) {
                statement.bindNull(9);
            } else {
                statement.bindString(9, sync3);
            }
            String sync4 = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.SYNC4));
            if (sync4 == null) {
                statement.bindNull(10);
            } else {
                statement.bindString(10, sync4);
            }

            // executeInsert gives the new row id or -1; on success the method returns the provider
            // _ID rather than that row id.
            long rawContactIdx = statement.executeInsert();
            if (rawContactIdx > 0) {
                result = id;
            }
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    //查询并且保存ContactData
    private boolean queryAndSaveContactData(long rawContactIndex, long contactId, SQLiteDatabase db) {
        // Returns true only when every Data row of the raw contact is copied, or when it has none;
        // a failed query gives false.
        boolean result = false;
        String selection = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactIndex;
        Cursor cursor = null;
        try {
            // ContactContent.contactDataFields must hold every column saveContactData reads,
            // including RawContacts.ACCOUNT_TYPE, which the Data view exposes.
            cursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, ContactContent.contactDataFields,
                    selection, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor == null) {
            return result;
        }
        result = false;
        int rows = cursor.getCount();
        // A raw contact with no Data rows is not an error; there is simply nothing to copy.
        if (rows == 0) {    //查询RawContact下数据为空，不到数据啊，说没有真实的联系人数据啊，不需要备份；算正常结束了；
            closeCursor(cursor);
            return true;
        }

        //说明cursor不为空
        try {
            // Copying stops at the first row that fails; backupContact then aborts and the
            // transaction is rolled back.
            while (cursor.moveToNext()) {
                result = false;
                result = saveContactData(cursor, db, contactId);
                if (!result) {  //如果保存ContactData失败，就直接放回false，立即结束
                    break;
                }
            }
        } catch (Exception e) {
            // saveContactData has no catch of its own, so its exceptions, such as a missing
            // column, end up here as false.
            e.printStackTrace();
            result = false;
        } finally {
            closeCursor(cursor);
        }
        return result;
    }

    /**
     * Copies one Data row into contact_data, recording group ids for membership rows and exporting
     * the full-size photo for photo rows; returns false when the insert fails or the photo export
     * throws, and lets other exceptions reach the caller.
     */
    private boolean saveContactData(Cursor cursor, SQLiteDatabase db, long contactId) {
        String contactDataInsertStmt = "insert into contact_data" +
                "(" +
                ContactsContract.Data._ID +
                ", " + ContactsContract.Data.MIMETYPE +
                ", " + ContactsContract.Data.RAW_CONTACT_ID +
                ", " + ContactsContract.Data.STARRED +
                ", " + ContactsContract.RawContacts.ACCOUNT_TYPE +
                ", " + ContactsContract.Data.DATA1 +
                ", " + ContactsContract.Data.DATA2 +
                ", " + ContactsContract.Data.DATA3 +
                ", " + ContactsContract.Data.DATA4 +
                ", " + ContactsContract.Data.DATA5 +
                ", " + ContactsContract.Data.DATA6 +
                ", " + ContactsContract.Data.DATA7 +
                ", " + ContactsContract.Data.DATA8 +
                ", " + ContactsContract.Data.DATA9 +
                ", " + ContactsContract.Data.DATA10 +
                ", " + ContactsContract.Data.DATA11 +
                ", " + ContactsContract.Data.DATA12 +
                ", " + ContactsContract.Data.DATA13 +
                ", " + ContactsContract.Data.DATA14 +
                ", " + ContactsContract.Data.DATA15 +
                ")  values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

        long result = -1;
        String mimeType = null;
        long contactIdx = 0;
        byte[] data15 = null;
        SQLiteStatement statement = null;
        try {
            statement = db.compileStatement(contactDataInsertStmt);
            contactIdx = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.Data._ID));
            // The Data _ID is kept; restore uses it to look up the photo file named after it.
            statement.bindLong(1, contactIdx);
            mimeType = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE));

            if (mimeType == null) statement.bindNull(2);
            else statement.bindString(2, mimeType);

            // This RAW_CONTACT_ID is what buildContactDataOperations selects on during restore.
            statement.bindLong(3, cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.Data.RAW_CONTACT_ID)));
            statement.bindLong(4, cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.Data.STARRED)));

            String accountType = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.ACCOUNT_TYPE));
            if (accountType == null) statement.bindNull(5);
            else statement.bindString(5, accountType);

            String data1 = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.DATA1));
            if (data1 == null) {
                statement.bindNull(6);
            } else {
                statement.bindString(6, data1);
                // For membership rows DATA1 holds the group row id, cached so saveGroupInfo copies
                // just the groups in use.
                if (ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    addGroupsToCache(data1);
                }
            }

            String data2 = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.DATA2));
            if (data2 == null) statement.bindNull(7);
            else statement.bindString(7, data2);

            String data3 = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.DATA3));
            if (data3 == null) statement.bindNull(8);
            else statement.bindString(8, data3);

            String data4 = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.DATA4));
            if (data4 == null) statement.bindNull(9);
            else statement.bindString(9, data4);

            String data5 = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.DATA5));
            if (data5 == null) statement.bindNull(10);
            else statement.bindString(10, data5);

            String data6 = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.DATA6));
            if (data6 == null) statement.bindNull(11);
            else statement.bindString(11, data6);

            String data7 = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.DATA7));
            if (data7 == null) statement.bindNull(12);
            else statement.bindString(12, data7);

            String data8 = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.DATA8));
            if (data8 == null) statement.bindNull(13);
            else statement.bindString(13, data8);

            String data9 = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.DATA9));
            if (data9 == null) statement.bindNull(14);
            else statement.bindString(14, data9);

            String data10 = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.DATA10));
            if (data10 == null) statement.bindNull(15);
            else statement.bindString(15, data10);

            String data11 = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.DATA11));
            if (data11 == null) statement.bindNull(16);
            else statement.bindString(16, data11);

            String data12 = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.DATA12));
            if (data12 == null) statement.bindNull(17);
            else statement.bindString(17, data12);

            String data13 = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.DATA13));
            if (data13 == null) statement.bindNull(18);
            else statement.bindString(18, data13);

            String data14 = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.DATA14));
            if (data14 == null) statement.bindNull(19);
            else statement.bindString(19, data14);

            // DATA15 is read as bytes; an empty array is stored as NULL, the same as no value.
            data15 = cursor.getBlob(cursor.getColumnIndexOrThrow(ContactsContract.Data.DATA15));
            if (data15 == null || data15.length == 0) {
                statement.bindNull(20);
            } else {
                statement.bindBlob(20, data15);
            }
            long obj = statement.executeInsert();
            if (obj > 0) {
                result = contactIdx;
            } else {
                result = -1;
            }
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The photo is exported only after the row insert succeeded.
        if (result <= 0) {
            return false;
        } else {
            boolean ret = true;
            // Export is tried for photo rows whose DATA15 is non-null, writing a file named by
            // this row's Data _ID.
            if (ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mimeType) &&
                    data15 != null) {   //数据是头像照片
                try {
                    // An export exception makes this row fail, which fails the whole backup.
                    ret = exportHeadPhoto(contactId, contactIdx);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    ret = false;
                }
            }
            return ret;
        }
    }

    //把联系人的分组信息保存起来
    private boolean saveGroupInfo(SQLiteDatabase db) throws Exception {
        // With no cached ids it returns true without a query, which also avoids building an empty
        // IN () clause.
        if (validGroupIdList == null || validGroupIdList.isEmpty()) return true;
        StringBuilder placeholder = new StringBuilder();
        String[] selectionArgs = new String[validGroupIdList.size()];

        // Builds one placeholder per id: ids "3", "7", "9" give "?, ?, ?" and selectionArgs {"3",
        // "7", "9"}.
        for (int i = 0; i < validGroupIdList.size(); i++) {
            if (i < validGroupIdList.size() - 1) {
                placeholder.append("?, ");
            } else {
                placeholder.append("?");
            }
            selectionArgs[i] = validGroupIdList.get(i);
        }
        // Groups flagged deleted are left out even when referenced; at restore their membership
        // rows find no groupMap entry and are skipped.
        String selection = ContactsContract.Groups.DELETED + " = 0" + " and "
                + ContactsContract.Groups._ID + " in (" + placeholder + ")";


        String groupInsertStmt = "insert into contact_group" +
                "(" +
                ContactsContract.Groups._ID +
                ", " + ContactsContract.Groups.TITLE +
                ", " + ContactsContract.Groups.DIRTY +
                ", " + ContactsContract.Groups.NOTES +
                ", " + ContactsContract.Groups.FAVORITES +
                ", " + ContactsContract.Groups.GROUP_VISIBLE +
                ", " + ContactsContract.Groups.GROUP_IS_READ_ONLY +
                ", " + ContactsContract.Groups.SYNC1 +
                ", " + ContactsContract.Groups.SYNC2 +
                ", " + ContactsContract.Groups.SYNC3 +
                ", " + ContactsContract.Groups.SYNC4 +
                ")  values(?,?,?,?,?,?,?,?,?,?,?)";

        Cursor cursor = null;
        SQLiteStatement sqLiteStatement = null;
        boolean result = true;
        try {
            // One statement is compiled and reused for every group; each row binds all 11
            // parameters again, so no value carries over from the previous row.
            sqLiteStatement = db.compileStatement(groupInsertStmt);
            // ContactContent.groupFields must contain all 11 columns bound below; a null cursor
            // throws at moveToNext and the exception reaches backupContact.
            cursor = mContext.getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
                    ContactContent.groupFields, selection, selectionArgs, null);

            while (cursor.moveToNext()) {
                // A stop request makes the group step fail, so backupContact rolls back
                // everything.
                if (taskState == 2) {
                    result = false;
                    break;
                }
                bindValueForDatabase(sqLiteStatement, 1, cursor, ContactsContract.Groups._ID, true);
                bindValueForDatabase(sqLiteStatement, 2, cursor, ContactsContract.Groups.TITLE, false);
                bindValueForDatabase(sqLiteStatement, 3, cursor, ContactsContract.Groups.DIRTY, true);
                bindValueForDatabase(sqLiteStatement, 4, cursor, ContactsContract.Groups.NOTES, false);
                bindValueForDatabase(sqLiteStatement, 5, cursor, ContactsContract.Groups.FAVORITES, true);
                bindValueForDatabase(sqLiteStatement, 6, cursor, ContactsContract.Groups.GROUP_VISIBLE, true);
                bindValueForDatabase(sqLiteStatement, 7, cursor, ContactsContract.Groups.GROUP_IS_READ_ONLY, true);
                bindValueForDatabase(sqLiteStatement, 8, cursor, ContactsContract.Groups.SYNC1, false);
                bindValueForDatabase(sqLiteStatement, 9, cursor, ContactsContract.Groups.SYNC2, false);
                bindValueForDatabase(sqLiteStatement, 10, cursor, ContactsContract.Groups.SYNC3, false);
                bindValueForDatabase(sqLiteStatement, 11, cursor, ContactsContract.Groups.SYNC4, false);

                if (sqLiteStatement.executeInsert() <= 0) {
                    result = false;
                    break;
                }
            }
        } finally {
            closeCursor(cursor);
            if (sqLiteStatement != null) {
                try {
                    sqLiteStatement.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    //恢复联系人
    private void restoreContact() {
        // Unzips back into the backup folder, where loadHeadImageFromBackup later looks for photo
        // files; nothing else runs if this fails.
        boolean isUnZipOK = unCompressZipFile();
        if (!isUnZipOK) {
            result = 0;
            errMsg = "联系人备份文件解压缩失败";
            return;
        }

        boolean isFailed = false;
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            String dbFilePath = getOrCreateDBPath("contact.db");
            DBHelper dbHelper = new DBHelper(mContext, dbFilePath);
            // contact.db is opened through DBHelper.getReadDataBase with the same path backup
            // wrote to.
            db = dbHelper.getReadDataBase(dbFilePath);
            cursor = db.query("raw_contacts", null,
                    null, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The database is closed here because this early return skips the finally block below.
        if (cursor == null) {
            result = 0;
            errMsg = "联系人备份数据打开失败";
            closeDatabase(db);
            return;
        }
        // entriesNum becomes the number of backed-up raw contacts; zero is success but returns
        // before cleanup, so the unzipped files stay.
        entriesNum = cursor.getCount();
        if (entriesNum <= 0) {
            result = 1;
            closeCursor(cursor);
            closeDatabase(db);
            return;
        }

        try {
            // Groups are recreated before any contact because buildContactDataOperations reads
            // groupMap; a group failure skips the contacts entirely.
            isFailed = !restoreGroupInfo(db);
            if (!isFailed) {
                // log counts raw contacts processed so far and drives both the last-row check and
                // progress.
                int log = 0;
                ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                int batchInsertContacts = 0;
                while (cursor.moveToNext()) {
                    if (taskState == 2) {
                        isFailed = true;
                        break;
                    }
                    // Returns 1 when this contact queued DATA15 bytes, else 0.
                    int rowsPhoto = buildContactOperations(cursor, db, ops);
                    batchInsertContacts += rowsPhoto;
                    log++;

                    // A batch is sent when ops reach 500, when the last row has been processed, or
                    // when the photo count reaches RESTORE_MAX_PHOTO_BATCH_LENGTH. Three
                    // photo-less contacts of 4 ops each: rows 1 and 2 continue with 4 and 8 ops,
                    // row 3 is the last and sends 12. The size check runs after a whole contact is
                    // added, so a batch can pass 500.
                    if (ops.size() < 500 && log < cursor.getCount() && batchInsertContacts < RESTORE_MAX_PHOTO_BATCH_LENGTH) {
                        continue;
                    }

                    // Back-references resolve only within one batch, so a raw contact and all its
                    // data rows are always sent together; ops is cleared only after this call.
                    ContentProviderResult[] cpResults = mContext.getContentResolver().applyBatch(
                            ContactsContract.AUTHORITY, ops);

                    // Each operation must yield one result; any mismatch fails the restore.
                    if (cpResults == null || ops.size() != cpResults.length) {
                        isFailed = true;
                        break;
                    }

                    if (!checkCommitResult(cpResults)) {
                        isFailed = true;
                        break;
                    }
                    // Committed batches stay in the provider, so a later failure leaves earlier
                    // contacts restored.
                    ops.clear();
                    batchInsertContacts = 0;
                    ZLog.d(TAG, "联系人恢复了：" + log + "条");
                    // Progress uses integer division: 3 of 7 contacts gives 300/7 = 42.
                    updateProgress(log, entriesNum);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            isFailed = true;
        } finally {
            closeCursor(cursor);
            closeDatabase(db);
        }

        if (isFailed) {
            result = 0;
            errMsg = "联系人数据恢复失败";
        } else {
            result = 1;
            //删除备份文件及解压缩文件
            cleanOldBackUpFiles();
        }
        // Progress 100 is sent whatever the outcome.
        if (taskStateListener != null) {
            taskStateListener.onUpdateProgress(taskId, 100);
        }
    }

    /**
     * Resets groupMap, then recreates each saved group in order; stops on the first false or a
     * stop request, and exceptions propagate to restoreContact.
     */
    private boolean restoreGroupInfo(SQLiteDatabase db) throws IOException {
        boolean res = true;
        if (groupMap == null) {
            groupMap = new HashMap<>();
        } else {
            groupMap.clear();
        }
        Cursor cursor = null;
        try {
            cursor = db.query(
                    "contact_group",
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);

            while (cursor.moveToNext()) {
                if (taskState == 2) {
                    res = false;
                    break;
                }
                // insertGroup returns true or throws, so in practice only a stop request makes res
                // false here.
                res = insertGroup(cursor);
                if (!res) break;
            }
        } finally {
            closeCursor(cursor);
        }
        return res;
    }

    /**
     * Only non-null columns are copied, so the provider applies its defaults for the rest; _ID is
     * not sent, so the provider picks a new id.
     */
    private boolean insertGroup(Cursor cursor) throws IOException {
        if (cursor == null) return false;
        ContentValues contentValues = new ContentValues();
        if (!cursor.isNull(cursor.getColumnIndexOrThrow(ContactsContract.Groups.TITLE))) {
            contentValues.put(ContactsContract.Groups.TITLE, cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Groups.TITLE)));
        }
        if (!cursor.isNull(cursor.getColumnIndexOrThrow(ContactsContract.Groups.DIRTY))) {
            contentValues.put(ContactsContract.Groups.DIRTY, cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.Groups.DIRTY)));
        }
        if (!cursor.isNull(cursor.getColumnIndexOrThrow(ContactsContract.Groups.NOTES))) {
            contentValues.put(ContactsContract.Groups.NOTES, cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Groups.NOTES)));
        }
        if (!cursor.isNull(cursor.getColumnIndexOrThrow(ContactsContract.Groups.FAVORITES))) {
            contentValues.put(ContactsContract.Groups.FAVORITES, cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.Groups.FAVORITES)));
        }
        if (!cursor.isNull(cursor.getColumnIndexOrThrow(ContactsContract.Groups.GROUP_VISIBLE))) {
            contentValues.put(ContactsContract.Groups.GROUP_VISIBLE, cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.Groups.GROUP_VISIBLE)));
        }
        if (!cursor.isNull(cursor.getColumnIndexOrThrow(ContactsContract.Groups.GROUP_IS_READ_ONLY))) {
            contentValues.put(ContactsContract.Groups.GROUP_IS_READ_ONLY, cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.Groups.GROUP_IS_READ_ONLY)));
        }
        if (!cursor.isNull(cursor.getColumnIndexOrThrow(ContactsContract.Groups.SYNC1))) {
            contentValues.put(ContactsContract.Groups.SYNC1, cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Groups.SYNC1)));
        }
        if (!cursor.isNull(cursor.getColumnIndexOrThrow(ContactsContract.Groups.SYNC2))) {
            contentValues.put(ContactsContract.Groups.SYNC2, cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Groups.SYNC2)));
        }
        if (!cursor.isNull(cursor.getColumnIndexOrThrow(ContactsContract.Groups.SYNC3))) {
            contentValues.put(ContactsContract.Groups.SYNC3, cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Groups.SYNC3)));
        }
        if (!cursor.isNull(cursor.getColumnIndexOrThrow(ContactsContract.Groups.SYNC4))) {
            contentValues.put(ContactsContract.Groups.SYNC4, cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Groups.SYNC4)));
        }

        // oldId is the backed-up _ID, the same value membership rows stored in DATA1.
        int oldId = cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.Groups._ID));
        Uri groupUri = mContext.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, contentValues);
        // The new id is the last path segment of the returned Uri: .../groups/42 maps oldId to 42.
        // A parse failure throws and fails the restore.
        String g_id = groupUri.getLastPathSegment();
        groupMap.put(oldId, Integer.parseInt(g_id));
        return true;
    }


    private int buildContactOperations(Cursor cursor, SQLiteDatabase db, ArrayList<ContentProviderOperation> operationList) throws IOException {
        // The raw contact insert is about to take this index in the list: with 7 ops already
        // queued it becomes op 7, and its data rows back-reference 7.
        int beforeOperationCounts = operationList.size();
        ContentProviderOperation.Builder contentProviderBuilder = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);

        // Every restored raw contact gets this fixed account name and type; the account columns
        // saved in raw_contacts are not used.
        contentProviderBuilder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, "Phone");
        contentProviderBuilder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, "Local Phone Account");

        // putIntegerBuildValue skips NULL columns so the provider's defaults apply.
        putIntegerBuildValue(ContactsContract.RawContacts.DIRTY, cursor, contentProviderBuilder);
        putIntegerBuildValue(ContactsContract.RawContacts.STARRED, cursor, contentProviderBuilder);
        putIntegerBuildValue(ContactsContract.RawContacts.AGGREGATION_MODE, cursor, contentProviderBuilder);
        putStringBuildValue(ContactsContract.RawContacts.SYNC1, cursor, contentProviderBuilder);
        putStringBuildValue(ContactsContract.RawContacts.SYNC2, cursor, contentProviderBuilder);
        putStringBuildValue(ContactsContract.RawContacts.SYNC3, cursor, contentProviderBuilder);
        putStringBuildValue(ContactsContract.RawContacts.SYNC4, cursor, contentProviderBuilder);

        // withYieldAllowed lets the provider yield between operations of a long batch.
        ContentProviderOperation operation = contentProviderBuilder.withYieldAllowed(true).build();
        if (operation != null) {
            operationList.add(operation);
        }
        //获取rawContactsId
        int id = cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts._ID));
        int rows = buildContactDataOperations(id, beforeOperationCounts, operationList, db);
        return rows;
    }

    /**
     * Queues one Data insert per saved row of the raw contact, with RAW_CONTACT_ID taken from the
     * result of the operation at backReferenceIndex; returns 1 if any queued row carries DATA15
     * bytes.
     */
    private int buildContactDataOperations(int rawContactsIndex, int backReferenceIndex,
                                           List<ContentProviderOperation> operation, SQLiteDatabase db) throws IOException {
        Cursor cursor = null;
        int rows = 0;
        try {
            cursor = db.query(
                    "contact_data",
                    ContactContent.contactDataFields,
                    ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactsIndex, null, null, null, null);

            while (cursor.moveToNext()) {
                ContentProviderOperation.Builder contentProviderBuilder
                        = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                //绑定ID
                contentProviderBuilder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backReferenceIndex);
                // MIMETYPE is required for the provider to know the row's kind; a NULL value here
                // is skipped like other columns.
                putStringBuildValue(ContactsContract.Data.MIMETYPE, cursor, contentProviderBuilder);
                //保存联系人的数据
                String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE));
                if (ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    // DATA1 is read as an int even though it was saved as a string. A row whose
                    // group was not copied has no entry in groupMap and is skipped.
                    int groupId = cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.Data.DATA1));
                    Integer newGroupId = groupMap.get(groupId);
                    if (newGroupId == null) continue;
                    contentProviderBuilder.withValue(ContactsContract.Data.DATA1, String.valueOf(newGroupId.intValue()));
                } else {
                    putStringBuildValue(ContactsContract.Data.DATA1, cursor, contentProviderBuilder);
                }
                putStringBuildValue(ContactsContract.Data.DATA2, cursor, contentProviderBuilder);
                putStringBuildValue(ContactsContract.Data.DATA3, cursor, contentProviderBuilder);
                putStringBuildValue(ContactsContract.Data.DATA4, cursor, contentProviderBuilder);
                putStringBuildValue(ContactsContract.Data.DATA5, cursor, contentProviderBuilder);
                putStringBuildValue(ContactsContract.Data.DATA6, cursor, contentProviderBuilder);
                putStringBuildValue(ContactsContract.Data.DATA7, cursor, contentProviderBuilder);
                putStringBuildValue(ContactsContract.Data.DATA8, cursor, contentProviderBuilder);
                putStringBuildValue(ContactsContract.Data.DATA9, cursor, contentProviderBuilder);
                putStringBuildValue(ContactsContract.Data.DATA10, cursor, contentProviderBuilder);
                putStringBuildValue(ContactsContract.Data.DATA11, cursor, contentProviderBuilder);
                putStringBuildValue(ContactsContract.Data.DATA12, cursor, contentProviderBuilder);
                putStringBuildValue(ContactsContract.Data.DATA13, cursor, contentProviderBuilder);
                putStringBuildValue(ContactsContract.Data.DATA14, cursor, contentProviderBuilder);

                byte[] data15 = null;
                // Photo rows first try the full-size file saved under their Data _ID.
                if (ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    int contactDataId = cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.Data._ID));
                    data15 = loadHeadImageFromBackup(contactDataId);
                }

                // A missing or unreadable file gives null, so the DATA15 bytes from the backup are
                // used instead.
                if (data15 == null) {
                    data15 = cursor.getBlob(cursor.getColumnIndexOrThrow(ContactsContract.Data.DATA15));
                }

                // rows is set to 1 for any row with DATA15 bytes, of any MIME type, and is not
                // reset for the rest of the raw contact.
                if (data15 != null && data15.length > 0) {
                    contentProviderBuilder.withValue(ContactsContract.Data.DATA15, data15);
                    rows = 1;
                }

                ContentProviderOperation operation1 = contentProviderBuilder.withYieldAllowed(true).build();
                if (operation1 != null) {
                    operation.add(operation1);
                }
            }
        } finally {
            closeCursor(cursor);
        }
        return rows;
    }

    /**
     * NULL columns are left out of the insert instead of being sent as null.
     */
    private void putStringBuildValue(String key, Cursor cursor, ContentProviderOperation.Builder builder) {
        int index = cursor.getColumnIndexOrThrow(key);
        if (cursor.isNull(index)) {
            return;
        } else {
            builder.withValue(key, cursor.getString(index));
        }
    }

    /**
     * Reads the value as a long even though the name says integer.
     */
    private void putIntegerBuildValue(String key, Cursor cursor, ContentProviderOperation.Builder builder) {
        int index = cursor.getColumnIndexOrThrow(key);
        if (cursor.isNull(index)) {
            return;
        } else {
            builder.withValue(key, cursor.getLong(index));
        }
    }

    /**
     * Binds a column of the current cursor row to parameter index: NULL becomes bindNull,
     * otherwise bindLong when isLong is true and bindString when false.
     */
    private void bindValueForDatabase(SQLiteStatement stmt, int index, Cursor cursor, String key, boolean isLong) {
        int keyIndex = cursor.getColumnIndexOrThrow(key);
        if (cursor.isNull(keyIndex)) {
            stmt.bindNull(index);
        } else if (isLong) {
            stmt.bindLong(index, cursor.getLong(keyIndex));
        } else {
            stmt.bindString(index, cursor.getString(keyIndex));
        }
    }

    //检测batch批量插入是否成功
    private boolean checkCommitResult(ContentProviderResult[] contentProviderResults) {
        // A batch counts as committed only if every result has a Uri with a non-empty path; a null
        // array or any bare result fails it.
        boolean result = false;
        if (contentProviderResults == null) return false;
        for (ContentProviderResult contentProviderResult : contentProviderResults) {
            Uri uri = contentProviderResult.uri;
            if (uri == null) return false;
            if (TextUtils.isEmpty(uri.getPath())) {
                return false;
            }
        }
        result = true;
        return result;
    }

    /**
     * Restores the backup folder from the zip at getOrCreateZipPath.
     */
    private boolean unCompressZipFile() {
        String backUpFilePath = getOrCreateBackupPath();
        String backUpZipPath = getOrCreateZipPath();
        boolean isOK = FileUtils.uncompressZipToFile(backUpZipPath, backUpFilePath);
        return isOK;
    }

    //以下几个方法是辅助的方法
    private void closeCursor(Cursor cursor) {
        // Null-safe; close errors are only logged.
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Null-safe; close errors are only logged.
     */
    private void closeDatabase(SQLiteDatabase sqLiteDatabase) {
        if (sqLiteDatabase != null) {
            try {
                sqLiteDatabase.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Integer percent of completed over entriesNum; zero or negative totals send nothing.
     */
    private void updateProgress(long completed, long entriesNum) {
        if (entriesNum <= 0) return;
        int progress = (int) (completed * 100 / entriesNum);

        if (taskStateListener != null) {
            taskStateListener.onUpdateProgress(taskId, progress);
        }
    }

    /**
     * Same as updateProgress but scaled: 26 of 100 with weight 0.95 gives 24.7, truncated to 24;
     * the multiplication by the float weight keeps the division fractional.
     */
    private void updateProgressWithWeight(long completed, long totalNum, float weight) {
        if (totalNum <= 0) return;
        int progress = (int) (100 * completed * weight / totalNum);
        if (taskStateListener != null) {
            taskStateListener.onUpdateProgress(taskId, progress);
        }
    }

    /**
     * Reads the whole file named by contactDataId from the backup folder in 1 KiB chunks; any
     * exception, such as a missing file, yields null.
     */
    private byte[] loadHeadImageFromBackup(int contactDataId) {
        byte[] result = null;
        BufferedInputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        try {
            byte[] buffer = new byte[1024];
            String folderPath = getOrCreateBackupPath();
            File file = new File(folderPath + "/" + contactDataId);
            inputStream = new BufferedInputStream(new FileInputStream(file));
            outputStream = new ByteArrayOutputStream();
            int length ;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            result = outputStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Writes the full-size photo of the photo row photoId, if it has one, to a file in the backup
     * folder named photoId, where photoId is the Data _ID. Returns true or throws; saveContactData
     * turns a throw into a failed backup.
     */
    public boolean exportHeadPhoto(long contactId, long photoId)
            throws Exception {
        // Stays null when the row has no full-size photo file.
        Long photoFileId = null;
        // Looks up PHOTO_FILE_ID of the Data row with _ID photoId.
        Cursor photoCursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO_FILE_ID},
                ContactsContract.Data._ID + " = ?", new String[]{String.valueOf(photoId)}, null);
        if (photoCursor != null) {
            try {
                if (photoCursor.moveToFirst() && !photoCursor.isNull(0)) {
                    photoFileId = photoCursor.getLong(0);
                }
            } finally {
                closeCursor(photoCursor);
            }
        }
        // Without a file id there is nothing to export; the row's DATA15 bytes in contact.db are
        // kept.
        if (photoFileId == null) return true;
        // The full-size image is read from DisplayPhoto by its file id.
        Uri uri = ContentUris.withAppendedId(ContactsContract.DisplayPhoto.CONTENT_URI, photoFileId);

        FileOutputStream fo = null;
        InputStream input = null;
        try {
            String headImagePath = getOrCreateBackupPath();
            // Named by the Data _ID so loadHeadImageFromBackup can find it during restore.
            File file = new File(headImagePath + "/" + photoId);

            input = mContext.getContentResolver().openInputStream(uri);
            // A null stream is also treated as nothing to export, not as an error.
            if (input == null) return true;
            fo = new FileOutputStream(file);
            byte[] data = new byte[1024];
            int length = -1;

            // Copies the image in 1 KiB chunks; a read or write error throws to saveContactData.
            while ((length = input.read(data)) != -1) {
                fo.write(data, 0, length);
            }
            ZLog.d(TAG, "头像保存成功了, 文件名 = " + photoId);

        } finally {
            if (null != input) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (null != fo) {
                try {
                    fo.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Deletes the backup folder and then the zip; called before a backup and after a successful
     * restore.
     */
    private boolean cleanOldBackUpFiles() {
        boolean ret = true;
        try {
            String backUpFilePath = getOrCreateBackupPath();
            File file = new File(backUpFilePath);
            ret = FileUtils.deleteFile(file);

            String backUpZipPath = getOrCreateZipPath();
            file = new File(backUpZipPath);
            ret = FileUtils.deleteFile(file);
        } catch (Exception e) {
            ret = false;
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Adds group id strings once each, using a linear scan: "5" seen on three membership rows is
     * stored once.
     */
    private void addGroupsToCache(String group) {
        if (group == null) return;

        if (validGroupIdList == null) validGroupIdList = new ArrayList<>();
        boolean isContain = false;
        for (String s : validGroupIdList) {
            if (s.equals(group)) {
                isContain = true;
                break;
            }
        }
        if (!isContain) validGroupIdList.add(group);
    }

}
