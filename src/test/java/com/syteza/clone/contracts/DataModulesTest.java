/*
 * Robolectric tests that run DataCenterManager's backup and restore tasks against the providers
 * AppLauncher.likeAPhone registers. A typical test seeds rows, retrieves a backup, wipes the
 * source tables, restores, and compares rows read back with the same query helpers before and
 * after. Results collects one batch's callbacks from the pools' threads, and its await blocks up
 * to 30 seconds for onCompleted, so checks on succeeded, failed or ended run only after the batch
 * has ended. Other tests cover media listing rules, app installs gated by a broadcast, enabling
 * backup, cancelation, a missing permission and a missing provider.
 */
package com.syteza.clone.contracts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.app.backup.BackupManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syteza.clone.AppLauncher;
import com.syteza.clone.backup.AppBackup;
import com.syteza.clone.baselib.AppUtils;
import com.syteza.clone.contracts.common.IJobExecuteListener;
import com.syteza.clone.contracts.common.TaskID;
import com.syteza.clone.contracts.modules.app.AppInstallConstant;
import com.tencent.mmkv.MMKV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import hostshadows.ShadowBackupService;

@RunWith(RobolectricTestRunner.class)
public class DataModulesTest {

    /** What one batch of tasks reported, from the pools' threads: successes and failures, once completed. */
    public static class Results implements IJobExecuteListener {
        /**
         * onSuccess and onFailed are synchronized because they arrive on pool threads; the lists
         * are read only after await has seen completed count down.
         */
        public final List<DataItemInfo> succeeded = new ArrayList<>();
        public final List<String> failed = new ArrayList<>();
        final List<TaskID> ended = new ArrayList<>();
        /**
         * Counts down on the first onCompleted; later calls have no further effect.
         */
        final CountDownLatch completed = new CountDownLatch(1);
        float lastProgress;

        @Override public void onStart(TaskID taskID) {}
        @Override public void onProgress(TaskID taskID, float progress) { lastProgress = progress; }
        @Override public synchronized void onSuccess(TaskID taskID, DataItemInfo itemInfo) { succeeded.add(itemInfo); ended.add(taskID); }
        @Override public synchronized void onFailed(TaskID taskID, String error, DataItemInfo itemInfo) { failed.add(error); ended.add(taskID); }
        @Override public void onCompleted() { completed.countDown(); }

        public Results await() throws InterruptedException {
            // Fails the test if the batch does not complete within 30 seconds instead of blocking
            // forever, and returns this so calls chain, as in next.await().failed.
            assertTrue(completed.await(30, TimeUnit.SECONDS));
            return this;
        }
    }

    /**
     * Reads every row ordered by date as number|date|type|duration|name; a null name becomes the
     * text null, so a missing name is compared too.
     */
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
        AppLauncher.likeAPhone();
        // Three calls with types 1, 2 and 3 from i % 3 + 1, durations 0, 60 and 120, and a null
        // name on the second, so restore must keep a missing name missing.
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
        // The backup packs the call log into one item whose first file is a database; three
        // records and a non-empty file are expected.
        new DataCenterManager().retrieve(context, backup, TaskID.BackupTaskID.CALLLOG);
        backup.await();
        assertEquals(List.of(), backup.failed);
        DataItemInfo packed = backup.succeeded.get(0);
        assertEquals(3, packed.getItemDataCount());
        File db = new File(packed.getDataItemFileInfoList().get(0).getFilePath());
        assertTrue(db.length() > 0);

