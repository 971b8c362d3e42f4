/*
 * Backs up, restores or counts the device's SMS and MMS through the telephony content providers,
 * picking the job from the task ID given at construction. Backup copies SMS rows into an SQLite
 * file in batches of 50. It then copies MMS message, address and part rows, writes part
 * attachments as files, and zips the backup folder. Restore unzips that archive, reinserts SMS
 * through provider batches, then recreates each MMS under a new ID and links its addresses and
 * parts through the old ID. The task's result, errMsg, entriesNum and taskState fields carry
 * outcome and counts from step to step. Progress gives SMS the first 90 percent and MMS the rest.
 */
package com.syteza.clone.contracts.modules.sms;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;

import com.syteza.clone.baselib.ZLog;
import com.syteza.clone.contracts.DataItemFileInfo;
import com.syteza.clone.contracts.common.DBHelper;
import com.syteza.clone.contracts.common.FileUtils;
import com.syteza.clone.contracts.common.TaskID;
import com.syteza.clone.contracts.job.BaseTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One instance serves one task ID. run is its only public entry point, and every other method is a
 * private step reached from it.
 */
public class SmsTask extends BaseTask {
    private final String TAG = "SmsTask##";
    /** 短彩信备份过程 查询的每批数据大小 */
    private final int BACKUP_INTERVAL_LENGTH = 50;
    /** 短彩信数据存储过程中，非0的整型默认值 */
    private final int NO_INTEGER_VAULE = -99999;
    /**短彩信备份的进度权重（短彩信占彩信的比例）*/
    private final float SMS_RATE = 0.9f;
    /** 短彩信还原 彩信备份时，用于作本地号码的默认地址token */
    private final String LOCAL_MMS_ADDRESS = "insert-address-token";


    /**
     * The base class keeps the context and task ID. Only the task ID decides which of the three
     * jobs run executes.
     */
    public SmsTask(Context context, TaskID taskID) {
        super(context, taskID);
    }

    @Override
    public void run() {
        if (taskStateListener != null) {
            taskStateListener.onStart(taskId);
        }
        // taskState is 1 while a job runs. Every loop in the backup and restore steps stops as
        // soon as it reads 2, and run sets 2 only after the chosen job returns.
        taskState = 1;
        // Each task family has its own SMS constant. An ID that matches none of them runs no job,
        // but the state still goes from 1 to 2.
        if (TaskID.RetrievalTaskID.SMS.equals(taskId)) {
            checkSMS();
        } else if (TaskID.BackupTaskID.SMS.equals(taskId)) {
            ZLog.d(TAG,"短信备份开始");
            backupSMS();
            ZLog.d(TAG,"短信备份结束");
        } else if (TaskID.RestoreTaskID.SMS.equals(taskId)) {
            ZLog.d(TAG,"短信恢复开始");
            restoreSMS();
            ZLog.d(TAG,"短信恢复结束");
        }
        taskState = 2;
    }

    /**
     * 获取短信数量
     */
    private void checkSMS() {
        // Counts SMS rows with a small projection, stores the count in entriesNum and sets result
        // to 1. A query that throws, or a null cursor whose getCount throws, is caught, and result
        // becomes 0 with an error message.
        Cursor cursor = null;
        String[] projection = {"date",
                "type",
                "read",
                "_id",
                "address"
        };
        ContentResolver smsResolver = mContext.getContentResolver();
        try {
            cursor = smsResolver.query(SmsContent.SMS_Uri, projection, null, null);
            entriesNum = cursor.getCount();
            result = 1;
        } catch (Exception e) {
            e.printStackTrace();
            result = 0;
            errMsg = "短信查询异常！";
        } finally {
            closeCursor(cursor);
        }

        // 100 is reported whether the count succeeded or not, so listeners see the step end in
        // both cases.
        if (taskStateListener != null) {
            taskStateListener.onUpdateProgress(taskId, 100);
        }
    }

