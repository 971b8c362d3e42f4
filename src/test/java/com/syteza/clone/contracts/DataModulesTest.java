package com.syteza.clone.contracts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.provider.CallLog;

import com.syteza.clone.contracts.common.IJobExecuteListener;
import com.syteza.clone.contracts.common.TaskID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import hostproviders.CallLogProvider;

@RunWith(RobolectricTestRunner.class)
public class DataModulesTest {

    /** What one batch of tasks reported: the successes and failures in order, once completed. */
    static class Results implements IJobExecuteListener {
        final List<DataItemInfo> succeeded = new ArrayList<>();
        final List<String> failed = new ArrayList<>();
        final CountDownLatch completed = new CountDownLatch(1);
        float lastProgress;

        @Override public void onStart(TaskID taskID) {}
        @Override public void onProgress(TaskID taskID, float progress) { lastProgress = progress; }
        @Override public void onSuccess(TaskID taskID, DataItemInfo itemInfo) { succeeded.add(itemInfo); }
        @Override public void onFailed(TaskID taskID, String error, DataItemInfo itemInfo) { failed.add(error); }
        @Override public void onCompleted() { completed.countDown(); }

        Results await() throws InterruptedException {
            assertTrue(completed.await(30, TimeUnit.SECONDS));
            return this;
        }
    }

    static void provide(Class<? extends android.content.ContentProvider> type, String authority) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        Robolectric.buildContentProvider(type).create(info);
    }

    private static List<String> calls(Context context) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{"number", "date", "type", "duration", "name"}, null, null, "date")) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + "|" + c.getLong(1) + "|" + c.getInt(2) + "|" + c.getLong(3) + "|" + c.getString(4));
            }
        }
        return rows;
    }

    @Test
    public void callLogGoesThroughBackupAndRestore() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        provide(CallLogProvider.class, CallLog.AUTHORITY);
        for (int i = 0; i < 3; i++) {
            ContentValues values = new ContentValues();
            values.put("number", "1380000000" + i);
            values.put("date", 1700000000000L + i);
            values.put("type", i % 3 + 1);
            values.put("duration", 60 * i);
            values.put("name", i == 1 ? null : "Caller " + i);
            context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
        }
        List<String> seeded = calls(context);

        Results backup = new Results();
        new DataCenterManager().retrieve(context, backup, TaskID.BackupTaskID.CALLLOG);
        backup.await();
        assertEquals(List.of(), backup.failed);
        DataItemInfo packed = backup.succeeded.get(0);
        assertEquals(3, packed.getItemDataCount());
        File db = new File(packed.getDataItemFileInfoList().get(0).getFilePath());
        assertTrue(db.length() > 0);

        context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
        Results restore = new Results();
        new DataCenterManager().restore(context, restore, TaskID.RestoreTaskID.CALLLOG);
        restore.await();
        assertEquals(List.of(), restore.failed);
        assertEquals(seeded, calls(context));
        assertTrue(!db.exists());
    }

    @Test
    public void anEmptyCallLogSucceedsWithNothingAndAMissingProviderFails() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Results none = new Results();
        new DataCenterManager().retrieve(context, none, TaskID.BackupTaskID.CALLLOG);
        none.await();
        assertEquals(1, none.failed.size());

        provide(CallLogProvider.class, CallLog.AUTHORITY);
        Results empty = new Results();
        new DataCenterManager().retrieve(context, empty, TaskID.BackupTaskID.CALLLOG);
        empty.await();
        assertEquals(0, empty.succeeded.get(0).getItemDataCount());
    }
}