        // The table is emptied before restoring, so any row read back must come from the backup.
        context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
        Results restore = new Results();
        new DataCenterManager().restore(context, restore, TaskID.RestoreTaskID.CALLLOG);
        restore.await();
        assertEquals(List.of(), restore.failed);
        assertEquals(seeded, calls(context));
        // The backup database no longer exists once restore has used it.
        assertTrue(!db.exists());
    }

    /**
     * Pairs alternate column and value, and each value is stored as String.valueOf text, e.g. 1
     * becomes "1" and a null value becomes "null".
     */
    public static Uri insert(Context context, String uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return context.getContentResolver().insert(Uri.parse(uri), values);
    }

    /**
     * Rows are ordered by _id, with each column followed by a pipe, e.g. "Photo|1|"; a null column
     * prints as null.
     */
    public static List<String> rows(Context context, String uri, String... columns) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(Uri.parse(uri), columns, null, null, "_id")) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < columns.length; i++) {
                    row.append(c.getString(i)).append('|');
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    @Test
    public void smsAndAnMmsWithItsAttachmentGoThroughBackupAndRestore() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppLauncher.likeAPhone();
        // One received and one sent SMS; the second body is non-ASCII, so restore must keep its
        // characters.
        insert(context, "content://sms", "address", "10086", "date", 1700000000000L, "type", 1, "body", "Hello", "read", 1);
        insert(context, "content://sms", "address", "10010", "date", 1700000001000L, "type", 2, "body", "你好", "read", 0);
        // One MMS with two address rows and two parts, a text part and an image part whose bytes
        // are written through the provider's stream.
        Uri mms = insert(context, "content://mms", "date", 1700000002, "msg_box", 1, "sub", "Photo",
                "ct_t", "application/vnd.wap.multipart.related", "m_type", 132, "read", 1);
        long id = ContentUris.parseId(mms);
        insert(context, "content://mms/" + id + "/addr", "address", "13800000001", "type", 137, "charset", 106);
        insert(context, "content://mms/" + id + "/addr", "address", "13900000002", "type", 151, "charset", 106);
        insert(context, "content://mms/" + id + "/part", "seq", 0, "ct", "text/plain", "text", "see this", "chset", 106);
        Uri image = insert(context, "content://mms/" + id + "/part", "seq", 1, "ct", "image/png", "cl", "pic.png", "chset", 106);
        byte[] picture = "not really a png, but bytes".getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = context.getContentResolver().openOutputStream(image)) {
            out.write(picture);
        }
        List<String> sms = rows(context, "content://sms", "address", "date", "type", "body", "read");

        Results backup = new Results();
        new DataCenterManager().retrieve(context, backup, TaskID.BackupTaskID.SMS);
        backup.await();
        assertEquals(List.of(), backup.failed);
        // The count of 3 covers the two SMS rows and the single MMS.
        assertEquals(3, backup.succeeded.get(0).getItemDataCount());

        // Addresses, parts and messages are all deleted, so restore must recreate them; the
        // restored MMS id is read back below rather than assumed to equal the old one.
        context.getContentResolver().delete(Uri.parse("content://sms"), null, null);
        context.getContentResolver().delete(Uri.parse("content://mms/" + id + "/addr"), null, null);
        context.getContentResolver().delete(Uri.parse("content://mms/part"), null, null);
        context.getContentResolver().delete(Uri.parse("content://mms"), null, null);
        Results restore = new Results();
        new DataCenterManager().restore(context, restore, TaskID.RestoreTaskID.SMS);
        restore.await();
        assertEquals(List.of(), restore.failed);
        assertEquals(sms, rows(context, "content://sms", "address", "date", "type", "body", "read"));
        List<String> pdus = rows(context, "content://mms", "_id", "sub", "msg_box");
        assertEquals(1, pdus.size());
        // Splits "<id>|Photo|1|" on the pipe to get the restored message's id.
        long restored = Long.parseLong(pdus.get(0).split("\\|")[0]);
        assertTrue(pdus.get(0).endsWith("|Photo|1|"));
        assertTrue(rows(context, "content://mms/" + restored + "/addr", "address").contains("13800000001|"));
        // The image part has no text, so its column reads null; its bytes are checked separately
        // through the part's id.
        assertEquals(List.of("text/plain|see this|", "image/png|null|"),
                rows(context, "content://mms/" + restored + "/part", "ct", "text"));
        // get(1) is the second part by _id, the image; removing the trailing pipe leaves the bare
        // id for the part URI.
        String part = rows(context, "content://mms/" + restored + "/part", "_id").get(1);
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse("content://mms/part/" + part.replace("|", "")))) {
            assertArrayEquals(picture, in.readAllBytes());
        }
    }

    /** Each contact's data rows as mimetype=data1, with a group membership shown by the group's title. */
    private static List<String> contacts(Context context) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{"raw_contact_id", "mimetype", "data1"}, null, null, "raw_contact_id, mimetype")) {
            while (c.moveToNext()) {
                String value = c.getString(2);
                // A membership row stores a group id; replacing it with the group's title, e.g.
                // "[Family|]", keeps the comparison independent of the ids restore assigns.
                if (ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE.equals(c.getString(1))) {
                    value = rows(context, ContactsContract.Groups.CONTENT_URI + "/" + value, "title").toString();
                }
                rows.add(c.getString(1) + "=" + value);
            }
        }
        return rows;
    }

    @Test
    public void contactsWithAGroupAndAPhotoGoThroughBackupAndRestore() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppLauncher.likeAPhone();
        Uri family = insert(context, ContactsContract.Groups.CONTENT_URI.toString(), "title", "Family", "group_visible", 1);
        byte[] photo = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        // Two raw contacts with a name and a phone each; the first also joins Family and the
        // second gets a photo, so both kinds of extra row go through the round trip.
        for (int i = 0; i < 2; i++) {
            long raw = ContentUris.parseId(insert(context, ContactsContract.RawContacts.CONTENT_URI.toString(), "account_name", "Phone"));
            insert(context, ContactsContract.Data.CONTENT_URI.toString(), "raw_contact_id", raw,
                    "mimetype", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "data1", "Person " + i);
            insert(context, ContactsContract.Data.CONTENT_URI.toString(), "raw_contact_id", raw,
                    "mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", "1350000000" + i, "data2", 2);
            // Built by hand because insert turns every value into text; this keeps the group id
            // numeric and the photo a byte blob.
            ContentValues extra = new ContentValues();
            extra.put("raw_contact_id", raw);
            if (i == 0) {
                extra.put("mimetype", ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
                extra.put("data1", ContentUris.parseId(family));
            } else {
                extra.put("mimetype", ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                extra.put("data15", photo);
            }
            context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, extra);
        }
        List<String> seeded = contacts(context);

        Results backup = new Results();
        new DataCenterManager().retrieve(context, backup, TaskID.BackupTaskID.CONTACT);
        backup.await();
        assertEquals(List.of(), backup.failed);
        assertEquals(2, backup.succeeded.get(0).getItemDataCount());

        // Data, raw contacts and groups are all deleted, then only a Work group is added, so the
        // restored membership must again show the title Family, not the one group present.
        for (Uri table : new Uri[]{ContactsContract.Data.CONTENT_URI, ContactsContract.RawContacts.CONTENT_URI, ContactsContract.Groups.CONTENT_URI}) {
            context.getContentResolver().delete(table, null, null);
        }
        insert(context, ContactsContract.Groups.CONTENT_URI.toString(), "title", "Work");
        Results restore = new Results();
        new DataCenterManager().restore(context, restore, TaskID.RestoreTaskID.CONTACT);
        restore.await();
        assertEquals(List.of(), restore.failed);
        assertEquals(seeded, contacts(context));
        // The photo bytes are compared directly, since contacts() shows only data1.
        try (Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{"data15"},
                "mimetype = ?", new String[]{ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE}, null)) {
            assertTrue(c.moveToFirst());
            assertArrayEquals(photo, c.getBlob(0));
        }
    }

    @Test
    public void mediaBackupListsTheFilesItMaySendAndSkipsTheRest() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppLauncher.likeAPhone();
        // Seeds images, a video, audio and a document row; the expected list holds only the
        // 100-byte image, the video, and both audio files, including the one of size 0.
        insert(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString(), "_data", "/storage/emulated/0/DCIM/a.jpg", "_size", 100);
        insert(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString(), "_data", "/storage/emulated/0/DCIM/empty.jpg", "_size", 0);
        insert(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString(), "_data", "/data/elsewhere/b.jpg", "_size", 100);
        insert(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString(), "_data", "/storage/emulated/0/DCIM/v.mp4", "_size", 300);
        insert(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString(), "_data", "/storage/emulated/0/Music/s.mp3", "_size", 50);
        insert(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString(), "_data", "/storage/emulated/0/Music/silent.mp3", "_size", 0);
        insert(context, MediaStore.Files.getContentUri("external").toString(), "_data", "/storage/emulated/0/Documents/gone.txt",
                "_display_name", "gone.txt", "mime_type", "text/plain", "_size", 10);

        Results backup = new Results();
        new DataCenterManager().retrieve(context, backup, TaskID.BackupTaskID.PHOTO, TaskID.BackupTaskID.AUDIO, TaskID.BackupTaskID.DOC);
        backup.await();
        assertEquals(List.of(), backup.failed);
        List<String> listed = new ArrayList<>();
        for (DataItemInfo item : backup.succeeded) {
            for (DataItemFileInfo file : item.getDataItemFileInfoList()) {
                listed.add(item.getTaskID() + ":" + file.getFilePath() + ":" + file.getFileSize());
            }
        }
        // Sorted so the check does not depend on the order the tasks finished; the video is listed
        // under the photo task id.
        listed.sort(null);
        assertEquals(List.of(TaskID.BackupTaskID.PHOTO.getValue() + ":/storage/emulated/0/DCIM/a.jpg:100",
                TaskID.BackupTaskID.PHOTO.getValue() + ":/storage/emulated/0/DCIM/v.mp4:300",
                TaskID.BackupTaskID.AUDIO.getValue() + ":/storage/emulated/0/Music/s.mp3:50",
                TaskID.BackupTaskID.AUDIO.getValue() + ":/storage/emulated/0/Music/silent.mp3:0"), listed);
    }

    @Test
    public void appsAreInstalledOnceTheUserAllowsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The receiver answers the install-permission broadcast by storing GRANT under the allow
        // key, as a user allowing installs would.
        AppUtils.setRunningForground(true);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                MMKV.defaultMMKV().putInt(AppInstallConstant.ALLOW_INSTALL_APP_KEY, AppInstallConstant.GRANT);
            }
        }, new IntentFilter(AppInstallConstant.ALLOW_INSTALL_APP_ACTION));
        // Two apk files in the cache folder, named with a numbered prefix and a package name; the
        // second carries this app's own package.
        File notes = new File(context.getCacheDir(), "000001_com.example.notes.apk");
        File self = new File(context.getCacheDir(), "000002_" + context.getPackageName() + ".apk");
        Files.write(notes.toPath(), new byte[]{'P', 'K', 3, 4});
        Files.write(self.toPath(), new byte[]{'P', 'K', 3, 4});

        Results restore = new Results();
        new DataCenterManager().restore(context, restore, TaskID.RestoreTaskID.APPS);
        // Posted main-thread work, such as the broadcast, runs only when the looper is idled, so
        // it is idled in 100 ms steps, up to 100 times, until the batch completes.
        for (int i = 0; i < 100 && restore.completed.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        restore.await();
        assertEquals(List.of(), restore.failed);
        List<String> installed = new ArrayList<>();
        for (DataItemFileInfo app : restore.succeeded.get(0).getDataItemFileInfoList()) {
            installed.add(app.getAppPkgName() + "=" + app.isRestoreSuccessed());
        }
        installed.sort(null);
        // Both packages, this app's own included, are reported installed, and both apk files are
        // gone afterwards.
        assertEquals(List.of("com.example.notes=true", context.getPackageName() + "=true"), installed);
        assertTrue(!notes.exists() && !self.exists());
    }

    @Test
    public void backupEnableSelectsTheLocalTransportAndLeavesTheMetadata() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppLauncher.likeAPhone();
        // AppGlobal keeps the first test's application, so this test makes the API over its own.
        new AppBackup(context).backupEnable(true);
        // Waits up to 5 s (50 × 100 ms) for the metadata file to get content; it starts with the
        // SDK int and then the incremental build string in DataOutput format.
        File meta = new File(context.getFilesDir(), "1/_delta/@pm@/@meta@");
        for (int i = 0; i < 50 && meta.length() == 0; i++) {
            Thread.sleep(100);
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(meta))) {
            assertEquals(Build.VERSION.SDK_INT, in.readInt());
            assertEquals(Build.VERSION.INCREMENTAL, in.readUTF());
        }
        assertTrue(new BackupManager(context).isBackupEnabled());
        // The selected transport is read back from the shadow backup service.
        assertEquals("com.syteza.clone/.transport.LocalTransport", ShadowBackupService.getSelectedTransport());
    }

    @Test
    public void cancelStopsASystemItemBetweenItsTriesAndTheNextBatchRuns() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppLauncher.likeAPhone();
        Results settings = new Results();
        long start = System.currentTimeMillis();
        // The settings task is cancelled 500 ms after it starts; it must end as one failure within
        // 6 s of the start, and a new call-log batch must still succeed afterwards.
        new DataCenterManager().retrieve(context, settings, TaskID.BackupTaskID.SETTING);
        Thread.sleep(500);
        new DataCenterManager().cancelTasks();
        settings.await();
        assertTrue(System.currentTimeMillis() - start < 6000);
        assertEquals(1, settings.failed.size());

        Results next = new Results();
        new DataCenterManager().retrieve(context, next, TaskID.BackupTaskID.CALLLOG);
        assertEquals(List.of(), next.await().failed);
    }

    @Test
    public void withoutTheBackupPermissionAppsAreLeftOutOfARestore() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Removes BACKUP from the app's requested permissions; a restore of APPS and CALLLOG then
        // ends only CALLLOG, and a batch of APPS alone completes with nothing ended.
        PackageInfo self = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        self.requestedPermissions = Arrays.stream(self.requestedPermissions)
                .filter(permission -> !android.Manifest.permission.BACKUP.equals(permission)).toArray(String[]::new);
        AppLauncher.likeAPhone();
        Results restore = new Results();
        new DataCenterManager().restore(context, restore, TaskID.RestoreTaskID.APPS, TaskID.RestoreTaskID.CALLLOG);
        restore.await();
        assertEquals(List.of(TaskID.RestoreTaskID.CALLLOG), restore.ended);
        Results nothingLeft = new Results();
        new DataCenterManager().restore(context, nothingLeft, TaskID.RestoreTaskID.APPS);
        assertTrue(nothingLeft.await().ended.isEmpty());
    }

    @Test
    public void anEmptyCallLogSucceedsWithNothingAndAMissingProviderFails() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Results none = new Results();
        // Before likeAPhone no call-log provider is registered, so the retrieval fails once; after
        // it, the empty table gives a success with zero records.
        new DataCenterManager().retrieve(context, none, TaskID.BackupTaskID.CALLLOG);
        none.await();
        assertEquals(1, none.failed.size());

        AppLauncher.likeAPhone();
        Results empty = new Results();
        new DataCenterManager().retrieve(context, empty, TaskID.BackupTaskID.CALLLOG);
        empty.await();
        assertEquals(0, empty.succeeded.get(0).getItemDataCount());
    }
}