    /**
     * 备份短信
     */
    private void backupSMS() {
        //1、先判断是否存在之前的短彩信备份文件目录，若存在，则先删除
        cleanOldBackUpFiles();
        //2、遍历所有短信数据，将短信数据存储到数据库中
        //SMS:Short Message Service的缩写
        Cursor smsCursor = null;
        // Every column getSmsInfo reads must be in this projection, because it uses
        // getColumnIndexOrThrow. Dropping one makes every row throw and fails the backup.
        String[] projection = {
                "address",
                "person",
                "date",
                "date_sent",
                "protocol",
                "read",
                "status",
                "type",
                "reply_path_present",
                "subject",
                "body",
                "service_center",
                "seen",
                "locked",
                "_id"
        };
        ContentResolver smsResolver = mContext.getContentResolver();
        try {
            // Rows come oldest first. Restore also sorts sms_infos by date, so messages go back
            // into the provider in chronological order.
            smsCursor = smsResolver.query(SmsContent.SMS_Uri, projection, null, null, "date ASC");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (smsCursor == null) {
            result = 0;
            errMsg = "短信查询失败！";
            return;
        }

        // entriesNum starts as the SMS count here; backupMMS later adds the MMS count to it.
        entriesNum = smsCursor.getCount();
        SQLiteDatabase pstmSQLiteDatabase = null;
        try {
            // The backup file is named sms.db, and restoreSMS and restoreMMS open the same name. A
            // failure to open it closes the SMS cursor and ends the task with result 0.
            String pstmDbPath = getOrCreateDBPath("sms.db");
            DBHelper dbHelper = new DBHelper(mContext, pstmDbPath);
            pstmSQLiteDatabase = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (pstmSQLiteDatabase == null) {
            closeCursor(smsCursor);
            result = 0;
            errMsg = "短信临时保存文件打开失败！";
            return;
        }

        // smsBeanList is the pending batch, and entriesCount counts rows read so far. bUpdate
        // turns false on cancel or on a failed batch insert.
        List<SmsBean> smsBeanList = new ArrayList<>();
        long cursorItem = 0;//当前数据项
        long entriesCount = 0;
        boolean bUpdate = true;
        try {
            // One transaction wraps all batches. setTransactionSuccessful is called only when
            // result ends at 1, so a cancel or failure commits none of the SMS rows.
            pstmSQLiteDatabase.beginTransaction();
            while (smsCursor.moveToNext()) {
                if (taskState == 2) {
                    bUpdate = false;
                    break;
                }
                SmsBean smsInfo = getSmsInfo(smsCursor);
                smsBeanList.add(smsInfo);
                entriesCount++;
                // With 120 rows, batches are written after rows 50 and 100, each followed by a
                // progress update. The last 20 are written after the loop.
                if (smsBeanList.size() >= BACKUP_INTERVAL_LENGTH) {
                    long insertId = batchSaveSms(pstmSQLiteDatabase, smsBeanList);
                    if (insertId <= 0) {
                        bUpdate = false;
                        break;
                    }
                    cursorItem = entriesCount;  //保存当前的数据项（并非指是第几项）
                    // For example, after 100 of 400 rows this reports 22 percent, as traced in
                    // updateProgress.
                    updateProgress(cursorItem, entriesNum, true);
                    smsBeanList.clear();
                }
            }
            // When the cursor runs out with nothing pending, result is 1 without a further insert;
            // an empty SMS store also reaches this branch.
            if (bUpdate) {
                if (smsBeanList.size() > 0) {
                    long insertId = batchSaveSms(pstmSQLiteDatabase, smsBeanList);
                    result = insertId > 0 ? 1 : 0;
                } else {
                    result = 1;
                }
            } else {
                result = 0;
            }
        } catch (Exception e) {
            result = 0;
            e.printStackTrace();
        } finally {
            try {
                if (pstmSQLiteDatabase != null) {
                    // The commit flag must be set before endTransaction. Otherwise endTransaction
                    // rolls back every batch written in this method.
                    if(result == 1){
                        pstmSQLiteDatabase.setTransactionSuccessful();
                    }
                    pstmSQLiteDatabase.endTransaction();
                    pstmSQLiteDatabase.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        closeCursor(smsCursor);
        if (result == 0) {
            errMsg = "短信数据保存失败";
        } else {
            // MMS backup, and with it the zip step, runs only after the SMS rows are stored.
            backupMMS();
        }

        // This final 100 also follows the MMS step, which sends only partial progress of its own.
        if (taskStateListener != null) {
            taskStateListener.onUpdateProgress(taskId, 100);
        }
    }

    /**
     * 将一批短信写入临时备份数据库
     * @return 最后一次插入的行号，失败时为0
     */
    private long batchSaveSms(SQLiteDatabase pstmSQLiteDatabase, List<SmsBean> smsBeans) {
        // The statement is compiled once per batch and rebound for each bean. Every one of the 15
        // slots is rebound on each row, so no value carries over from the previous row.
        SQLiteStatement sqLiteStatement = null;
        long entries = 0;
        try {
            String insertSQL = "insert into sms_infos(_id, address, person, date, date_sent, protocol, read,status, type, reply_path_present, subject, body,service_center, seen, locked)  values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            sqLiteStatement = pstmSQLiteDatabase.compileStatement(insertSQL);
            for (SmsBean smsBean : smsBeans) {
                // The provider's _id is kept, so backup rows carry the same IDs as the source
                // messages.
                long id = smsBean.getId();
                sqLiteStatement.bindLong(1, id);
                if (smsBean.getAddress() != null) {
                    sqLiteStatement.bindString(2, smsBean.getAddress());
                } else {
                    sqLiteStatement.bindNull(2);
                }
                // A NULL person arrives from getSmsInfo as the -99999 sentinel and is written back
                // as NULL, not as that number.
                if (smsBean.getPerson() != NO_INTEGER_VAULE) {
                    sqLiteStatement.bindLong(3, smsBean.getPerson());
                } else {
                    sqLiteStatement.bindNull(3);
                }
                sqLiteStatement.bindLong(4, smsBean.getDate());
                sqLiteStatement.bindLong(5, smsBean.getDateSent());
                sqLiteStatement.bindLong(6, smsBean.getProtocol());
                sqLiteStatement.bindLong(7, smsBean.getRead());
                sqLiteStatement.bindLong(8, smsBean.getStatus());
                sqLiteStatement.bindLong(9, smsBean.getType());
                sqLiteStatement.bindLong(10, smsBean.getReplyPath());
                if (smsBean.getSubject() != null) {
                    sqLiteStatement.bindString(11, smsBean.getSubject());
                } else {
                    sqLiteStatement.bindNull(11);
                }
                if (smsBean.getBody() != null) {
                    sqLiteStatement.bindString(12, smsBean.getBody());
                } else {
                    sqLiteStatement.bindNull(12);
                }
                if (smsBean.getServiceCenter() != null) {
                    sqLiteStatement.bindString(13, smsBean.getServiceCenter());
                } else {
                    sqLiteStatement.bindNull(13);
                }
                sqLiteStatement.bindLong(14, smsBean.getSeen());
                sqLiteStatement.bindLong(15, smsBean.getLocked());

                // executeInsert returns the new row ID, or -1 on failure. Any non-positive value
                // aborts the batch with 0 even if earlier rows went in, and backupSMS then rolls
                // back the whole transaction.
                entries = sqLiteStatement.executeInsert();
                if(entries <= 0){
                    return 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            entries = 0;
        }
        // On success this is the last inserted row ID, which is positive. An empty list would
        // return 0, so callers pass only non-empty lists.
        return entries;
    }

    /**
     * 还原短信
     */
    private void restoreSMS() {
        // Restores the SMS written by backupSMS. It unzips the archive, reads sms_infos by date,
        // inserts rows into the provider in batches of 50, and then moves on to MMS.
        boolean bUpdate = true;
        // Nothing is read if extraction fails; result becomes 0 and MMS restore is skipped as
        // well.
        if (!unCompressZipFile()) {
            result = 0;
            errMsg = "短信备份文件解压缩失败";
            return;
        }

        Cursor cursor = null;
        SQLiteDatabase smsDatabase = null;
        try {
            String smsDbpath = getOrCreateDBPath("sms.db");
            DBHelper helper = new DBHelper(mContext, smsDbpath);
            smsDatabase = helper.getReadDataBase(smsDbpath);
           // All columns are selected, so the cursor exposes the names getSmsInfo needs.
           cursor = smsDatabase.query("sms_infos", null, null, null, null, null, "date ASC");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor == null) {
            closeDatabase(smsDatabase);
            result = 0;
            errMsg = "短信备份数据打开失败";
            return;
        }
        // entriesNum is reset to the SMS count here; restoreMMS later adds the MMS count.
        entriesNum = cursor.getCount();
        List<SmsBean> smsBeans = new ArrayList<>();
        int number = 0;
        try {
            while (true) {
                boolean hasNext = cursor.moveToNext();
                if (hasNext) {
                    if (taskState == 2) {
                        bUpdate = false;
                        break;
                    }
                    SmsBean smsBean = null;
                    // getSmsInfo errors are caught here. A malformed row therefore ends the
                    // restore as a failure instead of throwing out of the loop.
                    try {
                        smsBean = getSmsInfo(cursor);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (null == smsBean) {
                        bUpdate = false;
                        break;
                    }
                    smsBeans.add(smsBean);
                    number++;
                    // 50 matches BACKUP_INTERVAL_LENGTH. With 130 rows, batches go at 50 and 100,
                    // and the remaining 30 go when moveToNext returns false.
                    if (smsBeans.size() >= 50) {
                        ZLog.e("SmsTask##", "短信恢复：" + number);
                        // Each batch is committed to the provider on its own. Rows from earlier
                        // batches stay in place if a later batch fails or the task is cancelled.
                        if (batchRestoreSMS(smsBeans)) {
                            bUpdate = true;
                            updateProgress(number, entriesNum, true);
                            smsBeans.clear();
                        } else {
                            bUpdate = false;
                            break;
                        }
                    }
                } else {
                    if (smsBeans.size() > 0) {
                        if (batchRestoreSMS(smsBeans)) {
                            bUpdate = true;
                        } else {
                            bUpdate = false;
                        }
                    }
                    break;
                }
            }
        } catch (Exception e) {
            bUpdate = false;
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
            closeDatabase(smsDatabase);
        }
        // An empty backup table leaves bUpdate true, so MMS restore still runs.
        if (!bUpdate) {
            result = 0;
            errMsg = "短信数据恢复失败";
        } else {
            restoreMMS();
        }
        if (taskStateListener != null) {
            taskStateListener.onUpdateProgress(taskId, 100);
        }
    }

    /**
     * Maps the current row to an SmsBean. It is used on the provider cursor during backup and on
     * the sms_infos cursor during restore, so both must expose all 15 columns under these names. A
     * missing column throws IllegalArgumentException from getColumnIndexOrThrow.
     */
    private SmsBean getSmsInfo(Cursor cursor) throws Exception {
        SmsBean smsBean = new SmsBean();
        long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        smsBean.setId(id);
        String address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
        smsBean.setAddress(address);

        int type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
        smsBean.setType(type);

        // Only person is checked for NULL. A NULL person becomes the -99999 sentinel so it can
        // later be written as NULL or left out. The other integer columns go through getInt
        // unchecked.
        int cursorIndex = cursor.getColumnIndexOrThrow("person");
        if (cursor.isNull(cursorIndex)) {
            smsBean.setPerson(NO_INTEGER_VAULE);
        } else {
            smsBean.setPerson(cursor.getInt(cursor.getColumnIndexOrThrow("person")));
        }
        smsBean.setDate(cursor.getLong(cursor.getColumnIndexOrThrow("date")));
        smsBean.setDateSent(cursor.getLong(cursor.getColumnIndexOrThrow("date_sent")));
        smsBean.setProtocol(cursor.getInt(cursor.getColumnIndexOrThrow("protocol")));
        smsBean.setRead(cursor.getInt(cursor.getColumnIndexOrThrow("read")));
        smsBean.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow("status")));
        smsBean.setReplyPath(cursor.getInt(cursor.getColumnIndexOrThrow("reply_path_present")));
        smsBean.setSeen(cursor.getInt(cursor.getColumnIndexOrThrow("seen")));
        String subject = cursor.getString(cursor.getColumnIndexOrThrow("subject"));
        smsBean.setSubject(subject);
        String body = cursor.getString(cursor.getColumnIndexOrThrow("body"));
        smsBean.setBody(body);
        String serviceCenter = cursor.getString(cursor.getColumnIndexOrThrow("service_center"));
        smsBean.setServiceCenter(serviceCenter);
        int locked = cursor.getInt(cursor.getColumnIndexOrThrow("locked"));
        smsBean.setLocked(locked);
        return smsBean;
    }

    /**
     * 批量还原短信
     */
    private boolean batchRestoreSMS(List<SmsBean> smsBeans) {
        // A null or empty list counts as success and sends nothing to the provider.
        if (smsBeans == null || smsBeans.isEmpty()) return true;
        boolean bUpdate;
        ArrayList<ContentProviderOperation> operations = null;
        SmsBean pstmSmsInfo;
        Iterator iterator = smsBeans.iterator();
        operations = new ArrayList();
        while (iterator.hasNext()) {
            pstmSmsInfo = (SmsBean) iterator.next();
            // A fresh ContentValues per message. A null subject, body or service center, and the
            // person sentinel, are left out rather than put as null, so this insert does not set
            // those columns.
            ContentValues values = new ContentValues();
            try {
                values.put("address", pstmSmsInfo.getAddress());
                if (pstmSmsInfo.getPerson() != NO_INTEGER_VAULE) {
                    values.put("person", pstmSmsInfo.getPerson());
                }
                values.put("date", pstmSmsInfo.getDate());
                values.put("date_sent", pstmSmsInfo.getDateSent());
                values.put("protocol", pstmSmsInfo.getProtocol());
                values.put("read", pstmSmsInfo.getRead());
                values.put("status", pstmSmsInfo.getStatus());
                values.put("type", pstmSmsInfo.getType());
                values.put("reply_path_present", pstmSmsInfo.getReplyPath());
                if (pstmSmsInfo.getSubject() != null) {
                    values.put("subject", pstmSmsInfo.getSubject());
                }

                if (pstmSmsInfo.getBody() != null) {
                    values.put("body", pstmSmsInfo.getBody());
                }

                if (pstmSmsInfo.getServiceCenter() != null) {
                    values.put("service_center", pstmSmsInfo.getServiceCenter());
                }
                values.put("seen", pstmSmsInfo.getSeen());
                values.put("locked", pstmSmsInfo.getLocked());
                // withYieldAllowed lets the provider yield its transaction between operations, so
                // a large batch need not hold one lock for its whole length.
                operations.add(ContentProviderOperation.newInsert(SmsContent.SMS_Uri).withValues(values).withYieldAllowed(true).build());
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        ContentResolver smsResolver = mContext.getContentResolver();
        boolean saveResult = true;
        ContentProviderResult[] results = null;
        try {
            // The batch goes to the authority sms. Any exception from applyBatch returns false,
            // with nothing printed.
            results = smsResolver.applyBatch("sms", operations);
        } catch (Exception e2) {
            return false;
        }
        // Each operation must produce exactly one result, otherwise the batch counts as failed.
        if (results == null || operations.size() != results.length) {
            return false;
        }

        // Each insert must return a URI with a non-empty path. The first result that does not sets
        // saveResult to false and ends the loop. A result URI whose path is /5 passes, while a
        // null URI fails the batch.
        for (ContentProviderResult result : results) {
            if (!saveResult || (result.uri != null && !TextUtils.isEmpty(result.uri.getPath()))) {
                continue;
            } else {
                saveResult = false;
                break;
            }
        }
        bUpdate = saveResult;
        return bUpdate;
    }

    /**
     * Maps a count to 0 to 100, with SMS filling 0 to 90 and MMS filling 90 to 100. SMS: 100 of
     * 400 gives 100*100*0.9/400 = 22.5, cast to 22. MMS: 10 of 40 gives 10*100*0.1/40 + 90 = 92.5,
     * cast to 92. A total of 0 or less sends nothing, and anything above 100 is clamped.
     */
    private void updateProgress(long current, long total, boolean bSMS) {
        if (total <= 0) {
            return;
        }
        int progress = 0;
        if (bSMS) {
            progress = (int) ((current * 100 * SMS_RATE) / total);
        } else {
            float rate = 1 - SMS_RATE;
            progress = (int) ((current * 100 * rate) / total + SMS_RATE * 100);
        }
        if (progress > 100) {
            progress = 100;
        }
        if (taskStateListener != null) {
            taskStateListener.onUpdateProgress(taskId, progress);
        }
    }

    /**
     * 关闭游标
     */
    private void closeCursor(Cursor cursor) {
        // A null cursor throws NullPointerException inside the try, which is caught and printed.
        // Callers can therefore pass a cursor whose query failed or was never run.
        try {
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭数据库对象
     */
    private void closeDatabase(SQLiteDatabase targetDatabase) {
        if (targetDatabase != null) {
            try {
                targetDatabase.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds the MMS row count to entriesNum, which the inline note expects to already hold the SMS
     * count. result is set to 1 or 0 by this query alone, and 100 is reported either way.
     */
    private void checkMMS() {
        ContentResolver smsResolver = mContext.getContentResolver();
        Cursor cursor = null;

        try {
            //获取彩信总数
            cursor = smsResolver.query(SmsContent.MMS_Uri, null, null, null);
            entriesNum += cursor.getCount();//先获取短信的数量，再将短信和彩信的相加
            result = 1;
        } catch (Exception e) {
            e.printStackTrace();
            result = 0;
            errMsg = "彩信查询异常！";
        } finally {
            closeCursor(cursor);
        }

        if (taskStateListener != null) {
            taskStateListener.onUpdateProgress(taskId, 100);
        }
    }

    /**
     * Copies each MMS into three backup tables: mms_pdu for the message, mms_addr for its address,
     * and mms_part for its parts, with attachment files alongside. It then zips the backup folder
     * and records the archive as the single data item of the task.
     */
    private void backupMMS() {
        Cursor cursor = null;

        /**
         * 查询彩信主体和彩信主题内容
         * */
        String[] projection = {
                "_id",
                "date",
                "date_sent",
                "msg_box",
                "read",
                "m_id",
                "sub",
                "sub_cs",
                "ct_t",
                "ct_l",
                "m_cls",
                "m_type",
                "v",
                "m_size",
                "pri",
                "rr",
                "tr_id",
                "d_rpt",
                "seen",
                "locked",
        };
        ContentResolver smsResolver = mContext.getContentResolver();
        try {
            cursor = smsResolver.query(SmsContent.MMS_Uri, projection, null, null, "date ASC");
        } catch (Exception e) {
            e.printStackTrace();
        }


        if (cursor == null) {
            result = 0;
            errMsg = "彩信查询失败！";
            return;
        }

        // cursorItem counts saved messages since the last progress update, and entriesCount counts
        // all saved messages. After the next lines, entriesNum holds the SMS plus MMS total.
        int cursorItem = 0;//当前数据项
        int entriesCount = 0;
        int cuiMMSCount = cursor.getCount();
        entriesNum += cuiMMSCount;

        SQLiteDatabase pstmSQLiteDatabase = null;
        try {
            String pstmDbPath = getOrCreateDBPath("sms.db");
            DBHelper dbHelper = new DBHelper(mContext, pstmDbPath);
            pstmSQLiteDatabase = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (pstmSQLiteDatabase == null) {
            closeCursor(cursor);
            result = 0;
            errMsg = "彩信临时保存文件打开失败！";
            return;
        }

        try {
            while (cursor.moveToNext()) {
                // A cancel sets result to 0, which skips the zip step below.
                if (taskState == 2) {
                    result = 0;
                    break;
                }

                //ct_t 与 ct_l 都为空的彩信不备份
                String ct_t = cursor.getString(cursor.getColumnIndexOrThrow("ct_t"));
                String ct_l = cursor.getString(cursor.getColumnIndexOrThrow("ct_l"));
                // Skipped messages count neither toward progress nor as failures.
                if (TextUtils.isEmpty(ct_t) && TextUtils.isEmpty(ct_l)) {
                    continue;
                }
                // The three saves run in order, and each needs the one before. A failed PDU row
                // stops before the address and part lookups, and any failure reaches result = 0
                // and ends the loop. There is no transaction here, so rows written before a
                // failure stay in the file.
                boolean result1 = saveMMSPduInfo(cursor, pstmSQLiteDatabase);
                if (result1) {
                    long msg_id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    result1 = saveMMSAddressInfo(msg_id, pstmSQLiteDatabase);
                    if (result1) {
                        result1 = saveMMSPartInfo(msg_id, pstmSQLiteDatabase);
                        if (result1) {
                            entriesCount++;
                            // Progress is sent on every sixth saved message. Successes 1 to 5
                            // raise cursorItem to 5, the sixth reports entriesCount 6 and resets
                            // it, and the next report comes at 12. Skipped messages still count in
                            // cuiMMSCount, so these reports can stay below the MMS share until the
                            // final 100 from backupSMS.
                            if (cursorItem >= 5) {
                                updateProgress(entriesCount, cuiMMSCount, false);
                                cursorItem = 0;
                                continue;
                            }
                            cursorItem++;
                            continue;
                        }
                    }
                }

                result = 0;

                break;
            }

        } catch (Exception e) {
            result = 0;
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
            closeDatabase(pstmSQLiteDatabase);
        }

        //zip压缩文件
        if (result == 0) {
            errMsg = "彩信数据保存失败";
            return;
        }

        String backupPath = getOrCreateBackupPath();
        // With no SMS and no MMS rows, the backup folder is removed, entriesSize is 0, and result
        // keeps the 1 set by the SMS step. An empty backup therefore succeeds with no archive.
        if (entriesNum <= 0) {
            FileUtils.deleteFile(new File(backupPath));
            entriesSize = 0;
            return;
        }


        boolean bZipSuccess = false;

        String zipPath = getOrCreateZipPath();
        try {
            // An exception from folderZip leaves bZipSuccess false, which sets result to 0 below.
            bZipSuccess = FileUtils.folderZip(backupPath, zipPath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (bZipSuccess) {
            result = 1;
            // The list is cleared, so after repeated runs it holds only this archive.
            if (dataItemFileInfoList == null) {
                dataItemFileInfoList = new ArrayList<>();
            } else {
                dataItemFileInfoList.clear();
            }
            try {
                // entriesSize is the archive's length in bytes, and the unzipped folder is deleted
                // afterwards. An error in these steps is printed without changing result.
                entriesSize = new File(zipPath).length();
                DataItemFileInfo smsDataItemFileInfo = new DataItemFileInfo(taskId.getValue(), zipPath, entriesSize);
                dataItemFileInfoList.add(smsDataItemFileInfo);
                FileUtils.deleteFile(new File(backupPath));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            result = 0;
            errMsg = "备份数据压缩失败";
        }
    }

    /**
     * Writes the current provider MMS row into mms_pdu with its original _id, which the address
     * and part rows reference through msg_id and mid. It returns true only when the insert gives a
     * positive row ID. Any exception, including a missing column, gives false.
     */
    private boolean saveMMSPduInfo(Cursor mmsPduCursor, SQLiteDatabase pstmSQLiteDatabase) {
        SQLiteStatement sqlSQLiteStatement = null;
        boolean bSuccess = false;
        try {
            String insertPstmSql = "insert into mms_pdu(_id, date, date_sent, msg_box, read,m_id, sub, sub_cs, ct_t, ct_l,m_cls, m_type, v, m_size, pri,rr, tr_id, d_rpt, seen, locked)  values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            // A new statement is compiled for each message, since this method handles one row per
            // call.
            sqlSQLiteStatement = pstmSQLiteDatabase.compileStatement(insertPstmSql);
            sqlSQLiteStatement.bindLong(1, mmsPduCursor.getLong(mmsPduCursor.getColumnIndexOrThrow("_id")));
            sqlSQLiteStatement.bindLong(2, mmsPduCursor.getLong(mmsPduCursor.getColumnIndexOrThrow("date")));
            sqlSQLiteStatement.bindLong(3, mmsPduCursor.getLong(mmsPduCursor.getColumnIndexOrThrow("date_sent")));
            sqlSQLiteStatement.bindLong(4, mmsPduCursor.getInt(mmsPduCursor.getColumnIndexOrThrow("msg_box")));
            sqlSQLiteStatement.bindLong(5, mmsPduCursor.getInt(mmsPduCursor.getColumnIndexOrThrow("read")));
            String messageId = mmsPduCursor.getString(mmsPduCursor.getColumnIndexOrThrow("m_id"));
            if (messageId == null) {
                sqlSQLiteStatement.bindNull(6);
            } else {
                sqlSQLiteStatement.bindString(6, messageId);
            }
            String subject = mmsPduCursor.getString(mmsPduCursor.getColumnIndexOrThrow("sub"));
            if (subject == null) {
                sqlSQLiteStatement.bindNull(7);
            } else {
                // The subject is turned back into bytes at one byte per char with ISO-8859-1, and
                // those bytes are decoded as UTF-8. restorePduInfo applies the reverse, so the
                // pair gives back the provider's value when those bytes form valid UTF-8.
                sqlSQLiteStatement.bindString(7, new String(subject.getBytes("iso8859-1"), StandardCharsets.UTF_8));
            }
            // sub_cs is stored as read; restorePduInfo does not read it back and writes 106
            // instead.
            sqlSQLiteStatement.bindLong(8, mmsPduCursor.getInt(mmsPduCursor.getColumnIndexOrThrow("sub_cs")));
            String ctt = mmsPduCursor.getString(mmsPduCursor.getColumnIndexOrThrow("ct_t"));
            if (ctt == null) {
                sqlSQLiteStatement.bindNull(9);
            } else {
                sqlSQLiteStatement.bindString(9, ctt);
            }

            String ctl = mmsPduCursor.getString(mmsPduCursor.getColumnIndexOrThrow("ct_l"));
            if (ctl == null) {
                sqlSQLiteStatement.bindNull(10);
            } else {
                sqlSQLiteStatement.bindString(10, ctl);
            }

            String mcls = mmsPduCursor.getString(mmsPduCursor.getColumnIndexOrThrow("m_cls"));
            if (mcls == null) {
                sqlSQLiteStatement.bindNull(11);
            } else {
                sqlSQLiteStatement.bindString(11, mcls);
            }
            sqlSQLiteStatement.bindLong(12, mmsPduCursor.getInt(mmsPduCursor.getColumnIndexOrThrow("m_type")));
            sqlSQLiteStatement.bindLong(13, mmsPduCursor.getInt(mmsPduCursor.getColumnIndexOrThrow("v")));
            sqlSQLiteStatement.bindLong(14, mmsPduCursor.getLong(mmsPduCursor.getColumnIndexOrThrow("m_size")));
            sqlSQLiteStatement.bindLong(15, mmsPduCursor.getInt(mmsPduCursor.getColumnIndexOrThrow("pri")));
            sqlSQLiteStatement.bindLong(16, mmsPduCursor.getInt(mmsPduCursor.getColumnIndexOrThrow("rr")));
            String rt_id = mmsPduCursor.getString(mmsPduCursor.getColumnIndexOrThrow("tr_id"));
            if (rt_id == null) {
                sqlSQLiteStatement.bindNull(17);
            } else {
                sqlSQLiteStatement.bindString(17, rt_id);
            }
            sqlSQLiteStatement.bindLong(18, mmsPduCursor.getInt(mmsPduCursor.getColumnIndexOrThrow("d_rpt")));
            sqlSQLiteStatement.bindLong(19, mmsPduCursor.getInt(mmsPduCursor.getColumnIndexOrThrow("seen")));
            sqlSQLiteStatement.bindLong(20, mmsPduCursor.getInt(mmsPduCursor.getColumnIndexOrThrow("locked")));
            long row = sqlSQLiteStatement.executeInsert();
            if (row > 0) {
                bSuccess = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bSuccess;

    }

    /**
     * Reads one message's address rows from the provider, using both the per-message address URI
     * and a msg_id selection, and hands the cursor to insertAddressInfo. A null cursor or any
     * exception gives false.
     */
    private boolean saveMMSAddressInfo(long msgId, SQLiteDatabase sqlSQLiteDatabase) {
        Cursor cursor = null;
        ContentResolver mmsResolver = mContext.getContentResolver();
        boolean bSuccess = false;
        String selectionStr = "msg_id = " + msgId;

        Uri mmsThreadUri = SmsContent.getMmsAddressUri(msgId);

        try {
            cursor = mmsResolver.query(mmsThreadUri, null, selectionStr, null, null);
            if (cursor != null) {
                bSuccess = insertAddressInfo(cursor, sqlSQLiteDatabase);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return bSuccess;
    }

    /**
     * 插入彩信地址信息到数据库
     */
    private boolean insertAddressInfo(Cursor cursor, SQLiteDatabase sqlSQLiteDatabase) {
        // Collapses a message's address rows into one mms_addr row. The first row whose address is
        // not the local token fills _id, msg_id, address, type and charset, and the address of the
        // row after it becomes local_address. For rows token, A, B, the stored row has address A
        // and local_address B. Token rows before the first match are skipped, and rows after the
        // second are never read.
        SQLiteStatement sqlSQLiteStatement = null;
        boolean bSuccess = false;
        // i is the next placeholder index; it reaches 6 only when a second row is read.
        int i = 1;
        boolean firstAddress = true;
        try {
            String insertPstmSql = "insert into mms_addr(_id, msg_id, address, type, charset, local_address)  values(?,?,?,?,?,?)";
            sqlSQLiteStatement = sqlSQLiteDatabase.compileStatement(insertPstmSql);
            String currentAddress = null;
            while (cursor.moveToNext()) {
                if (firstAddress) {
                    currentAddress = cursor.getString(cursor.getColumnIndexOrThrow("address"));
                    if (LOCAL_MMS_ADDRESS.equals(currentAddress)) {
                        continue;
                    } else {
                        ZLog.e(TAG, "彩信地址：" + currentAddress);
                        sqlSQLiteStatement.bindLong(i++, cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                        sqlSQLiteStatement.bindLong(i++, cursor.getLong(cursor.getColumnIndexOrThrow("msg_id")));
                        if (currentAddress == null) {
                            sqlSQLiteStatement.bindNull(i++);
                        } else {
                            sqlSQLiteStatement.bindString(i++, currentAddress);
                        }
                        sqlSQLiteStatement.bindLong(i++, cursor.getInt(cursor.getColumnIndexOrThrow("type")));
                        sqlSQLiteStatement.bindLong(i++, cursor.getInt(cursor.getColumnIndexOrThrow("charset")));
                        firstAddress = false;
                    }
                } else {
                    String address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
                    if (address == null) {
                        sqlSQLiteStatement.bindNull(i++);
                    } else {
                        sqlSQLiteStatement.bindString(i++, address);
                    }
                    break;
                }
            }
            // The insert runs once per message even if the loop bound nothing. An unbound
            // placeholder is NULL in SQLite, so with no second row local_address stays NULL. The
            // returned row ID alone decides success.
            long row = sqlSQLiteStatement.executeInsert();
            if (row > 0) {
                bSuccess = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bSuccess;
    }

    /**
     * 保存彩信内容数据
     *
     * @param msgId             获取彩信Id，以作为要获取内容数据的主要引用
     * @param sqlSQLiteDatabase 彩信内容备份存储数据库
     * @return 是否备份成功
     */
    private boolean saveMMSPartInfo(long msgId, SQLiteDatabase sqlSQLiteDatabase) {
        Cursor cursor = null;
        ContentResolver mmsResolver = mContext.getContentResolver();
        boolean bSuccess = false;
        // Parts are matched on their mid column. Every part must both insert and export for the
        // method to return true.
        String selectionStr = "mid = " + msgId;

        try {

            cursor = mmsResolver.query(SmsContent.MMS_PART_Uri, null, selectionStr, null, null);

            // A null cursor throws here and ends in false through the catch. A message with no
            // parts returns true.
            while (cursor.moveToNext()) {
                if (!insertPartInfo(cursor, sqlSQLiteDatabase)) {
                    return false;
                }
            }
            bSuccess = true;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return bSuccess;

    }

    /**
     * Copies one part row into mms_part with its original _id and mid, then exports its
     * attachment. The file name is mid, an underscore, and then cl, else name, else the part _id.
     * Mid 12 with cl image.jpg gives 12_image.jpg; with both empty and _id 40 it gives 12_40.
     * restoreMMSPartInfo rebuilds the same name from the stored row.
     */
    private boolean insertPartInfo(Cursor cursor, SQLiteDatabase sqlSQLiteDatabase) {
        SQLiteStatement sqlSQLiteStatement = null;
        boolean bSuccess = false;

        try {

            String insertPstmSql = "insert into mms_part(_id, mid, seq, ct, name,chset, cid, cl, ctt_s, ctt_t,_data, text)  values(?,?,?,?,?,?,?,?,?,?,?,?)";
            sqlSQLiteStatement = sqlSQLiteDatabase.compileStatement(insertPstmSql);
            long _id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            sqlSQLiteStatement.bindLong(1, _id);
            long mid = cursor.getLong(cursor.getColumnIndexOrThrow("mid"));
            sqlSQLiteStatement.bindLong(2, mid);
            sqlSQLiteStatement.bindLong(3, cursor.getInt(cursor.getColumnIndexOrThrow("seq")));
            String ct = cursor.getString(cursor.getColumnIndexOrThrow("ct"));
            if (ct == null) {
                sqlSQLiteStatement.bindNull(4);
            } else {
                sqlSQLiteStatement.bindString(4, ct);
            }
            String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            if (name == null) {
                sqlSQLiteStatement.bindNull(5);
            } else {
                sqlSQLiteStatement.bindString(5, name);
            }
            sqlSQLiteStatement.bindLong(6, cursor.getInt(cursor.getColumnIndexOrThrow("chset")));
            String cid = cursor.getString(cursor.getColumnIndexOrThrow("cid"));
            if (cid == null) {
                sqlSQLiteStatement.bindNull(7);
            } else {
                sqlSQLiteStatement.bindString(7, cid);
            }

            String cl = cursor.getString(cursor.getColumnIndexOrThrow("cl"));
            if (cl == null) {
                sqlSQLiteStatement.bindNull(8);
            } else {
                sqlSQLiteStatement.bindString(8, cl);
            }
            // ctt_s is numeric, so it is NULL-checked on the column instead of through getString.
            int csttscolumnindex = cursor.getColumnIndexOrThrow("ctt_s");
            if (cursor.isNull(csttscolumnindex)) {
                sqlSQLiteStatement.bindNull(9);
            } else {
                sqlSQLiteStatement.bindLong(9, cursor.getLong(cursor.getColumnIndexOrThrow("ctt_s")));
            }

            String cttt = cursor.getString(cursor.getColumnIndexOrThrow("ctt_t"));
            if (cttt == null) {
                sqlSQLiteStatement.bindNull(10);
            } else {
                sqlSQLiteStatement.bindString(10, cttt);
            }

            String data = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            if (data == null) {
                sqlSQLiteStatement.bindNull(11);
            } else {
                sqlSQLiteStatement.bindString(11, data);
            }

            String msgContent = cursor.getString(cursor.getColumnIndexOrThrow("text"));

            if (msgContent == null) {
                sqlSQLiteStatement.bindNull(12);
            } else {
                sqlSQLiteStatement.bindString(12, msgContent);
            }

            // A failed insert returns false before any file is written.
            long row = sqlSQLiteStatement.executeInsert();
            if (row > 0) {
                bSuccess = true;
            } else {
                return bSuccess;
            }

            String fileName = null;
            if (TextUtils.isEmpty(cl)) {
                if (TextUtils.isEmpty(name)) {
                    fileName = _id + "";
                } else {
                    fileName = name;
                }
            } else {
                fileName = cl;
            }
            fileName = mid + "_" + fileName;
            bSuccess = exportMMSAttach(_id, ct, data, fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bSuccess;
    }

    /**
     * 保存彩信的附件内容
     *
     * @param _id         彩信内容ID
     * @param ct          彩信内容的类型，如纯文本内容为："text/plain"
     * @param data        彩信内容的 _data 字段，为空时不导出
     * @param attach_name 附件内容要存储的名字
     * @return 保存是否成功（若没有文件，它默认为成功）
     */
    private boolean exportMMSAttach(long _id, String ct, String data, String attach_name) {
        // Text and SMIL parts usually hold their content in the text column, which insertPartInfo
        // has already stored, so with no _data there is nothing to export.
        if (("text/plain".equals(ct) || "application/smil".equals(ct)) && TextUtils.isEmpty(data)) {
            return true;
        } else if (!TextUtils.isEmpty(data)) {
            // The bytes are read through the provider's part URI for the original part ID, not
            // from the _data path. _data only decides whether a copy is attempted.
            Uri attachUri = Uri.parse("content://mms/part/" + _id);
            FileOutputStream fileoutputstream = null;
            InputStream inputstream = null;
            try {
                String backPath = getOrCreateBackupPath();
                File attachFile = new File(backPath + "/" + attach_name);
                // A name whose canonical path leaves the backup folder, such as one holding ../,
                // is logged and skipped. It still returns true, so the message backup goes on
                // without that file.
                if (!isInsideDir(backPath, attachFile)) {
                    ZLog.e(TAG, "彩信附件名无效：" + attach_name);
                    return true;
                }
                // An existing file with the same name is truncated and overwritten.
                fileoutputstream = new FileOutputStream(attachFile);
                inputstream = mContext.getContentResolver().openInputStream(attachUri);
                // A null stream from openInputStream makes read throw, which is caught and leads
                // to false. The copy stops when read returns -1.
                byte[] buffer = new byte[256];
                int len = 0;
                while ((len = inputstream.read(buffer)) > 0) {
                    fileoutputstream.write(buffer, 0, len);
                }
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (inputstream != null) {
                    try {
                        inputstream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (fileoutputstream != null) {
                    try {
                        fileoutputstream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Reached only after an exception in the copy, once both streams are closed.
            return false;
        } else {
            // A part of any other type without _data has nothing to copy and counts as success.
            return true;
        }
    }

    /**
     * 当重复备份时，需要删除上次的备份文件
     * 即先删除之前的备份目录文件和压缩文件
     */
    private boolean cleanOldBackUpFiles() {
        // The returned value reflects only the deletion of the zip; the folder deletion's outcome
        // is not reported. Both callers in this class ignore the return value.
        boolean bSuccess = false;
        try {
            String backupDir = getOrCreateBackupPath();
            FileUtils.deleteFile(new File(backupDir));
            String zipPath = getOrCreateZipPath();
            bSuccess = FileUtils.deleteFile(new File(zipPath));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return bSuccess;
    }

    /**
     * 彩信还原：数据访问规则：通过彩信主体记录的ID到彩信地址表和彩信内容表中获取相关对应联系人的号码以及彩信的内容
     */
    private void restoreMMS() {
        // restorePduInfo reads every one of these columns by name through the put helpers, and _id
        // keys the address and part lookups.
        String[] colums = new String[]{"date",
                "date_sent",
                "msg_box",
                "read",
                "sub",
                "sub_cs",
                "ct_t",
                "ct_l",
                "m_cls",
                "m_type",
                "v",
                "pri",
                "rr",
                "d_rpt",
                "seen",
                "locked",
                "_id"
        };

        Cursor tempCursor = null;
        SQLiteDatabase mmsDatabase = null;
        try {
            String smsDbpath = getOrCreateDBPath("sms.db");
            DBHelper helper = new DBHelper(mContext, smsDbpath);
            mmsDatabase = helper.getReadDataBase(smsDbpath);
            // No order is given, so messages are restored in the order SQLite returns them.
            tempCursor = mmsDatabase.query("mms_pdu", colums, null, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (tempCursor == null) {
            closeDatabase(mmsDatabase);
            result = 0;
            errMsg = "彩信备份数据打开失败";
            return;
        }

        int cursorItem = 0;//当前数据项
        int entriesCount = 0;
        // entriesNum now holds the SMS plus MMS counts of the backup file.
        int cuiMMSCount = tempCursor.getCount();
        entriesNum += cuiMMSCount;
        boolean bSuccess = true;
        try {
            while (tempCursor.moveToNext()) {
                if (taskState == 2) {
                    bSuccess = false;
                    break;
                }
                // The old ID keys the address and part rows in the backup, and the provider
                // assigns the new ID. Both are passed on so the restored rows link to the new
                // message.
                long oldMsgId = tempCursor.getLong(tempCursor.getColumnIndexOrThrow("_id"));
                long newMsgId = restorePduInfo(tempCursor, mmsDatabase);
                // -1 ends the loop as a failure. A message already inserted is not removed when
                // its addresses or parts fail afterwards.
                if (newMsgId < 0) {
                    bSuccess = false;
                    break;
                } else {
                    bSuccess = restoreMMSAddressInfo(oldMsgId, newMsgId, mmsDatabase);
                    if (bSuccess) {
                        bSuccess = restoreMMSPartInfo(oldMsgId, newMsgId, mmsDatabase);
                        if (bSuccess) {
                            entriesCount++;
                            // Same cadence as backupMMS: a progress report after every sixth
                            // restored message.
                            if (cursorItem >= 5) {
                                updateProgress(entriesCount, cuiMMSCount, false);
                                cursorItem = 0;
                            } else {
                                cursorItem++;
                            }
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            bSuccess = false;
            e.printStackTrace();
        } finally {
            closeCursor(tempCursor);
            closeDatabase(mmsDatabase);
        }

        if (!bSuccess) {
            result = 0;
            errMsg = "彩信内容恢复失败";
        } else {
            // On success the unzipped folder and the archive are both deleted, so a second restore
            // finds no archive to unzip and fails at unCompressZipFile.
            cleanOldBackUpFiles();
            result = 1;
        }

    }

    /**
     * 还原彩信主体内容，并返回还原后的彩信数据id
     *
     * @return 新彩信的id，失败时为-1
     */
    private long restorePduInfo(Cursor tempCursor, SQLiteDatabase pstmDatabse) throws IOException {
        //获取彩信主体表中备份记录的id
        long id = tempCursor.getLong(tempCursor.getColumnIndexOrThrow("_id"));
        // The address comes from the first mms_addr row saved for this message. It picks or
        // creates the conversation thread, so the restored MMS joins the thread for that address.
        String address = getMMSAddress(id, pstmDatabse);

        ContentValues mmsValues = new ContentValues();
        //获取联系人的thread_id
        long threadId = Telephony.Threads.getOrCreateThreadId(mContext, address);

        mmsValues.put("thread_id", threadId);
        // The put helpers leave out NULL columns, so this insert does not set them. m_id, tr_id
        // and m_size are backed up but not put here.
        putIntegerBuildValue("date", tempCursor, mmsValues);
        putIntegerBuildValue("date_sent", tempCursor, mmsValues);
        putIntegerBuildValue("msg_box", tempCursor, mmsValues);

        putIntegerBuildValue("read", tempCursor, mmsValues);

        int columnIndex = tempCursor.getColumnIndexOrThrow("sub");
        if (!tempCursor.isNull(columnIndex)) {
            String sub = tempCursor.getString(columnIndex);
            try {
                // This reverses the backup step: the stored string is encoded as UTF-8, and each
                // byte becomes one char through ISO-8859-1. If that charset name were rejected,
                // the stored subject is put unchanged.
                sub = new String(sub.getBytes(StandardCharsets.UTF_8), "iso8859-1");
                mmsValues.put("sub", sub);
            } catch (UnsupportedEncodingException e) {
                mmsValues.put("sub", sub);
            }
        }
        mmsValues.put("sub_cs", 106);//这里设定字符集的id为106（UTF-8）
        //下面这些数据作为彩信主体数据还原进新的pdu表中，

        putStringBuildValue("ct_t", tempCursor, mmsValues);
        putStringBuildValue("ct_l", tempCursor, mmsValues);
        putStringBuildValue("m_cls", tempCursor, mmsValues);

        putIntegerBuildValue("m_type", tempCursor, mmsValues);
        putIntegerBuildValue("v", tempCursor, mmsValues);
        putIntegerBuildValue("pri", tempCursor, mmsValues);
        putIntegerBuildValue("rr", tempCursor, mmsValues);
        putIntegerBuildValue("d_rpt", tempCursor, mmsValues);
        putIntegerBuildValue("seen", tempCursor, mmsValues);
        putIntegerBuildValue("locked", tempCursor, mmsValues);

        // A null URI means the provider refused the message; it is reported as -1.
        Uri newMmsPduUri = mContext.getContentResolver().insert(SmsContent.MMS_Uri, mmsValues);

        if (newMmsPduUri == null) {
            return -1;
        }
        // The new ID is the last path segment of the returned URI, so a path ending in /57 gives
        // 57. A non-numeric segment throws NumberFormatException, which restoreMMS catches as a
        // failure.
        String newMmsId = newMmsPduUri.getLastPathSegment();

        int msgId = Integer.parseInt(newMmsId);

        return msgId;
    }

    /**
     * Recreates addresses from the single backup row. One insert writes address with its saved
     * type. When local_address is set, a second insert writes it with the other type. A message
     * with no backup address row inserts nothing and returns true, and a null URI from either
     * insert returns false.
     */
    private boolean restoreMMSAddressInfo(long oldMsgId, long newMsgId, SQLiteDatabase pstmDatabse) throws IOException {
        String selectionStr = "msg_id = " + oldMsgId;
        Cursor addressCursor = null;
        try {
            addressCursor = pstmDatabse.query("mms_addr", null, selectionStr, null, null, null, null);
            //备份时每条彩信只保存一条地址记录
            if (addressCursor.moveToNext()) {
                ContentValues addressValues = new ContentValues();
                addressValues.put("msg_id", newMsgId);
                putStringBuildValue("address", addressCursor, addressValues);
                addressValues.put("charset", 106); //106设置为UTF-8，否则无法显示彩信联系人
                int type = addressCursor.getInt(addressCursor.getColumnIndexOrThrow("type"));
                addressValues.put("type", type);
                // Both inserts go through the address URI of the new message ID, with msg_id also
                // set to the new ID.
                Uri mmsThreadUri = SmsContent.getMmsAddressUri(newMsgId);

                Uri newMmsAddressUri = mContext.getContentResolver().insert(mmsThreadUri, addressValues);
                if (newMmsAddressUri == null) {
                    return false;
                }

                int local = addressCursor.getColumnIndexOrThrow("local_address");
                if (!addressCursor.isNull(local)) {
                    addressValues.clear();
                    addressValues.put("msg_id", newMsgId);
                    addressValues.put("address", addressCursor.getString(local));
                    addressValues.put("charset", 106); //106设置为UTF-8，否则无法显示彩信联系人
                    // The second address gets the counterpart of the first's type: 137 becomes
                    // 151, and 151 or any other value becomes 137.
                    if (type == 137) {
                        type = 151;
                    } else {
                        type = 137;
                    }
                    addressValues.put("type", type);
                    newMmsAddressUri = mContext.getContentResolver().insert(mmsThreadUri, addressValues);
                    if (newMmsAddressUri == null) {
                        return false;
                    }
                }
            }
        } finally {
            closeCursor(addressCursor);
        }

        return true;
    }

    /**
     * Re-inserts each backed-up part of the old message under the new one and copies its saved
     * attachment file into the new part's stream. It returns true when every part inserts,
     * including when there are none. Exceptions are not caught here and reach restoreMMS.
     */
    private boolean restoreMMSPartInfo(long oldMsgId, long newMsgId, SQLiteDatabase pstmDatabse) throws IOException {
        String selectionStr = "mid = " + oldMsgId;
        Cursor partCursor = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        int columnIndex;
        boolean bSuccess = false;
        String backUpDir = null, backUpFileName = null;
        Uri newPartUri = null;
        try {
            partCursor = pstmDatabse.query("mms_part", null, selectionStr, null, null, null, null);
            if (partCursor.getCount() > 0) {
                while (partCursor.moveToNext()) {
                    ContentValues partValues = new ContentValues();
                    // mid is set to the new message ID; the old ID only selects the backup rows.
                    partValues.put("mid", newMsgId);
                    partValues.put("seq", partCursor.getInt(partCursor.getColumnIndexOrThrow("seq")));

                    columnIndex = partCursor.getColumnIndexOrThrow("ct");
                    if (!partCursor.isNull(columnIndex)) {
                        partValues.put("ct", partCursor.getString(partCursor.getColumnIndexOrThrow("ct")));
                    }

                    columnIndex = partCursor.getColumnIndexOrThrow("name");
                    if (!partCursor.isNull(columnIndex)) {
                        partValues.put("name", partCursor.getString(partCursor.getColumnIndexOrThrow("name")));
                    }
                    partValues.put("chset", partCursor.getInt(partCursor.getColumnIndexOrThrow("chset")));

                    columnIndex = partCursor.getColumnIndexOrThrow("cid");
                    if (!partCursor.isNull(columnIndex)) {
                        partValues.put("cid", partCursor.getString(partCursor.getColumnIndexOrThrow("cid")));
                    }

                    columnIndex = partCursor.getColumnIndexOrThrow("cl");
                    if (!partCursor.isNull(columnIndex)) {
                        partValues.put("cl", partCursor.getString(partCursor.getColumnIndexOrThrow("cl")));
                    }

                    columnIndex = partCursor.getColumnIndexOrThrow("ctt_s");
                    if (!partCursor.isNull(columnIndex)) {
                        partValues.put("ctt_s", partCursor.getInt(partCursor.getColumnIndexOrThrow("ctt_s")));
                    }

                    columnIndex = partCursor.getColumnIndexOrThrow("ctt_t");
                    if (!partCursor.isNull(columnIndex)) {
                        partValues.put("ctt_t", partCursor.getString(partCursor.getColumnIndexOrThrow("ctt_t")));
                    }

                    columnIndex = partCursor.getColumnIndexOrThrow("text");
                    if (!partCursor.isNull(columnIndex)) {
                        partValues.put("text", partCursor.getString(partCursor.getColumnIndexOrThrow("text")));
                    }
                    // Each part is inserted through the new message's part URI, and the returned
                    // URI is where the attachment bytes are written.
                    Uri partURI = Uri.parse("content://mms/" + newMsgId + "/part");
                    newPartUri = mContext.getContentResolver().insert(partURI, partValues);

                    // A failed part insert fails the restore of this message.
                    if (newPartUri == null) {
                        return false;
                    }

                    columnIndex = partCursor.getColumnIndexOrThrow("_data");
                    // A part with no _data had no file exported during backup, so only its row is
                    // restored.
                    if (partCursor.isNull(columnIndex)) { //无data内容

                        bSuccess = true;
                        continue;
                    }

                    // Same order as insertPartInfo uses to name the file (cl, then name, then
                    // _id), with the old message ID as prefix, so the name matches the file
                    // written at backup.
                    columnIndex = partCursor.getColumnIndexOrThrow("cl");
                    if (!TextUtils.isEmpty(partCursor.getString(columnIndex))) {
                        backUpFileName = partCursor.getString(partCursor.getColumnIndexOrThrow("cl"));
                    } else {
                        columnIndex = partCursor.getColumnIndexOrThrow("name");
                        if (!TextUtils.isEmpty(partCursor.getString(columnIndex))) {
                            backUpFileName = partCursor.getString(partCursor.getColumnIndexOrThrow("name"));
                        } else {
                            backUpFileName = partCursor.getString(partCursor.getColumnIndexOrThrow("_id"));
                        }
                    }

                    backUpDir = getOrCreateBackupPath();
                    backUpFileName = oldMsgId + "_" + backUpFileName;
                    File fileWithData = new File(backUpDir + "/" + backUpFileName);
                    // A missing file, or one outside the backup folder, is skipped. The part row
                    // stays and the message still counts as restored.
                    if (fileWithData.exists() && isInsideDir(backUpDir, fileWithData)) {
                        inputStream = new FileInputStream(fileWithData);

                        //将备份文件的内容写入新的彩信部件
                        outputStream = mContext.getContentResolver().openOutputStream(newPartUri);
                        byte buf[] = new byte[1024];
                        int len;
                        while (null != outputStream && (len = inputStream.read(buf)) >= 0) {
                            outputStream.write(buf, 0, len);
                        }
                        // Streams are closed and set to null for each part, so the finally block
                        // closes only streams left open by an exception.
                        inputStream.close();
                        inputStream = null;
                        if (outputStream != null) {
                            outputStream.close();
                            outputStream = null;
                        }
                    }

                    bSuccess = true;

                }
            } else {
                bSuccess = true;
            }
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();

                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            closeCursor(partCursor);
        }
        return bSuccess;
    }

    /**
     * 从备份数据库中获取彩信的第一条地址
     * @param mmsId       备份的彩信id
     * @param pstmDatabse 备份数据库
     * @return 地址，没有记录时为null
     */
    private String getMMSAddress(long mmsId, SQLiteDatabase pstmDatabse) throws IOException {
        Cursor addressCursor = null;
        String address = null;
        String selectionStr = "msg_id = " + mmsId;
        try {
            // This is the same first-row lookup restoreMMSAddressInfo uses, so the thread address
            // and the first restored address agree. A message with no row gives null.
            addressCursor = pstmDatabse.query("mms_addr", null, selectionStr
                    , null, null, null, null);
            if (addressCursor.moveToNext()) {
                address = addressCursor.getString(addressCursor.getColumnIndexOrThrow("address"));
            }
        } finally {
            closeCursor(addressCursor);
        }
        return address;
    }


    /**
     * 从当前游标中获取的字符串转储进彩信表对应的字段
     * @param colName          数据表中的列字段名
     * @param tempCursor       当前记录的游标
     * @param addressValue     要保存的记录
     */
    private void putStringBuildValue(String colName, Cursor tempCursor, ContentValues addressValue) {
        int columnIndex = tempCursor.getColumnIndexOrThrow(colName);
        // NULL is skipped rather than put, so the column stays unset in the values.
        if (tempCursor.isNull(columnIndex)) {
            return;
        } else {
            String content = tempCursor.getString(columnIndex);
            addressValue.put(colName, content);
        }
    }

    /**
     * 从当前游标中获取的整数转储进彩信表对应的字段
     */
    private void putIntegerBuildValue(String colName, Cursor tempCursor, ContentValues addressValue) {
        int columnIndex = tempCursor.getColumnIndexOrThrow(colName);
        if (tempCursor.isNull(columnIndex)) {
            return;
        } else {
            // The value is read as a long, so values beyond int range are kept, and it is put as a
            // Long.
            long content = tempCursor.getLong(columnIndex);
            addressValue.put(colName, content);
        }
    }

    /**
     * 判断文件是否位于指定目录之下
     */
    private boolean isInsideDir(String baseDir, File file) throws IOException {
        // Both paths are made canonical, so ../ and symbolic links are resolved before the prefix
        // test. With base /b, a file /b/x passes, while /b/../c resolves to /c and fails. The base
        // itself also fails, since the test needs a trailing separator.
        String basePath = new File(baseDir).getCanonicalPath();
        String targetPath = file.getCanonicalPath();
        return targetPath.startsWith(basePath + File.separator);
    }

    /**
     * Extracts the archive at getOrCreateZipPath into the backup folder before restoreSMS opens
     * sms.db and restoreMMSPartInfo reads attachment files from that folder. The starting value of
     * true is always replaced by the result of uncompressZipToFile.
     */
    private boolean unCompressZipFile() {
        boolean bSuccess = true;
        String backupDir = getOrCreateBackupPath();
        String zipfilePath = getOrCreateZipPath();
        bSuccess = FileUtils.uncompressZipToFile(zipfilePath, backupDir);
        return bSuccess;
    }

}
